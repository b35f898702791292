/*
 * Stand-in for Google Mobile Ads' AdView (banner). No ad network here: loadAd only records the
 * request, the view stays empty and no listener is ever called; the project keeps AdMob banners
 * switched off.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private String adUnitId;
	private AdSize adSize;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	// No ad loads here, so neither listener is ever called.
	public void setAdListener(AdListener adListener) {}

	public void setOnPaidEventListener(OnPaidEventListener listener) {}

	/** Null: no ad has loaded. */
	public ResponseInfo getResponseInfo() {
		return null;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void loadAd(AdRequest request) {
		Log.d("WordPlanet", "AdMob stand-in: banner requested for " + adUnitId + " size " + adSize);
	}

	public void destroy() {}

	public void pause() {}

	public void resume() {}
}
