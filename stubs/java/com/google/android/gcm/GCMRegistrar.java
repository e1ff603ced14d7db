/*
 * Stand-in for the Google Cloud Messaging client library (gcm.jar, package com.google.android.gcm),
 * written from this app's calls, not the real library.
 *
 * Registration is local: no Google service is contacted. register() makes a registration id, keeps
 * it in SharedPreferences and delivers it the way GCM does, as a broadcast with the action
 * com.google.android.c2dm.intent.REGISTRATION and the extra registration_id to this app's package.
 * The app's GCMBroadcastReceiver hands it to its GCMBaseIntentService, which calls onRegistered.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * Static helpers that register this app for push messages and read the current registration.
 */
public final class GCMRegistrar {

    private static final String TAG = "GCMRegistrar";

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    static final String EXTRA_MESSAGE_TYPE = "message_type";
    static final String EXTRA_TOTAL_DELETED = "total_deleted";
    static final String VALUE_DELETED_MESSAGES = "deleted_messages";
    static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
        throw new UnsupportedOperationException("Static helpers only");
    }

    /**
     * Registration needs no Google service here, so only the platform level is checked: push
     * intents exist from Android 2.2 (API 8) on.
     *
     * @throws UnsupportedOperationException if the device is older than that
     */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            throw new UnsupportedOperationException("Push needs API level 8 or later, the device has " + Build.VERSION.SDK_INT);
        }
    }

    /**
     * Checks that the app declares a receiver in its own package for both the REGISTRATION and the
     * RECEIVE action, because that is where registration ids and messages are delivered. The app
     * itself sends these broadcasts here, so a permission the receiver demands (such as
     * com.google.android.c2dm.permission.SEND) must be one the app holds.
     *
     * @throws IllegalStateException if either receiver is missing or could not be reached
     */
    public static void checkManifest(Context context) {
        // No <package>.permission.C2D_MESSAGE permission is checked here, while the GCM library
        // throws IllegalStateException when the app does not define it.
        checkReceiver(context, ACTION_REGISTRATION);
        checkReceiver(context, ACTION_RECEIVE);
    }

    /**
     * Returns the registration id, or an empty string when the app is not registered.
     */
    public static String getRegistrationId(Context context) {
        // The id is returned whatever the app's version; the GCM library stores the app version
        // with the id and returns an empty string once the app has been updated.
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Registers the app. An existing registration id is kept, otherwise a new one is made. The id is
     * stored at once and delivered to the app's receiver as a REGISTRATION intent.
     *
     * @throws IllegalArgumentException if no sender id is given
     */
    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No sender ids given");
        }
        String registrationId = getRegistrationId(context);
        if (registrationId.length() == 0) {
            registrationId = UUID.randomUUID().toString();
        }
        // The id is stored before the broadcast, so getRegistrationId already returns it before
        // onRegistered runs; the GCM library stores it only when the registration reply arrives.
        setRegistrationId(context, registrationId);
        Log.v(TAG, "Registering [senderIds, registrationId]: [" + join(senderIds) + ", " + registrationId + "]");

        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
        context.sendBroadcast(intent);
    }

    /**
     * Unregisters the app. The stored id is cleared at once, and a REGISTRATION intent with the
     * extra "unregistered" (the package name) and the old id as registration_id is delivered, which
     * leads to onUnregistered.
     */
    public static void unregister(Context context) {
        String registrationId = getRegistrationId(context);
        setRegistrationId(context, "");
        Log.v(TAG, "Unregistering [registrationId]: [" + registrationId + "]");

        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
        intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
        context.sendBroadcast(intent);
    }

    static void setRegistrationId(Context context, String registrationId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static void checkReceiver(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(intent, 0);
        if (receivers == null || receivers.isEmpty()) {
            throw new IllegalStateException("No receiver for action " + action + " in package " + context.getPackageName());
        }
        for (ResolveInfo receiver : receivers) {
            String permission = receiver.activityInfo != null ? receiver.activityInfo.permission : null;
            if (permission != null
                    && packageManager.checkPermission(permission, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                throw new IllegalStateException("Receiver " + receiver.activityInfo.name + " requires " + permission
                        + ", which the app does not hold, so it cannot get action " + action);
            }
        }
    }

    private static String join(String[] values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(value);
        }
        return builder.toString();
    }
}
