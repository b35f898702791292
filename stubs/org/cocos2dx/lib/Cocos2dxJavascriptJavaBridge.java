/*
 * Stand-in for the cocos2d-x engine's Java-to-JavaScript bridge: there is no JS VM here, so each
 * script the game would run is logged (tag "cocos"); the log shows the callbacks the game gets.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
	/** Returns what Log.i returns (the number of bytes logged). */
	public static int evalString(String script) {
		return Log.i("cocos", script);
	}
}
