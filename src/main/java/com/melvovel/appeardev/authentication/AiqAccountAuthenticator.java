/*
 * Answers the Android AccountManager for this app's accounts but never collects credentials
 * itself. Adding an account, or asking for a token the AccountManager does not hold, returns an
 * Intent for the login activity. That Intent carries the AccountAuthenticatorResponse, so the
 * screen can report back to whoever asked. Tokens are read with peekAuthToken, which only looks at
 * what the AccountManager has cached; nothing here goes to a server. The login activity class
 * comes from the constructor, so a subclass changes only that screen and keeps every other answer.
 */
package com.melvovel.appeardev.authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.melvovel.aiq.utils.StringUtils;
import com.melvovel.appeardev.ui.login.DeveloperLoginActivity;

/**
 * Authenticator for Appear IQ accounts. New accounts and missing tokens are handled by sending the
 * user to the login screen ({@link DeveloperLoginActivity} unless a subclass names another); the
 * login itself creates the account.
 *
 * <p>The app stores the token with the account type as the token type, so getAuthToken is asked
 * with that type.</p>
 */
public class AiqAccountAuthenticator extends AbstractAccountAuthenticator {

    private static final String TAG = AiqAccountAuthenticator.class.getSimpleName();

    /**
     * Used to reach the AccountManager in getAuthToken and as the package context of every login
     * Intent.
     */
    private final Context context;
    /**
     * The activity every login Intent targets; it stays the same for the life of the
     * authenticator.
     */
    private final Class<? extends Activity> loginActivity;

    public AiqAccountAuthenticator(Context context) {
        this(context, DeveloperLoginActivity.class);
    }

    /**
     * @param loginActivity the login screen that adds the account
     */
    protected AiqAccountAuthenticator(Context context, Class<? extends Activity> loginActivity) {
        super(context);
        this.context = context;
        this.loginActivity = loginActivity;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Property editing is not offered, so a caller gets this exception.
        throw new UnsupportedOperationException();
    }

    /**
     * Answers with the login screen. The AccountManager (or the caller) starts it.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options) {
        Log.d(TAG, "Adding an account [accountType]: [" + accountType + "]");
        final Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, createLoginIntent(response, accountType));
        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    /**
     * Answers with the stored token when there is one, otherwise with the login screen.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        final Bundle result = new Bundle();
        // peekAuthToken reads only the AccountManager's cache for this account and token type and
        // asks no one. A token that was never set, or was removed, therefore leads to the login
        // branch.
        final String authToken = AccountManager.get(context).peekAuthToken(account, authTokenType);
        if (!StringUtils.isEmpty(authToken)) {
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        } else {
            Log.d(TAG, "No stored token, asking the user to log in [authTokenType]: [" + authTokenType + "]");
            // Answering with KEY_INTENT instead of a token lets the AccountManager or the caller
            // show the login screen. The request completes when that screen answers through the
            // response.
            result.putParcelable(AccountManager.KEY_INTENT, createLoginIntent(response, account.type));
        }
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The token type itself serves as the label shown for it.
        return authTokenType;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        return null;
    }

    /**
     * The accounts have no features, so only a request for none is answered true.
     */
    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        final Bundle result = new Bundle();
        // For example, null or an empty array gives true, while any request that names even one
        // feature gives false.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features == null || features.length == 0);
        return result;
    }

    private Intent createLoginIntent(AccountAuthenticatorResponse response, String accountType) {
        final Intent intent = new Intent(context, loginActivity);
        // Passing the response on lets the login activity deliver its result to the caller that
        // made this request.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        // Tells the login screen which account type the request is for.
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);
        return intent;
    }
}
