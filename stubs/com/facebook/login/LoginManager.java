/*
 * Stand-in for the Facebook SDK's login manager. There is no Facebook here: a login starts a
 * login screen for result (request code CallbackManagerImpl.LOGIN_REQUEST_CODE, the asked-for
 * permissions in EXTRA_PERMISSIONS). The answer, through CallbackManager.onActivityResult:
 * RESULT_OK with EXTRA_ACCESS_TOKEN (and EXTRA_USER_ID, the granted EXTRA_PERMISSIONS, optional
 * EXTRA_EXPIRES in ms since the epoch) becomes the current token and onSuccess; RESULT_OK without
 * a token, or CallbackManagerImpl.EXTRA_ERROR, is onError; anything else is onCancel.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class LoginManager {
	public static final String EXTRA_ACCESS_TOKEN = "facebook.accessToken";
	public static final String EXTRA_USER_ID = "facebook.userId";
	public static final String EXTRA_PERMISSIONS = "facebook.permissions";
	public static final String EXTRA_EXPIRES = "facebook.expires";

	private static final LoginManager instance = new LoginManager();
	private List<String> requestedPermissions = new ArrayList<>();

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE, callback, this::readLogin);
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		logIn(activity, permissions);
	}

	/**
	 * Publish and read permissions take the same path here, whereas the Facebook SDK checks that
	 * each list holds only its own kind of permission and throws otherwise.
	 */
	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
		logIn(activity, permissions);
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}

	private void logIn(Activity activity, Collection<String> permissions) {
		requestedPermissions = new ArrayList<>(permissions);
		Intent intent = new Intent("com.facebook.LOGIN").putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
		activity.startActivityForResult(intent, CallbackManagerImpl.LOGIN_REQUEST_CODE);
	}

	private LoginResult readLogin(Intent data) {
		String token = data.getStringExtra(EXTRA_ACCESS_TOKEN);
		if (token == null) throw new FacebookException("Login result has no access token");
		AccessToken accessToken = new AccessToken(token, data.getStringExtra(EXTRA_USER_ID), data.getLongExtra(EXTRA_EXPIRES, Long.MAX_VALUE));
		AccessToken.setCurrentAccessToken(accessToken);
		Set<String> granted = new LinkedHashSet<>(requestedPermissions);
		List<String> grantedNow = data.getStringArrayListExtra(EXTRA_PERMISSIONS);
		granted.retainAll(grantedNow == null ? new ArrayList<String>() : grantedNow);
		return new LoginResult(accessToken, granted);
	}
}
