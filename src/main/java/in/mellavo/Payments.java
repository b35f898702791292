/*
 * Sells the game's in-app packages through the billing helper and hands each purchase to the
 * script layer once, keyed by its purchase token. startPurchase launches the purchase flow, and
 * mPurchaseFinishedListener then calls consumeItem. consumeItem first replays a pending entry from
 * purchasesToGrant; otherwise it queries the inventory, consumes one owned item, and passes it
 * through verifyFromServer to consumeFinish. consumeFinish grants the item, saves state and calls
 * consumeItem again, so the chain stops only when no purchased item is left. setActivity must run
 * before get(), because the constructor and every UI-thread hop use the static activity.
 */
package in.mellavo;

import android.app.Activity;
import android.util.Log;

import in.mellavo.common.Analytics;
import in.mellavo.common.Track;
import in.mellavo.common.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.cocos2dx.plugin.util.IabHelper;
import org.cocos2dx.plugin.util.IabResult;
import org.cocos2dx.plugin.util.Inventory;
import org.cocos2dx.plugin.util.Purchase;
import org.json.JSONArray;
import org.json.JSONObject;

public class Payments {
	/**
	 * Name of the script function that Util.sendJSCallBack calls on a grant; it receives a JSON
	 * string holding the sku name and the purchase token.
	 */
	private static final String CALLBACK_FUNCTION = "paymentsObj.grantItem";
	public static final String PURCHASE_FAIL_CALLBACK_FUNCTION = "paymentsObj.purchaseFailed";
	private static Activity activity;
	private static Payments payments;
	/**
	 * Prefixed to every table name to form the store SKU; getLocaleInfo strips exactly this many
	 * characters again.
	 */
	private static final String PACKAGE_PREFIX = "in.crossword.wordplanet.";
	static final String NAME = "name";
	static final String TYPE = "type";
	static final String QTY = "qty";
	static final String PRICE = "price";
	static final String PRICE_NUMERIC = "priceNumeric";
	static final String VARIANT = "variant";
	private static final int BUY_REQ_CODE = 10001;

	public static final int Coin = 1;

	public static boolean billingSetupOk = false;
	/**
	 * Together with purchaseGranted this forms the retry gate: attemptConsumeItem schedules a
	 * retry only while complete is true and granted is false. The purchase listener sets that
	 * state and consumeFinish resets it.
	 */
	private static boolean purchaseComplete = false;
	private static boolean purchaseGranted = true;
	/**
	 * Set of purchase tokens already granted, each mapped to true; it is persisted by save so a
	 * token is never granted twice across restarts.
	 */
	private static JSONObject userPurchases = new JSONObject();

	/**
	 * Purchase JSON strings restored by load; consumeItem processes these before it queries the
	 * inventory.
	 */
	private static JSONArray purchasesToGrant = new JSONArray();

	/**
	 * PACKAGES keeps the table prices. PACKAGES_LOCALE holds copies made by reparsing toString, so
	 * store-price updates never reach PACKAGES.
	 */
	public static final HashMap<String, JSONObject> PACKAGES = new HashMap<String, JSONObject>();
	public static final HashMap<String,JSONObject> PACKAGES_LOCALE=new HashMap<String, JSONObject>();

	private static String pkgTypeStr="";
	private static String curPuzzle="";

	public static String currency = "USD";

	/*
	 * name:variant:type:qty:price:currency symbol
	 */
	static final String[] pkgInfo = { "spins_50:0:2:50:1.99:$",
			"spins_20:1:2:20:1.99:$", "noads_1:0:3:1:1.99:$",
			"noads_2:0:3:1:1.99:$", "hints_250:0:4:250:1.99:$",
			"hints_800:0:4:800:4.99:$", "hints_1800:0:4:1800:9.99:$",
			"hints_4000:0:4:4000:19.99:$", "hints_10000:0:4:10000:39.99:$" };

	public boolean purchaseSuccess = false;

	/**
	 * Position in purchasesToGrant of the entry being granted; -1 means the purchase came from an
	 * inventory query.
	 */
	private int curPurchaseIndex = -1;

