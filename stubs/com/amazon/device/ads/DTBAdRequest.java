/*
 * Stand-in for Amazon Publisher Services' DTBAdRequest (a bid request). There is no bidder here:
 * loadAd never calls back.
 */
package com.amazon.device.ads;

import android.util.Log;

public class DTBAdRequest {
	public void setSizes(DTBAdSize... sizes) {}

	public void loadAd(DTBAdCallback callback) {
		Log.d("WordPlanet", "APS stand-in: bid requested, no bidder to answer");
	}

	public void stop() {}
}
