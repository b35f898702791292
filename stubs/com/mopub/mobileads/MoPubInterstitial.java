/*
 * Stand-in for the MoPub SDK's MoPubInterstitial. No ad network here: load() only records the
 * request, and nothing becomes ready by itself. A test/harness answers a recorded request with
 * deliverForTest (no app code calls it), which tells the listener as the SDK would; show() acts
 * only on a ready ad and reports it shown. Clicks and dismissals come from the listener's
 * owner (the app's activity) being called with the returned interstitial.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MoPubInterstitial {
	// the interstitial that last requested an ad, by ad unit id
	private static final Map<String, MoPubInterstitial> pendingLoads = new HashMap<>();

	private final String adUnitId;
	private InterstitialAdListener listener;
	private String keywords;
	private Map<String, Object> localExtras;
	private boolean ready;

	public interface InterstitialAdListener {
		void onInterstitialLoaded(MoPubInterstitial interstitial);

		void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

		void onInterstitialShown(MoPubInterstitial interstitial);

		void onInterstitialClicked(MoPubInterstitial interstitial);

		void onInterstitialDismissed(MoPubInterstitial interstitial);
	}

	/**
	 * The activity is ignored here; MoPub's interstitial keeps it to launch the ad.
	 */
	public MoPubInterstitial(Activity activity, String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public boolean isReady() {
		return ready;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public void setLocalExtras(Map<String, Object> localExtras) {
		this.localExtras = localExtras;
	}

	public void load() {
		Log.d("WordPlanet", "MoPub stand-in: interstitial requested for " + adUnitId + " keywords " + keywords + " extras " + localExtras);
		// Replaces any earlier pending request for the same ad unit id, so only the newest
		// interstitial can be answered by deliverForTest.
		pendingLoads.put(adUnitId, this);
	}

	public boolean show() {
		if (!ready) {
			return false;
		}
		ready = false;
		if (listener != null) {
			listener.onInterstitialShown(this);
		}
		return true;
	}

	/**
	 * Test/harness hook: answers the last load request for adUnitId, with an ad (error null,
	 * the interstitial becomes ready) or with the given failure. Returns the interstitial that
	 * answered; throws when no load is waiting for that id.
	 */
	public static MoPubInterstitial deliverForTest(String adUnitId, MoPubErrorCode error) {
		MoPubInterstitial interstitial = pendingLoads.remove(adUnitId);
		if (interstitial == null) {
			throw new IllegalStateException("no interstitial load requested for " + adUnitId);
		}
		interstitial.ready = error == null;
		if (interstitial.listener != null) {
			if (error == null) {
				interstitial.listener.onInterstitialLoaded(interstitial);
			} else {
				interstitial.listener.onInterstitialFailed(interstitial, error);
			}
		}
		return interstitial;
	}
}
