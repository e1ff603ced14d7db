/*
 * Runs a login on an AsyncTask whose worker step authenticates through AuthenticationClient. On
 * success, that step copies the returned AuthResult fields into a Bundle and hands it to
 * AiqAccountManager to create the account. The UI-thread step then reports the outcome to the
 * LoginResultListener. The listener and the current task are shared state between the public
 * methods, and cancelLogin reaches only the task from the latest startLogin call.
 */
package com.melvovel.aiq.authentication;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.melvovel.aiq.R;
import com.melvovel.aiq.protocol.AuthResult;
import com.melvovel.aiq.protocol.AuthenticationClient;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * Service that handles user login.
 */
public final class LoginService {

    private static final String TAG = LoginService.class.getSimpleName();
    /**
     * This instance's context; its task reads it on its background thread.
     */
    private final Context context;

    /**
     * Read when the task finishes rather than when it starts, so it may be set or replaced while a
     * login is running; when null, the outcome is only logged to Answers.
     */
    private LoginResultListener loginResultListener;
    /**
     * Holds only the most recently started task; a new startLogin call overwrites it without
     * cancelling the earlier one.
     */
    private LoginAsyncTask loginTask;

    public interface LoginResultListener {
        void onSuccess(AuthResult result);
        void onError(String username, String errorMessage);
    }

    private final class LoginAsyncTask extends AsyncTask<Void, Void, AuthResult> {

        final private String username;
        final private String password;
        final private String apiRootUrl;
        final private String orgName;
        private final Map<String, String> extras;

        private LoginAsyncTask(String username, String password, String apiRootUrl, String orgName, Map<String, String> extras) {
            this.username = username;
            this.password = password;
            this.apiRootUrl = apiRootUrl;
            this.orgName = orgName;
            this.extras = extras;
        }

        @Override
        protected AuthResult doInBackground(Void... o) {
            // Runs on the worker thread, so the network call in login stays off the UI thread.
            AuthResult authResult = login(username, password, apiRootUrl, orgName, extras);
            // A failed result is returned before any Bundle is built, so no account is created for
            // a failed login.
            if (authResult.hasError()) {
                return authResult;
            } else {
                // The account name, type and token go under the AccountManager and
                // AiqAccountManager keys; the other fields use plain string keys.
                String accountType = context.getString(R.string.ACCOUNT_TYPE);
                Bundle userData = new Bundle();
                userData.putString(AccountManager.KEY_ACCOUNT_NAME, authResult.getUsername());
                userData.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                userData.putString(AiqAccountManager.TOKEN_KEY, authResult.getAuthToken());
                userData.putString("orgName", authResult.getOrganization());
                userData.putString("fullName", authResult.getFullname());
                userData.putString("email", authResult.getEmail());
                userData.putString("deviceUrl", authResult.getDeviceUrl());
                userData.putString("profile", authResult.getProfile());
                userData.putString("roles", authResult.getRoles());
                userData.putString("groups", authResult.getGroups());
                userData.putString("permissions", authResult.getPermissions());
                userData.putString("id", authResult.getUserId());
                userData.putString("protocolVersion", authResult.getProtocolVersion());
                userData.putString("syncInterval", authResult.getSyncInterval());
                userData.putString("startdatasync", authResult.getStartDataSyncUrl());
                userData.putString("logout", authResult.getLogoutUrl());
                userData.putString("direct", authResult.getDirectUrl());
                userData.putString("comessage", authResult.getCoMessageUrl());

                // Extras are written after the fixed fields, so an extra whose key matches one of
                // them, such as email, replaces that value; their names are also stored under
                // extraKeys to record which entries came from extras.
                if (authResult.getExtras() != null) {
                    ArrayList<String> extraKeys = new ArrayList<>(authResult.getExtras().size());
                    for (Map.Entry<String, String> extra : authResult.getExtras().entrySet()) {
                        userData.putString(extra.getKey(), extra.getValue());
                        extraKeys.add(extra.getKey());
                    }
                    userData.putStringArrayList("extraKeys", extraKeys);
                }

                // Account creation is requested here on the worker thread, before onPostExecute
                // runs, so it has already been called by the time onSuccess fires.
                AiqAccountManager.getInstance().createAiqAccount(userData);
            }
            return authResult;
        }

        @Override
        protected void onPostExecute(AuthResult result) {
            if (!isCancelled()) {
                // Each finished, non-cancelled attempt is logged to Answers with its success flag,
                // whether or not a listener is set.
                Answers.getInstance().logLogin(new LoginEvent().putSuccess(!result.hasError()));
                if (result.hasError()) {
                    if(loginResultListener != null) {
                        // The username comes from the task's own field rather than from the
                        // result, so the error names the user that was attempted.
                        loginResultListener.onError(username, result.getErrorMessage());
                    }
                } else if(loginResultListener != null) {
                    loginResultListener.onSuccess(result);
                }
            }
        }
    }

    public LoginService(Context context) {
        this.context = context;
    }

    /**
     *
     * @param apiRootUrl The URL to the application server
     */
    public void startLogin(String username, String password, String apiRootUrl, String orgName) {
        // Delegates with an empty, immutable map, so callers without extras pass no extra
        // parameters to the client.
        startLogin(username, password, apiRootUrl, orgName, Collections.<String, String>emptyMap());
    }

    public void startLogin(String username, String password, String apiRootUrl, String orgName, Map<String, String> extras) {
        // Each call builds a fresh task, since an AsyncTask instance can be executed only once;
        // execute must be called from the UI thread.
        loginTask = new LoginAsyncTask(username, password, apiRootUrl, orgName, extras);
        loginTask.execute();
    }

    public void cancelLogin() {
        if (loginTask != null) {
            // Passing true allows the running worker thread to be interrupted; a cancelled task
            // does not notify the listener.
            loginTask.cancel(true);
        }
    }

    public void setLoginResultListener(LoginResultListener loginResultListener) {
        this.loginResultListener = loginResultListener;
    }

    private AuthResult login(String username, String password, String apiRootUrl, String orgName, Map<String, String> extras) {
        // A new client is built for every attempt from the service's context; the result is
        // returned as is, with its outcome only logged here.
        AuthenticationClient authenticationClient = new AuthenticationClient(context);
        AuthResult authResult = authenticationClient.authenticate(username, password, orgName, apiRootUrl, extras);
        if (authResult.hasError()) {
            Log.d(TAG, "Authentication error: " + authResult.getErrorMessage());
        } else {
            Log.d(TAG, "Successfully authenticated user " + username + " to "+ orgName +" on protocol version " + authResult.getProtocolVersion() + " with a sync interval of " + authResult.getSyncInterval() + " seconds");
        }

        return authResult;
    }

}
