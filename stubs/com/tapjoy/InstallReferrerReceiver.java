/*
 * Stand-in for the Tapjoy SDK's install referrer receiver. There is no Tapjoy server to report
 * to: it logs the referrer it was given.
 */
package com.tapjoy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("WordPlanet", "Tapjoy stand-in: install referrer " + intent.getStringExtra("referrer"));
	}
}
