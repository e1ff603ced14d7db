/*
 * Keeps the offline bar in step with connectivity: it binds a sync events service that feeds a
 * connection monitor, listens for status changes, and shows the bar when offline and hides it when
 * online. The owner must call destroy to unbind the service and stop the monitor.
 */
package com.melvovel.tkab.ui.widgets;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.melvovel.aiq.synchronization.SyncEventsConnection;
import com.melvovel.aiq.utils.ConnectionMonitor;

public class OfflineDisclaimerBarController {

    private static final String TAG = OfflineDisclaimerBarController.class.getSimpleName();

    private final ConnectionMonitor connectionMonitor;
    private final OfflineDisclaimerBar disclaimerBar;
    private final Handler handler;
    private final SyncEventsConnection syncEventsConnection;

    /**
     * Tracks the state last requested for the bar and is set as soon as a change is posted, not
     * when it is applied, so repeated statuses cause no further posts.
     */
    private boolean isVisible = false;

    public OfflineDisclaimerBarController(Context context, OfflineDisclaimerBar disclaimerBar) {
        // Bound to the main looper so bar changes run on the main thread, whichever thread
        // delivers the status.
        this.handler = new Handler(context.getMainLooper());

        this.connectionMonitor = new ConnectionMonitor(context);
        this.syncEventsConnection = new SyncEventsConnection(context, this.connectionMonitor.getSyncEventListener());
        this.syncEventsConnection.bindService();

        this.disclaimerBar = disclaimerBar;
        this.isVisible = (disclaimerBar.getVisibility() == View.VISIBLE);

        this.connectionMonitor.addListener(new ConnectionMonitor.ConnectionStatusChangedListener() {
            @Override
            public void onConnectionStatusChanged(boolean status) {
                refresh(status, true);
            }
        });
        // Initial sync is not animated; for example, being offline while the bar is gone makes it
        // appear at once at full height, while later changes animate.
        refresh(this.connectionMonitor.getConnectionStatus(), false);
    }

    public void destroy() {
        this.syncEventsConnection.unbindService();
        this.connectionMonitor.destroy();
    }

    private void refresh(final boolean hasConnection, final boolean animate) {
        if (hasConnection && this.isVisible) {
            Log.d(TAG, "Hiding the offline disclaimer bar");
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (animate) {
                        disclaimerBar.rollUp();
                    } else {
                        disclaimerBar.hide();
                    }
                }
            });
            this.isVisible = false;
        } else if (!hasConnection && !this.isVisible) {
            Log.d(TAG, "Showing the offline disclaimer bar");
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (animate) {
                        disclaimerBar.dropDown();
                    } else {
                        disclaimerBar.show();
                    }
                }
            });
            this.isVisible = true;
        }
    }
}
