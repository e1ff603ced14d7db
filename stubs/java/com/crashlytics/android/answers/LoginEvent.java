/*
 * Stand-in for Answers (Fabric kit com.crashlytics.sdk.android:answers), written from this app's
 * calls, not the real library.
 */
package com.crashlytics.android.answers;

/**
 * A login attempt and whether it succeeded.
 */
public final class LoginEvent {

    private Boolean success;

    public LoginEvent putSuccess(boolean success) {
        this.success = success;
        return this;
    }

    @Override
    public String toString() {
        return "LoginEvent{success=" + success + "}";
    }
}
