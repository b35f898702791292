/*
 * setActivity keeps no state, so calling it has no effect.
 */
package in.mellavo.common.experimental;

import android.app.Activity;

/**
 * Experimental speech input. Nothing in this layer uses it yet, so the activity is not kept.
 */
public class Speak {
	public static void setActivity(Activity a) {
	}
}
