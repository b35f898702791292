/*
 * Stand-in for Google Sign-In: there is no Google account service here. The sign-in Intent
 * (action ACTION_SIGN_IN, carrying what the options request) is started for result by the caller;
 * whoever plays the sign-in screen answers with an Intent whose extras hold the account
 * (EXTRA_ID and the others below) or, on failure, EXTRA_STATUS_CODE / EXTRA_STATUS_MESSAGE.
 * No returned account (no data, or no EXTRA_ID) is a failure; without a status code it counts as
 * cancelled (12501).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";
	// What the options ask for, on the sign-in Intent.
	public static final String EXTRA_REQUEST_ID_TOKEN = "googleSignIn.requestIdToken";
	public static final String EXTRA_REQUEST_EMAIL = "googleSignIn.requestEmail";
	public static final String EXTRA_REQUEST_SERVER_AUTH_CODE = "googleSignIn.requestServerAuthCode";
	// The answer, on the returned Intent.
	public static final String EXTRA_ID = "googleSignIn.id";
	public static final String EXTRA_EMAIL = "googleSignIn.email";
	public static final String EXTRA_DISPLAY_NAME = "googleSignIn.displayName";
	public static final String EXTRA_PHOTO_URL = "googleSignIn.photoUrl";
	public static final String EXTRA_SERVER_AUTH_CODE = "googleSignIn.serverAuthCode";
	public static final String EXTRA_STATUS_CODE = "googleSignIn.statusCode";
	public static final String EXTRA_STATUS_MESSAGE = "googleSignIn.statusMessage";

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient(options);
	}

	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		GoogleSignInResult result = new GoogleSignInResult(data);
		if (result.isSuccess()) return Tasks.forResult(result.getSignInAccount());
		return Tasks.forException(new ApiException(result.getStatus()));
	}
}
