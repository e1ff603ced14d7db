/*
 * Publishes the latest latitude and longitude from the shared LocationUpdatesListener as location
 * context. It subscribes to location changes in initialize and seeds itself with the last known
 * location. It signals a change only when a location with different coordinates arrives. Each
 * fetch rechecks the listener's last known location first, so a newer location held there is
 * picked up.
 */
package com.melvovel.aiq.context.providers;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.melvovel.aiq.context.ContextProviderBase;
import com.melvovel.aiq.location.LocationChangedListener;
import com.melvovel.aiq.location.LocationUpdatesListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides location context data.
 */
public final class LocationContextProvider extends ContextProviderBase {
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    public static final String PROVIDER_NAME = "com.melvovel.aiq.location";
    private static final String TAG = LocationContextProvider.class.getSimpleName();

    /**
     * Held in a field so destroy unregisters the same instance that initialize registered.
     */
    private final LocationChangedListener locationChangedListener = new LocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
            LocationContextProvider.this.refresh(location);
        }
    };

    private LocationUpdatesListener locationListener;
    private Location lastKnownLocation;

    /**
     * Constructor.
     */
    public LocationContextProvider() {
        super(PROVIDER_NAME);
    }

    @Override
    public void initialize(Context context) {
        super.initialize(context);

        // Obtained as a shared instance; this provider only adds and removes its own callback on
        // it.
        this.locationListener = LocationUpdatesListener.getInstance();
        this.locationListener.addLocationChangedListener(this.locationChangedListener);

        // trigger refresh of last known location.
        this.refresh(this.locationListener.getLastKnownLocation());
    }

    @Override
    public void destroy() {
        super.destroy();

        if (this.locationListener != null)
        {
            this.locationListener.removeLocationChangedListener(this.locationChangedListener);
            this.locationListener = null;
        }
    }

    @Override
    public JSONObject fetchData() throws JSONException {
        // Must run between initialize and destroy, since it uses locationListener. A new location
        // found here also signals a change, which queues another refresh after the current one.
        this.refresh(this.locationListener.getLastKnownLocation());

        JSONObject obj;
        if (this.lastKnownLocation != null) {
            obj = new JSONObject();
            obj.put(KEY_LATITUDE, this.lastKnownLocation.getLatitude());
            obj.put(KEY_LONGITUDE, this.lastKnownLocation.getLongitude());
        } else {
            // With no location yet, an empty object is returned rather than null.
            obj = new JSONObject();
        }
        return obj;
    }

    private void refresh(Location location) {
        // Null locations are ignored, so a known location is never cleared. For example, with
        // 52.1, 4.3 stored, a new 52.1, 4.3 gives no signal, while 52.1, 4.4 replaces it and
        // signals.
        if (location != null && this.isNewLocation(location)) {
            Log.d(TAG, "Location context was refreshed [latitude, longitude]: [" + location.getLatitude() + ", " + location.getLongitude() + "]");
            this.lastKnownLocation = location;
            this.invokeContextChangedListener();
        }
    }

    /**
     * Uses exact double equality on the coordinates only. Time and accuracy are not compared, so a
     * newer fix at the same coordinates counts as old.
     */
    private boolean isNewLocation(Location location) {
        if (this.lastKnownLocation == null) {
            return location != null;
        } else {
            return location == null
                    || this.lastKnownLocation.getLatitude() != location.getLatitude()
                    || this.lastKnownLocation.getLongitude() != location.getLongitude();
        }
    }
}
