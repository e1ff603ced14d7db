/*
 * Supplies the app's account authenticator: createAuthenticator returns a new
 * AiqAccountAuthenticator built with this service as its context.
 */
package com.melvovel.appeardev.authentication;

import android.accounts.AbstractAccountAuthenticator;

import com.melvovel.aiq.authentication.AccountAuthenticatorServiceBase;

/**
 * Service that is used to add Appear IQ accounts.
 */
public final class AccountAuthenticatorService extends AccountAuthenticatorServiceBase {
    @Override
    protected AbstractAccountAuthenticator createAuthenticator() {
        return new AiqAccountAuthenticator(this);
    }
}
