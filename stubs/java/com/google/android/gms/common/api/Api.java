/*
 * Stand-in for Google Play services common (com.google.android.gms.common.api, play-services-base),
 * written from this app's calls, not the real library.
 */
package com.google.android.gms.common.api;

/**
 * An API a GoogleApiClient can be built with (e.g. LocationServices.API). Here each API names the
 * Android system service it is handed on to; a client connects when all of them exist.
 */
public final class Api {

    private final String name;
    private final String systemService;

    public Api(String name, String systemService) {
        this.name = name;
        this.systemService = systemService;
    }

    String getSystemService() {
        return systemService;
    }

    @Override
    public String toString() {
        return name;
    }
}
