/*
 * Wraps one Play services availability check made at construction. The result code is kept, and
 * the other methods map it to a flag, a user-fixable test, an error dialog and a readable reason.
 * Installing or updating Play services later does not change an existing instance's answers; a new
 * instance checks again.
 */
package com.melvovel.aiq.utils;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Checks whether Google Play services can be used on this device, and what to tell the user when
 * they can't.
 */
public final class GMSUtils {

    private static final String TAG = GMSUtils.class.getSimpleName();

    /**
     * Request code of the resolution dialog; the activity result it gives is not acted on.
     */
    private static final int RESOLUTION_REQUEST_CODE = 9000;

    private final Activity activity;
    private final GoogleApiAvailability apiAvailability;
    /**
     * Result of the single check; ConnectionResult.SUCCESS means the services are usable.
     */
    private final int resultCode;

    /**
     * Checks availability once, here; the other methods describe that result.
     */
    public GMSUtils(Activity activity) {
        this.activity = activity;
        this.apiAvailability = GoogleApiAvailability.getInstance();
        this.resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.w(TAG, "Google Play services not available [result]: [" + apiAvailability.getErrorString(resultCode) + "]");
        }
    }

    public boolean available() {
        return resultCode == ConnectionResult.SUCCESS;
    }

    /**
     * True when the user can fix the problem, for example by installing or updating Play services.
     */
    public boolean isUserRecoverable() {
        // SUCCESS itself is never reported as recoverable.
        return !available() && apiAvailability.isUserResolvableError(resultCode);
    }

    /**
     * A dialog that leads the user to the fix, or null when there is none.
     */
    public Dialog getUserRecoverDialog() {
        if (!isUserRecoverable()) {
            return null;
        }
        // The dialog is tied to the activity given at construction, and the request code comes
        // back with that activity's result.
        return apiAvailability.getErrorDialog(activity, resultCode, RESOLUTION_REQUEST_CODE);
    }

    public String getErrorReason() {
        // Also works when the services are available, where it describes the success code.
        return apiAvailability.getErrorString(resultCode);
    }
}
