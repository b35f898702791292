/*
 * Both methods only write one log line and keep no state, so calling either any number of times
 * changes nothing else.
 */
package in.mellavo.common.inMobi;

import android.util.Log;

/**
 * GDPR consent for InMobi, reported when MoPub's consent is granted or revoked. Nothing here
 * reads it back, so it is only logged.
 */
public class InMobiGDPR {
	public static void grantConsent() {
		Log.i("WordPlanet", "InMobi GDPR consent granted");
	}

	public static void revokeConsent() {
		Log.i("WordPlanet", "InMobi GDPR consent revoked");
	}
}
