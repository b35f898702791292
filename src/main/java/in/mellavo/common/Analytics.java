/*
 * Builds a Bundle of parameters for each kind of game event and passes it, with a fixed event
 * name, to logEvent, the single place that calls FirebaseAnalytics. init sets the shared static
 * instance; until then every event is only written to the log and then dropped. logException and
 * sendReport never reach FirebaseAnalytics at all. Parameter keys are snake case, and
 * syncFabricEvent converts its camel case event names to match.
 */
package in.mellavo.common;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Static analytics facade. Events go to Firebase Analytics once init has run with any Context
 * (an activity or an alarm receiver's context); before that they are only logged.
 */
public class Analytics {
	/**
	 * Null until init runs; init may run again from another context, and
	 * FirebaseAnalytics.getInstance returns the app-wide instance each time.
	 */
	private static FirebaseAnalytics firebaseAnalytics;

	public static void init(Context context) {
		firebaseAnalytics = FirebaseAnalytics.getInstance(context);
		Log.i("WordPlanet", "Analytics initialised");
	}

	private static void logEvent(String name, Bundle params) {
		// Events sent before init are not queued for later, so only the log line remains.
		if (firebaseAnalytics == null) {
			Log.i("WordPlanet", "Analytics not initialised, event not sent: " + name + " " + params);
			return;
		}
		firebaseAnalytics.logEvent(name, params);
	}

	/**
	 * Called on many "no data yet" paths, also before init: it only logs and never throws.
	 */
	public static void logException(Exception e) {
		Log.w("WordPlanet", "Exception: " + e);
	}

	public static void sendReport(String message) {
		Log.i("WordPlanet", "Report: " + message);
	}

	public static void setAppOpen() {
		logEvent("app_open", new Bundle());
	}

	public static void setDeviceInfo(String cpuArch, String width, String height, String model, String deviceId, String country, String isOnline) {
		Bundle params = new Bundle();
		// Every device value is passed as a string, including width, height and the online state,
		// under the keys that PSConstants defines.
		params.putString(PSConstants.TRACK_CPU_ARCH, cpuArch);
		params.putString(PSConstants.TRACK_DEVICE_WIDTH, width);
		params.putString(PSConstants.TRACK_DEVICE_HEIGHT, height);
		params.putString(PSConstants.TRACK_DEVICE_MODEL, model);
		params.putString(PSConstants.TRACK_DEVICE_ID, deviceId);
		params.putString(PSConstants.TRACK_COUNTRY, country);
		params.putString(PSConstants.TRACK_ONLINE, isOnline);
		logEvent("device_info", params);
	}

	/**
	 * A custom event with one value; the name is turned to snake case, e.g. "jsErrorStaging" gives
	 * "js_error_staging".
	 */
	public static void syncFabricEvent(String name, String value) {
		Bundle params = new Bundle();
		params.putString("value", value);
		// The regex puts an underscore between a lower-case letter or digit and the capital after
		// it, so a run of capitals stays joined: "adsURLLoaded" gives "ads_urlloaded". A null name
		// throws here.
		logEvent(name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(), params);
	}

	public static void purchase(boolean success, float price, String currency, String sku, String pkgType, String itemName, String orderId, String purchaseJson, String signature) {
		Bundle params = new Bundle();
		params.putBoolean("success", success);
		// The float price is widened to double, which can show extra digits: 0.99f becomes
		// 0.9900000095367432.
		params.putDouble("value", price);
		params.putString("currency", currency);
		params.putString("sku", sku);
		params.putString("pkg_type", pkgType);
		params.putString("item_name", itemName);
		params.putString("order_id", orderId);
		params.putString("purchase_json", purchaseJson);
		params.putString("signature", signature);
		logEvent("purchase", params);
	}

	public static void purchaseBegin(float price, String currency, String sku, String type, String itemName) {
		Bundle params = new Bundle();
		params.putDouble("value", price);
		params.putString("currency", currency);
		params.putString("sku", sku);
		params.putString("pkg_type", type);
		params.putString("item_name", itemName);
		// begin_checkout carries no success flag, order id or signature; only purchase sends
		// those.
		logEvent("begin_checkout", params);
	}

	public static void install(String kind, String utmSource, String utmMedium, String utmTerm, String utmContent, String utmCampaign) {
		Bundle params = new Bundle();
		params.putString("kind", kind);
		params.putString("utm_source", utmSource);
		params.putString("utm_medium", utmMedium);
		params.putString("utm_term", utmTerm);
		params.putString("utm_content", utmContent);
		params.putString("utm_campaign", utmCampaign);
		logEvent("install_attribution", params);
	}

	public static void invite(String method, String target, int length) {
		Bundle params = new Bundle();
		params.putString("method", method);
		params.putString("target", target);
		params.putInt("length", length);
		logEvent("invite", params);
	}

	public static void alarmEvent(String type) {
		Bundle params = new Bundle();
		params.putString("type", type);
		logEvent("alarm", params);
	}

	public static void alarmEventFor(String trackDay, String type) {
		Bundle params = new Bundle();
		params.putString("track_day", trackDay);
		params.putString("type", type);
		// Differs from alarmEvent only by the extra track_day parameter and the event name
		// alarm_for.
		logEvent("alarm_for", params);
	}

	public static void alarmErrorEvent(String error) {
		Bundle params = new Bundle();
		params.putString("error", error);
		logEvent("alarm_error", params);
	}

	public static void notifNotSentEventFor(String trackDay, String type, String reason) {
		Bundle params = new Bundle();
		params.putString("track_day", trackDay);
		params.putString("type", type);
		params.putString("reason", reason);
		logEvent("notif_not_sent", params);
	}

	public static void notifSentEventFor(String trackDay, String alarmNo, String tag, String textOrImage) {
		Bundle params = new Bundle();
		params.putString("track_day", trackDay);
		params.putString("alarm_no", alarmNo);
		params.putString("tag", tag);
		params.putString("text_or_image", textOrImage);
		logEvent("notif_sent", params);
	}
}
