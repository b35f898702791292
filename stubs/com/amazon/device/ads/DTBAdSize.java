/*
 * Stand-in for Amazon Publisher Services' DTBAdSize: the size and slot of a bid request. There is
 * no bidder here to send them to.
 */
package com.amazon.device.ads;

public class DTBAdSize {
	public DTBAdSize(int width, int height, String slotUUID) {}

	public static class DTBInterstitialAdSize extends DTBAdSize {
		public DTBInterstitialAdSize(String slotUUID) {
			super(0, 0, slotUUID);
		}
	}
}
