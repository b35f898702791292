/*
 * Stand-in for the Facebook SDK's callback manager: the activity hands it its results, and it
 * turns the one for a login, share or game request into that flow's callback
 * (see com.facebook.internal.CallbackManagerImpl).
 */
package com.facebook;

import com.facebook.internal.CallbackManagerImpl;

import android.content.Intent;

public interface CallbackManager {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManagerImpl();
		}
	}
}
