package com.melvovel.aiq;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melvovel.aiq";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  public static final String CLIENT_LIB_VERSION = "1.7.0";
  public static final int INTERNAL_JS_API_LEVEL = 10;
  public static final int JS_API_LEVEL = 8;
}
