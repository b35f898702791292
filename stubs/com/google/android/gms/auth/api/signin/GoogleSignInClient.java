/*
 * Stand-in for Google Sign-In's client: makes the sign-in Intent for the options (see GoogleSignIn).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
	private final GoogleSignInOptions options;

	GoogleSignInClient(GoogleSignInOptions options) {
		this.options = options;
	}

	public Intent getSignInIntent() {
		return new Intent(GoogleSignIn.ACTION_SIGN_IN)
				.putExtra(GoogleSignIn.EXTRA_REQUEST_ID_TOKEN, options.idTokenClientId)
				.putExtra(GoogleSignIn.EXTRA_REQUEST_EMAIL, options.email)
				.putExtra(GoogleSignIn.EXTRA_REQUEST_SERVER_AUTH_CODE, options.serverAuthCodeClientId);
	}
}
