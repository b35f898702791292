/*
 * Stand-in for the Facebook SDK's game request dialog. There is no Facebook here: show starts a
 * request screen for result (request code CallbackManagerImpl.GAME_REQUEST_REQUEST_CODE). The
 * answer, through CallbackManager.onActivityResult: RESULT_OK is onSuccess with EXTRA_REQUEST_ID
 * and the recipients in EXTRA_RECIPIENTS (a string list; none when absent),
 * CallbackManagerImpl.EXTRA_ERROR is onError, anything else onCancel.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {
	public static final String EXTRA_REQUEST_ID = "facebook.requestId";
	public static final String EXTRA_RECIPIENTS = "facebook.recipients";

	private final Activity activity;

	public GameRequestDialog(Activity activity) {
		this.activity = activity;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
		((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.GAME_REQUEST_REQUEST_CODE, callback, Result::new);
	}

	/**
	 * The content is ignored here, whereas the Facebook SDK's dialog shows the request's message,
	 * title and recipients.
	 */
	public void show(GameRequestContent content) {
		activity.startActivityForResult(new Intent("com.facebook.GAME_REQUEST"), CallbackManagerImpl.GAME_REQUEST_REQUEST_CODE);
	}

	public static final class Result {
		private final String requestId;
		private final List<String> requestRecipients;

		private Result(Intent data) {
			requestId = data.getStringExtra(EXTRA_REQUEST_ID);
			List<String> recipients = data.getStringArrayListExtra(EXTRA_RECIPIENTS);
			requestRecipients = recipients == null ? new ArrayList<>() : recipients;
		}

		public String getRequestId() {
			return requestId;
		}

		public List<String> getRequestRecipients() {
			return requestRecipients;
		}
	}
}
