/*
 * Computes and publishes the path of the diagnostics log file for the rest of the app. configure
 * must run before LOG_FILE is read, since the field stays null until then. Each call rebuilds the
 * path from the context's private diagnostics directory and replaces the field only when the path
 * changed.
 */
package com.melvovel.aiq.utils;

import android.content.Context;
import android.util.Log;

import com.melvovel.aiq.diagnostics.LogCatService;

import java.io.File;

/**
 * Where the diagnostics log lives. LogCatService writes the app's log messages to
 * getDir("diagnostics")/aiq-android-client.log; the debug web server serves LOG_FILE.
 */
public final class LogConfiguration {

    private static final String TAG = LogConfiguration.class.getSimpleName();

    private static final String LOG_FILE_NAME = "aiq-android-client.log";

    /**
     * The log file, or null until {@link #configure(Context)} has run. It may not exist yet when
     * the logcat service has not started.
     */
    public static File LOG_FILE;

    private LogConfiguration() {
    }

    /**
     * Points LOG_FILE at the file LogCatService writes. Safe to call repeatedly.
     */
    public static synchronized void configure(Context context) {
        // getDir creates the directory when it is missing, so LOG_FILE's parent exists after
        // configure.
        File directory = context.getDir(LogCatService.DIAGNOSTICS_DIRECTORY, Context.MODE_PRIVATE);
        File logFile = new File(directory, LOG_FILE_NAME);
        if (!logFile.equals(LOG_FILE)) {
            LOG_FILE = logFile;
            Log.d(TAG, "Log file configured [path]: [" + logFile.getAbsolutePath() + "]");
        }
    }
}
