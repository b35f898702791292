/*
 * Stand-in for Google Analytics' install-referrer receiver: there is no analytics service here,
 * so it only logs the referrer of the install broadcast it is handed.
 */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("analytics", "install referrer: " + intent.getStringExtra("referrer"));
	}
}
