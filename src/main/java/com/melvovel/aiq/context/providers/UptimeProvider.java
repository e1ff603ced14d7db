/*
 * Counts time since initialization in five-second steps and publishes it under the key value. A
 * Timer thread adds each step and signals a change, so the context service rewrites the data every
 * five seconds.
 */
package com.melvovel.aiq.context.providers;

import android.content.Context;

import com.melvovel.aiq.context.ContextProviderBase;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides uptime context data.
 */
public final class UptimeProvider extends ContextProviderBase {
    /**
     * Period in seconds, multiplied by 1000 for the Timer's millisecond arguments.
     */
    private static final int INTERVAL = 5;
    public static final String PROVIDER_NAME = "com.melvovel.aiq.uptime";
    private static final String VALUE_KEY = "value";

    private Timer timer;
    private long value = 0;

    /**
     * Constructor.
     */
    public UptimeProvider() {
        super(PROVIDER_NAME);
    }

    @Override
    public void initialize(Context context) {
        super.initialize(context);
        // The null check stops a repeated initialize from starting a second timer. The first tick
        // comes one period after initialize.
        if (this.timer == null) {
            this.timer = new Timer();
            this.timer.scheduleAtFixedRate(new UpdateTask(), 1000 * INTERVAL, 1000 * INTERVAL);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if (this.timer != null) {
            // Cancelling stops further ticks. value is not reset, so a later initialize continues
            // counting from it.
            this.timer.cancel();
            this.timer = null;
        }
    }

    @Override
    public JSONObject fetchData() throws JSONException {
        JSONObject obj = new JSONObject();
        // For example, 12 seconds after initialize two ticks have run, so value is 10.
        obj.put(VALUE_KEY, this.value);
        return obj;
    }

    private final class UpdateTask extends TimerTask {
        @Override
        public void run() {
            UptimeProvider.this.value += INTERVAL;
            UptimeProvider.this.invokeContextChangedListener();

        }
    }
}
