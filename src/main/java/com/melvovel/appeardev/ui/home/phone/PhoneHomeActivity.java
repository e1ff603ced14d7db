/*
 * Phone home screen that fills in HomeActivityBase with a ViewPager-based launchable list, a page
 * switcher, loading and no-apps views, and a settings menu item. It adds an account-changed
 * listener in onCreate and removes it in onDestroy. Each resume configures logging, binds a new
 * sync events connection that reports failures through the fragment manager, and sends the screen
 * name to analytics. onPause unbinds that connection.
 */
package com.melvovel.appeardev.ui.home.phone;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.melvovel.aiq.authentication.AiqAccountChangedListener;
import com.melvovel.aiq.synchronization.SyncEventsConnection;
import com.melvovel.aiq.ui.phone.EmptyListController;
import com.melvovel.aiq.ui.phone.LaunchableListAdapter;
import com.melvovel.aiq.ui.phone.LaunchableUpdaterCache;
import com.melvovel.aiq.ui.phone.PageSwitcherView;
import com.melvovel.aiq.utils.LogConfiguration;
import com.melvovel.appeardev.ui.settings.SettingsActivity;
import com.melvovel.appeardev.utils.AnalyticsHelper;
import com.melvovel.appeardev.utils.SyncFailedEventListener;
import com.dmatics.kompis.R;

public class PhoneHomeActivity extends HomeActivityBase  {

  /**
   * The same instance is kept in a field so that onDestroy can remove exactly what onCreate added.
   */
  private final AiqAccountChangedListener accountChangedListener = new DefaultAccountChangedListener();

  private SyncEventsConnection syncEventsConnection;
  private AnalyticsHelper analyticsHelper;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The base onCreate has already built the list, adapter and loader through the factory methods
    // below before the listener and analytics are set up here.
    super.onCreate(savedInstanceState);

    getAccountManager().addAccountChangedListener(accountChangedListener);
    analyticsHelper = new AnalyticsHelper(this);
  }

  @Override
  public void onResume() {
    super.onResume();

    LogConfiguration.configure(this);

    // A fresh connection is made on each resume and replaces the field, and onPause unbinds the
    // one made here, keeping binds and unbinds paired.
    syncEventsConnection = new SyncEventsConnection(this, new SyncFailedEventListener(getSupportFragmentManager(), this));
    syncEventsConnection.bindService();

    analyticsHelper.sendScreenName(getClass().getSimpleName());
  }

  @Override
  protected void onPause() {
    super.onPause();

    syncEventsConnection.unbindService();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    getAccountManager().removeAccountChangedListener(accountChangedListener);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.home_screen_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean retVal;

    switch (menuItem.getItemId()) {
      // Settings opens the class returned by getSettingsActivityClass and reports the item as
      // handled. Every other item goes to the superclass.
      case R.id.action_settings:
        Intent intent = new Intent(this, getSettingsActivityClass());
        startActivity(intent);
        retVal = true;
        break;
      default:
        retVal = super.onOptionsItemSelected(menuItem);
    }

    return retVal;
  }

  @Override
  protected int getContentView() {
    return R.layout.home_screen;
  }

  @Override
  protected LaunchableListAdapter initializeLaunchableListAdapter() {
    // The icon cache shares the activity handler and uses DefaultIconsProviderImpl for placeholder
    // and fallback icons.
    LaunchableUpdaterCache launchableUpdaterCache = new LaunchableUpdaterCache(this, getHandler(), new DefaultIconsProviderImpl());

    // initialize launchable list adapter
    LaunchableListAdapter launchableListAdapter = new LaunchableListAdapter(
        launchableUpdaterCache, (ViewPager) findViewById(
        R.id.home_launchable_pager), (PageSwitcherView) findViewById(R.id.home_page_switcher));
    // init runs before the adapter is returned, so the pager never receives an adapter that has
    // not been initialized.
    launchableListAdapter.init();

    return launchableListAdapter;
  }

  @Override
  protected EmptyListController initializeEmptyListController() {
    // initialize no apps available view
    EmptyListController emptyListController = new EmptyListController(
        this,
        getHandler(),
        findViewById(R.id.home_loading_view),
        findViewById(R.id.home_no_apps_view),
        (AnimationDrawable) findViewById(R.id.home_loading_animation).getBackground());

    emptyListController.init();

    return emptyListController;
  }

  /**
   * Subclasses can override this to send the settings menu item to a different activity.
   */
  protected Class getSettingsActivityClass() {
    return SettingsActivity.class;
  }
}
