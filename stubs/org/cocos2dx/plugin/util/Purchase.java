/*
 * Stand-in for the cocos2d-x plugin's in-app billing purchase (Google Play billing v3), read from
 * the purchase JSON (productId, orderId, purchaseToken, purchaseState, developerPayload). The
 * stand-in store answers unpaid: only a test's own call on IabHelper makes one (see IabHelper).
 */
package org.cocos2dx.plugin.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String originalJson;
	private final String signature;
	private final String sku;
	private final String orderId;
	private final String token;
	private final int purchaseState;
	private final String developerPayload;

	Purchase(String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		this.originalJson = json;
		this.signature = signature;
		this.sku = o.optString("productId");
		this.orderId = o.optString("orderId");
		this.token = o.optString("purchaseToken");
		this.purchaseState = o.optInt("purchaseState");
		this.developerPayload = o.optString("developerPayload");
	}

	/** Parses the purchase JSON (as getOriginalJson returns it); there is no signature. */
	public static Purchase getObjFromJson(String json) throws JSONException {
		return new Purchase(json, "");
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	public int getPurchaseState() {
		return purchaseState;
	}

	public String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return "Purchase(" + sku + ", payload " + developerPayload + "): " + originalJson;
	}
}
