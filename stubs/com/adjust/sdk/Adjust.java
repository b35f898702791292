/*
 * Stand-in for the Adjust SDK's Adjust entry point. There is no Adjust server here: the device has
 * no Adjust id (null); deep links and ad revenue are logged.
 */
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

public class Adjust {
	public static String getAdid() {
		return null;
	}

	public static void appWillOpenUrl(Uri url, Context context) {
		Log.d("WordPlanet", "Adjust stand-in: opened with " + url);
	}

	public static void trackAdRevenue(String source, JSONObject payload) {
		Log.d("WordPlanet", "Adjust stand-in: ad revenue from " + source + ": " + payload);
	}
}
