/*
 * Registers this device's GCM registration id with the backend push URL stored for the logged-in
 * account, and records in SyncServiceConnector whether push is available. onHandleIntent checks
 * for an account token, a push URL and a registration id, loads retry settings from integer
 * resources, then sends an asynchronous PUT with a JSON body. The response callback sets push
 * availability or, on a 5xx status, schedules a retry on a Timer. Each retry task repeats the same
 * checks and sends the request again, so retries chain through the callback until a request
 * succeeds, fails with a non-5xx status, or the attempt count runs out.
 */
package com.melvovel.aiq.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import com.melvovel.aiq.authentication.AiqAccountManager;
import com.melvovel.aiq.protocol.AiqAccount;
import com.melvovel.aiq.store.SyncStatusStore;
import com.melvovel.aiq.store.SyncStatusStoreImpl;
import com.melvovel.aiq.synchronization.SyncServiceConnector;
import com.melvovel.aiq.utils.HttpHelper2;
import com.melvovel.aiq.utils.StringUtils;
import com.google.android.gcm.GCMRegistrar;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public final class PushRegistrationService extends IntentService {

    private static final String TAG = PushRegistrationService.class.getSimpleName();

    private static final String SERVICE_KEY = "service";
    private static final String SERVICE_GCM = "gcm";
    private static final String TOKEN_KEY = "token";

    /**
     * Null when no retry is pending; created on demand by schedulePushRegistrationRetry and
     * cancelled by the task when it runs.
     */
    private Timer timer;

    /**
     * Counts scheduled retries across the life of this instance; onHandleIntent does not reset it.
     */
    private int retryCount = 0;
    private int retryMaxAttempts;
    private int retryMultiplier;
    /**
     * Milliseconds; grows by retryMultiplier before each retry is scheduled.
     */
    private long retryDelay;

    public PushRegistrationService() {
        super(PushRegistrationService.class.getSimpleName());
    }

    /**
     * Callers may pass an empty Intent; the component is set here so the intent is routed to this
     * service.
     */
    public static void runIntentInService(Context context, Intent intent) {
        intent.setClassName(context, PushRegistrationService.class.getName());
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AiqAccount account = AiqAccountManager.getInstance().getAccount();

        // If any of these three checks fails, the attempt ends with only a log entry and push
        // availability is left unchanged.
        if (account == null || StringUtils.isEmpty(account.getToken())) {
            Log.w(TAG, "Can't register for push notifications - no auth token (is the user logged in?)");
            return;
        }

        String pushUrl = getPushUrl(account);
        if (StringUtils.isEmpty(pushUrl)) {
            Log.e(TAG, "Can't register for push notifications - pushUrl is empty");
            return;
        }

        String registrationId = GCMRegistrar.getRegistrationId(getApplicationContext());
        if (StringUtils.isEmpty(registrationId)) {
            Log.w(TAG, "Can't register for push notifications - the GCM registration id is empty");
            return;
        }

        Resources resources = getResources();
        retryMaxAttempts = resources.getInteger(resources.getIdentifier("SYNC_RETRY_MAX_ATTEMPTS", "integer", getPackageName()));
        retryMultiplier = resources.getInteger(resources.getIdentifier("SYNC_RETRY_MULTIPLIER", "integer", getPackageName()));
        // Resource values are in seconds, hence the factor of 1000; loading them here resets the
        // delay for every new registration request.
        retryDelay = 1000L * resources.getInteger(resources.getIdentifier("SYNC_RETRY_SHORT_SEC", "integer", getPackageName()));

        Log.i(TAG, "Registering for push notifications " +
                "[pushUrl, registrationId]: " +
                "[" + pushUrl + ", " + registrationId + "]");

        sendPushRegistrationRequest(pushUrl, registrationId);
    }

    private void sendPushRegistrationRequest(String pushUrl, String registrationId) {
        try {
            JSONObject data = new JSONObject();
            // Body is {"service": "gcm", "token": <registrationId>}.
            data.put(SERVICE_KEY, SERVICE_GCM);
            data.put(TOKEN_KEY, registrationId);
            // Returns at once; the outcome arrives later on PushRegistrationResponseCallback, so
            // this method never sees the status.
            new HttpHelper2.Builder().put(pushUrl).body(data).executeAsync(new PushRegistrationResponseCallback());
        } catch (Exception e) {
            Log.e(TAG, "Exception when submitting push registration request.", e);
        }
    }

    private class PushRegistrationResponseCallback implements Callback {

        @Override
        public void onFailure(Request request, IOException e) {

            Log.e(TAG, "Push notification registration request failed, will not retry", e);
            SyncServiceConnector.getInstance().setPushAvailable(false);
        }

        @Override
        public void onResponse(Response response) throws IOException {

            int statusCode = response.code();
            // Only 201 and 204 count as success; other 2xx codes such as 200 fall into the
            // no-retry branch.
            if (statusCode == 201 || statusCode == 204) {
                Log.i(TAG, "Push notification registration request was successful.");
                SyncServiceConnector.getInstance().setPushAvailable(true);
            } else if (statusCode / 100 == 5) { // Server error so we should retry
                // Integer division keeps the hundreds digit, e.g. 503 / 100 = 5 retries, while 499
                // / 100 = 4 goes to the else branch.
                Log.w(TAG, "Push notification registration request failed, will retry [statusCode, response]: [" + statusCode + ", " + response.message() + "]");
                schedulePushRegistrationRetry();
            } else {
                Log.w(TAG, "Push notification registration request failed, will not retry [statusCode, response]: [" + statusCode + ", " + response.message() + "]");
                SyncServiceConnector.getInstance().setPushAvailable(false);
            }
        }
    }

    private class PushRegistrationTask extends TimerTask {

        @Override
        public void run() {
            // Ends this retry's timer thread; a further retry starts a new one.
            timer.cancel();
            timer = null;
            // Account, URL and registration id are read again because they may have changed or
            // been cleared since the retry was scheduled.
            AiqAccount account = AiqAccountManager.getInstance().getAccount();
            if (account == null || StringUtils.isEmpty(account.getToken())) {
                Log.w(TAG, "Can't register for push notifications - no auth token (is the user logged in?)");
                return;
            }
            String pushUrl = getPushUrl(account);
            if (StringUtils.isEmpty(pushUrl)) {
                Log.e(TAG, "Can't register for push notifications - pushUrl is empty");
                return;
            }

            String registrationId = GCMRegistrar.getRegistrationId(getApplicationContext());
            if (StringUtils.isEmpty(registrationId)) {
                Log.w(TAG, "Can't register for push notifications - the GCM registration id is empty");
                return;
            }

            Log.i(TAG, "Registering for push notifications " +
                    "[pushUrl, registrationId]: " +
                    "[" + pushUrl + ", " + registrationId + "]");

            // A further 5xx response re-enters schedulePushRegistrationRetry, which creates a
            // fresh timer because this one was just set to null.
            sendPushRegistrationRequest(pushUrl, registrationId);
        }
    }

    private void schedulePushRegistrationRetry() {
        // A timer thread is created for the pending retry and ended when that retry runs.
        if (timer == null) {
            timer = new Timer(TAG);
        }
        // With retryMaxAttempts 3 this admits counts 0 to 3, so up to four retries; if the short
        // delay were 5 s and the multiplier 2, they would wait 10, 20, 40 and 80 s. Past the limit
        // nothing is scheduled and push availability is not updated.
        if (retryCount <= retryMaxAttempts) {
            retryCount++;
            retryDelay = retryDelay * retryMultiplier;
            timer.schedule(new PushRegistrationTask(), retryDelay);
        }
    }

    private String getPushUrl(AiqAccount account) {
        // Opened per call and closed in finally so the store is released even when getPushUrl
        // throws.
        SyncStatusStore statusStore = new SyncStatusStoreImpl(this, account);
        try {
            return statusStore.getPushUrl();
        } finally {
            statusStore.close();
        }
    }

}
