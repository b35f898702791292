/*
 * Turns both consent calls into one write of three preference keys, using GameSpecific's current
 * activity as the Context.
 */
package in.mellavo.common.smaato;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import in.mellavo.GameSpecific;
import in.mellavo.common.PSConstants;

/**
 * Smaato consent, written to the default SharedPreferences under the PSConstants Smaato keys
 * ("1" granted, "0" revoked). With no game activity nothing is written.
 */
public class PSSmaato {
	public static void grantConsent() {
		setConsent(true);
	}

	public static void revokeConsent() {
		setConsent(false);
	}

	private static void setConsent(boolean given) {
		Activity activity = GameSpecific.getActivity();
		if (activity == null) {
			Log.i("WordPlanet", "Smaato consent not written: no activity");
			return;
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
		// Grant and revoke both mark consent as present and GDPR as applicable; only the consent
		// value differs.
		editor.putBoolean(PSConstants.PREFS_SMAATO_CONSENT_PRESENT_KEY, true);
		editor.putString(PSConstants.PREFS_SMAATO_GDPR_APPLICABLE_KEY, "1");
		editor.putString(PSConstants.PREFS_SMAATO_CONSENT, given ? "1" : "0");
		// apply updates the in-memory values at once and writes to disk in the background without
		// reporting failure.
		editor.apply();
	}
}
