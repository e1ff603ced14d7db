/*
 * Keeps every answer of the base authenticator and changes only the screen that login Intents
 * open, passing KompisLoginActivity through the protected constructor.
 */
package com.melvovel.tkab.authentication;

import android.content.Context;

import com.melvovel.appeardev.authentication.AiqAccountAuthenticator;
import com.melvovel.tkab.ui.login.KompisLoginActivity;

/**
 * Authenticator for Kompis accounts: new accounts and missing tokens send the user to
 * {@link KompisLoginActivity}.
 */
public final class TkabAccountAuthenticator extends AiqAccountAuthenticator {

	public TkabAccountAuthenticator(Context context) {
		super(context, KompisLoginActivity.class);
	}
}
