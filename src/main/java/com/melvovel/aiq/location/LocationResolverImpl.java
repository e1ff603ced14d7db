/*
 * Turns a Location into readable address text by reverse geocoding its latitude and longitude with
 * the platform Geocoder. Both public methods look up at most one address through
 * getAddressFromLocation and then format it. One joins every address line; the other keeps only
 * locality and country. A null location, no geocoder match or an IOException ends in a log entry
 * and a null return.
 */
package com.melvovel.aiq.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import com.melvovel.aiq.utils.StringUtils;

import java.io.IOException;
import java.util.List;

public final class LocationResolverImpl implements LocationResolver {

    private static final String TAG = LocationResolverImpl.class.getSimpleName();

    private static final String addressSeparator = ", ";

    /**
     * Built once in the constructor from the given context and reused for every lookup.
     */
    private Geocoder geocoder;

    public LocationResolverImpl(final Context context) {
        this.geocoder = new Geocoder(context);
    }

    @Override
    public String getAddressString(final Location location) {
        String addressString = null;
        try {
            Address address = getAddressFromLocation(location);
            if(address != null) {
                // Lines "A" and "B" give "A, B"; with no lines (max index -1) the loop is skipped
                // and the result is an empty string.
                final StringBuilder locationStringBuilder = new StringBuilder();
                // getMaxAddressLineIndex() is the last index in use, so it is inclusive
                for(int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    // Checking the builder length puts the separator between lines and never
                    // before the first one.
                    if(locationStringBuilder.length() > 0) {
                        locationStringBuilder.append(addressSeparator);
                    }

                    locationStringBuilder.append(address.getAddressLine(i));
                }
                addressString = locationStringBuilder.toString();
            } else if(location != null) {
                Log.d(TAG, "Unknown location [lat, long]: [" + location.getLatitude() + ", " + location.getLongitude() + "]");
            } else {
                Log.d(TAG, "Unknown location [null]");
            }
        } catch(IOException e) {
            // location is non-null here, because getAddressFromLocation calls the geocoder, the
            // only source of IOException, only for a non-null location.
            Log.w(TAG, "Failed to get address from location [lat, long]: [" + location.getLatitude() + ", " + location.getLongitude() + "]", e);
        }
        return addressString;
    }

    @Override
    public String getShortAddressString(final Location location) {
        String addressString = null;
        try {
            Address address = getAddressFromLocation(location);
            // A country name is required, so a known locality alone still gives null. Locality "X"
            // with country "Y" gives "X, Y", and no locality gives just "Y".
            if (address != null && !StringUtils.isEmpty(address.getCountryName())) {
                final StringBuilder locationStringBuilder = new StringBuilder();
                if (!StringUtils.isEmpty(address.getLocality())) {
                    locationStringBuilder.append(address.getLocality()).append(addressSeparator);
                }
                locationStringBuilder.append(address.getCountryName());
                addressString = locationStringBuilder.toString();
            } else if (location != null) {
                Log.d(TAG, "Unknown location [lat, long]: [" + location.getLatitude() + ", " + location.getLongitude() + "]");
            } else {
                Log.d(TAG, "Unknown location [null]");
            }
        } catch (IOException e) {
            Log.w(TAG, "Failed to get address from location [lat, long]: [" + location.getLatitude() + ", " + location.getLongitude() + "]", e);
        }
        return addressString;
    }

    /**
     * Asks for at most one result and returns the first match. Returns null for a null location or
     * a null or empty result list, and passes IOException on to the caller.
     */
    private Address getAddressFromLocation(final Location location) throws IOException {
        Address address;
        if(location == null) {
            address = null;
        } else {
            // Geocoder.getFromLocation runs synchronously on the calling thread.
            final List<Address> addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addressList != null && !addressList.isEmpty()) {
                address = addressList.get(0);
            } else {
                address = null;
            }
        }
        return address;
    }
}
