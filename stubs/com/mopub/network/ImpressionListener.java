/*
 * Stand-in for the MoPub SDK's ImpressionListener (impression-level revenue data callback).
 */
package com.mopub.network;

public interface ImpressionListener {
	void onImpression(String adUnitId, ImpressionData impressionData);
}
