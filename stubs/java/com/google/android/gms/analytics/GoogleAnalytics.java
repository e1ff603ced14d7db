/*
 * Stand-in for Google Analytics for Android (com.google.android.gms.analytics, play-services-analytics),
 * written from this app's calls, not the real library. Nothing is sent over the network: the
 * trackers it makes log their hits.
 */
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Process-wide entry point that makes trackers.
 */
public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            Context applicationContext = context.getApplicationContext();
            instance = new GoogleAnalytics(applicationContext != null ? applicationContext : context);
        }
        return instance;
    }

    /**
     * Makes a tracker that logs its hits under the given tracking id (e.g. "UA-00000000-0").
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId, context.getPackageName());
    }
}
