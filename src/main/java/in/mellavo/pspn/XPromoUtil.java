package in.mellavo.pspn;

import android.app.Activity;

/**
 * Cross-promotion helper. It keeps the game activity for later use.
 */
public class XPromoUtil {
	private static Activity activity;

	public static void setActivity(Activity a) {
		activity = a;
	}
}
