/*
 * Stand-in for Crashlytics (Fabric kit com.crashlytics.sdk.android:crashlytics), written from this
 * app's calls, not the real library. It sends nothing anywhere: what it is given goes to
 * android.util.Log.
 */
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

/**
 * The Crashlytics kit handed to Fabric.with. It only carries its core.
 */
public final class Crashlytics {

    private final CrashlyticsCore core;

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    @Override
    public String toString() {
        return "Crashlytics{core=" + core + "}";
    }

    public static final class Builder {

        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        /**
         * Without a core set, a default (enabled) core is built.
         */
        public Crashlytics build() {
            if (core == null) {
                core = new CrashlyticsCore.Builder().build();
            }
            return new Crashlytics(core);
        }
    }
}
