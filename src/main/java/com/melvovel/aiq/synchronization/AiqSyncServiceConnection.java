package com.melvovel.aiq.synchronization;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.melvovel.aiq.synchronization.notifications.SyncEventListener;
import com.melvovel.aiq.synchronization.notifications.SyncEventNotifier;

/**
 * Default implementation for {@link ServiceConnection} to be used from classes
 * which want to be notified of synchronization API states.
 * This class can be used as an adapter to avoid requiring an implementation
 * of the {@link SyncEventListener} listener interface.
 * <p/>
 * Non-abstract methods of this class should not be overridden as they hold state
 * that is critical for the correct functioning of the class. In case overriding is unavoidable, make sure the overriding implementations call the parent method.
 */
public abstract class AiqSyncServiceConnection implements ServiceConnection {

    private static final String TAG = AiqSyncServiceConnection.class.getSimpleName();
    private SyncEventNotifier eventsNotifier_;
    private SyncAdapter syncStateProvider_;
    /**
     * Forwards only the started and completed events. The result code passed to onSyncCompleted is
     * dropped.
     */
    private SyncEventListener syncEventListener_ = new SyncEventListener() {

        @Override
        public void onSyncStarted() {
            AiqSyncServiceConnection.this.onSyncStarted();
        }

        @Override
        public void onSyncCompleted(int result) {
            AiqSyncServiceConnection.this.onSyncCompleted();
        }
    };

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast requires a binding within the same process. The listener is registered before
        // the current state is read, so a sync that starts in between is still reported.
        this.eventsNotifier_ = ((AiqSyncService.InternalBinder) service).getSyncEventsNotifier();
        this.eventsNotifier_.addListener(syncEventListener_);
        this.syncStateProvider_ = ((AiqSyncService.InternalBinder) service).getSyncAdapter();
        // Passes the current state so a subclass can catch up with a sync that started before the
        // connection was made.
        onSyncServiceConnected(syncStateProvider_.isSynchronizing());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d(TAG, "Disconnected from sync service.");

        // Null when the disconnect arrives without a prior successful connect.
        if (eventsNotifier_ != null) {
            eventsNotifier_.removeListener(syncEventListener_);
            eventsNotifier_ = null;
        }
        syncStateProvider_ = null;
    }

    /**
     * Unbinds from the sync service and removes the listener, which onServiceDisconnected does
     * only when the service is lost: Android does not call it on a regular unbind.
     */
    public void unbindService(Context context) {
        context.unbindService(this);
        onServiceDisconnected(null);
    }

    /**
     * Called when the synchronization state changes from started to stopped
     **/
    protected abstract void onSyncCompleted();

    /**
     * Called when the synchronization service has been connected
     */
    protected abstract void onSyncServiceConnected(boolean syncing);

    /**
     * Called when synchronization begins
     */
    protected abstract void onSyncStarted();
}
