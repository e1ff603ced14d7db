/*
 * Stand-in for the Google Cloud Messaging client library (gcm.jar, package com.google.android.gcm),
 * written from this app's calls, not the real library.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Handles the intents the {@link GCMBroadcastReceiver} hands on, on the IntentService worker thread:
 * REGISTRATION leads to onRegistered, onUnregistered or an error callback, RECEIVE leads to
 * onMessage or onDeletedMessages.
 */
public abstract class GCMBaseIntentService extends IntentService {

    private static final String TAG = "GCMBaseIntentService";

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    /**
     * Returns the sender ids used when a registration is retried. Subclasses that may be retried
     * must override this.
     */
    protected String[] getSenderIds(Context context) {
        // With no constructor that takes sender ids, this default always throws; the GCM library's
        // default returns the ids given to its constructor and throws only when none were given.
        throw new IllegalStateException("No sender ids: " + getClass().getName() + " must override getSenderIds");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    /**
     * Called when the server reports that messages were dropped. Does nothing by default.
     */
    protected void onDeletedMessages(Context context, int total) {
    }

    /**
     * Called for an error that a retry may cure. Returns true to retry the registration, which is
     * the default.
     */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        // No wake lock is held while the intent is handled here; in the GCM library the receiver
        // takes one and this method releases it when it ends.
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            handleRegistration(context, intent);
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
            handleMessage(context, intent);
        } else {
            Log.w(TAG, "Ignoring intent [action]: [" + action + "]");
        }
    }

    private void handleRegistration(Context context, Intent intent) {
        String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
        String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
        String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);

        if (error != null) {
            Log.d(TAG, "Registration error [error]: [" + error + "]");
            if (GCMRegistrar.ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
                if (onRecoverableError(context, error)) {
                    // The registration is retried at once, with no delay; the GCM library
                    // schedules each retry with an alarm and backs off exponentially between
                    // tries.
                    GCMRegistrar.register(context, getSenderIds(context));
                } else {
                    Log.d(TAG, "Not retrying the registration");
                }
            } else {
                onError(context, error);
            }
        } else if (unregistered != null) {
            // GCMRegistrar.unregister has already cleared the stored id.
            onUnregistered(context, registrationId);
        } else if (registrationId != null) {
            GCMRegistrar.setRegistrationId(context, registrationId);
            onRegistered(context, registrationId);
        } else {
            Log.w(TAG, "Registration intent without registration id, unregistration or error");
        }
    }

    private void handleMessage(Context context, Intent intent) {
        String messageType = intent.getStringExtra(GCMRegistrar.EXTRA_MESSAGE_TYPE);
        if (GCMRegistrar.VALUE_DELETED_MESSAGES.equals(messageType)) {
            int total = 0;
            String totalDeleted = intent.getStringExtra(GCMRegistrar.EXTRA_TOTAL_DELETED);
            if (totalDeleted != null) {
                try {
                    total = Integer.parseInt(totalDeleted);
                } catch (NumberFormatException e) {
                    Log.w(TAG, "Bad number of deleted messages [total_deleted]: [" + totalDeleted + "]");
                }
            }
            onDeletedMessages(context, total);
        } else {
            onMessage(context, intent);
        }
    }
}
