/*
 * Runs as an Android service that owns a set of context providers, writes their data into a client
 * context document in the background, and tells registered listeners when context has changed. A
 * client binds to get the instance and calls initializeProviders with provider classes. Each class
 * is instantiated, initialized, registered by name and queued in waitingForUpdate.
 * RefreshAsyncTask drains that queue through a ClientContextDocumentUpdater and then notifies
 * listeners. Providers re-queue themselves through ProviderListener. Backend context documents
 * arriving over the sync event connection also notify listeners. After onDestroy, the destroyed
 * flag makes new initialization and refresh requests return early.
 */
package com.melvovel.aiq.context;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.melvovel.aiq.synchronization.SyncEventsConnection;
import com.melvovel.aiq.synchronization.notifications.SyncEventListener;
import com.melvovel.aiq.synchronization.notifications.SyncEventType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The context service.
 */
public final class ContextService extends Service {
    //region Fields

    private static final String TAG = ContextService.class.getSimpleName();

    /**
     * Synchronized because binder clients add and remove listeners while background tasks and sync
     * callbacks take snapshots of the list.
     */
    private final List<ContextUpdatedListener> contextUpdatedListeners = Collections.synchronizedList(new ArrayList<ContextUpdatedListener>());
    private final Handler handler = new Handler();
    private final ProviderListener providerListener = new ProviderListener();
    /**
     * Provider instances keyed by provider name. A second provider with the same name replaces the
     * first. Initialization and destruction lock on this map itself.
     */
    private final Map<String, ContextProvider> providers = new HashMap<String, ContextProvider>();
    private final SyncEventListener syncEventListener = new BackendContextUpdatedListener();
    /**
     * Names of providers whose data must be written on the next refresh. Because it is a set,
     * several change signals from one provider before a refresh produce one update. Its own lock
     * is held while it is drained, so adds from provider callbacks wait until the drain has
     * cleared it.
     */
    private final Set<String> waitingForUpdate = Collections.synchronizedSet(new HashSet<String>());

    private Context context;
    private SyncEventsConnection syncEventsConnection;
    /**
     * Set in onDestroy and checked by initializeProviders and signalRefresh, so no new background
     * work starts after teardown.
     */
    private boolean destroyed;

    //endregion


