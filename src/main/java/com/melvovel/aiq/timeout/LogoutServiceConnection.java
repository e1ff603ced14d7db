/*
 * Once bound to the sync service, this connection logs the user out. If a sync is running, it
 * cancels the sync and waits for the completion callback before removing the account; otherwise it
 * removes the account at once. Removal unbinds this connection, removes the account and stops the
 * inactivity timer.
 */
package com.melvovel.aiq.timeout;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.melvovel.aiq.authentication.AiqAccountManager;
import com.melvovel.aiq.synchronization.AiqSyncAdapter;
import com.melvovel.aiq.synchronization.AiqSyncService;
import com.melvovel.aiq.synchronization.notifications.SyncEventListener;

/**
 * Internal class for issuing a logout from sync service.
 */
public class LogoutServiceConnection implements ServiceConnection {
    private static final String TAG = LogoutServiceConnection.class.getSimpleName();

    private Activity activity;

    public LogoutServiceConnection(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The connection must be bound to the sync service, whose binder is an
        // AiqSyncService.InternalBinder; any other binder throws ClassCastException here.
        final AiqSyncAdapter syncAdapter = (AiqSyncAdapter) ((AiqSyncService.InternalBinder) iBinder).getSyncAdapter();
        if (syncAdapter.isSynchronizing()) {
            AiqSyncAdapter.cancelSync();
            Log.d(TAG, "Client is synchronizing, waiting with logout");
            // Log out once the running synchronization has completed
            syncAdapter.addListener(new SyncEventListener() {
                @Override
                public void onSyncCompleted(int result) {
                    // The listener removes itself before logging out, so a later sync completion
                    // cannot trigger a second removal.
                    syncAdapter.removeListener(this);
                    removeAccount();
                }
            });
        } else {
            Log.d(TAG, "Logging out immediately");
            removeAccount();
        }
    }

    private void removeAccount() {
        // Unbinds this same connection object, which was passed to bindService.
        activity.unbindService(LogoutServiceConnection.this);
        AiqAccountManager.getInstance().removeAccount();
        InactivityTimeoutTracker.getInstance().stop();
    }

    /**
     * Nothing is done on disconnect; a logout that is still waiting depends on the sync listener
     * that is already registered.
     */
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
    }
}
