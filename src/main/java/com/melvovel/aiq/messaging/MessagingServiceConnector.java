/*
 * Keeps MessagingService running while an AIQ account exists, and forwards synchronize and
 * listener requests to it. initialize must be called first. It stores the context, registers an
 * account listener that starts the service on account change and stops it on removal, then starts
 * the service right away. Each request to the service binds a new one-shot ServiceConnection,
 * calls the service in onServiceConnected and unbinds at once. The isStarted flag records whether
 * startService was issued, and start, stop and beginSynchronize all share it.
 */
package com.melvovel.aiq.messaging;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.melvovel.aiq.authentication.AiqAccountChangedListener;
import com.melvovel.aiq.authentication.AiqAccountManager;

/**
 * Responsible for starting {@link com.melvovel.aiq.messaging.MessagingService}.
 * The MessagingServiceConnector makes sure that the MessagingService is started and stopped
 * depending on the current AIQ account.
 */
public final class MessagingServiceConnector {
    private static final String TAG = MessagingServiceConnector.class.getSimpleName();

    /**
     * Created eagerly, so getInstance never returns null, but every other method depends on
     * initialize having set context and accountManager.
     */
    private static MessagingServiceConnector instance = new MessagingServiceConnector();

    private AiqAccountManager accountManager;

    private Context context;
    /**
     * Set by start and cleared by stop; it records that a start or stop request was made, not that
     * the service is actually running.
     */
    private boolean isStarted;

    public static MessagingServiceConnector getInstance() {
        return instance;
    }

    /**
     * Calling this twice registers a second account listener, so each account event would then
     * reach start or stop twice; the isStarted guards reduce the repeat to an extra synchronize
     * request.
     */
    public void initialize(Context context) {
        this.context = context;
        accountManager = AiqAccountManager.getInstance();
        accountManager.addAccountChangedListener(new AiqAccountChangedListener() {
            @Override
            public void onAccountChanged() {
                start();
            }

            @Override
            public void onAccountRemoved() {
                stop();
            }
        });
        // start does not check hasAccount itself, but beginSynchronize only binds when an account
        // exists.
        start();
    }

    /**
     * Needs both a start request and an account; for example, after onAccountRemoved has called
     * stop, isStarted is false and the call only logs a warning.
     */
    public void beginSynchronize() {
        if (!isStarted) {
            Log.w(TAG, "Messaging service not started, can't synchronize.");
        } else if (accountManager != null && accountManager.hasAccount()) {
            MessagingServiceConnection serviceConnection = new MessagingServiceConnection();

            Intent bindIntent = new Intent(context, MessagingService.class);
            // Flags of 0 leave out BIND_AUTO_CREATE, so this bind never creates the service; the
            // connection is delivered only while the service launched by start exists.
            if (!context.bindService(bindIntent, serviceConnection, 0)) {
                Log.e(TAG, "Failed to bind to messaging service. Can't start synchronizing.");
            }
        } else {
            Log.w(TAG, "Can't synchronize message store, no active account or not initialized.");
        }
    }

    private void start() {
        // Start Messaging Service
        if (!isStarted) {
            Intent intent = new Intent(context, MessagingService.class);
            if (context.startService(intent) == null) {
                Log.e(TAG, "Failed to start messaging service.");
            }
            // Set even when startService returned null, so later account changes do not call
            // startService again.
            isStarted = true;
        }
        // Runs on every call, so an account change on an already started service still triggers a
        // fresh synchronization.
        beginSynchronize();
    }

    private void stop() {
        // Stop Messaging Service
        if (isStarted) {
            Intent intent = new Intent(context, MessagingService.class);
            if (!context.stopService(intent)) {
                Log.e(TAG, "Failed to stop messaging service.");
            }
            // Cleared whatever stopService returned, so the next account change calls startService
            // again.
            isStarted = false;
        }
    }

    /**
     * Add a listener for events when one or more messages are changed
     * @param listener callback listener
     */
    public void addListener(MessagesUpdatedListener listener) {
        addRemoveListener(listener, true);
    }

    public void removeListener(MessagesUpdatedListener listener) {
        addRemoveListener(listener, false);
    }

    private void addRemoveListener(MessagesUpdatedListener listener, boolean shouldAdd) {
        // context is only set by initialize, so add or remove requests made before it are dropped
        // with a warning, not queued.
        if (context != null) {
            AddRemoveListenerServiceConnection serviceConnection =
                    new AddRemoveListenerServiceConnection(listener, shouldAdd);

            Intent bindIntent = new Intent(context, MessagingService.class);
            if (!context.bindService(bindIntent, serviceConnection, 0)) {
                Log.e(TAG, "Failed to bind to messaging service. Can't add/remove listener.");
            }
        } else {
            Log.w(TAG, "Can't add or remove listeners as messaging service isn't initialized.");
        }
    }

    /**
     * Bind to MessagingService and tell it to start synchronizing.
     */
    private final class MessagingServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            Log.v(TAG, "Connected to messaging service.");
            MessagingService service = ((MessagingService.InternalBinder) binder).getMessagingService();
            service.beginSynchronize();
            // Unbinding right after the call makes each connection one-shot; a new connection
            // object is made per synchronize request, so this only releases its own binding.
            context.unbindService(this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Do nothing
        }
    }

    /**
     * Bind to MessagingService and tell it to add or remove a listener.
     */
    private final class AddRemoveListenerServiceConnection implements ServiceConnection {
        /**
         * Held per connection object, so add and remove requests for different listeners can be
         * pending at the same time without sharing state.
         */
        private final MessagesUpdatedListener listener;
        private final boolean shouldAdd;

        public AddRemoveListenerServiceConnection(MessagesUpdatedListener listener,
                                                  boolean shouldAdd) {
            this.listener = listener;
            this.shouldAdd = shouldAdd;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            MessagingService service = ((MessagingService.InternalBinder) iBinder).getMessagingService();
            if (shouldAdd) {
                service.addListener(listener);
            } else {
                service.removeListener(listener);
            }
            // Same one-shot pattern as the synchronize connection: the binding lasts only long
            // enough to hand over the listener.
            context.unbindService(this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Do nothing
        }
    }
}
