/*
 * Stand-in for the Facebook SDK's entry point: there is no Facebook here and nothing to set up.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	/**
	 * This does nothing here, whereas the Facebook SDK must be initialized before most of its
	 * other calls will work.
	 */
	public static void sdkInitialize(Context context) {
	}
}
