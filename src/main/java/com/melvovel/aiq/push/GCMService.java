/*
 * Handles GCM lifecycle callbacks and feeds their outcome into the shared SyncServiceConnector
 * singleton. A completed registration hands off to PushRegistrationService, which tells the
 * backend about the device. Unregistration and every error callback mark push as unavailable, and
 * a message carrying sync=true triggers a sync request.
 */
package com.melvovel.aiq.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melvovel.aiq.synchronization.SyncServiceConnector;
import com.google.android.gcm.GCMBaseIntentService;

/**
 * The actual GCM intent handler.
 */
public final class GCMService extends GCMBaseIntentService {

    private static final String TAG = GCMService.class.getSimpleName();

    private final SyncServiceConnector syncServiceConnector = SyncServiceConnector.getInstance();

    @Override
    protected void onRegistered(Context context, String registrationId) {

        Log.i(TAG, "Successfully registered with GCM [registrationId]: [" + registrationId + "]");
        // The intent is empty because the service reads the registration id from GCMRegistrar
        // itself; runIntentInService fills in the target class.
        PushRegistrationService.runIntentInService(context, new Intent());
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {

        Log.i(TAG, "Successfully unregistered from GCM [registrationId]: [" + registrationId + "]");
        syncServiceConnector.setPushAvailable(false);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {

        // Boolean.valueOf is true only for "true" in any letter case, so a missing extra (null) or
        // any other value means no sync.
        boolean sync = Boolean.valueOf(intent.getStringExtra("sync"));

        Log.d(TAG, "Received a push notification [sync]: [" + sync + "]");

        if (sync) {
            syncServiceConnector.requestSync();
        }
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {

        Log.i(TAG, "A notification of deleted messages was received from the GCM. "
                + "The messages were dropped because the device was idle.");
    }

    @Override
    public void onError(Context context, String errorId) {

        Log.w(TAG, "Error on registration/unregistration [errorId]: [" + errorId + "]");
        syncServiceConnector.setPushAvailable(false);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {

        Log.w(TAG, "Recoverable error during registration (will retry) [errorId]: [" + errorId + "]");
        syncServiceConnector.setPushAvailable(false);

        // The library's default result is returned so that its own retry handling decides what
        // happens next.
        return super.onRecoverableError(context, errorId);
    }

    @Override
    protected String[] getSenderIds(Context context) {

        // sender ids are looked up by resource name in the app's package
        int senderIdsResourceId = getResources().getIdentifier("GCM_SENDER_IDS", "array", getPackageName());
        // If no array with this name exists, getIdentifier gives 0 and getStringArray throws
        // Resources.NotFoundException.
        return getResources().getStringArray(senderIdsResourceId);
    }
}
