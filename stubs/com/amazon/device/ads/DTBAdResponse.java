/*
 * Stand-in for Amazon Publisher Services' DTBAdResponse: a winning bid, as MoPub keywords.
 */
package com.amazon.device.ads;

public class DTBAdResponse {
	private final String moPubKeywords;

	DTBAdResponse(String moPubKeywords) {
		this.moPubKeywords = moPubKeywords;
	}

	public String getMoPubKeywords() {
		return moPubKeywords;
	}
}
