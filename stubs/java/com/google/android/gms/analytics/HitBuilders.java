/*
 * Stand-in for Google Analytics for Android (com.google.android.gms.analytics, play-services-analytics),
 * written from this app's calls, not the real library.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders for the parameters of a hit.
 */
public class HitBuilders {

    /**
     * Builds a screen view hit. The screen name comes from the tracker (Tracker.setScreenName).
     */
    public static class ScreenViewBuilder {

        private final Map<String, String> params = new HashMap<String, String>();

        public ScreenViewBuilder() {
            params.put(Tracker.HIT_TYPE, "screenview");
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }
}
