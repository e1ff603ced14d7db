package com.melvovel.aiq.location;

import android.location.Location;

/**
 * Turns a Location into readable address text. Callers must handle null, which both methods return
 * when no address resolves.
 */
public interface LocationResolver {

    /**
     * Get full location string, including region, zip code, country, etc.
     *
     * @param location Location to resolve
     * @return Full location string if address information is available, null otherwise
     */
    String getAddressString(Location location);

    /**
     * Get shortened version of location string, just locality and country name (e.g. Helsinki, Finland).
     *
     * @param location Location to resolve
     * @return Shortened location string if address information is available, null otherwise
     */
    String getShortAddressString(Location location);
}
