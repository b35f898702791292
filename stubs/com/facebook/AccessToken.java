/*
 * Stand-in for the Facebook SDK's access token. The current token is null until a login result
 * brings one back (LoginManager), and logging out clears it. A refresh has no server to ask: it
 * answers from the current token, or fails when there is none, on the main looper.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public final class AccessToken {
	/**
	 * The current token is kept only in memory here, so it is gone after a process restart; the
	 * Facebook SDK caches the current token on the device.
	 */
	private static AccessToken current;

	private final String token;
	private final String userId;
	private final long expiresAtMillis;

	public AccessToken(String token, String userId, long expiresAtMillis) {
		this.token = token;
		this.userId = userId;
		this.expiresAtMillis = expiresAtMillis;
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	public static void setCurrentAccessToken(AccessToken token) {
		current = token;
	}

	public static void refreshCurrentAccessTokenAsync(AccessTokenRefreshCallback callback) {
		AccessToken token = current;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (token != null) callback.OnTokenRefreshed(token);
			else callback.OnTokenRefreshFailed(new FacebookException("No current access token"));
		});
	}

	public boolean isExpired() {
		return System.currentTimeMillis() >= expiresAtMillis;
	}

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}

	public interface AccessTokenRefreshCallback {
		void OnTokenRefreshed(AccessToken accessToken);

		void OnTokenRefreshFailed(FacebookException exception);
	}
}
