/*
 * Shows the launchable list and the logout, sync and settings buttons in the sidebar, and keeps
 * them in step with the sync service. Launchables come from the content provider through a cursor
 * loader and are bound into a LaunchableListAdapter. The sync service is bound and the loader
 * started in onResume, and both are released in onPause. Sync callbacks update the volatile
 * isSyncing flag and enable or disable the buttons. The logout thread polls that flag, then posts
 * the logout request back through the handler to the host activity.
 */
package com.melvovel.appeardev.ui.sidebar;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.melvovel.aiq.providers.ProviderContracts;
import com.melvovel.aiq.synchronization.AiqSyncAdapter;
import com.melvovel.aiq.synchronization.AiqSyncService;
import com.melvovel.aiq.synchronization.AiqSyncServiceConnection;
import com.melvovel.aiq.synchronization.SyncServiceConnector;
import com.melvovel.aiq.ui.launchable.LaunchableUpdaterFactory;
import com.melvovel.appeardev.ui.settings.SettingsFragment;
import com.melvovel.appeardev.ui.widgets.SidebarOptionButton;
import com.dmatics.kompis.R;

/**
 * The sidebar fragment that containing all launchables and provides settings, update operations for
 * user.
 *
 */
public final class HomeSidebarFragment extends Fragment {

  private static final String TAG = HomeSidebarFragment.class.getSimpleName();

  /**
   * Created when the fragment is constructed, so it posts to that thread's looper. The updater
   * factory gets it, and the logout thread uses it to get back to the UI thread.
   */
  private Handler handler = new Handler();

  /**
   * Null before attach, after detach, or when the host does not implement the interface; the
   * logout path checks for null before calling it.
   */
  private SidebarFragmentParent activity;
  private LaunchableListAdapter adapter; /* holds the actual launchable item list */

  /**
   * Non-null only between a successful bind in onResume and the unbind in onPause.
   */
  private SyncServiceConnection syncServiceConnection;

  private SidebarOptionButton logoutButton;
  private SidebarOptionButton syncButton;
  private SidebarOptionButton settingsButton;

  /** Written by the sync events and read by the logout's wait, on other threads. */
  private volatile boolean isSyncing;

  /** Pattern for classes that needs to be communicated from this fragment */
  public interface SidebarFragmentParent {
    /** Invoked when logout has been requested */
    void onLogoutRequested();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // A host of the wrong type is only logged, not rejected, so logout requests are silently
    // dropped for it.
    try {
      this.activity = (SidebarFragmentParent) activity;
    } catch (ClassCastException e) {
      Log.e(TAG, "Containing activity needs to implement SidebarFragmentParent!");
    }
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.home_sidebar, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The adapter must exist before onResume, because the loader callbacks created there receive
    // it.
    initializeLaunchables(view);
    initializeActions(view);
  }

  @Override
  public void onResume() {
    super.onResume();

    bindToSyncService();

    Uri uri =
        ProviderContracts.Launchables.getContentUri(
            ProviderContracts.Launchables.getContentAuthority(getString(R.string.CONTENT_AUTHORITY)));

    // Loader id 1 must match the id destroyed in onPause, so each resume starts a fresh load of
    // the launchables table.
    getLoaderManager().initLoader(1, null, new LaunchablesLoaderCallbacks(uri, adapter));
  }

  @Override
  public void onPause() {
    super.onPause();

    // Null when the bind failed, so there is nothing to unbind.
    if (syncServiceConnection != null) {
      syncServiceConnection.unbindService(getActivity());
      syncServiceConnection = null;
    }

    // Destroying the loader reaches onLoaderReset, which detaches the cursor from the adapter.
    getLoaderManager().destroyLoader(1);
  }

  @Override
  public void onDetach() {
    super.onDetach();

    // Cleared so a logout posted after detach finds no host and does nothing.
    activity = null;
  }

  /** Binds to the AIQ sync service */
  private void bindToSyncService() {
    syncServiceConnection = new SyncServiceConnection();
    Intent intent = new Intent(getActivity(), AiqSyncService.class);
    // On failure the connection is dropped, so no sync events arrive and isSyncing keeps its last
    // value.
    if (!getActivity().bindService(intent, syncServiceConnection, Context.BIND_AUTO_CREATE)) {
      Log.e(TAG, "Failed to bind to sync service");
      syncServiceConnection = null;
    }
  }

