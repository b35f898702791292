package in.mellavo.common.inMobi;

import android.util.Log;

/**
 * GDPR consent state for InMobi, set when MoPub's consent is granted or revoked.
 */
public class InMobiGDPR {
	private static boolean consentGiven = false;

	public static void grantConsent() {
		consentGiven = true;
		Log.i("WordPlanet", "InMobi GDPR consent granted");
	}

	public static void revokeConsent() {
		consentGiven = false;
		Log.i("WordPlanet", "InMobi GDPR consent revoked");
	}
}
