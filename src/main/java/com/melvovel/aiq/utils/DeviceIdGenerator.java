/*
 * Reads the installation id from a private preferences file; when it is missing or empty, a random
 * UUID is created and written synchronously before it is returned.
 */
package com.melvovel.aiq.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

/**
 * Gives the id of this installation. It is a random UUID made on first use and kept in the
 * application's shared preferences, so it stays the same until the app data is cleared.
 */
public final class DeviceIdGenerator {

    private static final String TAG = DeviceIdGenerator.class.getSimpleName();

    private static final String PREFERENCES_NAME = "com.melvovel.aiq.device";
    private static final String DEVICE_ID_KEY = "deviceId";

    /**
     * Static, so every instance, whatever context it holds, shares one lock, and two concurrent
     * first calls can't create two different ids.
     */
    private static final Object LOCK = new Object();

    private final Context context;

    public DeviceIdGenerator(Context context) {
        this.context = context;
    }

    public String getDeviceId() {
        synchronized (LOCK) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            String deviceId = preferences.getString(DEVICE_ID_KEY, null);
            if (StringUtils.isEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString();
                // commit, not apply, so the id is on disk before anyone sends it to the platform.
                if (!preferences.edit().putString(DEVICE_ID_KEY, deviceId).commit()) {
                    // A failed write still returns the new id; the next call then finds nothing
                    // stored and creates another.
                    Log.w(TAG, "Could not store the device id");
                }
                Log.i(TAG, "Created a new device id [deviceId]: [" + deviceId + "]");
            }
            return deviceId;
        }
    }
}
