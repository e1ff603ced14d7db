/*
 * Stand-in for Fabric (io.fabric.sdk.android:fabric), written from this app's calls, not the real
 * library. It starts nothing: it notes that it was initialized and logs the kits it was given.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Static entry point that the app initializes once with its kits.
 */
public final class Fabric {

    private static final String TAG = "Fabric";

    private static volatile boolean initialized;

    private Fabric() {
        throw new UnsupportedOperationException("Static helpers only");
    }

    /**
     * Marks Fabric initialized and logs each kit. The app only hands in Crashlytics.
     */
    public static void with(Context context, Crashlytics... kits) {
        if (kits != null) {
            for (Crashlytics kit : kits) {
                Log.i(TAG, "Kit [kit]: [" + kit + "]");
            }
        }
        // This only sets a flag, whereas the library's Fabric.with starts the kits and returns a
        // Fabric instance.
        initialized = true;
        Log.i(TAG, "Initialized for [package]: [" + context.getPackageName() + "]");
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
