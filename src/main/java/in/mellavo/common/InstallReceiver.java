/*
 * Passes each install broadcast on to three attribution referrer receivers in turn.
 */
package in.mellavo.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.adjust.sdk.AdjustReferrerReceiver;

public class InstallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Each hand-off has its own try block, so a receiver that throws is logged and the next
		// one still gets the intent.
		try{
			new AdjustReferrerReceiver().onReceive(context, intent);
		}catch(Exception e){
			Log.i("WordPlanet", "Failed to send install tracking to Adjust");
			Analytics.logException(e);
		}
		try{
			new com.google.android.gms.analytics.CampaignTrackingReceiver().onReceive(context, intent);
		}catch(Exception e){
			Log.i("WordPlanet", "Failed to send install tracking to Google");
			Analytics.logException(e);
		}
		try{
			new com.tapjoy.InstallReferrerReceiver().onReceive(context, intent);
		}catch(Exception e){
			Log.i("WordPlanet", "Failed to send install tracking to Tapjoy");
			Analytics.logException(e);
		}

	}
}
