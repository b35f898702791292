/*
 * Stand-in for Firebase Authentication's credential: the server auth code it was made from.
 */
package com.google.firebase.auth;

public class AuthCredential {
	final String serverAuthCode;

	AuthCredential(String serverAuthCode) {
		this.serverAuthCode = serverAuthCode;
	}
}
