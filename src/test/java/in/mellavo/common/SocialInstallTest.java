/*
 * Checks how the install referrer read from the Play Store's referrer service is parsed and
 * reported, and how the install broadcast reaches its receivers. Setup registers a Play Store
 * package, makes the app appear installed by it, and binds the referrer service intent to
 * PlayStore, which counts queries. The tests launch the activity, then run the main looper against
 * real time while the referrer's delayed work finishes. They watch the firebase and cocos logs,
 * the local server's track/sync posts, and the done flag in shared preferences.
 */
package in.mellavo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import gameserver.GameServer;

import in.mellavo.GameSpecific;
import in.mellavo.Util;
import in.mellavo.UtilTestSupport;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class SocialInstallTest {
	private static final String VENDING = "com.android.vending";

	/** Plays the Play Store's install referrer service: answers each query with the referrer it holds. */
	static class PlayStore extends IGetInstallReferrerService.Stub {
		/**
		 * Returned on every query; tests set it before launching.
		 */
		String referrer;
		/**
		 * Counts queries, so a test can see that the referrer is read only once.
		 */
		int queries;

		@Override
		public Bundle c(Bundle request) {
			queries++;
			Bundle b = new Bundle();
			b.putString("install_referrer", referrer);
			// Fixed click and install-begin times, which reach the tracking record as 1600_1650.
			b.putLong("referrer_click_timestamp_seconds", 1600);
			b.putLong("install_begin_timestamp_seconds", 1650);
			return b;
		}
	}

	private final PlayStore store = new PlayStore();
	private GameServer server;

	@Before
	public void installPlayStore() throws Exception {
		server = new GameServer();
		System.setProperty("wordplanet.server", server.start());
		Application app = RuntimeEnvironment.getApplication();
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		PackageInfo pi = new PackageInfo();
		pi.packageName = VENDING;
		pi.versionCode = 80837300;
		pm.installPackage(pi);
		// Marks the app as installed from the Play Store package.
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), VENDING);
		ComponentName service = new ComponentName(VENDING, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
		Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service);
		ResolveInfo ri = new ResolveInfo();
		ri.serviceInfo = new ServiceInfo();
		ri.serviceInfo.packageName = VENDING;
		ri.serviceInfo.name = service.getClassName();
		pm.addResolveInfoForIntent(bind, ri);
		// Resolves the bind intent to the Play Store service and connects it to store, so queries
		// land in PlayStore.c.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, store);
		// Set for each test and reset in stop(); the cocos tracking checks run with it on.
		Util.initJSComplete = true;
		UtilTestSupport.set(User.class, "user", null);
	}

	@After
	public void stop() {
		server.stop();
		System.clearProperty("wordplanet.server");
		Util.initJSComplete = false;
	}

	private static AppActivity start() {
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		// 100 ms of looper time lets the referrer query posted during launch run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return activity;
	}

	private static List<String> logs(String tag, String part) {
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).filter(m -> m != null && m.contains(part)).collect(Collectors.toList());
	}

	/** Runs the main looper while the referrer's timers (real time) are pending. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 400 rounds of 100 ms real sleep plus 100 ms of looper time, about 40 seconds of
		// wall time; the idle after the loop runs whatever the last round posted.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static boolean referrerDone(Context c) {
		return c.getSharedPreferences(PSConstants.PREFS_MISC, 0).getBoolean(PSConstants.PREFS_MISC_INSTALL_REFERRER_KEY, false);
	}

	@Test
	public void referrerIsReadOnceAndReportedAsInstall() throws Exception {
		// The campaign is URL-encoded and appears decoded as spring sale.
		store.referrer = "utm_source=google&utm_medium=cpc&utm_campaign=spring%20sale";
		AppActivity activity = start();
		assertEquals(1, store.queries);
		List<String> events = logs("firebase", "install_attribution");
		// With no stored user, the single event is of kind install.
		assertEquals(1, events.size());
		assertTrue(events.get(0), events.get(0).contains("kind=install") && events.get(0).contains("utm_source=google")
				&& events.get(0).contains("utm_medium=cpc") && events.get(0).contains("utm_campaign=spring sale"));

		waitFor(() -> referrerDone(activity));
		assertTrue(referrerDone(activity));
		// The record joins source google, medium cpc, the playstore_dl tag, an empty field, the
		// campaign, then the click and install-begin times.
		assertEquals(1, logs("cocos", "trackObj.processNativeTracking(\"install:google:cpc:playstore_dl::spring sale:1600_1650:0:\")").size());

		start();
		// A second launch makes no new query because the done flag is already set.
		assertEquals(1, store.queries);
	}

	@Test
	public void returningUserPartWithoutEqualsAndRefCode() throws Exception {
		GameSpecific.initLocalStorage(RuntimeEnvironment.getApplication());
		GameSpecific.saveToLocalStorage("planet_user.json", "{\"refId\":\"u9\",\"name\":\"\",\"email\":\"\",\"gender\":\"\",\"fbid\":\"\","
				+ "\"curDevice\":\"\",\"deviceHash\":\"\",\"infoHash\":\"\",\"created\":\"\"}");
		// junk has no equals sign and is dropped while the other parts are kept; the stored refId
		// u9 makes this a react event.
		store.referrer = "utm_source=fb&junk&utm_term=ref&utm_content=CODE7";
		AppActivity activity = start();
		String event = logs("firebase", "install_attribution").get(0);
		assertTrue(event, event.contains("kind=react") && event.contains("utm_source=fb") && event.contains("utm_term=ref")
				&& event.contains("utm_content=CODE7"));

		// A user with a refId has the ref code sent for validation after 10 s; the install goes straight to the server.
		String code = "trackObj.processNativeTracking(\"install:code:validating:server:CODE7:auto::0:\")";
		long t0 = System.currentTimeMillis();
		waitFor(() -> !logs("cocos", code).isEmpty());
		long waited = System.currentTimeMillis() - t0;
		// The bound around the 10-second delay is loose, 8 to 20 seconds, because both looper time
		// and real time pass while waiting.
		assertTrue("" + waited, waited > 8000 && waited < 20000);
		assertEquals(1, logs("cocos", code).size());
		// The server record starts with refId u9, kind react, source fb, an empty medium,
		// playstore_dl, content CODE7 and the timestamps.
		String tr = "u9:react:fb::playstore_dl:CODE7::1600_1650:";
		waitFor(() -> server.received("track", "sync").stream().anyMatch(d -> d.optString("tr").startsWith(tr)));
		assertTrue(referrerDone(activity));
	}

	@Test
	public void installBroadcastReachesEachReceiverAlone() {
		Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=x");
		new InstallReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
		// One broadcast passes through every receiver: two log under WordPlanet and one under
		// analytics.
		assertEquals(2, logs("WordPlanet", "stand-in: install referrer utm_source=x").size());
		assertEquals(1, logs("analytics", "install referrer: utm_source=x").size());
		// Each receiver fails on its own and the next one still gets the broadcast.
		new InstallReceiver().onReceive(RuntimeEnvironment.getApplication(), null);
		// Three failure logs, one for each receiver counted above.
		assertEquals(3, logs("WordPlanet", "Failed to send install tracking to").size());
	}
}
