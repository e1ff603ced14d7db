package com.melvovel.aiq.synchronization;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.melvovel.aiq.synchronization.notifications.SyncEventListener;
import com.melvovel.aiq.synchronization.notifications.SyncEventNotifier;

/**
 * A helper class which abstracts the way components of the application can
 * get notifications from the sync service.
 */
public final class SyncEventsConnection implements ServiceConnection {

    private static final String TAG = SyncEventsConnection.class.getSimpleName();

    /**
     * Set when bindService succeeds, so an unbind before the connection arrives still releases the
     * binding, and a second bindService does not bind again.
     */
    private boolean syncEventsBound;
    private SyncEventNotifier syncEventNotifier;

    private Context context;
    private SyncEventListener[] syncEventListeners;

    public SyncEventsConnection(final Context context, final SyncEventListener... syncEventListeners) {
        this.context = context;
        // The array is kept as given. The same listeners are registered on each connect and
        // removed on unbind.
        this.syncEventListeners = syncEventListeners;
    }

    @Override
    public void onServiceConnected(final ComponentName className, final IBinder service) {
        // The cast requires a binding to AiqSyncService within the same process.
        syncEventNotifier = ((AiqSyncService.InternalBinder) service).getSyncEventsNotifier();

        for (final SyncEventListener listener : syncEventListeners) {
            syncEventNotifier.addListener(listener);
        }

        syncEventsBound = true;
    }

    @Override
    public void onServiceDisconnected(final ComponentName className) {
        // Releases the binding and removes the listeners. The system does not rebind this object
        // automatically after that.
        unbindService();
    }

    /**
     * Connects to the synchronization service of AiQ and registers the {@link SyncEventListener} listeners provided
     * in the constructor once the service is connected.
     * <p/>
     * If binding fails, an error is logged and the listeners are not notified of data synchronization events.
     */
    public void bindService() {
        if (!syncEventsBound) {
            final Intent syncServiceIntent = new Intent(context, AiqSyncService.class);
            syncEventsBound = context.bindService(syncServiceIntent, this, Context.BIND_AUTO_CREATE);
            if (!syncEventsBound) {
                Log.e(TAG, "Failed to bind to sync service. Applications will not receive data sync events");
            }
        }
    }

    /**
     * Disconnects from the synchronization service of AiQ and removes the registered listeners.
     * <p/>
     * Make sure to undo a call to {@link SyncEventsConnection#bindService()} through this method.
     */
    public void unbindService() {
        if (syncEventsBound) {
            // The context is kept, so the same instance can bind again after this.
            context.unbindService(this);

            // The notifier is null when the connection had not arrived yet: no listener was added.
            if (syncEventNotifier != null) {
                for (final SyncEventListener listener : syncEventListeners) {
                    syncEventNotifier.removeListener(listener);
                }
            }

            syncEventNotifier = null;
            syncEventsBound = false;
        }
    }
}
