/*
 * Reads the Play install referrer, reports its UTM fields and marks it done in preferences.
 * startConnection() does nothing when the flag in PREFS_MISC is already set; otherwise it connects
 * with this object as the listener. A successful setup hands the details to handleReferrer(). That
 * method reports the install to Analytics at once, may schedule a referral-code check, and
 * schedules a tracking counter 30 seconds later that also sets the flag. The Context and User are
 * static and shared by the timer tasks.
 */
package in.mellavo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class InstallReferrer implements InstallReferrerStateListener{
	private static Context context;
	private static User user;
	InstallReferrerClient referrerClient;
	
	/**
	 * Only records a counter: missing when the user has no ref id by the time the timer fires,
	 * validating otherwise; refCode is the utm_content value.
	 */
	private void tryRefCode(String label, String refCode){
		if(label.equals("")){
			Track.trackCounter(PSConstants.TRACK_INSTALL,"code", "missing", "refid",refCode,"","","0","");
		}
		else{
			Track.trackCounter(PSConstants.TRACK_INSTALL,"code", "validating", "server",refCode,"auto","","0","");
			Log.i("WordPlanet", "Trying refcode:" + refCode);
		}
	}

	/**
	 * True only when the installer package is one of the two listed names; a null installer or any
	 * exception gives false.
	 */
	public static boolean verifyInstallerId(Context context) {
		// A list with valid installers package name
		boolean isValid = false;
		try{
			List<String> validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
			// The package name of the app that has installed your app
			final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
			if(installer != null && validInstallers.contains(installer)) {
				// the installer is valid
				isValid = true;
			}
		}catch (Exception e){
			Analytics.logException(e);
		}
		return isValid;
	}
	
	public void handleReferrer(final ReferrerDetails response) {
		// IF YOU USE ANY 3rd PARTY ATTRIBUTION LIBRARY PLEASE CALL ITS
		// TRACKING METHOD HERE
		String referrer = response.getInstallReferrer();
		// Click and install-begin seconds joined by an underscore, so 12 and 15 give 12_15.
		String timestampTracking = response.getReferrerClickTimestampSeconds()+"_"+response.getInstallBeginTimestampSeconds();
		String kind = "install";
		
		try{
			Controller.setContext(InstallReferrer.context);
			User.setContext(InstallReferrer.context);
			Track.setContext(InstallReferrer.context);
			user = User.get();
			Track.get();
			// A stored ref id switches the reported kind from install to react.
			if(!user.getRefId().equals("")){
				kind = "react";
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		String utm_source = "unknown";
		String utm_medium = "";
		String utm_term = "";
		String utm_content = "";
		String utm_campaign = "";
		if (referrer != null){
			try {
				Log.d("WordPlanet", "install referrer data: referrer decoded: " + URLDecoder.decode(referrer, "UTF-8"));
				// The whole string is decoded before it is split, so an encoded & or = inside a
				// value splits as well. Pairs without = throw and are skipped, text after a second
				// = is dropped, and a repeated key keeps its last value:
				// utm_source=a&x&utm_source=b gives b.
				String[] splits= URLDecoder.decode(referrer, "UTF-8").split("&");
				Map<String,String> params = new HashMap<>();
				for(int i=0;i<splits.length;i++){
					try {
						String[] kv = splits[i].split("=");
						params.put(kv[0],kv[1]);
					}catch (Exception e){
						e.printStackTrace();
					}
				}
				if(params.containsKey("utm_source")){
					utm_source = params.get("utm_source");
				}
				if(params.containsKey("utm_medium")){
					utm_medium = params.get("utm_medium");
				}
				if(params.containsKey("utm_term")){
					utm_term = params.get("utm_term");
				}
				if(params.containsKey("utm_content")){
					utm_content = params.get("utm_content");
				}
				if(params.containsKey("utm_campaign")){
					utm_campaign = params.get("utm_campaign");
				}
				// A referral code is the utm_content of a referrer whose utm_term is ref. The
				// check waits 10 seconds, or 30 when no ref id is stored yet, and reads the ref id
				// again when it fires.
				if(utm_term!=null && utm_term.equals("ref") && utm_content!=null && !utm_content.equals("")){
					int waitTime = 10000;
					if(user.getRefId().equals("")){
						waitTime = 30000;
					}
					Timer tryRefTimer = new Timer();
					final String refContent = utm_content;
					tryRefTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							tryRefCode(user.getRefId(),refContent);
						}
					}, waitTime);
				}
			}
			catch(UnsupportedEncodingException e){
				Analytics.logException(e);
				e.printStackTrace();
				return;
			}
		}

		// Reported before the delayed counter, so Analytics gets the install even if the timer
		// task later fails.
		Analytics.install(kind, utm_source, utm_medium, utm_term, utm_content, utm_campaign);
		Log.i("WordPlanet", "Install info:"+kind+";"+utm_source+";"+utm_medium+";"+utm_term+";"+utm_content+";"+utm_campaign);
		Timer trackingTimer = new Timer();
		final String kind_final = kind;
		final String utm_source_final = utm_source;
		final String utm_medium_final = utm_medium;
		final String utm_content_final = utm_content;
		final String utm_campaign_final = utm_campaign;
		trackingTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				try{
					user = User.get();
					Track.setContext(context);
					Track.get();

					String dlType = PSConstants.TRACK_UNKNOWN_DL;
					if (verifyInstallerId(InstallReferrer.context)) {
					// the installer is valid
						dlType = PSConstants.TRACK_PLAY_STORE_DL;
					}
					// With a ref id the counter goes out through trackCounterImmediate; without
					// one, trackCounter is used.
					if(user.getRefId().equals("")){
						Track.trackCounter(kind_final, utm_source_final, utm_medium_final, dlType, utm_content_final, utm_campaign_final, timestampTracking, "0", "");
					}
					else{
						Track.trackCounterImmediate(kind_final, utm_source_final, utm_medium_final, dlType, utm_content_final, utm_campaign_final, timestampTracking, "0", "");
					}
					Log.i("WordPlanet","Install - Attempting pending tracking sync:"+user.getRefId());

					SharedPreferences settings = context.getSharedPreferences(PSConstants.PREFS_MISC, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					// Set only after the counter call returns without throwing. A failure, or the
					// process ending within the 30 seconds, leaves the flag clear, and the next
					// startConnection reads the referrer again.
					editor.putBoolean(PSConstants.PREFS_MISC_INSTALL_REFERRER_KEY, true);
					editor.apply();
				}
				catch(Exception e){
					Analytics.logException(e);
				}
			}
		},30000);
	}

	@Override
	public void onInstallReferrerServiceDisconnected() {
	}

	@Override
	public void onInstallReferrerSetupFinished(int responseCode) {
		// Only OK reads the referrer; the other codes are logged and leave the flag unset.
		switch (responseCode) {
		case InstallReferrerClient.InstallReferrerResponse.OK:
			try {
				Log.v("WordPlanet", "InstallReferrer connected");
				handleReferrer(referrerClient.getInstallReferrer());
				referrerClient.endConnection();
			}catch(RemoteException e){
			}
			break;
		case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
			Log.w("WordPlanet", "InstallReferrer not supported");
			break;
		case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
			Log.w("WordPlanet", "Unable to connect to the service");
			break;
		default:
			Log.w("WordPlanet","responseCode not found.");
		}
	}
	
	public void startConnection(Context context) {
		InstallReferrer.context = context;
		SharedPreferences settings = context.getSharedPreferences(PSConstants.PREFS_MISC, Context.MODE_PRIVATE);
		Boolean isDetailsAvailable = settings.getBoolean(PSConstants.PREFS_MISC_INSTALL_REFERRER_KEY, false);
		if(isDetailsAvailable){
			Log.d("WordPlanet", "install referrer data: details already fetched");
			return ;
		}
		try {
			referrerClient = InstallReferrerClient.newBuilder(context).build();
			referrerClient.startConnection(this);
		}catch(RuntimeException e){
			Analytics.logException(e);
		}
	}
}
