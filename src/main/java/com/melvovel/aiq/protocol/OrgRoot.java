/*
 * Holds the token and device URLs resolved from the organisation root; both are fixed at
 * construction.
 */
package com.melvovel.aiq.protocol;

/**
 * Representation of the organisation root.
 */
public final class OrgRoot {

    private final String tokenUrl;
    private final String deviceUrl;

    public OrgRoot(String tokenUrl, String deviceUrl) {

        this.tokenUrl = tokenUrl;
        this.deviceUrl = deviceUrl;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public String getDeviceUrl() {
        return deviceUrl;
    }
}
