/*
 * Hosts the settings fragment in a single container layout and reports the screen name to
 * analytics each time it resumes. It implements the fragment's listener interface, which the base
 * fragment looks for when it attaches. It finishes when the fragment reports that settings were
 * closed or that app data was cleared.
 */
package com.melvovel.appeardev.ui.settings;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.melvovel.appeardev.utils.AnalyticsHelper;
import com.dmatics.kompis.R;

public class SettingsActivity extends AppCompatActivity implements SettingsFragmentBase.OnSettingsListener {
  private static final String TAG = SettingsActivity.class.getSimpleName();
  private AnalyticsHelper analyticsHelper;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // getSupportActionBar() returns null when the theme has no action bar, and this call would
    // then throw.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    analyticsHelper = new AnalyticsHelper(this);
    // The layout is set once; the SettingsFragment is added only on a first start, as the fragment
    // manager restores it when the activity is recreated.
    setContentView(R.layout.fragment_container);
    if (savedInstanceState == null) {
      SettingsFragment settings = new SettingsFragment();
      FragmentManager fragmentManager = getSupportFragmentManager();
      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      fragmentTransaction.add(R.id.fragment_container, settings);
      fragmentTransaction.commit();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // This runs on every resume, not only on creation, so each return to the screen is reported
    // again.
    analyticsHelper.sendScreenName(TAG);
  }

  @Override
  public void onSettingsClosed() {
    finish();
  }

  /**
   * This ends the same way as onSettingsClosed, and the fragment has already cleared the data and
   * requested a sync before calling it.
   */
  @Override
  public void onAppDataCleared() {
    finish();
  }
}
