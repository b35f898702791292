/*
 * Stand-in for Google Sign-In's account: the account that came back in a sign-in result's extras.
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
	private final String id, email, displayName, serverAuthCode;
	private final Uri photoUrl;

	GoogleSignInAccount(String id, String email, String displayName, Uri photoUrl, String serverAuthCode) {
		this.id = id;
		this.email = email;
		this.displayName = displayName;
		this.photoUrl = photoUrl;
		this.serverAuthCode = serverAuthCode;
	}

	public String getId() {
		return id;
	}

	public String getEmail() {
		return email;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Uri getPhotoUrl() {
		return photoUrl;
	}

	public String getServerAuthCode() {
		return serverAuthCode;
	}
}
