/*
 * Extends the phone home with one container that holds either the sidebar or settings, swapped by
 * fragment replacement. Every swap goes through showInSidebarContainer, so the finishing check and
 * the state-loss commit apply in one place. The settings item opens settings, both settings
 * callbacks bring a fresh sidebar back, and a logout request from the sidebar removes the account.
 * Each creation also starts the inactivity tracker. When the activity was launched with the
 * timeout action, it first binds the sync service with a logout connection.
 */
package com.melvovel.appeardev.ui.home.tablet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;

import com.melvovel.aiq.synchronization.AiqSyncService;
import com.melvovel.aiq.timeout.InactivityTimeoutTracker;
import com.melvovel.aiq.timeout.LogoutServiceConnection;
import com.melvovel.appeardev.ui.home.phone.PhoneHomeActivity;
import com.melvovel.appeardev.ui.settings.SettingsFragment;
import com.melvovel.appeardev.ui.settings.SettingsFragmentBase;
import com.melvovel.appeardev.ui.sidebar.HomeSidebarFragment;
import com.dmatics.kompis.R;

/**
 * Home screen for tablets: the phone home's launchables, with the {@link HomeSidebarFragment} in
 * the home_sidebar_container beside them. Settings open in place of the sidebar and give way to it
 * again when they close. It is the inactivity timeout's target: it starts the tracker, user
 * interaction resets it, and the tracker's INACTIVITY_TIMEOUT intent logs out.
 */
public class TabletHomeActivity extends PhoneHomeActivity
    implements HomeSidebarFragment.SidebarFragmentParent, SettingsFragmentBase.OnSettingsListener {

  private static final String TAG = TabletHomeActivity.class.getSimpleName();
  /**
   * Tags for the two fragments that take turns in home_sidebar_container.
   */
  private static final String SIDEBAR_FRAGMENT_TAG = "SIDEBAR_FRAGMENT";
  private static final String SETTINGS_FRAGMENT_TAG = "SETTINGS_FRAGMENT";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // After a recreation the fragment manager restores whichever fragment the container held.
    if (savedInstanceState == null) {
      // Only the first creation adds the sidebar; adding it again after a restore would stack a
      // second fragment in the container.
      getSupportFragmentManager()
          .beginTransaction()
          .add(R.id.home_sidebar_container, new HomeSidebarFragment(), SIDEBAR_FRAGMENT_TAG)
          .commit();
    }

    // The tracker's timeout starts this activity with its action: log out once the sync allows.
    if (InactivityTimeoutTracker.INACTIVITY_TIMEOUT_ACTION.equals(getIntent().getAction())) {
      // BIND_AUTO_CREATE starts the sync service if needed, so the logout connection can be given
      // the service even when nothing else had started it.
      bindService(new Intent(this, AiqSyncService.class), new LogoutServiceConnection(this), BIND_AUTO_CREATE);
    }
    // Called on every creation, including recreations and the timeout launch itself, so the
    // tracker is started again each time.
    InactivityTimeoutTracker.getInstance().start();
  }

  @Override
  public void onUserInteraction() {
    super.onUserInteraction();
    // Any touch or key event the activity receives pushes the timeout back, so only idle time
    // counts towards it.
    InactivityTimeoutTracker.getInstance().reset();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    if (menuItem.getItemId() == R.id.action_settings) {
      // Replacing the container's fragment puts settings in the sidebar's place rather than on top
      // of it. No back-stack entry is added, so Back does not bring the sidebar back; only the
      // settings callbacks do.
      showInSidebarContainer(new SettingsFragment(), SETTINGS_FRAGMENT_TAG, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
      return true;
    }
    return super.onOptionsItemSelected(menuItem);
  }

  /**
   * The sidebar asks for this after the user confirmed. Removing the account logs out; the
   * application then restarts its startup activity.
   */
  @Override
  public void onLogoutRequested() {
    Log.d(TAG, "Logout requested from the sidebar");
    getAccountManager().removeAccount();
  }

  @Override
  public void onSettingsClosed() {
    showSidebar();
  }

  @Override
  public void onAppDataCleared() {
    // Clearing app data also ends on the sidebar, the same as closing settings.
    showSidebar();
  }

  @Override
  protected int getContentView() {
    return R.layout.activity_tablet_home;
  }

  private void showSidebar() {
    // A new sidebar fragment is created each time, and it uses the closing transition as the
    // reverse of opening settings.
    showInSidebarContainer(new HomeSidebarFragment(), SIDEBAR_FRAGMENT_TAG, FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
  }

  /**
   * Settings may close from a logout broadcast while the activity is on its way out, after its
   * state was saved, so the state loss is allowed: the container is rebuilt on the next start.
   */
  private void showInSidebarContainer(Fragment fragment, String tag, int transition) {
    // A destroyed fragment manager rejects transactions, and a finishing activity would never show
    // the result, so the swap is skipped.
    if (isFinishing() || getSupportFragmentManager().isDestroyed()) {
      return;
    }
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.home_sidebar_container, fragment, tag)
        .setTransition(transition)
        .commitAllowingStateLoss();
  }
}
