/*
 * Combines two signals into one reachability flag: the device's network state, re-read on every
 * connectivity broadcast, and the platform's reachability, inferred from sync results. Both inputs
 * end in updateStatus, which recomputes their AND under the monitor's lock and notifies listeners
 * outside the lock, only when the flag flips. The constructor reads the network state and
 * registers the receiver right away, so a monitor is live from creation until destroy.
 */
package com.melvovel.aiq.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.melvovel.aiq.synchronization.SyncAdapter;
import com.melvovel.aiq.synchronization.notifications.SyncEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells whether the platform can be reached and notifies listeners when that changes.
 * <p>
 * The status is true while the device has a connected network and the last synchronization did
 * not fail temporarily (which is how network errors towards the platform are reported). Network
 * changes come from the CONNECTIVITY_ACTION broadcast; synchronization results come through the
 * listener from {@link #getSyncEventListener()}, which the owner registers with the sync service.
 * Without that registration only the network state counts.
 * <p>
 * Listeners are called on the main thread for network changes and on the sync thread for sync
 * results. {@link #destroy()} must be called to unregister the receiver.
 */
public final class ConnectionMonitor {

    private static final String TAG = ConnectionMonitor.class.getSimpleName();

    /**
     * Notified only when the connection status actually changes.
     */
    public interface ConnectionStatusChangedListener {
        void onConnectionStatusChanged(boolean status);
    }

    private final Context context;
    /**
     * Copy-on-write, so updateStatus can iterate while other threads add or remove listeners, and
     * a listener may remove itself during its callback.
     */
    private final List<ConnectionStatusChangedListener> listeners = new CopyOnWriteArrayList<>();
    private final SyncEventListener syncEventListener = new SyncResultListener();
    private final BroadcastReceiver receiver = new ConnectivityReceiver();

    private boolean networkConnected;
    /**
     * Starts true, so the first status depends only on the network until a sync reports.
     */
    private boolean platformReachable = true;
    /**
     * The status last delivered to listeners; updateStatus compares against it so that only real
     * flips are reported.
     */
    private boolean connectionStatus;
    private boolean isDestroyed;

    public ConnectionMonitor(Context context) {
        // The application context outlives activities, so a monitor never leaks the activity
        // that made it.
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext != null ? applicationContext : context;

        // Read synchronously so that getConnectionStatus is right before the first broadcast
        // arrives.
        networkConnected = readNetworkState();
        connectionStatus = networkConnected && platformReachable;

        // A broadcast that arrives with an unchanged network state is dropped by
        // onNetworkStateChanged.
        this.context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void addListener(ConnectionStatusChangedListener listener) {
        // Null and duplicate listeners are ignored, so each listener is told of a change at most
        // once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ConnectionStatusChangedListener listener) {
        listeners.remove(listener);
    }

    /**
     * True when the platform is believed to be reachable.
     */
    public synchronized boolean getConnectionStatus() {
        return connectionStatus;
    }

    /**
     * The listener that feeds synchronization results into the status. Register it with
     * SyncEventsConnection.
     */
    public SyncEventListener getSyncEventListener() {
        return syncEventListener;
    }

    /**
     * Unregisters the receiver and drops every listener. The monitor reports no changes afterwards.
     */
    public void destroy() {
        // The flag is set under the lock that updateStatus also checks it under, so no
        // notification goes out after this point; a second call returns here.
        synchronized (this) {
            if (isDestroyed) {
                return;
            }
            isDestroyed = true;
        }
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "The connectivity receiver was not registered", e);
        }
        listeners.clear();
    }

    private boolean readNetworkState() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one that is still connecting, counts as disconnected.
        return info != null && info.isConnected();
    }

    private void onNetworkStateChanged(boolean connected) {
        synchronized (this) {
            if (connected == networkConnected) {
                return;
            }
            networkConnected = connected;
            if (connected) {
                // A new network gets the benefit of the doubt until a sync says otherwise.
                platformReachable = true;
            }
        }
        Log.d(TAG, "Network state changed [connected]: [" + connected + "]");
        // Example: the network is up but the last sync failed temporarily, so the status is false;
        // after a disconnect and a reconnect both flags are true and listeners receive true.
        updateStatus();
    }

    private void onPlatformReachabilityChanged(boolean reachable) {
        synchronized (this) {
            // Repeated successes or repeated temporary failures change nothing and send no
            // notification.
            if (reachable == platformReachable) {
                return;
            }
            platformReachable = reachable;
        }
        Log.d(TAG, "Platform reachability changed [reachable]: [" + reachable + "]");
        updateStatus();
    }

    private void updateStatus() {
        boolean newStatus;
        synchronized (this) {
            if (isDestroyed) {
                return;
            }
            newStatus = networkConnected && platformReachable;
            if (newStatus == connectionStatus) {
                return;
            }
            connectionStatus = newStatus;
        }
        Log.i(TAG, "Connection status changed [connected]: [" + newStatus + "]");
        // No lock is held while listeners run, so they may call getConnectionStatus or
        // removeListener without deadlocking.
        for (ConnectionStatusChangedListener listener : listeners) {
            try {
                listener.onConnectionStatusChanged(newStatus);
            } catch (RuntimeException e) {
                Log.e(TAG, "Connection status listener failed", e);
            }
        }
    }

    private final class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's extras are ignored and the active network is queried afresh, so any
            // connectivity broadcast just triggers a re-check.
            onNetworkStateChanged(readNetworkState());
        }
    }

    private final class SyncResultListener extends SyncEventListener {
        @Override
        public void onSyncResultChanged(int syncResult) {
            onSyncResult(syncResult);
        }

        @Override
        public void onSyncCompleted(int syncResult) {
            onSyncResult(syncResult);
        }

        private void onSyncResult(int syncResult) {
            if (syncResult == SyncAdapter.RESULT_SUCCESS) {
                onPlatformReachabilityChanged(true);
            } else if (syncResult == SyncAdapter.RESULT_FAILURE_TEMPORARY) {
                onPlatformReachabilityChanged(false);
            }
            // Permanent failures, ignored and cancelled syncs say nothing about the connection.
        }
    }
}
