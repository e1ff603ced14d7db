/*
 * Stand-in for Google Play services location (com.google.android.gms.location, play-services-location),
 * written from this app's calls, not the real library.
 */
package com.google.android.gms.location;

import android.location.Location;

/**
 * Receives the locations requested through FusedLocationProviderApi.requestLocationUpdates.
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
