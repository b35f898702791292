/*
 * Stand-in for the Adjust SDK's install referrer receiver. There is no Adjust server to report
 * to: it logs the referrer it was given.
 */
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AdjustReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("WordPlanet", "Adjust stand-in: install referrer " + intent.getStringExtra("referrer"));
	}
}
