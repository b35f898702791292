/*
 * Runs the in-app purchase flow of Payments against the IabHelper test hooks and a local
 * GameServer. Each test rebuilds the Payments static state and local storage, then starts
 * AppActivity under Robolectric. It checks three outputs: the JavaScript calls logged under the
 * cocos tag, the WordPlanet log lines of tracked results, and the payments record saved in local
 * storage. Purchases are seeded through IabHelper either before or after the activity starts. That
 * timing decides whether they are handled on start, on resume or inside a purchase flow.
 */
package in.mellavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import gameserver.GameServer;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.cocos2dx.plugin.util.IabHelper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
	/**
	 * Package prefix shared by every SKU.
	 */
	private static final String P = "in.crossword.wordplanet.";
	private static final String HINTS = P + "hints_800";
	/**
	 * Local storage key of the payments record, which holds userPurchases and purchasesToGrant.
	 */
	private static final String STORE = "planet_native_payments.json";
	private GameServer server;

	@Before
	public void reset() throws Exception {
		// A fresh server for each test, published through the wordplanet.server property.
		server = new GameServer();
		System.setProperty("wordplanet.server", server.start());
		// Clears the purchases and SKU details seeded by earlier tests.
		IabHelper.resetForTest();
		// JS starts out not initialised; resumeConsumesOwnedOnlyAfterJsInit depends on this
		// starting state.
		Util.initJSComplete = false;
		set("payments", null);
		set("billingSetupOk", false);
		set("purchaseComplete", false);
		set("purchaseGranted", true);
		set("userPurchases", new JSONObject());
		set("purchasesToGrant", new JSONArray());
		// Opens local storage, so tests can seed STORE before start().
		GameSpecific.initLocalStorage(RuntimeEnvironment.getApplication());
	}

	@After
	public void stop() {
		server.stop();
	}

	private static void set(String name, Object value) throws Exception {
		// Writes a private static field of Payments through the shared test support.
		UtilTestSupport.set(Payments.class, name, value);
	}

	private static ActivityController<AppActivity> start() {
		// setup() drives the activity through create, start, resume and visible; idle then runs
		// what those steps posted.
		ActivityController<AppActivity> c = Robolectric.buildActivity(AppActivity.class).setup();
		idle();
		return c;
	}

	private static void idle() {
		// Runs the looper tasks due within the next 500 ms of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static List<String> js(String fn) {
		// JS calls are observed as cocos log messages. Only messages starting with the function
		// name plus an opening parenthesis count, so a longer name with the same prefix does not
		// match.
		return ShadowLog.getLogsForTag("cocos").stream().map(l -> l.msg).filter(m -> m.startsWith(fn + "("))
				.collect(Collectors.toList());
	}

	private static List<String> grants() {
		return js("paymentsObj.grantItem");
	}

	private static boolean logged(String tag, String part) {
		// String.valueOf keeps a null message from throwing.
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> String.valueOf(l.msg).contains(part));
	}

	private static JSONObject saved() throws Exception {
		return new JSONObject(Cocos2dxLocalStorage.getItem(STORE));
	}

	@Test
	public void setUpBuildsNinePackagesWithStorePrices() {
		// A store price is given for one SKU only; the others keep their built-in prices.
		IabHelper.setSkuDetailsForTest(P + "hints_250", "Rs.\u00A0120");
		start();

		String info = Payments.getLocaleInfo();
		// Nine entries separated by semicolons; split drops the trailing empty piece.
		assertEquals(9, info.split(";").length);
		// The price field takes the store price, reformatted, for hints_250 only; hints_800, with
		// no store details, keeps $ 4.99.
		assertTrue(info, info.contains("hints_250:4:250:\u20B9 120:1.99:0;"));
		assertTrue(info, info.contains("hints_800:4:800:$ 4.99:4.99:0;"));
	}

	@Test
	public void unpaidPurchaseFailsAndIsTracked() {
		start();
		// No completed purchase is seeded, so the flow ends unpaid.
		Payments.startPurchase(HINTS, "hints", "p7");
		idle();

		assertEquals(1, js("paymentsObj.purchaseFailed").size());
		assertTrue(grants().isEmpty());
		// The tracked line carries the SKU group, code -1005 and the payload p7 that was passed
		// in.
		assertTrue(logged("WordPlanet", "Sending back:store:hints:purchase:fail:-1005::p7"));
	}

	@Test
	public void completedPurchaseIsConsumedGrantedOnceAndSaved() throws Exception {
		start();
		// Seeds a completed purchase with token tok1 before the flow starts.
		IabHelper.completePurchaseForTest(HINTS, "tok1");
		Payments.startPurchase(HINTS, "hints", "p1");
		idle();

		// The grant is a JS string holding JSON with the SKU name and the token.
		assertEquals(List.of("paymentsObj.grantItem(\"{\\\"name\\\":\\\"" + HINTS + "\\\",\\\"token\\\":\\\"tok1\\\"}\")"), grants());
		assertTrue(saved().getJSONObject("userPurchases").getBoolean("tok1"));
		// The developer payload is User's purchase token (with the quantity).
		assertTrue(ShadowLog.getLogsForTag("firebase").stream().anyMatch(l -> l.msg.startsWith("purchase ")
				&& l.msg.matches("(?s).*developerPayload[^,]*_800_\\d+.*")));
		// Consumed: the next flow is unpaid again, not "already owned".
		Payments.startPurchase(HINTS, "hints", "p1");
		idle();
		// The second flow fails unpaid, and no second grant follows.
		assertTrue(logged("WordPlanet", "purchase:fail:-1005"));
		assertEquals(1, grants().size());
	}

	@Test
	public void pendingPurchaseIsGrantedBeforeOwnedOnes() throws Exception {
		// A purchase left over in purchasesToGrant, stored as a JSON string inside the array.
		JSONObject pending = new JSONObject().put("productId", P + "spins_50").put("orderId", "o-p")
				.put("purchaseToken", "tokP").put("purchaseState", 0);
		Cocos2dxLocalStorage.setItem(STORE, new JSONObject().put("userPurchases", new JSONObject())
				.put("purchasesToGrant", new JSONArray().put(pending.toString())).toString());
		// There is also an owned, unconsumed purchase in the store.
		IabHelper.addOwnedPurchaseForTest(HINTS, "tokO");
		start();

		List<String> g = grants();
		assertEquals(2, g.size());
		// The pending purchase is granted first, then the owned one.
		assertTrue(g.get(0).contains("tokP") && g.get(1).contains("tokO"));
		// The pending list is emptied, and its token is added to userPurchases.
		assertEquals(0, saved().getJSONArray("purchasesToGrant").length());
		assertTrue(saved().getJSONObject("userPurchases").has("tokP"));
	}

	@Test
	public void resumeConsumesOwnedOnlyAfterJsInit() {
		ActivityController<AppActivity> c = start();
		// The owned purchase appears only after the activity is already running.
		IabHelper.addOwnedPurchaseForTest(HINTS, "tokR");
		// This resume comes before onJSInitComplete, so there is no grant even after 11 s of
		// looper time.
		c.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertTrue(grants().isEmpty());

		// Once JS is initialised, the next resume consumes and grants the purchase.
		Util.onJSInitComplete();
		c.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(1, grants().size());
		assertTrue(grants().get(0).contains("tokR"));
	}

	@Test
	public void activityResultEndsThePurchaseFlow() throws Exception {
		AppActivity a = start().get();
		Payments.startPurchase(HINTS, "hints", "p4");
		// onActivityResult is protected on Activity, so it is called by reflection, here with
		// request code 10001.
		Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
		m.setAccessible(true);
		m.invoke(a, 10001, Activity.RESULT_CANCELED, null);
		// Ended by the result, before the store's own answer on the looper.
		assertTrue(logged("WordPlanet", "purchase:fail:-1005::p4"));
		// The flow is already over, so GameSpecific reports the same result as not handled.
		assertFalse(GameSpecific.onActivityResult(10001, Activity.RESULT_CANCELED, null));
		idle();
		// Running the looper afterwards adds no second failure call.
		assertEquals(1, js("paymentsObj.purchaseFailed").size());
	}

	@Test
	public void alreadyGrantedTokenIsConsumedButNotGrantedAgain() throws Exception {
		// tokG is already marked as granted.
		Cocos2dxLocalStorage.setItem(STORE, new JSONObject().put("userPurchases", new JSONObject().put("tokG", true))
				.put("purchasesToGrant", new JSONArray()).toString());
		IabHelper.addOwnedPurchaseForTest(HINTS, "tokG");
		start();

		assertTrue(grants().isEmpty());
		// No grant is made; the log notes the earlier one instead.
		assertTrue(logged("WordPlanet", "Grant already made for purchase token"));
	}

	@Test
	public void itemAlreadyOwnedLeadsToConsumeAndGrant() {
		start();
		// Owned after start, so buying it again reports code 7.
		IabHelper.addOwnedPurchaseForTest(HINTS, "tokA");
		Payments.startPurchase(HINTS, "hints", "p2");
		idle();

		assertTrue(logged("WordPlanet", "purchase:fail:7"));
		// The owned purchase is then granted exactly once.
		assertEquals(1, grants().size());
		assertTrue(grants().get(0).contains("tokA"));
	}

	@Test
	public void unknownSkuIsNotGranted() {
		// gems_5 is not one of the nine packages.
		String gems = P + "gems_5";
		start();
		// JS is ready, so tryToConsume is free to grant.
		Util.onJSInitComplete();
		IabHelper.addOwnedPurchaseForTest(gems, "tokU");
		// One owned and one completed purchase of the unknown SKU.
		IabHelper.completePurchaseForTest(gems, "tokV");
		Payments.startPurchase(gems, "gems", "p3");
		Payments.tryToConsume();
		idle();

		// Neither is granted, and no failure is reported to JS either.
		assertTrue(grants().isEmpty());
		assertTrue(js("paymentsObj.purchaseFailed").isEmpty());
	}
}
