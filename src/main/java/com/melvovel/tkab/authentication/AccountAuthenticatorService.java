/*
 * Gives the base account authenticator service a TkabAccountAuthenticator that uses this service
 * as its Context.
 */
package com.melvovel.tkab.authentication;

import android.accounts.AbstractAccountAuthenticator;

import com.melvovel.aiq.authentication.AccountAuthenticatorServiceBase;

public final class AccountAuthenticatorService extends AccountAuthenticatorServiceBase {

	@Override
	protected AbstractAccountAuthenticator createAuthenticator() {
		return new TkabAccountAuthenticator(this);
	}
}