    //region Service

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a binder whose getContextService returns this instance, which callers in
        // the same process cast to reach the public methods.
        return new InternalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "The context service was created.");

        this.context = getApplicationContext();

        // Connects to the sync event source, so BackendContextUpdatedListener receives document
        // sync events while the service lives.
        this.syncEventsConnection = new SyncEventsConnection(this.context, this.syncEventListener);
        this.syncEventsConnection.bindService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "The context service is being destroyed.");

        // Set before any teardown, so refreshes or initializations requested during teardown
        // return early.
        this.destroyed = true;

        if (this.syncEventsConnection != null) {
            this.syncEventsConnection.unbindService();
            this.syncEventsConnection = null;
        }

        synchronized (this.providers) {
            for (String providerName : this.providers.keySet()) {
                // Each provider is destroyed in its own try block, so a failing provider is logged
                // and the rest are still destroyed.
                try {
                    Log.d(TAG, "Destroying context provider [providerName]: [" + providerName + "]");
                    ContextProvider provider = this.providers.get(providerName);
                    provider.destroy();
                } catch (Exception exception) {
                    Log.e(TAG, "Exception while destroying provider [providerName]: [" + providerName + "]", exception);
                }
            }
            this.providers.clear();
            // Clearing the queue together with the providers leaves no queued name behind. A
            // refresh task that finds a name with no provider skips it with a warning.
            this.waitingForUpdate.clear();
        }
    }

    //endregion


    //region Public methods

    public void addListener(ContextUpdatedListener listener) {
        this.contextUpdatedListeners.add(listener);
    }


    public void removeListener(ContextUpdatedListener listener) {
        this.contextUpdatedListeners.remove(listener);
    }

    public void initializeProviders(Class<?>[] providers) {
        if (this.destroyed) {
            Log.w(TAG, "initializeProviders called after service has been destroyed.");
            return;
        }
        // Instantiation and initialization run on an AsyncTask, off the caller's thread. The class
        // array is passed through as the task's parameters.
        AsyncTask<Class<?>, Void, Void> task = new InitializeProviderAsyncTask();
        task.execute(providers);
    }

    //endregion


    //region Private methods

    private void invokeContextUpdatedListeners() {
        // Listeners are copied to an array first, so a listener may remove itself inside
        // onContextUpdated without disturbing the loop. The connector's first-update listener
        // relies on this.
        ContextUpdatedListener[] listeners = this.contextUpdatedListeners.toArray(new ContextUpdatedListener[this.contextUpdatedListeners.size()]);
        for (ContextUpdatedListener listener : listeners) {
            try {
                // A throwing listener is logged, and the remaining listeners are still called.
                listener.onContextUpdated();
            } catch (Exception exception) {
                Log.e(TAG, "Exception when invoking context updated listener.", exception);
            }
        }

    }

    /**
     * Each call starts a new RefreshAsyncTask. A task that finds the queue already drained by an
     * earlier task writes nothing but still commits and notifies listeners.
     */
    private synchronized void signalRefresh()
    {
        if (this.destroyed) {
            return;
        }
        AsyncTask<Void, Void, Void> task = new RefreshAsyncTask();
        task.execute((Void)null);
    }

    //endregion

    /**
     * The runnable used to refresh contexts.
     */
    private final class RefreshRunnable implements Runnable
    {
        @Override
        public void run() {
            ContextService.this.signalRefresh();
        }
    }

    public final class InternalBinder extends Binder {
        public ContextService getContextService() {
            return ContextService.this;
        }
    }

    private final class ProviderListener implements ContextProviderChangedListener {

        @Override
        public void onContextChanged(ContextProvider provider) {
            Log.v(TAG, "Context changed [providerName]: [" + provider.getProviderName() + "]");

            // The name is queued before signaling, so the refresh started by this signal, or one
            // already holding the queue's lock, writes this provider.
            ContextService.this.waitingForUpdate.add(provider.getProviderName());

            ContextService.this.signalRefresh();
        }
    }

    private final class BackendContextUpdatedListener extends SyncEventListener {
        @Override
        public void onDocumentSyncEvent(SyncEventType eventType, String id, String type, String solution)
        {
            // Only created or updated documents of type _backendcontext count. Other types and
            // other event kinds are ignored.
            if ("_backendcontext".equals(type) && (eventType == SyncEventType.DocumentCreated || eventType == SyncEventType.DocumentUpdated))
            {
                Log.d(TAG, "Backend context was updated [eventType, id]: [" + eventType + ", " + id + "]");
                ContextService.this.invokeContextUpdatedListeners();
            }
        }
    }

    // updates the contexts of the waiting providers in the background
    private final class RefreshAsyncTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params) {
            ClientContextDocumentUpdater updater = null;
            try {
                // A fresh updater is used for each refresh. The finally block destroys it whether
                // update or commit threw or not.
                updater = new ClientContextDocumentUpdater(ContextService.this.context);

                synchronized (ContextService.this.waitingForUpdate) {
                    for (String providerName : ContextService.this.waitingForUpdate) {
                        Log.d(TAG, "Updating context [providerName]: [" + providerName + "]");

                        ContextProvider provider = ContextService.this.providers.get(providerName);
                        if (provider == null) {
                            Log.w(TAG, "Provider not found [providerName]: [" + providerName + "]");
                            continue;
                        }
                        updater.update(provider);
                    }
                    // Cleared inside the same lock after the loop, so no name added by another
                    // thread can slip in between the loop and the clear.
                    ContextService.this.waitingForUpdate.clear();
                }

                // Commit runs once per refresh, after every queued provider is written. It runs
                // outside the queue lock, so new change signals are not blocked while it works.
                updater.commit();
            }
            catch (Exception exception) {
                Log.e(TAG, "Exception during context update.", exception);
            }
            finally {
                if (updater != null) {
                    updater.destroy();
                }
            }
            // Listeners are notified after every refresh attempt, including one whose exception
            // was only logged.
            ContextService.this.invokeContextUpdatedListeners();
            return null;
        }
    }

    // register providers and start init on background
    private final class InitializeProviderAsyncTask extends AsyncTask<Class<?>, Void, Void>
    {

        @Override
        protected Void doInBackground(Class<?>... registeredProviders) {
            synchronized (ContextService.this.providers) {
                for (Class<?> providerClass : registeredProviders) {

                    ContextProvider provider;
                    try {
                        // Each class needs a no-argument constructor that newInstance can call and
                        // must implement ContextProvider. A class that fails either step is logged
                        // and skipped.
                        provider = (ContextProvider) providerClass.newInstance();
                    } catch (Exception exception) {
                        Log.e(TAG, "Exception while instantiating provider [providerClass]: [" + providerClass.getName() + "]", exception);
                        continue;
                    }

                    String providerName = provider.getProviderName();

                    // A duplicate name is only warned about; the put below replaces the earlier
                    // entry in the map.
                    if (ContextService.this.providers.containsKey(providerName)) {
                        Log.w(TAG, "Context provider already registered [providerName]: [" + providerName + "]");
                    }

                    try {
                        Log.d(TAG, "Initializing context provider [providerName]: [" + providerName + "]");
                        provider.initialize(ContextService.this.context);
                        provider.setContextChangedListener(ContextService.this.providerListener);

                        ContextService.this.providers.put(providerName, provider);

                        // Queuing right after registration means every successfully initialized
                        // provider is written by the refresh signaled below, even if it never
                        // reports a change itself.
                        ContextService.this.waitingForUpdate.add(providerName);
                    } catch (Exception exception) {
                        Log.e(TAG, "Exception while initializing provider [providerName]: [" + providerName + "]", exception);
                    }
                }
            }

            // One refresh is signaled per batch, even if every provider failed. Listeners are
            // therefore still notified once the batch is done.
            ContextService.this.signalRefresh();
            return null;
        }
    }
}
