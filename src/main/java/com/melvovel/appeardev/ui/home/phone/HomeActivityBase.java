/*
 * Shared behaviour for home screens that page through launchables loaded from a content provider.
 * onCreate sets the subclass layout, checks location services and builds a LaunchablesPager. The
 * pager gets the subclass's list adapter and empty-list controller as change handlers and is fed
 * by a CursorLoader with id 1. A local logout broadcast clears the pager. Each resume makes sure
 * an account exists, refreshes the title, restarts the loader and marks the home screen as visible
 * to the notification manager, and onPause clears that flag. onDestroy unregisters the receiver,
 * drops loader 1 and destroys the adapter and controller.
 */
package com.melvovel.appeardev.ui.home.phone;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.melvovel.aiq.authentication.AiqAccountChangedListener;
import com.melvovel.aiq.authentication.AiqAccountManager;
import com.melvovel.aiq.location.LocationUpdatesListener;
import com.melvovel.aiq.notifications.AiqNotificationManager;
import com.melvovel.aiq.protocol.AiqAccount;
import com.melvovel.aiq.providers.ProviderContracts;
import com.melvovel.aiq.timeout.InactivityTimeoutTracker;
import com.melvovel.aiq.ui.phone.EmptyListController;
import com.melvovel.aiq.ui.phone.LaunchableListAdapter;
import com.melvovel.aiq.ui.phone.LaunchablesPager;
import com.melvovel.aiq.utils.GMSUtils;
import com.melvovel.aiq.utils.StringUtils;
import com.melvovel.appeardev.BuildConfig;
import com.dmatics.kompis.R;

/**
 * Base class implementing behavior common to home activities.
 */
public abstract class HomeActivityBase extends AppCompatActivity {

  private static final String TAG = HomeActivityBase.class.getSimpleName();

  private LaunchableListAdapter launchableListAdapter;

  private EmptyListController emptyListController;
  /**
   * Set in onCreate and reused by onResume to restart the loader, so the launchables are queried
   * again each time the screen comes back.
   */
  private LoaderCallbacks loaderCallbacks;
  private BroadcastReceiver logoutReceiver;

  private final AiqAccountManager accountManager = AiqAccountManager.getInstance();
  private final Handler handler = new Handler();


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must run before initializeLaunchableList, because the subclass factories look up their views
    // in this layout.
    setContentView(getContentView());

    // Called again on every resume. The isInitialized check keeps the listener from being set up
    // twice, but the GMS availability dialogs can appear again.
    initializeLocationListener();

