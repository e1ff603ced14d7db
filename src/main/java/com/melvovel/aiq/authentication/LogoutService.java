package com.melvovel.aiq.authentication;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.melvovel.aiq.synchronization.SyncServiceConnector;
import com.melvovel.aiq.utils.DeviceIdGenerator;
import com.melvovel.aiq.utils.HttpHelper2;
import com.melvovel.aiq.utils.StringUtils;
import com.google.android.gcm.GCMRegistrar;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that handles user logout.
 *
 * <p>
 * Logout cancels pending syncs, sends a logout broadcast, unregisters from GCM and sends a logout request
 * to the backend. The account itself is not removed here.
 * </p>
 *
 */
public final class LogoutService extends IntentService {

    private static final String TAG = LogoutService.class.getSimpleName();
    private static final String DEVICE_ID_KEY = "deviceId";

    public static final String ACTION_LOGOUT = "com.melvovel.intent.action.LOGOUT";
    public static final String EXTRA_LOGOUT_URL = "logoutUrl";
    public static final String EXTRA_AUTH_TOKEN = "token";

    public LogoutService() {
        super(LogoutService.class.getSimpleName());
    }

    /**
     * Runs on the IntentService worker thread. Cancelling syncs, the logout broadcast and GCM
     * unregistration always happen, even when the backend request below is skipped.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        SyncServiceConnector.getInstance().cancelPendingSync();
        LocalBroadcastManager.getInstance(LogoutService.this).sendBroadcast(new Intent(ACTION_LOGOUT));
        
        GCMRegistrar.unregister(getApplicationContext());

        String logoutUrl = intent.getStringExtra(EXTRA_LOGOUT_URL);
        String token = intent.getStringExtra(EXTRA_AUTH_TOKEN);

        // The account is already gone, so the request carries the session's token itself. The
        // request body carries just the device id.
        if(StringUtils.isEmpty(token)) {
            Log.e(TAG, "Can't logout - no authentication token was passed to the intent");
        } else if(StringUtils.isEmpty(logoutUrl)) {
            Log.w(TAG, "Can't logout - logoutUrl is empty");
        } else {
            Log.d(TAG, "Sending logout request to backend");
            requestLogout(logoutUrl, token);
        }
    }

    /**
     * Never throws; every failure ends in a log line only.
     */
    private void requestLogout(String logoutUrl, String token) {
        Response response = null;

        try {
            DeviceIdGenerator deviceIdProvider = new DeviceIdGenerator(this);
            JSONObject body = new JSONObject();
            body.put(DEVICE_ID_KEY, deviceIdProvider.getDeviceId());

            response = new HttpHelper2.Builder()
                    .post(logoutUrl)
                    .header("Authorization", "Bearer " + token)
                    .body(body)
                    .execute();

        } catch (IOException | JSONException e) {
            Log.w(TAG, "Network error when logging out [logoutUrl]: [" + logoutUrl + "]: " + e.getMessage());
        }

        // response stays null when building or sending the request threw. That case was already
        // logged in the catch above.
        if (response != null && !response.isSuccessful()) {
            // No real error handling, so just log and don't show error to user
            if(response.code() == HttpURLConnection.HTTP_UNAVAILABLE)
                Log.d(TAG, "Service unavailable error when logging out [logoutUrl]: [" + logoutUrl + "]");
            else
                Log.w(TAG, "Error when logging out [logoutUrl]: [" + logoutUrl + "]: " + response.message());
        }
    }
    
}
