/*
 * Stand-in for Google Analytics for Android (com.google.android.gms.analytics, play-services-analytics),
 * written from this app's calls, not the real library. Nothing is sent over the network: hits are
 * logged to android.util.Log.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps the fields set on it (the screen name) and logs each hit sent through it together with
 * those fields. Parameter names are those of the Measurement Protocol: "&tid" tracking id,
 * "&cd" screen name, "&t" hit type.
 */
public final class Tracker {

    private static final String TAG = "GoogleAnalytics";

    static final String TRACKING_ID = "&tid";
    static final String SCREEN_NAME = "&cd";
    static final String HIT_TYPE = "&t";
    private static final String APP_ID = "&aid";

    private final Map<String, String> fields = new HashMap<String, String>();

    Tracker(String trackingId, String packageName) {
        fields.put(TRACKING_ID, trackingId);
        fields.put(APP_ID, packageName);
    }

    /**
     * Sets the screen name that this and every later hit carries. Null clears it.
     */
    public synchronized void setScreenName(String screenName) {
        if (screenName == null) {
            fields.remove(SCREEN_NAME);
        } else {
            fields.put(SCREEN_NAME, screenName);
        }
    }

    /**
     * Logs a hit: the tracker's fields with the given parameters on top.
     */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<String, String>(fields);
        if (params != null) {
            hit.putAll(params);
        }
        Log.i(TAG, "Hit: " + hit);
    }
}