	/**
	 * Each table row splits on ':'. For example, "hints_800:0:4:800:4.99:$" yields name
	 * "in.crossword.wordplanet.hints_800", variant 0, type 4, qty 800, priceNumeric 4.99 and price
	 * "$ 4.99". One malformed row aborts the loop, so later rows are never registered.
	 */
	private Payments() {
		try {

			int i;
			for (i = 0; i < pkgInfo.length; i++) {
				String[] pkgE = pkgInfo[i].split(":");
				JSONObject jsonObject = new JSONObject();
				String variantS = pkgE[1];
				String typeS = pkgE[2];
				String qtyS = pkgE[3];
				String priceS = pkgE[4];
				String priceCode = pkgE[5];
				String name = PACKAGE_PREFIX + pkgE[0];
				jsonObject.put(NAME, name);
				jsonObject.put(TYPE, Integer.parseInt(typeS));
				jsonObject.put(QTY, Integer.parseInt(qtyS));
				jsonObject.put(PRICE_NUMERIC, Float.parseFloat(priceS));
				jsonObject.put(PRICE, priceCode + " " + priceS);
				jsonObject.put(VARIANT, Integer.parseInt(variantS));
				PACKAGES.put(name, jsonObject);
				PACKAGES_LOCALE.put(name, new JSONObject(jsonObject.toString()));
			}

		} catch (Exception e) {
			Log.i("WordPlanet", "Exception with pkg declaration");
			Analytics.logException(e);
		}
		try {
			String base64EncodedPublicKey = "YOUR_BASE64_PUBLIC_KEY";
			// activity is read here, which is why setActivity must run before the first get().
			mHelper = new IabHelper(activity, base64EncodedPublicKey);

			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						Log.d("WordPlanet", "In-app Billing setup failed: "
								+ result);
					} else {
						Log.d("WordPlanet", "In-app Billing is set up OK");

						ArrayList<String> skuList = new ArrayList<String>();
						for (String sku : PACKAGES.keySet()) {
							skuList.add(sku);
							Log.i("WordPlanet","Sku list:"+sku);
						}
						// The flag is set before consumeItem runs, because consumeItem returns at
						// once while the flag is false.
						billingSetupOk = true;

						// The SKU query only refreshes the displayed prices. The consumeItem call
						// that follows handles granting.
						mHelper.queryInventoryAsync(true, skuList,
								mReceivedSKUListener);

						consumeItem(); // in case any pending purchase callbacks
										// haven't been received.
					}
				}
			});

		} catch (Exception e) {
			Analytics.logException(e);
		}
	}

	/**
	 * Runs when the purchase flow ends. Both result branches leave purchaseComplete true and
	 * purchaseGranted false where a grant is still owed, so a failed consume can be retried.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.i("WordPlanet","Purchase result:"+result+";"+result.isFailure());
			String sku="";
			String orderId="";
			String jsonObj="";
			String sig="";
			if(purchase!=null){
				sku=purchase.getSku();
				orderId=purchase.getOrderId();
				jsonObj=purchase.getOriginalJson();
				sig=purchase.getSignature();
			}
			if (result.isFailure()) {
				// An owned but unconsumed item blocks a new purchase, so it is consumed and
				// granted here even though the result reports failure.
				if(result.getResponse()==7){//item already owned.
					purchaseComplete=true;
					purchaseGranted=false;
					consumeItem();
				}
				Log.i("WordPlanet","Purchase failed"+purchase);
				Track.trackCounter("store", pkgTypeStr, "purchase", "fail", result.getResponse()+"",
						"", curPuzzle, "1", "");
				Util
						.sendJSCallBack(PURCHASE_FAIL_CALLBACK_FUNCTION, "");
				
			} else {
				purchaseComplete = true;
				purchaseGranted = false;
				// getQty returns 0 for a sku missing from PACKAGES, so an unknown sku is tracked
				// as a failure and nothing is consumed.
				int qty=getQty(sku);
				if(qty!=0){
					Track.trackCounter("store", pkgTypeStr, "purchase", "success", "",
							"", curPuzzle, "1", "");
					purchaseSuccess=true;
					Log.i("WordPlanet","Purchase success callback rcvd.");
					Analytics.syncFabricEvent("purchase", "success");
					float price=getNumericPrice(sku);
					Analytics.purchase(result.isSuccess(), price, currency, sku, getPkgType(sku)+"", sku, orderId, jsonObj, sig);
					consumeItem();
				}
				else{
					Log.i("WordPlanet", "Purchase failed");
					Track.trackCounter("store", pkgTypeStr, "purchase", "fail",
							"", "", curPuzzle, "1", "");
				}
			
			}
		}
	};

	/**
	 * Replaces each package's table price with the store's localized price string, as later read
	 * by getLocaleInfo.
	 */
	IabHelper.QueryInventoryFinishedListener mReceivedSKUListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			Log.i("WordPlanet","On query (sku) inventory finished:"+result+";"+result.isFailure()+";"+inv);
			if(inv!=null){
				Log.i("WordPlanet","(sku) Inventory purchase is not null");
			}
			if (result.isFailure()) {
				Track.trackCounter("debug", "inventory", "fail", "query", "",
						"", curPuzzle, "1", "");
				Log.i("WordPlanet", "Failure in querying (sku) inventory");
			} else {
				Log.i("WordPlanet", "(sku)" + inv.toString());
				for (String pkg : PACKAGES_LOCALE.keySet()) {
					try {
						JSONObject pkgData = PACKAGES_LOCALE.get(pkg);
						// "Rs." becomes the rupee sign and no-break spaces become plain spaces. If
						// any step throws for one package, that package keeps its table price and
						// the loop goes on.
						pkgData.put(PRICE, inv.getSkuDetails(pkg).getPrice()
								.replace("Rs.", "\u20B9").replace("\u00A0",
										" "));
						PACKAGES_LOCALE.put(pkg, pkgData);
					} catch (Exception e) {
						Analytics.logException(e);
					}
				}
			}
		}
	};
	/**
	 * Result of the inventory query started by consumeItem.
	 */
	IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			Log.i("WordPlanet","On query inventory finished:"+result+";"+result.isFailure()+";"+inv);
			if(inv!=null){
				Log.i("WordPlanet","Inventory purchase is not null");
			}
			if (result.isFailure()) {
				Track.trackCounter("debug", "inventory", "fail", "query", "",
						"", curPuzzle, "1", "");
				Log.i("WordPlanet", "Failure in querying inventory");
				// A failed query is retried in 2 s, but only while a purchase is still owed.
				attemptConsumeItem();
			} else {
				// does the user have this package in their inventory. If so,
				// consume it to make it available again.
				boolean consumed=false;
				for (String pkg : PACKAGES.keySet()) {
					int pkgQty = getQty(pkg);
					
					Purchase p = inv.getPurchase(pkg);
					if(p!=null){
						Log.i("WordPlanet","Purchase state:"+p.getPurchaseState());
						if(p.getPurchaseState()==0){//is purchased
							Track.trackCounter("debug", "inventory", "consume", "" + pkgQty, "",
									"", curPuzzle, "1", "");
							Log.i("WordPlanet","Attempting to consume asynchronously:"+p.getSku());
							
							mHelper.consumeAsync(p, mConsumeFinishedListener);
							consumed=true;
							// Only the first purchased item is consumed in each pass. The next one
							// is reached because consumeFinish calls consumeItem, which queries
							// again.
							break;
						}
						
					}
				}
			}
		}
	};
	/**
	 * Response 0 means consumed. Only then is the purchase granted; any other code schedules a
	 * retry.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			int res = result.getResponse();
			Log.i("WordPlanet", "Purchase consume res:" + res);
			if (res == 0) {// successfully consumed.
				String sku="";
				String orderId="";
				String jsonObj="";
				String sig="";
				if(purchase!=null){
					sku=purchase.getSku();
					orderId=purchase.getOrderId();
					jsonObj=purchase.getOriginalJson();
					sig=purchase.getSignature();
				}
				verifyFromServer(purchase);
			} else {
				attemptConsumeItem();
				Track.trackCounter("debug", "inventory", "fail", "consume",
						"", "", curPuzzle, "1", "");
				Log.i("WordPlanet", "Failure in consuming product:"+result.getResponse()+"; "+result.getMessage());
			}
		}
	};

	/**
	 * Retries consumeItem once after 2000 ms, only while a completed purchase is still ungranted.
	 * The timer thread hops to the UI thread before calling consumeItem.
	 */
	private void attemptConsumeItem() {
		
		if (purchaseComplete && !purchaseGranted) {
			Timer timer=new Timer();
			timer.schedule(new TimerTask() {// retry after a 2s delay
				
				public void run() {
					try {
						Log.i("WordPlanet","attempt consume item");
						activity.runOnUiThread(new Runnable() {
							
							public void run() {
								consumeItem();
								
							}
						});
					} catch (Exception e) {
						Analytics.logException(e);
					}
					
				}
			}, 2000);
		} else {
			Log.d("WordPlanet", "Unable to schedule " + purchaseComplete + ","
					+ purchaseGranted);
		}

	}

	public IabHelper mHelper;

	/**
	 * Grants a consumed purchase to the script layer unless its token is already in userPurchases.
	 * It then drops the handled pending entry, records and saves the token, and calls consumeItem
	 * to continue the chain.
	 */
	private synchronized void consumeFinish(String purchaseSku,
			Purchase purchase) {
		Log.i("WordPlanet", "Purchased and consumed sku:" + purchaseSku);
		try {
			purchaseGranted = true;
			// The flags are reset first. If the callback throws, purchaseGranted becomes false
			// again, which re-enables attemptConsumeItem.
			purchaseComplete = false;

			String token = purchase.getToken();

			Log.i("WordPlanet", "Token for purchase:" + token);
			Boolean granted = userPurchases.has(token);
			if (granted) {
				Log.i("WordPlanet", "Grant already made for purchase token");
				// tracking duplicate grants.
				Track.trackCounter("store", pkgTypeStr, "grant",
						"" + purchase.getOrderId(), "error",
						"granted", curPuzzle, "1", "");
			} else {

				try {
					if (!granted) {
						JSONObject pkgData = new JSONObject();
						pkgData.put(NAME, purchaseSku);
						pkgData.put("token", token);
						Util.sendJSCallBack(CALLBACK_FUNCTION, pkgData
								.toString());
					} else {
						Util.sendJSCallBack(
								PURCHASE_FAIL_CALLBACK_FUNCTION, "");
					}
					Analytics.syncFabricEvent("purchase", "granted");
					Log.d("WordPlanet", "native callback for cash grant:"+purchaseSku+";"+token);
				} catch (Exception e) {
					Analytics.logException(e);
					// some error happened; unable to make the JS grant.
					purchaseGranted = false;

					// tracking error during grant
					Track.trackCounter("store", pkgTypeStr, "grant",
							"" + purchase.getOrderId(), "error", "",
							curPuzzle, "1", "");
					Log.i("WordPlanet",
							"Something went wrong with the purchase index");

				}
				consumeFinishTracking(purchaseSku, purchase, true);
			}
			// With index -1 the whole pending array is cleared. Otherwise the entry at that index
			// is dropped: with 3 entries and index 0, entries 1 and 2 remain; with 1 entry, the
			// array becomes empty.
			if (curPurchaseIndex == -1) {
				purchasesToGrant = new JSONArray();
			} else {// remove the entry of curPurchaseIndex; ensure only
					// new/pending purchases are there in the array.
				JSONArray tmpArr = new JSONArray();
				int i;
				int len = purchasesToGrant.length();
				if (len > 1) {
					for (i = 0; i < len; i++) {
						if (i != curPurchaseIndex) {
							tmpArr.put(purchasesToGrant.get(i));
						}
					}
				}
				purchasesToGrant = tmpArr;
				curPurchaseIndex = -1;

			}
			// The token is stored only when the grant callback succeeded, so a failed grant stays
			// eligible for a later pass.
			if (purchaseGranted) {
				userPurchases.put(token, true);
				payments.save();
			}
			consumeItem();
		} catch (Exception e) {
			// tracking error during grant
			Track.trackCounter("store", pkgTypeStr, "grant",
					"" + purchase.getOrderId(), "error_save",
					e.toString(), curPuzzle, "1", "");
			Log.i("WordPlanet", "Failure in purchase grant:" + e.toString());
		}

	}

	private void consumeFinishTracking(String sku, Purchase purchase,
			boolean success) {
		if (success) {
			Track.trackCounter("store", pkgTypeStr, "grant",
					"" + purchase.getOrderId(), sku, "", curPuzzle,
					"1", "");
		} else {
			Track.trackCounter("debug", "inventory", "fail", "consume", "",
					"", curPuzzle, "1", "");
		}

	}

	/**
	 * Creates the singleton lazily and restores persisted state. startPurchase and tryToConsume
	 * read the static payments field, so get() must have run before them.
	 */
	public static Payments get() {
		if (payments == null) {
			payments = new Payments();
			payments.load();
		}
		return payments;
	}

	/**
	 * Builds one entry per package, "suffix:type:qty:price:priceNumeric:variant;", for example
	 * "hints_800:4:800:$ 4.99:4.99:0;". Entry order follows HashMap iteration, not the table
	 * order, and any exception returns what was built so far.
	 */
	public static String getLocaleInfo() {
		Log.i("WordPlanet","Getting pricing locale info");
		String retStr = "";
		try {

			for (String pkg : PACKAGES_LOCALE.keySet()) {
				JSONObject pkgData = PACKAGES_LOCALE.get(pkg);
				String pkgLocalInfo = pkg.substring(PACKAGE_PREFIX.length(),
						pkg.length());
				int type = pkgData.getInt(TYPE);
				int qty = pkgData.getInt(QTY);
				float priceNumeric = (float) pkgData.getDouble(PRICE_NUMERIC);
				String price = pkgData.getString(PRICE);
				int variant = pkgData.getInt(VARIANT);
				pkgLocalInfo += ":" + type + ":" + qty + ":" + price + ":"
						+ priceNumeric + ":" + variant + ";";
				retStr += pkgLocalInfo;
			}
		} catch (Exception e) {
			Analytics.logException(e);
			Log.i("WordPlanet", "Exception while getting locale info");
		}
		return retStr;
	}

	/**
	 * Returns 0 when the sku is unknown or the field cannot be read. getNumericPrice and getQty
	 * follow the same rule.
	 */
	public static int getPkgType(String sku) {
		JSONObject pkgData = PACKAGES.get(sku);
		if (pkgData != null) {
			try {
				int type = pkgData.getInt(TYPE);
				return type;
			} catch (Exception e) {
				Analytics.logException(e);
			}
		}
		return 0;
	}

	private static float getNumericPrice(String sku) {
		JSONObject pkgData = PACKAGES.get(sku);
		if (pkgData != null) {
			try {
				float priceNumVal = (float) pkgData.getDouble(PRICE_NUMERIC);
				return priceNumVal;
			} catch (Exception e) {
				Analytics.logException(e);
			}
		}
		return 0f;
	}

	private static int getQty(String sku) {
		JSONObject pkgData = PACKAGES.get(sku);
		if (pkgData != null) {
			try {
				int qty = pkgData.getInt(QTY);
				return qty;
			} catch (Exception e) {
				Analytics.logException(e);
			}
		}
		return 0;
	}

	/**
	 * If the stored string is missing or not valid JSON, the exception is caught and the empty
	 * defaults stay in place.
	 */
	private boolean load() {
		try {
			String runtimeStr = Cocos2dxLocalStorage
					.getItem("planet_native_payments.json");

			JSONObject data = new JSONObject(runtimeStr);
			userPurchases = data.getJSONObject("userPurchases");
			purchasesToGrant = data.getJSONArray("purchasesToGrant");
			return true;
		} catch (Exception e) {
			Log.i("WordPlanet", "No data for payments yet.");
		}
		return false;
	}

	public static void setActivity(Activity a){
		activity=a;
	}
	/**
	 * Stores the package type and puzzle id, which every later tracking call reports. An unknown
	 * sku gives a null pkgData, and the resulting exception is caught before any flow is launched.
	 */
	public static void startPurchase(final String sku,String pkgType,String puzzleId) {
		pkgTypeStr=pkgType;
		curPuzzle=puzzleId;
		try {
			JSONObject pkgData = PACKAGES.get(sku);
			final int quantityVal = pkgData.getInt(QTY);
			int type=pkgData.getInt(TYPE);
			Log.i("WordPlanet", "Attempting to purchase:" + quantityVal + "; "
					+ sku);
			activity.runOnUiThread(new Runnable() {
				
				public void run() {
					try {
						payments.mHelper.launchPurchaseFlow(activity, sku,
								BUY_REQ_CODE, payments.mPurchaseFinishedListener,
								User.getPurchaseToken(quantityVal));
						
					} catch (Exception e) {
						Analytics.logException(e);
					}
				}
			});
			// The purchase start is reported right after the flow is queued on the UI thread,
			// before any result arrives.
			float price=getNumericPrice(sku);
			Analytics.purchaseBegin(price, currency, sku, type+"", sku);
		} catch (Exception e) {
			Analytics.logException(e);
			Log.d("WordPlanet", "Failure in purchase attempt");
		}
	}
	/**
	 * Runs consumeItem on the UI thread only when the singleton exists, billing setup succeeded
	 * and Util.initJSComplete is true; otherwise it does nothing.
	 */
	public static void tryToConsume(){
		if(payments!=null && billingSetupOk && Util.initJSComplete){
			activity.runOnUiThread(
					()->{
						
							payments.consumeItem();
						
			}
					);
		}
	}

	private void verifyFromServer(Purchase purchase) {
		consumeFinish(purchase.getSku(), purchase);
	}

	/**
	 * Synchronized with consumeFinish. Each call handles at most one pending entry, at index 0,
	 * and returns; otherwise it starts an inventory query. If parsing that pending entry throws,
	 * it falls through to the query.
	 */
	public synchronized void consumeItem() {
		if (!billingSetupOk) {
			Log.i("WordPlanet",
					"Billing setup not ok when attempting to consume item.");
			return;
		}
		Log.i("WordPlanet", "Attempting to consume item:"+Util.getCurrentTimestampMs());
		if (purchasesToGrant.length() > 0) {// if some purchase request were
											// left out; verify those first.
			Log.i("WordPlanet", "Attempting pending verification from server");
			curPurchaseIndex = 0;
			try {
				String pendingPurchaseJSONObj = purchasesToGrant.getString(curPurchaseIndex);
				Purchase purchase = Purchase.getObjFromJson(pendingPurchaseJSONObj);
				Log.i("WordPlanet","Purchase data after parsing:"+purchase);
				verifyFromServer(purchase);
				return;

			} catch (Exception e) {
				Analytics.logException(e);
			}
		}
		
		try {
			mHelper.queryInventoryAsync(mReceivedInventoryListener);
			
		} catch (Exception e) {
			Analytics.logException(e);	
			Log.d("WordPlanet", "Failed to consume item:"+e.getMessage());
		}
		Log.i("WordPlanet","Consume item method done:"+Util.getCurrentTimestampMs());
	}

	/**
	 * Writes both collections under the same storage key that load reads. It returns false if
	 * serialization or the write throws.
	 */
	public boolean save() {
		try {
			JSONObject data = new JSONObject();
			data.put("userPurchases", userPurchases);
			data.put("purchasesToGrant", purchasesToGrant);
			Cocos2dxLocalStorage.setItem("planet_native_payments.json", data
					.toString());
			return true;
		} catch (Exception e) {
			Analytics.logException(e);
		}
		return false;
	}
}
