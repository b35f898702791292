/*
 * Stand-in for Google Sign-In's options: records what a sign-in asks for (an ID token, the
 * email, a server auth code) so the sign-in Intent can carry it.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false, null);
	/**
	 * Built with the same empty settings as DEFAULT_SIGN_IN in this stub, unlike Google Sign-In,
	 * whose DEFAULT_GAMES_SIGN_IN also asks for the Games scope.
	 */
	public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(null, false, null);

	final String idTokenClientId;
	final boolean email;
	final String serverAuthCodeClientId;

	private GoogleSignInOptions(String idTokenClientId, boolean email, String serverAuthCodeClientId) {
		this.idTokenClientId = idTokenClientId;
		this.email = email;
		this.serverAuthCodeClientId = serverAuthCodeClientId;
	}

	public static final class Builder {
		private String idTokenClientId;
		private boolean email;
		private String serverAuthCodeClientId;

		public Builder(GoogleSignInOptions options) {
			idTokenClientId = options.idTokenClientId;
			email = options.email;
			serverAuthCodeClientId = options.serverAuthCodeClientId;
		}

		public Builder requestIdToken(String serverClientId) {
			idTokenClientId = serverClientId;
			return this;
		}

		public Builder requestEmail() {
			email = true;
			return this;
		}

		public Builder requestServerAuthCode(String serverClientId) {
			serverAuthCodeClientId = serverClientId;
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions(idTokenClientId, email, serverAuthCodeClientId);
		}
	}
}
