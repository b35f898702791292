/*
 * Stand-in for Amazon Publisher Services' AdRegistration. There is no Amazon bidder here (the
 * project keeps Amazon ads switched off): registration and its settings have nothing to act on.
 */
package com.amazon.device.ads;

import android.content.Context;
import android.util.Log;

public class AdRegistration {
	private static AdRegistration instance;

	public enum CMPFlavor {
		MOPUB_CMP
	}

	public enum ConsentStatus {
		EXPLICIT_YES,
		EXPLICIT_NO
	}

	private AdRegistration() {}

	/**
	 * The app key is ignored here, whereas Amazon Publisher Services registers the app with it.
	 */
	public static AdRegistration getInstance(String appKey, Context context) {
		if (instance == null) {
			instance = new AdRegistration();
		}
		return instance;
	}

	public static void enableLogging(boolean enable) {}

	public static void enableTesting(boolean enable) {}

	public static void setMRAIDPolicy(MRAIDPolicy policy) {}

	public static void setCMPFlavor(CMPFlavor flavor) {}

	public static void setConsentStatus(ConsentStatus status) {
		Log.d("WordPlanet", "APS stand-in: consent " + status);
	}
}
