/*
 * Stand-in for the MoPub SDK's MoPubRewardedVideoManager: only its RequestParameters (the
 * keywords sent with a rewarded video request).
 */
package com.mopub.mobileads;

public class MoPubRewardedVideoManager {
	public static class RequestParameters {
		final String keywords;

		public RequestParameters(String keywords) {
			this.keywords = keywords;
		}
	}
}
