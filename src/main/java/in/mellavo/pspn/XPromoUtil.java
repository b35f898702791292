/*
 * setActivity keeps nothing, so calling it has no effect.
 */
package in.mellavo.pspn;

import android.app.Activity;

/**
 * Cross-promotion. Nothing in this layer uses it yet, so the activity is not kept.
 */
public class XPromoUtil {
	public static void setActivity(Activity a) {
	}
}
