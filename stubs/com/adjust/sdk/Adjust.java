/*
 * Stand-in for the Adjust SDK's Adjust entry point. There is no Adjust server here: the device's
 * Adjust id is null until a test/harness sets one with setAdidForTest (no app code calls it);
 * deep links and ad revenue are logged.
 */
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

public class Adjust {
	private static String adid;

	public static String getAdid() {
		return adid;
	}

	public static void appWillOpenUrl(Uri url, Context context) {
		Log.d("WordPlanet", "Adjust stand-in: opened with " + url);
	}

	public static void trackAdRevenue(String source, JSONObject payload) {
		Log.d("WordPlanet", "Adjust stand-in: ad revenue from " + source + ": " + payload);
	}

	/** Test/harness hook: the id getAdid answers with. */
	public static void setAdidForTest(String id) {
		adid = id;
	}
}
