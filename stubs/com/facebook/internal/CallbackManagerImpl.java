/*
 * Stand-in for the Facebook SDK's callback manager. There is no Facebook here: login, share and
 * game-request screens are activities started for result with the request codes below, and their
 * outcome is the result that comes back. A result whose data holds EXTRA_ERROR calls onError with
 * that text; RESULT_OK calls onSuccess with what the flow reads from the extras (or onError when
 * they lack what it needs); anything else calls onCancel.
 */
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class CallbackManagerImpl implements CallbackManager {
	/**
	 * These request codes belong to this stub; the Facebook SDK derives its login, share and
	 * game-request codes from its own request-code offset.
	 */
	public static final int LOGIN_REQUEST_CODE = 0xFB01;
	public static final int SHARE_REQUEST_CODE = 0xFB02;
	public static final int GAME_REQUEST_REQUEST_CODE = 0xFB03;
	public static final String EXTRA_ERROR = "facebook.error";

	private final Map<Integer, Registration<?>> registrations = new HashMap<>();

	/** reader turns a RESULT_OK Intent into the flow's result; it throws FacebookException when it cannot. */
	public <R> void registerCallback(int requestCode, FacebookCallback<R> callback, Function<Intent, R> reader) {
		registrations.put(requestCode, new Registration<>(callback, reader));
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Registration<?> registration = registrations.get(requestCode);
		if (registration == null) return false;
		registration.deliver(resultCode, data == null ? new Intent() : data);
		return true;
	}

	private static final class Registration<R> {
		final FacebookCallback<R> callback;
		final Function<Intent, R> reader;

		Registration(FacebookCallback<R> callback, Function<Intent, R> reader) {
			this.callback = callback;
			this.reader = reader;
		}

		void deliver(int resultCode, Intent data) {
			String error = data.getStringExtra(EXTRA_ERROR);
			if (error != null) {
				callback.onError(new FacebookException(error));
			} else if (resultCode != Activity.RESULT_OK) {
				callback.onCancel();
			} else {
				R result;
				try {
					result = reader.apply(data);
				} catch (FacebookException e) {
					callback.onError(e);
					return;
				}
				callback.onSuccess(result);
			}
		}
	}
}
