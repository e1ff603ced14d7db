/*
 * Keeps one process-wide connector that collects provider classes, starts and binds the context
 * service while an account exists, and stops it when the account is removed. Callers add
 * providers, call beginInitialize with a context, then call endInitialize. endInitialize
 * subscribes to account changes and starts at once if an account is present. On connection the
 * service receives a snapshot of the provider classes. The first context update after that
 * requests a sync and drops the binding.
 */
package com.melvovel.aiq.context;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.melvovel.aiq.authentication.AiqAccountChangedListener;
import com.melvovel.aiq.authentication.AiqAccountManager;
import com.melvovel.aiq.synchronization.SyncServiceConnector;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects to the context service.
 */
public final class ContextServiceConnector {
    private static final String TAG = ContextServiceConnector.class.getSimpleName();

    private static final ContextServiceConnector instance = new ContextServiceConnector();

    /**
     * Read only when start builds its connection, so providers added after a start take effect on
     * the next start.
     */
    private final List<Class<?>> registeredProviders = new ArrayList<Class<?>>();

    private Context context;
    private boolean isStarted;

    private ContextServiceConnector() {
    }

    public static ContextServiceConnector getInstance() {
        return instance;
    }

    public ContextServiceConnector addProvider(Class<?> providerClass) {
        this.registeredProviders.add(providerClass);
        return this;
    }

    public ContextServiceConnector addProviders(List<Class<?>> providers)
    {
        for (Class<?> providerClass : providers) {
            this.registeredProviders.add(providerClass);
        }
        return this;
    }

    public ContextServiceConnector beginInitialize(Context context) {
        // start and stop use this context, so it must be set before endInitialize or any account
        // change calls them.
        this.context = context;
        return this;
    }

    public void endInitialize() {
        AiqAccountManager accountManager = AiqAccountManager.getInstance();

        // An account change calls start, which does nothing while isStarted is set, so only a
        // stopped service is started again. Removing the account stops it.
        accountManager.addAccountChangedListener(new AiqAccountChangedListener() {
            @Override
            public void onAccountChanged() {
                ContextServiceConnector.this.start();
            }

            @Override
            public void onAccountRemoved() {
                ContextServiceConnector.this.stop();
            }
        });

        if (accountManager.hasAccount()) {
            this.start();
        }
    }

    /**
     * Starts the context service. This method is thread safe.
     */
    public synchronized void start() {
        if (!this.isStarted) {
            ServiceConnection connection = new RegisterProvidersServiceConnection(
                    this.registeredProviders.toArray(new Class<?>[this.registeredProviders.size()]));

            Intent intent = new Intent(this.context, ContextService.class);

            // isStarted becomes true only when both startService and bindService succeed, so after
            // a failure a later call tries again.
            if (this.context.startService(intent) == null) {
                Log.e(TAG, "Failed to start context service.");
            } else if (!this.context.bindService(intent, connection, 0)) {
                Log.e(TAG, "Failed to bind to context service.");
            }
            else {
                this.isStarted = true;
            }
        }
    }

    /**
     * Stops the context service. This method is thread safe.
     */
    public synchronized void stop() {
        if (this.isStarted) {
            Intent intent = new Intent(this.context, ContextService.class);
            if (!this.context.stopService(intent)) {
                Log.e(TAG, "Failed to stop context service.");
            }
            // Cleared even when stopService reports failure, so the next start sends a fresh start
            // and bind with a new connection.
            this.isStarted = false;
        }
    }

    private final class RegisterProvidersServiceConnection implements ServiceConnection {
        private final Class<?>[] providers;

        public RegisterProvidersServiceConnection(Class<?>[] providers) {
            this.providers = providers;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            final ContextService service = ((ContextService.InternalBinder) binder).getContextService();
            // Providers are set up on the service's background task, so this call returns before
            // they exist. The listener below waits for the update that follows.
            service.initializeProviders(this.providers);

            ContextUpdatedListener firstUpdateListener = new ContextUpdatedListener() {
                @Override
                public void onContextUpdated() {
                    Log.d(TAG, "Context initialization completed, requesting sync.");
                    SyncServiceConnector.getInstance().requestSync();
                    service.removeListener(this);
                    ContextServiceConnector.this.context.unbindService(RegisterProvidersServiceConnection.this);
                }
            };

            service.addListener(firstUpdateListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }
}
