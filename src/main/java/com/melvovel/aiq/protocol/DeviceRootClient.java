/*
 * Reads the device root document with a GET to the device URL and turns its links into a
 * DeviceRoot, following each one through a Navigator rooted at the device URL.
 */
package com.melvovel.aiq.protocol;

import android.util.Log;

import com.melvovel.aiq.utils.HttpHelper2;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceRootClient {

  private static final String TAG = DeviceRootClient.class.getSimpleName();

  private static final String START_DATA_SYNC_KEY = "startdatasync";
  private static final String LOGOUT_KEY = "logout";
  private static final String DIRECT_KEY = "direct";
  private static final String CO_MESSAGE_KEY = "comessage";

  private final String deviceUrl;

  public DeviceRootClient(String deviceUrl) {
    this.deviceUrl = deviceUrl;
  }

  public DeviceRoot getDeviceRoot() throws IOException {

    Response response = new HttpHelper2.Builder().get(deviceUrl).execute();

    JSONObject json;
    // The body is parsed whatever the HTTP status; if it is not JSON the error is logged and an
    // empty object is used, so navigation still runs.
    try {
      json = new JSONObject(response.body().string());
    } catch (JSONException e) {
      Log.d(TAG, "Couldn't get deviceRootClient from the platform", e);
      json = new JSONObject();
    }
    final Navigator navigator = new Navigator(deviceUrl, json);
    String startDataSyncUrl = navigator.follow(START_DATA_SYNC_KEY);
    // Only startdatasync is read with follow; the logout, direct and co-message links are read
    // with followOpt.
    String logoutUrl = navigator.followOpt(LOGOUT_KEY);
    String directUrl = navigator.followOpt(DIRECT_KEY);
    String coMessageUrl = navigator.followOpt(CO_MESSAGE_KEY);
    return new DeviceRoot(startDataSyncUrl, logoutUrl, directUrl, coMessageUrl);
  }

}
