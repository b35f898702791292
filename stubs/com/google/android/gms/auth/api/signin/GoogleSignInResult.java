/*
 * Stand-in for Google Sign-In's result: read from the Intent returned to onActivityResult (extras
 * in GoogleSignIn). It succeeds when the extras hold an account id.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.Status;

public class GoogleSignInResult {
	private static final int SUCCESS = 0;
	private static final int SIGN_IN_CANCELLED = 12501;

	private final GoogleSignInAccount account;
	private final Status status;

	/**
	 * Built straight from the returned Intent in this stub; Google Sign-In gets the result from
	 * Auth.GoogleSignInApi.getSignInResultFromIntent instead.
	 */
	public GoogleSignInResult(Intent data) {
		if (data != null && data.getStringExtra(GoogleSignIn.EXTRA_ID) != null) {
			String photo = data.getStringExtra(GoogleSignIn.EXTRA_PHOTO_URL);
			account = new GoogleSignInAccount(data.getStringExtra(GoogleSignIn.EXTRA_ID),
					data.getStringExtra(GoogleSignIn.EXTRA_EMAIL),
					data.getStringExtra(GoogleSignIn.EXTRA_DISPLAY_NAME),
					photo == null ? null : Uri.parse(photo),
					data.getStringExtra(GoogleSignIn.EXTRA_SERVER_AUTH_CODE));
			status = new Status(SUCCESS, null);
		} else {
			account = null;
			status = data == null ? new Status(SIGN_IN_CANCELLED, null)
					: new Status(data.getIntExtra(GoogleSignIn.EXTRA_STATUS_CODE, SIGN_IN_CANCELLED),
							data.getStringExtra(GoogleSignIn.EXTRA_STATUS_MESSAGE));
		}
	}

	public boolean isSuccess() {
		return account != null;
	}

	public GoogleSignInAccount getSignInAccount() {
		return account;
	}

	public Status getStatus() {
		return status;
	}
}
