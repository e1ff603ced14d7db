package com.melvovel.appeardev;

public final class BuildConfig {
    public static final Boolean USE_GMS = true;
    public static final Integer DEFAULT_PORT = 0;
    public static final Boolean DEFAULT_HTTPS = true;
}
