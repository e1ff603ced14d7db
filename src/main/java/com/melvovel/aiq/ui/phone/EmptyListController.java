/*
 * Chooses between a loading animation and a no-apps message while the launchables list is empty,
 * and hides both once items exist. Input comes from two places: page lists from LaunchablesPager
 * through onItemsChanged, and sync events through the inner connection. A running or starting sync
 * selects the loading view; an idle or finished sync selects the no-apps view. Every view change
 * is posted to the handler and reads currentPagerItem when it runs, not when it is posted. init
 * starts the animation and binds to the service, and destroy unbinds.
 */
package com.melvovel.aiq.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.melvovel.aiq.synchronization.AiqSyncService;
import com.melvovel.aiq.synchronization.AiqSyncServiceConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * Controls the first shown screen if there are no applications to show.
 * 
 */
public final class EmptyListController implements LaunchablesPager.ItemsChangedListener {
    private final Context context;
    private final Handler handler;
    private final View loadingView;
    private final AnimationDrawable loadingAnimation;
    private final View noAppsView;
    private SyncServiceConnection syncServiceConnection;
    /**
     * Latest page list from the pager. It starts empty, so sync events that arrive before any list
     * treat the list as empty.
     */
    private List<Cursor> currentPagerItem = new ArrayList<Cursor>();
    private static final String TAG = EmptyListController.class.getSimpleName();

    public EmptyListController(final Context context, final Handler handler, final View loadingView,
            final View noAppsView, final AnimationDrawable loadingAnimation) {
        this.context = context;
        this.handler = handler;
        this.loadingView = loadingView;
        this.loadingAnimation = loadingAnimation;
        this.noAppsView = noAppsView;
    }

    /**
     * The animation is started before the service reports anything, so loading is the first state
     * shown.
     */
    public void init() {
        this.loadingAnimation.start();
        bindToSyncService();
    }

    /**
     * Calling this again, or after a failed bind, does nothing, because the connection is then
     * null.
     */
    public void destroy() {
        if (syncServiceConnection != null) {
            syncServiceConnection.unbindService(this.context);
            syncServiceConnection = null;
        }
    }

    @Override
    public void onItemsChanged(final List<Cursor> pagerItems) {
        this.currentPagerItem = pagerItems;
        // Any non-empty list ends up hiding both views; the two show methods differ only when the
        // list is empty.
        if (pagerItems.size() > 0) {
            showLoadingOrList();
        } else {
            showNoAppsOrList();
        }
    }

    private void bindToSyncService() {
        syncServiceConnection = new SyncServiceConnection();
        Intent serviceIntent = new Intent(context, AiqSyncService.class);
        boolean binded = context.bindService(serviceIntent, syncServiceConnection, Context.BIND_AUTO_CREATE);

        // Nulling the connection on failure stops destroy from unbinding a connection that was
        // never bound.
        if (!binded) {
            Log.e(TAG, "Failed to bind to sync service.");
            syncServiceConnection = null;
        }

    }

    /**
     * With an empty list this shows the loading view and runs the animation; otherwise it hides
     * both views.
     */
    private void showLoadingOrList() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                noAppsView.setVisibility(View.GONE);
                if (currentPagerItem.isEmpty()) {
                    loadingView.setVisibility(View.VISIBLE);
                    loadingAnimation.start();
                } else {
                    loadingView.setVisibility(View.GONE);
                    loadingAnimation.stop();
                }
            }
        });
    }

    private void showNoAppsOrList() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Ensure that unnecessary views are cleared
                if (currentPagerItem.isEmpty()) {
                    noAppsView.setVisibility(View.VISIBLE);
                } else {
                    noAppsView.setVisibility(View.GONE);
                }

                loadingView.setVisibility(View.GONE);
                loadingAnimation.stop();
            }
        });
    }

    /**
     * A starting or running sync means apps may still arrive, so loading is shown. An idle or
     * finished sync with an empty list shows the no-apps view.
     */
    private final class SyncServiceConnection extends AiqSyncServiceConnection {

        @Override
        public void onSyncServiceConnected(final boolean isSynchronizing) {
            if (isSynchronizing) {
                showLoadingOrList();
            } else {
                showNoAppsOrList();
            }
        }

        @Override
        public void onSyncStarted() {
            showLoadingOrList();
        }

        @Override
        public void onSyncCompleted() {
            showNoAppsOrList();
        }
    }
}
