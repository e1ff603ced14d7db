/*
 * Starts a data sync session for this device: getStartDataSync posts the device id as JSON to the
 * start-data-sync URL, and startDataSync gives the reply to a Navigator rooted at that same URL,
 * which follows the download, upload and push links into a DataSync.
 */
package com.melvovel.aiq.protocol;

import android.util.Log;

import com.melvovel.aiq.utils.DeviceIdGenerator;
import com.melvovel.aiq.utils.HttpHelper2;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class DataSyncClient {

  private static final String TAG = DataSyncClient.class.getSimpleName();

  private static final String DEVICE_ID_KEY = "deviceId";

  private static final String DOWNLOAD_KEY = "download";
  private static final String UPLOAD_KEY = "upload";
  private static final String PUSH_KEY = "push";

  private final String startDataSyncUrl;
  private final DeviceIdGenerator deviceIdGenerator;

  public DataSyncClient(String startDataSyncUrl, DeviceIdGenerator deviceIdGenerator) {
    this.startDataSyncUrl = startDataSyncUrl;
    this.deviceIdGenerator = deviceIdGenerator;
  }

  public DataSync startDataSync() throws IOException {
    JSONObject startDataSync = getStartDataSync();

    final Navigator navigator = new Navigator(startDataSyncUrl, startDataSync);
    String downloadUrl = navigator.follow(DOWNLOAD_KEY);
    String uploadUrl = navigator.follow(UPLOAD_KEY);
    String pushUrl = navigator.follow(PUSH_KEY);
    return new DataSync(downloadUrl, uploadUrl, pushUrl);
  }

  private JSONObject getStartDataSync() throws IOException {
    // JSON errors while building the request or parsing the reply are wrapped in
    // AIQProtocolException; an IOException from the request or from reading the body is passed on
    // unchanged.
    try {
      JSONObject requestBody = new JSONObject();
      requestBody.put(DEVICE_ID_KEY, deviceIdGenerator.getDeviceId());

      Response response = new HttpHelper2.Builder().post(startDataSyncUrl).body(requestBody).execute();
      final JSONObject result;
      if (response.isSuccessful()) {
        result = new JSONObject(response.body().string());
      } else {
        Log.d(TAG, "Couldn't start datasync! Code received from platform: " + response.code()
            + " message: " + response.message());
        // A non-success status is logged, not thrown: an empty object is returned, and
        // startDataSync runs follow on it for each of the three links.
        result = new JSONObject();
      }
      return result;
    } catch (JSONException e) {
      throw new AIQProtocolException(e);
    }
  }

}
