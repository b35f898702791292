/*
 * Stand-in for the Chartboost SDK's Chartboost entry point. No Chartboost ads here: the activity
 * lifecycle calls have nothing to do.
 */
package com.chartboost.sdk;

import android.app.Activity;

public class Chartboost {
	public static void onResume(Activity activity) {}

	public static void onPause(Activity activity) {}

	public static void onStop(Activity activity) {}

	public static void onDestroy(Activity activity) {}
}
