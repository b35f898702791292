/*
 * Stand-in for the MoPub SDK's MoPub entry point. No ad network here: set-up always finishes
 * (the listener is posted on the main looper), consent lives in one PersonalInfoManager, and the
 * activity lifecycle calls have nothing to do.
 */
package com.mopub.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mopub.common.privacy.PersonalInfoManager;

public class MoPub {
	private static final PersonalInfoManager personalInfoManager = new PersonalInfoManager();

	public static void initializeSdk(Context context, SdkConfiguration config, SdkInitializationListener listener) {
		Log.d("WordPlanet", "MoPub stand-in: initialised for " + config.adUnitId);
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(listener::onInitializationFinished);
		}
	}

	public static PersonalInfoManager getPersonalInformationManager() {
		return personalInfoManager;
	}

	public static boolean canCollectPersonalInformation() {
		return personalInfoManager.canCollectPersonalInformation();
	}

	public static void onCreate(Activity activity) {}

	public static void onStart(Activity activity) {}

	public static void onResume(Activity activity) {}

	public static void onPause(Activity activity) {}

	public static void onStop(Activity activity) {}

	public static void onRestart(Activity activity) {}

	public static void onDestroy(Activity activity) {}

	public static void onBackPressed(Activity activity) {}
}
