/*
 * Stand-in for Amazon Publisher Services' DTBAdSize: the size and slot of a bid request
 * (an interstitial slot has no fixed size).
 */
package com.amazon.device.ads;

public class DTBAdSize {
	final int width;
	final int height;
	final String slotUUID;

	public DTBAdSize(int width, int height, String slotUUID) {
		this.width = width;
		this.height = height;
		this.slotUUID = slotUUID;
	}

	public static class DTBInterstitialAdSize extends DTBAdSize {
		public DTBInterstitialAdSize(String slotUUID) {
			super(0, 0, slotUUID);
		}
	}
}
