/*
 * Reports fixed facts about the device and client build: a device id, the OS name and release, the
 * app version name, and the client library version and JS API level from build config. Every value
 * except the OS release is read once in initialize; the release is read at each fetch. The
 * provider never signals a change itself, so its data is written when the context service queues
 * it after initialization.
 */
package com.melvovel.aiq.context.providers;

import android.content.Context;
import android.os.Build;

import com.melvovel.aiq.BuildConfig;
import com.melvovel.aiq.context.ContextProviderBase;
import com.melvovel.aiq.utils.DeviceIdGenerator;
import com.melvovel.aiq.utils.PackageUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides context data about the device.
 */
public final class DeviceContextProvider extends ContextProviderBase {
    private static final String CLIENT_LIB_VERSION_KEY = "clientLibVersion";
    private static final String ID_KEY = "id";
    private static final String JS_API_LEVEL_KEY = "jsApiLevel";
    private static final String OS_KEY = "os";
    private static final String OS_VALUE = "Android";
    private static final String OS_VERSION_KEY = "osVersion";
    public static final String PROVIDER_NAME = "com.melvovel.aiq.device";
    private static final String VERSION_KEY = "clientVersion";

    private String clientLibVersion;
    private String deviceId;
    private int jsApiLevel;
    private String versionName;

    /**
     * Constructor.
     */
    public DeviceContextProvider() {
        super(PROVIDER_NAME);
    }

    @Override
    public void initialize(Context context) {
        super.initialize(context);

        DeviceIdGenerator deviceIdGenerator = new DeviceIdGenerator(context);
        // Cached once per initialize, so every fetch reports the same id.
        this.deviceId = deviceIdGenerator.getDeviceId();
        this.versionName = PackageUtils.getVersionName(context);
        this.clientLibVersion = BuildConfig.CLIENT_LIB_VERSION;
        this.jsApiLevel = BuildConfig.JS_API_LEVEL;
    }

    @Override
    public JSONObject fetchData() throws JSONException
    {
        // The object has six keys: id, os (always Android), clientVersion, clientLibVersion,
        // jsApiLevel and osVersion. A field still null, as before initialize, is left out, because
        // JSONObject.put with a null value removes the key.
        JSONObject obj = new JSONObject();
        obj.put(ID_KEY, this.deviceId);
        obj.put(OS_KEY, OS_VALUE);
        obj.put(VERSION_KEY, this.versionName);
        obj.put(CLIENT_LIB_VERSION_KEY, this.clientLibVersion);
        obj.put(JS_API_LEVEL_KEY, this.jsApiLevel);
        obj.put(OS_VERSION_KEY, Build.VERSION.RELEASE);
        return obj;
    }
}
