/*
 * Keeps one shared tracker that obtains fine location permission, connects to Google Play services
 * and streams fused location updates to registered LocationChangedListener objects. initialize
 * either requests permission, with the result handled in onRequestPermissionsResult, or calls
 * connectToGooglePlay directly. onConnected then runs initializeLocationListener, which registers
 * for updates, creates the address resolver, seeds lastKnownLocation and marks the tracker
 * initialized. Every fix then passes through updateLastKnownLocation, which caches it and notifies
 * listeners. destroy unregisters and disconnects, but the cached location and the listener list
 * survive it.
 */
package com.melvovel.aiq.location;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.melvovel.aiq.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

public final class LocationUpdatesListener implements ActivityCompat.OnRequestPermissionsResultCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = LocationUpdatesListener.class.getSimpleName();

    /**
     * Lets onRequestPermissionsResult tell this class's permission request apart from other
     * request codes.
     */
    private static final int ACCESS_LOCATION_PERMISSION_CODE = 100;

    /**
     * Intervals are in seconds and converted with MILLISECONDS_PER_SECOND: 30 * 60 * 1000 =
     * 1,800,000 ms requested, 60 * 1000 = 60,000 ms fastest.
     */
    private static final long NOTIFICATION_INTERVAL = 30 * 60; // 30 minutes in seconds
    private static final long MIN_NOTIFICATION_INTERVAL = 60; // 1 minute in seconds
    private static final long MILLISECONDS_PER_SECOND = 1000;
    /**
     * Smallest displacement for a delivered update, so fixes under 1000 meters from the previous
     * one are not reported.
     */
    private static final float MIN_DISTANCE = 1000; // 1000 meters

    /**
     * Created on the first getInstance call, with no locking.
     */
    private static LocationUpdatesListener instance;
    /**
     * Set when a permission request is issued and cleared when its result arrives, so initialize
     * calls in between do not ask again.
     */
    private boolean isAwaitingPermissionGrant;
    private Activity activityContext;

    /**
     * True only after initializeLocationListener has registered for updates on a connected client;
     * destroy resets it.
     */
    private boolean isInitialized;
    private GoogleApiClient apiClient;
    /**
     * Most recent fix from getLastLocation or an update; may be null and is not cleared by
     * destroy.
     */
    private Location lastKnownLocation;
    /**
     * Created in initializeLocationListener, so it is null until the first successful connection.
     */
    private LocationResolver locationResolver;
    /**
     * Notified in insertion order; a listener added twice is called twice.
     */
    private ArrayList<LocationChangedListener> locationChangedListeners = new ArrayList<>();

    private LocationUpdatesListener() { }

    public static LocationUpdatesListener getInstance() {
        if(instance == null) {
            instance = new LocationUpdatesListener();
        }
        return instance;
    }

    /**
     * requestPermissions and the rationale dialog need an Activity, so any other Context logs an
     * error and leaves the tracker uninitialized. Once initialized, further calls are ignored.
     */
    public void initialize(final Context activityContext) {
        if (isInitialized) {
            Log.w(TAG, "Can't initialize again, already initialized");
            return;
        }
        try {
            this.activityContext = (Activity) activityContext;
        } catch (ClassCastException e) {
            Log.e(TAG, "\"activityContext\" param needs to be an Activity instance! Won't initialize");
            return;
        }
        // Runtime permission checks exist only from API 23, so older versions connect right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final int locationAccess = this.activityContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            // Missing permission with no pending request asks for it, granted permission connects,
            // and missing permission with a request pending only logs.
            if (locationAccess != PackageManager.PERMISSION_GRANTED && !isAwaitingPermissionGrant) {
                isAwaitingPermissionGrant = true;
                // With a rationale, the real request is made when the dialog is dismissed, however
                // it is closed.
                final boolean shouldShowRationale = this.activityContext.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
                if (shouldShowRationale) {
                    new AlertDialog.Builder(activityContext)
                            .setTitle(R.string.permission_explanation_title)
                            .setMessage(R.string.permission_explanation_location)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                // Does nothing itself; pressing OK closes the dialog, which fires
                                // the dismiss listener below.
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @TargetApi(Build.VERSION_CODES.M)
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    LocationUpdatesListener.this.activityContext.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, ACCESS_LOCATION_PERMISSION_CODE);
                                }
                            })
                            .show();
                } else {
                    this.activityContext.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, ACCESS_LOCATION_PERMISSION_CODE);
                }
            } else if (locationAccess == PackageManager.PERMISSION_GRANTED) {
                connectToGooglePlay();
            } else {
                Log.d(TAG, "Waiting for user permission, can't initialize again");
            }
        } else {
            connectToGooglePlay();
        }
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Find last known location, can be null
     * @return Last known location, can be null
     */
    public Location getLastKnownLocation() {
        Log.i(TAG, "Getting the last known location");
        // When initialized but disconnected, this starts a reconnect and returns the cached value,
        // and onConnected later re-runs initializeLocationListener. When connected, it refreshes
        // the cache from the fused provider and notifies listeners first.
        if(isInitialized) {
            if(!apiClient.isConnected()) {
                apiClient.connect();
            } else {
                updateLastKnownLocation(LocationServices.FusedLocationApi.getLastLocation(apiClient));
            }
        }
        return lastKnownLocation;
    }

    /**
     * Get the address of the last known location, if a location is known
     * @return Address text, if a location is known, otherwise null
     */
    public String getAddressOfLastKnownLocation() {
        // Returns null when no location is known; otherwise the geocoder lookup runs on the
        // calling thread.
        final Location location = getLastKnownLocation();
        return location != null ? locationResolver.getAddressString(location) : null;
    }

    /**
     * Disconnecting also removes update registration when connected. Afterwards
     * getLastKnownLocation only returns the cached fix.
     */
    public void destroy() {
        disconnectFromGooglePlay();
        isInitialized = false;
    }

    public void addLocationChangedListener(final LocationChangedListener locationChangedListener) {
        locationChangedListeners.add(locationChangedListener);
    }

    public void removeLocationChangedListener(final LocationChangedListener locationChangedListener) {
        // ArrayList.remove drops only the first matching entry and ignores listeners that were
        // never added.
        locationChangedListeners.remove(locationChangedListener);
    }

    /**
     * Caches the fix and passes it, even when null, to every listener, so listeners must accept
     * null. Adding or removing listeners inside the callback would make the for-each loop throw
     * ConcurrentModificationException.
     */
    private void updateLastKnownLocation(final Location location) {
        if (location != null) {
            Log.d(TAG, "Location updated [lat, long, accuracy, provider]: [" + location.getLatitude() + ", " + location.getLongitude() + ", "
                       + location.getAccuracy() + ", " + location.getProvider() + "]");
        } else {
            Log.d(TAG, "Location updated [null]");
        }
        lastKnownLocation = location;
        for (LocationChangedListener locationChangedListener : locationChangedListeners) {
            locationChangedListener.onLocationChanged(location);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant connects, while a denial or cancelled request tears down any client. The pending
        // flag is cleared either way so a later initialize can ask again.
        if (requestCode == ACCESS_LOCATION_PERMISSION_CODE) {
            // grantResults is empty when the request was cancelled
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                connectToGooglePlay();
            } else {
                disconnectFromGooglePlay();
            }
            isAwaitingPermissionGrant = false;
        } else {
            Log.d(TAG, "Unknown permission request callback call (requestCode " + requestCode + ")");
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i(TAG, "Connected to Google Play Services");
        // Also runs after reconnects started by getLastKnownLocation or
        // initializeLocationListener, so registration and resolver creation repeat on each
        // connection.
        initializeLocationListener();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Only logs; isInitialized and the update registration are left unchanged.
        Log.d(TAG, "Connection to Google Play Services suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "Connection to Google Play Services failed");
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fused provider callback, registered in initializeLocationListener with this object as
        // listener.
        updateLastKnownLocation(location);
    }

    private void initializeLocationListener() {
        // A client that is neither connected nor connecting gets a connect call, and onConnected
        // then calls this method again.
        if(!apiClient.isConnected()) {
            if(!apiClient.isConnecting()) {
                Log.w(TAG, "Not connected to GMS yet, trying to connect");
                apiClient.connect();
            }
        } else {
            final LocationRequest locationRequest = LocationRequest.create()
                    .setInterval(NOTIFICATION_INTERVAL * MILLISECONDS_PER_SECOND)
                    .setFastestInterval(MIN_NOTIFICATION_INTERVAL * MILLISECONDS_PER_SECOND)
                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                    .setSmallestDisplacement(MIN_DISTANCE);
            Log.d(TAG, "Attempting to get location updates");
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            // Created before the seed fix on the next line reaches listeners, so a listener
            // calling getAddressOfLastKnownLocation finds a resolver.
            locationResolver = new LocationResolverImpl(activityContext);
            // Seeds the cache from the provider's last fix, possibly null, without waiting for the
            // first update.
            updateLastKnownLocation(LocationServices.FusedLocationApi.getLastLocation(apiClient));
            isInitialized = true;
        }
    }

    private void connectToGooglePlay() {
        // Builds a new client on every call and registers this object for its callbacks; the
        // outcome arrives later in onConnected or onConnectionFailed.
        apiClient = new GoogleApiClient.Builder(activityContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        apiClient.connect();
    }

    private void disconnectFromGooglePlay() {
        // Nothing to do when no client exists or it is neither connected nor connecting.
        if (apiClient == null || (!apiClient.isConnected() && !apiClient.isConnecting())) {
            Log.d(TAG, "Can't disconnect from GMS, not connected");
        } else {
            // Updates are registered only on a connected client, so they are removed only in that
            // case before disconnecting.
            if(apiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            }
            apiClient.disconnect();
        }
    }
}
