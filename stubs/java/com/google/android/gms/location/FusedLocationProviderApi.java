/*
 * Stand-in for Google Play services location (com.google.android.gms.location, play-services-location),
 * written from this app's calls, not the real library. Locations come from Android's LocationManager:
 * the GPS and network providers, where the device has them.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Last known location and location updates through a connected GoogleApiClient. Updates arrive on
 * the main thread. Like the platform, it throws SecurityException without location permission.
 */
public final class FusedLocationProviderApi {

    private static final String TAG = "FusedLocationApi";

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Map<LocationListener, android.location.LocationListener> registrations =
            new HashMap<LocationListener, android.location.LocationListener>();

    FusedLocationProviderApi() {
    }

    /**
     * The newest of the providers' last known locations, or null when none is known.
     */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager locationManager = getLocationManager(client);
        Location newest = null;
        for (String provider : getProviders(locationManager)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /**
     * Requests updates from each provider with the request's interval and smallest displacement. A
     * listener that was registered before is moved to the new request.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        LocationManager locationManager = getLocationManager(client);
        removeLocationUpdates(client, listener);

        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        List<String> providers = getProviders(locationManager);
        if (providers.isEmpty()) {
            Log.w(TAG, "No GPS or network location provider on this device");
        }
        for (String provider : providers) {
            Log.d(TAG, "Requesting updates [provider, request]: [" + provider + ", " + request + "]");
            // Each provider reports to the listener on its own, so GPS and network fixes both
            // arrive, and only the request's interval and smallest displacement are passed on;
            // Play services hands on one fused stream that also honours the request's priority and
            // fastest interval. Updates go to the main looper whatever thread calls, where Play
            // services uses the calling thread's looper.
            locationManager.requestLocationUpdates(provider, request.getInterval(), request.getSmallestDisplacement(),
                    platformListener, Looper.getMainLooper());
        }
        synchronized (registrations) {
            registrations.put(listener, platformListener);
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platformListener;
        synchronized (registrations) {
            platformListener = registrations.remove(listener);
        }
        if (platformListener != null) {
            // Removal also works after a disconnect, so no registration is left behind.
            LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(platformListener);
        }
    }

    private static LocationManager getLocationManager(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static List<String> getProviders(LocationManager locationManager) {
        List<String> allProviders = locationManager.getAllProviders();
        List<String> providers = new ArrayList<String>();
        for (String provider : PROVIDERS) {
            if (allProviders.contains(provider)) {
                providers.add(provider);
            }
        }
        return providers;
    }
}