  /** Clears the current application. Should be called when the current page is closed */
  public void clearCurrentApplication() {
    // Callers may be on any thread. setCurrentApplication refreshes the list, so it is run on the
    // UI thread; with a null id, every row gets the normal background in bindView.
    getActivity()
        .runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                adapter.setCurrentApplication(null);
              }
            });
  }

  /** Initializes the launchables in the list of the sidebar */
  private void initializeLaunchables(View rootView) {
    LaunchableUpdaterFactory updaters =
        new LaunchableUpdaterFactory(
            getActivity(), handler, new DefaultIconsProviderImpl());
    adapter = new LaunchableListAdapter(getActivity(), updaters);
    ListView listView = rootView.findViewById(R.id.sidebar_launchables_list);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(
        new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The adapter finds the row's launchable id from the icon's tag and runs the listener
            // registered for that id.
            adapter.onItemClicked(view);
          }
        });
  }

  /**
   * Initializes the option buttons
   *
   * @param rootView - the parent view
   */
  private void initializeActions(View rootView) {
    logoutButton = rootView.findViewById(R.id.sidebar_button_logout);
    logoutButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            new AlertDialog.Builder(getActivity())
                .setTitle(R.string.logout_title)
                .setMessage(R.string.logout_text)
                .setPositiveButton(
                    android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialogInterface, int i) {
                        // Logout waits in 500 ms steps until the sync connection reports the sync
                        // as finished, so it never starts mid-sync. It waits on its own thread, so
                        // the screen stays responsive, and logs out on the main thread. Interrupts
                        // are ignored and the wait continues.
                        AiqSyncAdapter.cancelSync();
                        // A sleeping thread is used instead of a handler loop, so the UI thread is
                        // never blocked. If no sync connection is bound, isSyncing is normally
                        // false and the loop exits at once.
                        new Thread(new Runnable() {
                          @Override
                          public void run() {
                            while (isSyncing) {
                              try {
                                Thread.sleep(500);
                              } catch (InterruptedException ignore) {
                              }
                            }

                            // Posted through the fragment's handler because the host callback
                            // touches the UI.
                            handler.post(new Runnable() {
                              @Override
                              public void run() {
                                if (activity != null) {
                                  activity.onLogoutRequested();
                                }
                              }
                            });
                          }
                        }).start();
                      }
                    })
                .setNegativeButton(android.R.string.no, null)
                .show();
          }
        });

    syncButton = rootView.findViewById(R.id.sidebar_button_synchronize);
    syncButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // The result is not handled here; the buttons change only through the
            // SyncServiceConnection callbacks.
            SyncServiceConnector.getInstance().requestSync();
          }
        });

    settingsButton = rootView.findViewById(R.id.sidebar_button_settings);
    if ("com.dmatics.kompis".contains("com.melvovel.appeardev")) {
      settingsButton.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              getFragmentManager()
                  .beginTransaction()
                  .replace(R.id.home_sidebar_container, new SettingsFragment(), "SETTINGS_FRAGMENT")
                  .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                  .commit();
            }
          });
    } else {
      // Without a settings button, the sync button takes its full label and a layout weight of 2,
      // so it fills the freed space in the row.
      settingsButton.setVisibility(View.GONE);
      syncButton.setText(getString(R.string.sidebar_synchronize));
      LinearLayout.LayoutParams layoutParams =
          (LinearLayout.LayoutParams) syncButton.getLayoutParams();
      layoutParams.weight = 2;
      syncButton.setLayoutParams(layoutParams);
    }
  }

  /**
   * Synchronization service connection is used to run tasks when different events occur when
   * synchronizing
   */
  private class SyncServiceConnection extends AiqSyncServiceConnection {

    @Override
    public void onSyncServiceConnected(boolean isSynchronizing) {
      // Records a sync already running when the connection is made, so a logout started right
      // after binding still waits for it.
      isSyncing = isSynchronizing;
    }

    @Override
    public void onSyncStarted() {
      isSyncing = true;
      // Sync events may arrive off the UI thread, so the button changes are posted to the main
      // looper. Disabling logout here keeps users from starting the wait loop during a sync.
      new Handler(Looper.getMainLooper())
          .post(
              new Runnable() {
                @Override
                public void run() {
                  syncButton.setEnabled(false);
                  logoutButton.setEnabled(false);
                }
              });
    }

    @Override
    public void onSyncCompleted() {
      // Clearing the flag first lets a waiting logout thread exit on its next 500 ms check, before
      // the buttons are enabled again.
      isSyncing = false;

      new Handler(Looper.getMainLooper())
          .post(
              new Runnable() {
                @Override
                public void run() {
                  syncButton.setEnabled(true);
                  logoutButton.setEnabled(true);
                }
              });
    }
  }

  /** Loader for launchables. Contains the logic needed to create the loader and swap cursors. */
  private final class LaunchablesLoaderCallbacks
      implements LoaderManager.LoaderCallbacks<Cursor> {

    private final Uri contentUri;
    private final ResourceCursorAdapter adapter;

    public LaunchablesLoaderCallbacks(Uri contentUri, ResourceCursorAdapter adapter) {
      this.contentUri = contentUri;
      this.adapter = adapter;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
      // No projection, selection or sort order is given, so every row and column is loaded,
      // including the id, name, message, mock and solution columns that bindView reads.
      return new CursorLoader(getActivity(), contentUri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
      // swapCursor does not close the old cursor; the loader owns and closes the cursors it
      // delivers.
      adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
      // Called when the loader is destroyed or reset; the list becomes empty and the adapter stops
      // holding a cursor that is about to close.
      adapter.swapCursor(null);
    }
  }
}
