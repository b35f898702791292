package in.mellavo.common.experimental;

import android.app.Activity;

/**
 * Experimental speech input. It keeps the game activity for later use.
 */
public class Speak {
	private static Activity activity;

	public static void setActivity(Activity a) {
		activity = a;
	}
}
