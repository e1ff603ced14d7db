package com.melvovel.aiq.synchronization;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.melvovel.aiq.synchronization.notifications.SyncEventNotifier;

/**
 * A {@link Service} which allows controlling the sync of the local data with the
 * remote server on behalf of the application.<br>
 * The service is returning an {@link SyncAdapter} instance to the clients, in order
 * to control the sync of the local data with the remote AiQ server.<br>
 * Register a sync events listener via {@link InternalBinder#getSyncEventsNotifier()} to get notified of sync progressing.
 */
public final class  AiqSyncService extends Service {

    /**
     * One adapter per process, created under the lock. It is shared by every service instance, so
     * listeners and sync state outlive a service restart.
     */
    private static final Object syncAdapterLock = new Object();
    private static AiqSyncAdapter syncAdapter = null;

    @Override
    public void onCreate() {
        synchronized (syncAdapterLock) {
            if (syncAdapter == null) {
                syncAdapter = new AiqSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // The sync framework binds with this action and receives the framework binder. Any other
        // intent gets an InternalBinder, which clients cast directly, so it works only for binding
        // within the same process.
        if ("android.content.SyncAdapter".equals(intent.getAction())) {
            return syncAdapter.getSyncAdapterBinder();
        }

        return new InternalBinder();
    }

    /**
     * Binder implementation returning a {@link SyncEventNotifier} as a mean to
     * add services as listeners for sync event notifications
     */
    public final class InternalBinder extends Binder {
        public SyncEventNotifier getSyncEventsNotifier() {
            return syncAdapter;
        }

        public SyncAdapter getSyncAdapter() {
            return syncAdapter;
        }
    }
}
