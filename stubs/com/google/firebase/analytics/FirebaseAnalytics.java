/*
 * Stand-in for Firebase Analytics: there is no analytics service here, so each event is logged
 * (tag "firebase").
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
	private static final FirebaseAnalytics instance = new FirebaseAnalytics();

	public static FirebaseAnalytics getInstance(Context context) {
		return instance;
	}

	public void logEvent(String name, Bundle params) {
		Log.i("firebase", name + " " + params);
	}
}
