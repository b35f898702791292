/*
 * Stand-in for the MoPub SDK's MoPubView (banner). No ad network here: loadAd() only records the
 * request and the view stays empty. A test/harness answers a recorded request with deliverForTest
 * (no app code calls it), which tells the BannerAdListener as the SDK would; clicks, expanding
 * and collapsing come from the listener's owner (the app's activity) being called with the view.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class MoPubView extends FrameLayout {
	// the view that last requested an ad, by ad unit id
	private static final Map<String, MoPubView> pendingLoads = new HashMap<>();

	private String adUnitId;
	private BannerAdListener listener;
	private String keywords;
	private Map<String, Object> localExtras;

	public interface BannerAdListener {
		void onBannerLoaded(MoPubView banner);

		void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

		void onBannerClicked(MoPubView banner);

		void onBannerExpanded(MoPubView banner);

		void onBannerCollapsed(MoPubView banner);
	}

	public MoPubView(Context context) {
		super(context);
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public void setLocalExtras(Map<String, Object> localExtras) {
		this.localExtras = localExtras;
	}

	public void loadAd() {
		Log.d("WordPlanet", "MoPub stand-in: banner requested for " + adUnitId + " keywords " + keywords + " extras " + localExtras);
		// An id not yet set files the request under a null key, which deliverForTest(null, ...)
		// answers; a later request for the same id replaces the earlier view.
		pendingLoads.put(adUnitId, this);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void setBannerAdListener(BannerAdListener listener) {
		this.listener = listener;
	}

	/**
	 * Test/harness hook: answers the last banner request for adUnitId, with an ad (error null)
	 * or with the given failure. Returns the view that answered; throws when no request is
	 * waiting for that id.
	 */
	public static MoPubView deliverForTest(String adUnitId, MoPubErrorCode error) {
		MoPubView view = pendingLoads.remove(adUnitId);
		if (view == null) {
			throw new IllegalStateException("no banner load requested for " + adUnitId);
		}
		if (view.listener != null) {
			if (error == null) {
				view.listener.onBannerLoaded(view);
			} else {
				view.listener.onBannerFailed(view, error);
			}
		}
		return view;
	}
}
