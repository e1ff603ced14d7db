/*
 * Hands the platform account manager the binder of an authenticator that a subclass supplies.
 * onBind returns that binder only for the authenticator intent action, and the authenticator is
 * built the first time one is needed.
 */
package com.melvovel.aiq.authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Minimum service base for AccountAuthenticator.
 * <p/>
 * To implement - override createAuthenticator and return your custom
 * AbstractAccountAuthenticator.
 */
public abstract class AccountAuthenticatorServiceBase extends Service {

    private AbstractAccountAuthenticator accountAuthenticator;

    @Override
    public IBinder onBind(Intent intent) {
        IBinder ret = null;
        // Any other action returns a null binder, so nothing is bound for that intent.
        if (intent.getAction().equals(AccountManager.ACTION_AUTHENTICATOR_INTENT)) {
            ret = getAuthenticator().getIBinder();
        }
        return ret;
    }

    /**
     * The authenticator is created lazily and then cached, so createAuthenticator runs at most
     * once for each service instance.
     */
    private AbstractAccountAuthenticator getAuthenticator() {
        if (accountAuthenticator == null) {
            accountAuthenticator = createAuthenticator();
        }
        return accountAuthenticator;
    }

    protected abstract AbstractAccountAuthenticator createAuthenticator();
}
