/*
 * Stand-in for Google Play services common (com.google.android.gms.common, play-services-base),
 * written from this app's calls, not the real library.
 */
package com.google.android.gms.common;

/**
 * The outcome of connecting to a service: an error code, SUCCESS when there is none.
 */
public final class ConnectionResult {

    public static final int SUCCESS = 0;
    /**
     * The requested API is not available on this device (here: the platform service it is handed
     * on to is missing).
     */
    public static final int API_UNAVAILABLE = 16;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{" + GoogleApiAvailability.getInstance().getErrorString(errorCode) + "}";
    }
}
