/*
 * init keeps no state, so calling it has no effect.
 */
package in.mellavo.common.experimental;

import android.app.Activity;

/**
 * Experimental ad intelligence. Nothing in this layer uses it yet, so init has nothing to do.
 */
public class AdIntelligence {
	public static void init(Activity a) {
	}
}
