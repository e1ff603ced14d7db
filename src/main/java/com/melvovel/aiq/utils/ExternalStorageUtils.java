/*
 * Reports whether the primary external storage is mounted for reading and writing, by comparing
 * its current state to MEDIA_MOUNTED.
 */
package com.melvovel.aiq.utils;

import android.os.Environment;

/**
 * External storage helpers. Attachments and web apps live in the app's external files directory.
 */
public final class ExternalStorageUtils {

    private ExternalStorageUtils() {
    }

    /**
     * True when external storage is mounted for reading and writing. Read-only, shared, removed
     * and unmounted states all give false.
     */
    public static boolean isExternalStorageUsable() {
        // The state is read on every call, so a removed or unmounted card shows up at once.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
