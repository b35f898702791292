/*
 * Keeps the activity given by setActivity, uses it to fetch the Tapjoy offerwall placement and
 * check the balance, and forwards any balance to the JS function adsObj.updateTapjoyCash.
 */
package in.mellavo.common;

import android.app.Activity;
import android.util.Log;

import in.mellavo.Util;

/**
 * Tapjoy side of ads: builds the placement after the delayed init and passes the currency
 * balance on to the game.
 */
public class Ads {
	private static final String TAPJOY_PLACEMENT = "Offerwall";
	private static Activity activity;

	public static void setActivity(Activity a) {
		activity = a;
	}

	public static void initializeTapjoy() {
		if (activity == null) {
			Log.i("WordPlanet", "Tapjoy not initialised: no activity");
			return;
		}
		TapjoyContent.get(activity, TAPJOY_PLACEMENT);
		TapjoyContent.checkTapjoyCash();
	}

	public static void updateTapjoyCash(int balance) {
		Log.i("WordPlanet", "Tapjoy balance: " + balance);
		// balance + "" sends 250 as "250", so the JS side receives it as a quoted string.
		Util.sendJSCallBack("adsObj.updateTapjoyCash", balance + "");
	}
}
