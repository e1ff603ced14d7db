/*
 * Stand-in for the Google Cloud Messaging client library (gcm.jar, package com.google.android.gcm),
 * written from this app's calls, not the real library.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the REGISTRATION and RECEIVE broadcasts and starts the service named by
 * {@link #getGCMIntentServiceClassName(Context)} with the same intent.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "GCMBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String className = getGCMIntentServiceClassName(context);
        Log.v(TAG, "Handing [action] to [service]: [" + intent.getAction() + ", " + className + "]");

        // No wake lock is taken before the service starts and no result is set on the broadcast;
        // the GCM library's receiver does both.
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setClassName(context, className);
        try {
            if (context.startService(serviceIntent) == null) {
                Log.e(TAG, "Service not found [service]: [" + className + "]");
            }
        } catch (IllegalStateException | SecurityException e) {
            Log.e(TAG, "Could not start [service]: [" + className + "]", e);
        }
    }

    /**
     * Returns the class name of the service that handles the intents: by default
     * {@code <package>.GCMIntentService}.
     */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