    initializeLaunchableList();
  }

  @Override
  public void onResume() {
    super.onResume();

    // Tries to create an account
    tryInitializeAccount();

    // Runs after the account attempt, so a newly created account's name can show at once.
    refreshNavigationBar();

    if (loaderCallbacks != null) {
      // Loader id 1 is the same id used by initLoader and destroyLoader. Restarting drops the old
      // query and builds a new one through onCreateLoader.
      getSupportLoaderManager().restartLoader(1, null, loaderCallbacks);
    }

    initializeLocationListener();

    // Paired with onPause, which sets the flag back to false.
    AiqNotificationManager.getInstance().setHomeScreenIsVisible(true);
  }

  @Override
  protected void onPause() {
    super.onPause();
    AiqNotificationManager.getInstance().setHomeScreenIsVisible(false);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // The location permission was asked for by the listener, with this screen.
    LocationUpdatesListener.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Unregisters the receiver registered in initializeLogoutReceiver during onCreate.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);

    getSupportLoaderManager().destroyLoader(1);

    // Either factory may have returned null.
    if (launchableListAdapter != null) {
      launchableListAdapter.destroy();
    }

    if (emptyListController != null) {
      emptyListController.destroy();
    }
  }

  /**
   * Any failure is logged and swallowed so the lifecycle carries on without an account. The title
   * is then left empty and creation is tried again on the next refresh.
   */
  protected void tryInitializeAccount() {
    try {
      accountManager.createAccountIfNotExists(this);
    } catch (final Exception e) {
      Log.e(TAG, "Could not get or create the user account:", e);
    }
  }

  /**
   * The adapter and controller must exist before they are added as pager handlers, and the pager
   * must exist before the loader that feeds it. The pager gets the orientation and screen density
   * current at creation.
   */
  private void initializeLaunchableList() {
    launchableListAdapter = initializeLaunchableListAdapter();
    emptyListController = initializeEmptyListController();

    // initialize pager
    LaunchablesPager launchablesPager = new LaunchablesPager(getResources().getConfiguration().orientation, getResources().getDisplayMetrics().densityDpi);
    if (launchableListAdapter != null) {
      launchablesPager.addItemsChangedHandler(launchableListAdapter);
    }
    if (emptyListController != null) {
      launchablesPager.addItemsChangedHandler(emptyListController);
    }

    // The provider authority comes from the CONTENT_AUTHORITY string resource, so the URI follows
    // whatever that resource is set to.
    Uri launchablesUri = ProviderContracts.Launchables.getContentUri(ProviderContracts.Launchables.getContentAuthority(getString(R.string.CONTENT_AUTHORITY)));

    // initialize loader
    loaderCallbacks = new LoaderCallbacks(launchablesUri, launchablesPager);
    getSupportLoaderManager().initLoader(1, null, loaderCallbacks);

    // initialize logout receiver
    initializeLogoutReceiver(launchablesPager);
  }

  /**
   * Only acts when BuildConfig.USE_GMS is set. If GMS is available, the shared location listener
   * is set up once. If the error can be recovered by the user, GMS's own dialog is shown.
   * Otherwise an alert explains the reason, and its OK button closes the activity.
   */
  private void initializeLocationListener() {
    if (BuildConfig.USE_GMS) {
      GMSUtils gmsUtils = new GMSUtils(this);
      if (gmsUtils.available()) {
        LocationUpdatesListener locationListener = LocationUpdatesListener.getInstance();
        if (!locationListener.isInitialized()) {
          locationListener.initialize(this);
        }
      } else if (gmsUtils.isUserRecoverable()) {
        Dialog dialog = gmsUtils.getUserRecoverDialog();
        if (dialog != null) {
          dialog.show();
        } else {
          Log.e(TAG, "Encountered user-recoverable GMS error, but couldn't get dialog from GMSUtils");
        }
      } else {
        // NOTE: You could add fallbacks for GMS currently not available here

        // Currently we show error alert and finish here
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.gms_error_title);
        alertDialog.setMessage(gmsUtils.getErrorReason());
        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            finish();
          }
        });


        alertDialog.show();
      }
    }
  }

  /**
   * The receiver keeps a reference to the pager. It is registered with LocalBroadcastManager, so
   * only in-process broadcasts with this action reach it.
   */
  private void initializeLogoutReceiver(final LaunchablesPager launchablesPager) {
    logoutReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Logout broadcast received.");
        // A logout empties the launchable pages at once, without waiting for the loader, and
        // stops the inactivity timer that the tablet home starts, whichever way it logged out.
        launchablesPager.clear();
        InactivityTimeoutTracker.getInstance().stop();
      }
    };
    LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver, new IntentFilter("com.melvovel.intent.action.LOGOUT"));
  }

  protected AiqAccountManager getAccountManager() {
    return accountManager;
  }

  /**
   * Created when the activity is constructed, on the main thread. Subclasses share it with the
   * objects they build.
   */
  protected Handler getHandler() {
    return handler;
  }

  /**
   * The title is the full name, or the username when the full name is empty. With no account it
   * stays empty and account creation is tried again, so a resume without an account makes two
   * attempts.
   */
  protected void refreshNavigationBar() {
    AiqAccount account = getAccountManager().getAccount();
    String actionBarTitle = "";
    if (account == null) {
      tryInitializeAccount();
    } else if (StringUtils.isEmpty(account.getFullName())) {
      actionBarTitle = account.getUsername();
    } else {
      actionBarTitle = account.getFullName();
    }

    getSupportActionBar().setTitle(actionBarTitle);
  }

  /**
   * Returns content view that should be used by the extending class.
   *
   * @return Content view for home screen.
   */
  protected abstract int getContentView();

  /**
   * Creates launchable list adapter, that will be used by the extending class.
   *
   * @return Launchable list adapter.
   */
  protected abstract LaunchableListAdapter initializeLaunchableListAdapter();

  /**
   * Creates the controller for the loading and no-apps views. Like the adapter it may be null, in
   * which case the pager gets no handler for it.
   */
  protected abstract EmptyListController initializeEmptyListController();

  /**
   * Connects LoaderManager events to the pager: a finished query refreshes the pages and a reset
   * empties them.
   */
  private final class LoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

    private final Uri contentUri;
    private final LaunchablesPager launchablesPager;

    public LoaderCallbacks(Uri contentUri, LaunchablesPager launchablesPager) {
      this.contentUri = contentUri;
      this.launchablesPager = launchablesPager;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      // Null projection, selection and sort order ask the provider for all columns and rows in its
      // default order.
      return new CursorLoader(HomeActivityBase.this, contentUri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
      // The loader hands over the same cursor again when the screen starts again, and the pager
      // reads it from before its first row.
      if (cursor != null) {
        cursor.moveToPosition(-1);
      }
      launchablesPager.refreshFromCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
      // The cursor is about to be closed, so the pager drops everything it read from it.
      launchablesPager.clear();
    }
  }

  /**
   * As an inner class, it refreshes the title of the activity that created it. Subclasses register
   * it with the account manager.
   */
  public final class DefaultAccountChangedListener extends AiqAccountChangedListener {

    @Override
    public void onAccountChanged() {
      refreshNavigationBar();
    }

  }

}
