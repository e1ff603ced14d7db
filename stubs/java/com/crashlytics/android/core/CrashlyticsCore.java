/*
 * Stand-in for Crashlytics core (com.crashlytics.sdk.android:crashlytics-core), written from this
 * app's calls, not the real library. It sends nothing anywhere: what it is given goes to
 * android.util.Log, unless the core was built disabled.
 */
package com.crashlytics.android.core;

import android.util.Log;

/**
 * Takes user and key/value data for crash reports and logs it.
 */
public final class CrashlyticsCore {

    private static final String TAG = "CrashlyticsCore";

    /**
     * The core built last, which is the one the app hands to Fabric.with.
     */
    private static CrashlyticsCore instance;

    private final boolean disabled;

    private CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Returns the core built last, or an enabled core when none was built. Never null.
     */
    public static synchronized CrashlyticsCore getInstance() {
        if (instance == null) {
            instance = new CrashlyticsCore(false);
        }
        return instance;
    }

    public void setUserIdentifier(String identifier) {
        log("user identifier", identifier);
    }

    public void setUserName(String name) {
        log("user name", name);
    }

    public void setUserEmail(String email) {
        log("user email", email);
    }

    public void setString(String key, String value) {
        log(key, value);
    }

    @Override
    public String toString() {
        return "CrashlyticsCore{disabled=" + disabled + "}";
    }

    private void log(String key, String value) {
        if (!disabled) {
            Log.i(TAG, "[" + key + "]: [" + value + "]");
        }
    }

    public static final class Builder {

        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            CrashlyticsCore core = new CrashlyticsCore(disabled);
            synchronized (CrashlyticsCore.class) {
                instance = core;
            }
            return core;
        }
    }
}
