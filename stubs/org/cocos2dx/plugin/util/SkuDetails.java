/*
 * Stand-in for the cocos2d-x plugin's in-app billing SKU details (Google Play billing v3): the
 * stand-in store only has details a test set (IabHelper.setSkuDetailsForTest); it answers unpaid.
 */
package org.cocos2dx.plugin.util;

public class SkuDetails {
	private final String price;

	SkuDetails(String price) {
		this.price = price;
	}

	public String getPrice() {
		return price;
	}
}
