/*
 * Stand-in for Google Play services location (com.google.android.gms.location, play-services-location),
 * written from this app's calls, not the real library.
 */
package com.google.android.gms.location;

/**
 * How often and after how much movement location updates are wanted. The setters chain.
 */
public final class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long interval = 60 * 60 * 1000;
    private long fastestInterval = 10 * 60 * 1000;
    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private float smallestDisplacement;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * The wanted interval between updates, in milliseconds.
     */
    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("Interval must not be negative: " + millis);
        }
        this.interval = millis;
        return this;
    }

    /**
     * The shortest interval between updates the listener copes with, in milliseconds.
     */
    public LocationRequest setFastestInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("Fastest interval must not be negative: " + millis);
        }
        this.fastestInterval = millis;
        return this;
    }

    /**
     * Any int is accepted here, unlike the library, which throws IllegalArgumentException for a
     * value that is not one of its priority constants.
     */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /**
     * The smallest movement between updates, in meters.
     */
    public LocationRequest setSmallestDisplacement(float meters) {
        if (meters < 0) {
            throw new IllegalArgumentException("Displacement must not be negative: " + meters);
        }
        this.smallestDisplacement = meters;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public int getPriority() {
        return priority;
    }

    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }

    @Override
    public String toString() {
        return "LocationRequest{interval=" + interval + ", fastestInterval=" + fastestInterval + ", priority=" + priority
                + ", smallestDisplacement=" + smallestDisplacement + "}";
    }
}
