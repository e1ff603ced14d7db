/*
 * Stand-in for Google Play services location (com.google.android.gms.location, play-services-location),
 * written from this app's calls, not the real library. The fused location API is handed on to
 * Android's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

/**
 * Entry point of the location API.
 */
public final class LocationServices {

    /**
     * Add to a GoogleApiClient to use {@link #FusedLocationApi}. The client connects when the
     * device has a LocationManager.
     */
    public static final Api API = new Api("LocationServices.API", Context.LOCATION_SERVICE);

    /**
     * Here a new instance of a concrete class, whereas in the library FusedLocationProviderApi is
     * an interface.
     */
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
