/*
 * Offers a Messenger-based login endpoint to bound clients. A login message carries username,
 * password, organization and API root URL. If that user is already the active account, the client
 * gets success at once; otherwise the current account is removed and LoginService starts a login.
 * Reply messengers are kept per username, and every later result for that username, success or
 * error, goes to all of them. On success the server values are packed into a Bundle for
 * AiqAccountManager.createAiqAccount, and a separate message opens the platform add-account screen
 * on a background thread.
 */
package com.melvovel.aiq.authentication;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.melvovel.aiq.protocol.AiqAccount;
import com.melvovel.aiq.protocol.AuthResult;
import com.melvovel.aiq.utils.StringUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class AiqAuthenticationService extends Service {
    private static final String TAG = AiqAuthenticationService.class.getSimpleName();

    /**
     * Values of Message.what; clients must use the same codes for requests and replies.
     */
    private static final int MSG_LOGIN = 10;
    private static final int MSG_START_LOGIN_SCREEN = 20;
    private static final int MSG_RESULT = 30;
    /**
     * Bundle keys shared with clients in both requests and replies.
     */
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_ORG_NAME = "orgName";
    private static final String KEY_API_ROOT_URL = "apiRootUrl";
    private static final String KEY_LOGIN_SUCCESSFUL = "loginSuccessful";
    private static final String KEY_MESSAGE = "message";
    /**
     * A nested Bundle whose string entries become login extras with an "x-" prefix.
     */
    private static final String KEY_EXTRAS = "extras";

    /**
     * The handler holds the service only weakly, so a pending message does not keep a destroyed
     * service alive.
     */
    private final Messenger messenger = new Messenger(new IncomingHandler(this));
    /**
     * Created in onBind; while it is null, startLogin does nothing and the login request is
     * dropped.
     */
    private LoginService loginService;

    /**
     * Maps each username to every client messenger waiting for its login result. This class never
     * removes entries, so later results also reach clients that asked earlier.
     */
    private HashMap<String, List<Messenger>> recipients = new HashMap<>();

    private static class IncomingHandler extends Handler {

        private static final String TAG = IncomingHandler.class.getSimpleName();
        private final WeakReference<AiqAuthenticationService> serviceReference;

        public IncomingHandler(AiqAuthenticationService service) {
            this.serviceReference = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOGIN:
                    handleLoginMessage(msg);
                    break;

                case MSG_START_LOGIN_SCREEN:
                    // AccountManagerFuture.getResult must not be called on the main thread, so the
                    // login screen is opened from a new thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            startLoginScreen();
                        }
                    }).start();
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }

        private void handleLoginMessage(Message msg) {
            AiqAuthenticationService service = serviceReference.get();

            if (service != null) {
                Bundle data = msg.getData();
                final String username = data.getString(KEY_USERNAME);
                final String password = data.getString(KEY_PASSWORD);
                final String orgName = data.getString(KEY_ORG_NAME);
                final String apiRootUrl = data.getString(KEY_API_ROOT_URL);
                final Bundle extras = data.getBundle(KEY_EXTRAS);
                // Each extra key gets an "x-" prefix, so a key named region becomes x-region; a
                // value that is not a string is read as null.
                HashMap<String, String> map = new HashMap<>();
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        map.put("x-" + key, extras.getString(key));
                    }
                }

                // All four fields must be non-empty. If one is missing, only a client that set
                // replyTo gets a failure reply, and no login starts.
                if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password) &&
                        !StringUtils.isEmpty(orgName) && !StringUtils.isEmpty(apiRootUrl)) {
                    HashMap<String, List<Messenger>> recipients = service.getRecipients();
                    Messenger replyTo = msg.replyTo;
                    // Without replyTo the login still goes ahead, but this client is not added to
                    // the ones told of the result.
                    if (replyTo != null) {
                        List<Messenger> recipientsForUsername;
                        // Adds to the existing list or starts a new one; the same messenger sent
                        // twice is stored twice and gets every reply twice.
                        if (recipients.containsKey(username)) {
                            recipientsForUsername = recipients.get(username);
                        } else {
                            recipientsForUsername = new LinkedList<>();
                        }
                        recipientsForUsername.add(replyTo);
                        service.addRecipients(username, recipientsForUsername);
                    }

                    AiqAccount account = AiqAccountManager.getInstance().getAccount();
                    // If this user is already the active account, every client waiting on the
                    // username gets success straight away and no login request is made.
                    if (account != null && account.getUsername().equals(username)) {
                        if (recipients.containsKey(username)) {
                            for (Messenger recipient : recipients.get(username)) {
                                service.returnResult(recipient, username, true, null);
                            }
                        }
                    } else {
                        // we have to remove the account if we are trying to add a new account
                        // otherwise the AiqAccountManager will handle that of their own
                        AiqAccountManager.getInstance().removeAccount();
                        // removeAccount finishes asynchronously, so the new login may start before
                        // the old account is fully gone.
                        service.startLogin(username, password, apiRootUrl, orgName, map);
                    }
                } else if (msg.replyTo != null) {
                    service.returnResult(msg.replyTo, username, false,
                            "Can't add an account without all required information");
                }
            } else {
                Log.e(TAG, "Connection to outer service was lost!");
            }
        }

        private void startLoginScreen() {
            AiqAuthenticationService service = serviceReference.get();
            if (service != null) {

                // The account type comes from the ACCOUNT_TYPE string resource, as in
                // AiqAccountManager.initialize.
                String accountType = service.getString(service.getResources()
                        .getIdentifier("ACCOUNT_TYPE", "string", service.getPackageName()));
                AccountManager accountManager = AccountManager.get(service.getApplicationContext());
                try {
                    // With no activity, the platform returns the authenticator's login Intent
                    // under KEY_INTENT instead of starting it, which is why the Intent is started
                    // by hand below.
                    AccountManagerFuture<Bundle> future = accountManager.addAccount(accountType,
                            accountType, null, null, null, null, null);
                    Bundle bundle = future.getResult();
                    Intent intent = (Intent) bundle.get(AccountManager.KEY_INTENT);
                    // NEW_TASK is needed because the activity is started from a Service context,
                    // not from an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    service.startActivity(intent);
                } catch (OperationCanceledException e) {
                    Log.e(TAG, "Could not log in since the operation was cancelled");
                } catch (IOException e) {
                    Log.e(TAG, "Could not add the account", e);
                } catch (AuthenticatorException e) {
                    Log.e(TAG, "Could not log in, have you added an authenticator for account type "
                            + accountType + "?", e);
                }
            } else {
                Log.e(TAG, "Connection to outer service was lost!");
            }
        }
    }

    /**
     * Builds a MSG_RESULT reply with the username and the outcome; a message text is added only on
     * failure. If the send fails, for example because the client is gone, it is logged and
     * ignored.
     */
    private void returnResult(Messenger recipient, String username, boolean result,
            String message) {
        Log.d(TAG, "Returning result of login [result]: [ " + result + "]");
        Message resultMsg = Message.obtain(null, MSG_RESULT);
        // Lets the client reply on this service's messenger.
        resultMsg.replyTo = this.messenger;
        resultMsg.what = MSG_RESULT;
        Bundle data = new Bundle(3);
        data.putString(KEY_USERNAME, username);
        data.putBoolean(KEY_LOGIN_SUCCESSFUL, result);
        if (!result) {
            data.putString(KEY_MESSAGE, message);
        }
        resultMsg.setData(data);
        try {
            recipient.send(resultMsg);
        } catch (RemoteException e) {
            Log.w(TAG, "Could not send message: " + e);
        }
    }

    protected HashMap<String, List<Messenger>> getRecipients() {
        return this.recipients;
    }

    /**
     * Replaces the list stored for the username. handleLoginMessage passes back the same list it
     * just extended, so entries build up over time.
     */
    protected void addRecipients(String username, List<Messenger> recipients) {
        this.recipients.put(username, recipients);
    }

    protected void startLogin(String username, String password, String apiRootUrl, String orgName,
            HashMap<String, String> extras) {
        if (loginService != null) {
            loginService.startLogin(username, password, apiRootUrl, orgName, extras);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new LoginService and result listener, replacing any earlier ones,
        // while the binder returned is always the same messenger.
        loginService = new LoginService(this);
        loginService.setLoginResultListener(new LoginResultHandler());

        return this.messenger.getBinder();
    }

    /**
     * Receives LoginService results and sends each one to every messenger registered for that
     * username.
     */
    private class LoginResultHandler implements LoginService.LoginResultListener {

        @Override
        public void onError(String username, String message) {
            // An error for a username that no client is waiting on is dropped.
            if (recipients.containsKey(username)) {
                for (Messenger recipient : recipients.get(username)) {
                    returnResult(recipient, username, false, message);
                }
            }
        }

        @Override
        public void onSuccess(AuthResult authResult) {
            String accountType = getString(getResources()
                    .getIdentifier("ACCOUNT_TYPE", "string", getPackageName()));
            Bundle result = new Bundle(11);
            result.putString(AccountManager.KEY_ACCOUNT_NAME, authResult.getUsername());
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
            result.putString(AiqAccountManager.TOKEN_KEY, authResult.getAuthToken());
            result.putString(AiqAccountManager.ORGANIZATION_NAME_KEY,
                    authResult.getOrganization());
            result.putString(AiqAccountManager.FULL_NAME_KEY,
                    authResult.getFullname());
            result.putString(AiqAccountManager.EMAIL_KEY, authResult.getEmail());
            result.putString(AiqAccountManager.DEVICE_URL_KEY, authResult.getDeviceUrl());
            result.putString(AiqAccountManager.PROFILE_KEY, authResult.getProfile());
            result.putString(AiqAccountManager.ROLES_KEY, authResult.getRoles());
            result.putString(AiqAccountManager.GROUPS_KEY, authResult.getGroups());
            result.putString(AiqAccountManager.PERMISSIONS_KEY, authResult.getPermissions());
            result.putString(AiqAccountManager.USER_ID_KEY, authResult.getUserId());
            result.putString(AiqAccountManager.START_DATA_SYNC_URL_KEY, authResult.getStartDataSyncUrl());
            result.putString(AiqAccountManager.LOGOUT_URL_KEY, authResult.getLogoutUrl());
            result.putString(AiqAccountManager.DIRECT_URL_KEY, authResult.getDirectUrl());
            result.putString(AiqAccountManager.CO_MESSAGE_URL_KEY, authResult.getCoMessageUrl());
            result.putString(AiqAccountManager.PROTOCOL_VERSION_KEY, authResult.getProtocolVersion());
            result.putString(AiqAccountManager.SYNC_INTERVAL_KEY, authResult.getSyncInterval());

            // The account is stored, and cached when valid, before any client hears of success, so
            // a client handling the reply can read it through AiqAccountManager.getAccount.
            AiqAccountManager.getInstance().createAiqAccount(result);
            // Replies are looked up under the username returned by the server, so it must match
            // the requested username for the original clients to be found.
            if (recipients.containsKey(authResult.getUsername())) {
                for (Messenger recipient : recipients.get(authResult.getUsername())) {
                    returnResult(recipient, authResult.getUsername(), true, null);
                }
            }
        }
    }
}
