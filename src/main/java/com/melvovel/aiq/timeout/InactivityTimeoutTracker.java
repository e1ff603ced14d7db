/*
 * Keeps one shared instance that schedules a one-shot wakeup alarm, which fires a PendingIntent
 * for the given component class with a timeout action after a configured number of seconds.
 * initialize must run before start or reset, because it supplies the context, the component class,
 * the AlarmManager and the timeout. start and reset both cancel any pending alarm and schedule a
 * new one from the current time, so each call pushes the deadline further out. stop cancels the
 * alarm and clears the stored PendingIntent.
 */
package com.melvovel.aiq.timeout;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

public final class InactivityTimeoutTracker {
    private final static String TAG = InactivityTimeoutTracker.class.getSimpleName();
    private final static InactivityTimeoutTracker tracker = new InactivityTimeoutTracker();

    private Context context;
    private PendingIntent operation;
    private AlarmManager manager;
    /**
     * Stays -1 until initialize reads the resource; a configured value of 0 turns start and reset
     * into no-ops.
     */
    private int timeoutSeconds = -1;
	private Class receiver; 

    public static InactivityTimeoutTracker getInstance() {
        return tracker;
    }

    /**
     * Built by initialize from the CONTENT_AUTHORITY string, so it is null before the first
     * initialize call.
     */
    public static String INACTIVITY_TIMEOUT_ACTION;

    public void initialize(Context context, Class receiver) {
        this.context = context;
        this.receiver = receiver; 
        manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Resources resources = context.getResources();
        // The timeout comes from an integer resource named INACTIVITY_TIMEOUT_SEC, looked up by
        // name in the app's own package.
        timeoutSeconds = resources.getInteger(resources.getIdentifier(
                "INACTIVITY_TIMEOUT_SEC",
                "integer",
                context.getPackageName()));

        INACTIVITY_TIMEOUT_ACTION = resources.getString(resources.getIdentifier(
                "CONTENT_AUTHORITY",
                "string",
                context.getPackageName()));
        // For example, an authority of "x.y" gives the action "x.y.INACTIVITY_TIMEOUT".
        INACTIVITY_TIMEOUT_ACTION = INACTIVITY_TIMEOUT_ACTION + ".INACTIVITY_TIMEOUT";
    }

 
    private void setOrUpdate() {
        if (operation != null) {
            Log.d(TAG, "Canceling current alarm");
            manager.cancel(operation);
        }
        Intent intent = new Intent(context, receiver);
		intent.setAction(INACTIVITY_TIMEOUT_ACTION);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // FLAG_CANCEL_CURRENT replaces any matching PendingIntent, so only the newest one is
        // scheduled.
        operation = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The deadline is measured on the since-boot clock, which also counts sleep; for example,
        // 300 seconds gives now + 300000 ms.
        long runAt = SystemClock.elapsedRealtime() + timeoutSeconds * 1000;
        // On KITKAT and later, plain set may be batched and delayed, so setExact is used there to
        // keep the deadline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            manager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, runAt, operation);
        } else {
            manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, runAt, operation);
        }
    }

    /**
     * Starts the timeout timer with current time. The timer must be manually stopped to stop it from issuing the timeout event.
     */
    public void start() {
        if (timeoutSeconds != 0) {
            Log.d(TAG, "Starting the timer [seconds]: " + timeoutSeconds);
            setOrUpdate();
        }
    }

    /**
     * Stops the timeout timer.
     */
    public void stop() {
        if (operation != null) {
            Log.d(TAG, "Stopping timer");
            manager.cancel(operation);
            operation = null;
        } else {
            Log.w(TAG, "Timer not running");
        }
    }

    /**
     * Resets the timeout timer, it will be started again with current time.
     */
    public void reset() {
        if (timeoutSeconds != 0) {
            Log.d(TAG, "Resetting timer [seconds]: " + timeoutSeconds);
            setOrUpdate();
        }
    }
}
