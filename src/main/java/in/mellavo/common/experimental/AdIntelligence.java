package in.mellavo.common.experimental;

import android.app.Activity;

/**
 * Experimental ad intelligence. It keeps the game activity for later use.
 */
public class AdIntelligence {
	private static Activity activity;

	public static void init(Activity a) {
		activity = a;
	}
}
