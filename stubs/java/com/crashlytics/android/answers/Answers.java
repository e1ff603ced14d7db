/*
 * Stand-in for Answers (Fabric kit com.crashlytics.sdk.android:answers), written from this app's
 * calls, not the real library. It sends nothing anywhere: events go to android.util.Log.
 */
package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Logs the analytics events the app reports.
 */
public final class Answers {

    private static final String TAG = "Answers";

    private static final Answers instance = new Answers();

    private Answers() {
    }

    /**
     * Never null, whether or not Fabric was initialized.
     */
    public static Answers getInstance() {
        return instance;
    }

    public void logLogin(LoginEvent event) {
        Log.i(TAG, "Login [event]: [" + event + "]");
    }

    public void logContentView(ContentViewEvent event) {
        Log.i(TAG, "Content view [event]: [" + event + "]");
    }
}
