/*
 * Stand-in for the cocos2d-x plugin's in-app billing inventory (Google Play billing v3): what the
 * stand-in store owns and prices when asked (see IabHelper; it answers unpaid, so it owns nothing
 * unless a test put a purchase there).
 */
package org.cocos2dx.plugin.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> purchases;
	private final Map<String, SkuDetails> skus;

	Inventory(Map<String, Purchase> purchases, Map<String, SkuDetails> skus) {
		this.purchases = new HashMap<String, Purchase>(purchases);
		this.skus = new HashMap<String, SkuDetails>(skus);
	}

	public SkuDetails getSkuDetails(String sku) {
		return skus.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	@Override
	public String toString() {
		return "Inventory: purchases " + purchases.keySet() + ", sku details " + skus.keySet();
	}
}
