/*
 * Callback contract through which each new location, possibly null, reaches registered observers.
 */
package com.melvovel.aiq.location;

import android.location.Location;

public interface LocationChangedListener {
    void onLocationChanged(Location location);
}
