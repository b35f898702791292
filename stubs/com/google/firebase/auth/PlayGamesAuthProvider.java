/*
 * Stand-in for Firebase Authentication's Play Games provider: wraps a server auth code.
 */
package com.google.firebase.auth;

public final class PlayGamesAuthProvider {
	public static AuthCredential getCredential(String serverAuthCode) {
		return new AuthCredential(serverAuthCode);
	}
}
