package com.melvovel.aiq.diagnostics;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Service for connecting to the logcat and logging log messages into file.
 * The log messages are filtered to only containing this application's messages.
 */
public final class LogCatService extends Service {

    /**
     * Log tag is the simple class name, "LogCatService".
     */
    private static final String TAG = LogCatService.class.getSimpleName();

    public static final String DIAGNOSTICS_DIRECTORY = "diagnostics";
    private static final String LOG_FILE = "aiq-android-client.log";

    private File logFile;
    private Process logcat;

    /**
     * An instance of this class can be received on binding to the service.
     */
    public final class InternalBinder extends Binder {

        /**
         * Get the running {@link LogCatService}.
         * 
         * @return Running service.
         */
        public LogCatService getLogCatService() {
            return LogCatService.this;
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new InternalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The app-private diagnostics directory is the same one LogCatServiceConnector reads and
        // cleans, so the directory and file names must stay in step with it.
        logFile = new File(getDir(DIAGNOSTICS_DIRECTORY, MODE_PRIVATE), LOG_FILE);

        Log.d(TAG, "The logcat service is starting [logFile]: [" + logFile.getAbsolutePath() + "]");
        try {
            // The old file is removed so the log holds only messages from this service start
            // onward.
            if (logFile.exists()) {
                logFile.delete();
            }
            // -v time prefixes every line with a timestamp and -f writes to the file instead of
            // stdout; the filter spec selects the tag equal to the package name at Debug priority
            // or above.
            logcat = Runtime.getRuntime().exec(
                    "logcat -v time -f " + logFile.getAbsolutePath() + " " + getPackageName() + ":D");
        } catch (IOException e) {
            // On failure logcat stays null, which onDestroy checks before killing the process.
            Log.e(TAG, "Failed to start logcat process.", e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "The logcat service is being destroyed.");
        if (logcat != null) {
            // The logcat child process is not tied to the service, so without this it would keep
            // writing after the service is gone.
            logcat.destroy();
            logcat = null;
        }
    }

    /**
     * Get the file, to where the log messages are written.
     * 
     * @return Log file.
     */
    public File getLogFile() {
        return logFile;
    }
}
