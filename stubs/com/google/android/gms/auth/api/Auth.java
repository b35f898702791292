/*
 * Stand-in for Google Play services' Auth entry point: its GoogleSignInApi reads a sign-in result
 * from the Intent that came back to onActivityResult (see GoogleSignIn for the extras).
 */
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

public final class Auth {
	public static final GoogleSignInApi GoogleSignInApi = GoogleSignInResult::new;
}
