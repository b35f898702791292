/*
 * Stand-in for the cocos2d-x plugin's Google Play in-app billing (v3) helper. There is no store
 * here, and it answers unpaid: setup succeeds, the inventory owns nothing, and a purchase flow
 * ends with a "user cancelled" failure and no purchase. Only a test's own static call (the
 * *ForTest methods below; no app code calls them) can price an item, own one, or make the next
 * purchase flow of an item complete. Every answer is posted on the main looper.
 */
package org.cocos2dx.plugin.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IabHelper {
	private static final int RESPONSE_OK = 0;
	private static final int ITEM_ALREADY_OWNED = 7;
	private static final int ITEM_NOT_OWNED = 8;
	private static final int USER_CANCELLED = -1005;

	// The store, shared by all helpers like one account: owned (unconsumed) purchases by sku,
	// prices, and the tokens of purchase flows a test made complete, by sku.
	private static final Map<String, Purchase> owned = new HashMap<String, Purchase>();
	private static final Map<String, String> prices = new HashMap<String, String>();
	private static final Map<String, String> paidNext = new HashMap<String, String>();
	private static int orderCount;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private int pendingRequestCode = -1;
	private String pendingSku;
	private String pendingPayload;
	private OnIabPurchaseFinishedListener pendingListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * The context and key are ignored, so nothing is bound and no signature is ever checked; the
	 * billing helper keeps both to reach the Play billing service and to verify each purchase.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		handler.post(() -> listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Setup successful.")));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(true, null, listener);
	}

	/** Answers the owned purchases and, when asked, the details of those and moreSkus that have a price. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		handler.post(() -> {
			Inventory inv;
			synchronized (owned) {
				Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();
				if (querySkuDetails) {
					List<String> skus = new ArrayList<String>(owned.keySet());
					if (moreSkus != null) {
						skus.addAll(moreSkus);
					}
					for (String sku : skus) {
						if (prices.containsKey(sku)) {
							details.put(sku, new SkuDetails(prices.get(sku)));
						}
					}
				}
				inv = new Inventory(owned, details);
			}
			listener.onQueryInventoryFinished(new IabResult(RESPONSE_OK, "Inventory refresh successful."), inv);
		});
	}

	/** Consumes the purchase if the store owns it (same token); a failure otherwise. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		handler.post(() -> {
			IabResult result;
			synchronized (owned) {
				Purchase held = owned.get(purchase.getSku());
				if (held != null && held.getToken().equals(purchase.getToken())) {
					owned.remove(purchase.getSku());
					result = new IabResult(RESPONSE_OK, "Successful consume of sku " + purchase.getSku());
				} else {
					result = new IabResult(ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
				}
			}
			listener.onConsumeFinished(purchase, result);
		});
	}

	/** Starts a flow that the store ends on the main looper (or handleActivityResult ends first). */
	public void launchPurchaseFlow(Activity act, String sku, final int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// A flow that is already pending is silently replaced, and no purchase screen is shown;
		// the billing helper instead throws IllegalStateException while another async operation is
		// in progress.
		pendingRequestCode = requestCode;
		pendingSku = sku;
		pendingPayload = extraData;
		pendingListener = listener;
		handler.post(() -> endPurchaseFlow(requestCode));
	}

	/** True when it ends the pending purchase flow of requestCode; false when none is pending. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode and data are ignored, so a cancelled or empty activity result still ends the
		// flow according to the store's state; the billing helper reports these cases as user
		// cancelled or as a bad response.
		if (pendingListener == null || requestCode != pendingRequestCode) {
			return false;
		}
		endPurchaseFlow(requestCode);
		return true;
	}

	private void endPurchaseFlow(int requestCode) {
		if (pendingListener == null || requestCode != pendingRequestCode) {
			return;
		}
		OnIabPurchaseFinishedListener listener = pendingListener;
		String sku = pendingSku;
		pendingListener = null;
		pendingRequestCode = -1;
		IabResult result;
		Purchase purchase = null;
		synchronized (owned) {
			String token = paidNext.get(sku);
			if (owned.containsKey(sku)) {
				result = new IabResult(ITEM_ALREADY_OWNED, "Item already owned: " + sku);
			} else if (token == null) {
				result = new IabResult(USER_CANCELLED, "User cancelled.");
			} else {
				paidNext.remove(sku);
				purchase = newPurchase(sku, token, pendingPayload);
				owned.put(sku, purchase);
				result = new IabResult(RESPONSE_OK, "Success");
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
	}

	private static Purchase newPurchase(String sku, String token, String payload) {
		try {
			JSONObject o = new JSONObject();
			o.put("productId", sku);
			o.put("orderId", "order-" + (++orderCount));
			o.put("purchaseToken", token);
			o.put("purchaseState", 0);
			o.put("developerPayload", payload == null ? "" : payload);
			return new Purchase(o.toString(), "");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Test only: the next purchase flow of sku completes paid with this purchase token. */
	public static void completePurchaseForTest(String sku, String token) {
		synchronized (owned) {
			paidNext.put(sku, token);
		}
	}

	/** Test only: the store owns an unconsumed purchase of sku (as if bought before). */
	public static void addOwnedPurchaseForTest(String sku, String token) {
		synchronized (owned) {
			owned.put(sku, newPurchase(sku, token, ""));
		}
	}

	/** Test only: the store has details for sku with this price. */
	public static void setSkuDetailsForTest(String sku, String price) {
		synchronized (owned) {
			prices.put(sku, price);
		}
	}

	/** Test only: empties the store (owned purchases, prices, completed flows). */
	public static void resetForTest() {
		synchronized (owned) {
			owned.clear();
			prices.clear();
			paidNext.clear();
		}
	}
}
