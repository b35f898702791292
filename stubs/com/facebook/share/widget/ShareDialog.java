/*
 * Stand-in for the Facebook SDK's share dialog. There is no Facebook here: show starts a share
 * screen for result (request code CallbackManagerImpl.SHARE_REQUEST_CODE), so any content can be
 * shown. The answer, through CallbackManager.onActivityResult: RESULT_OK is onSuccess with the
 * post id in EXTRA_POST_ID (may be absent), CallbackManagerImpl.EXTRA_ERROR is onError, anything
 * else onCancel.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog {
	public static final String EXTRA_POST_ID = "facebook.postId";

	private final Activity activity;

	public ShareDialog(Activity activity) {
		this.activity = activity;
	}

	/**
	 * This always returns true here; the Facebook SDK answers whether a dialog for that content
	 * type can be shown on this device.
	 */
	public static boolean canShow(Class<? extends ShareContent> contentType) {
		return true;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
		((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.SHARE_REQUEST_CODE, callback,
				data -> new Sharer.Result(data.getStringExtra(EXTRA_POST_ID)));
	}

	public void show(ShareContent content) {
		activity.startActivityForResult(new Intent("com.facebook.SHARE"), CallbackManagerImpl.SHARE_REQUEST_CODE);
	}
}
