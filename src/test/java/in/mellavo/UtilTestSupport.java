/*
 * Gives the util tests a fresh world. start() launches a local game server and a local file
 * server, resets the static singletons the tests touch, then builds and resumes the game activity;
 * stop() shuts both servers down. The other helpers reach private static fields by reflection, run
 * the main looper, and read what the app logged, with call() rebuilding the scripts expected in
 * the cocos log.
 */
package in.mellavo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import in.mellavo.common.*;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.cocos2dx.javascript.AppActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Shared set-up of the "util" tests: fresh statics, local servers, the started game activity. */
public class UtilTestSupport {
	/** A 1x1 PNG, what the file server answers for any path but /missing (404). */
	public static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
	public static GameServer server;
	public static HttpServer files;
	public static String filesUrl;
	/**
	 * Request count per path on the file server, so a test can check how often a file was fetched.
	 */
	public static final Map<String, Integer> hits = new ConcurrentHashMap<>();
	public static ActivityController<AppActivity> controller;

	public static AppActivity start() throws Exception {
		server = new GameServer();
		// Points the wordplanet.server property at the local game server before the activity is
		// built below.
		System.setProperty("wordplanet.server", server.start());
		hits.clear();
		// Port 0 lets the system choose a free port; filesUrl is built from the port actually
		// bound.
		files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		files.createContext("/", x -> {
			boolean found = !x.getRequestURI().getPath().equals("/missing");
			hits.merge(x.getRequestURI().getPath(), 1, Integer::sum);
			// A length of -1 sends the 404 with no body.
			x.sendResponseHeaders(found ? 200 : 404, found ? PNG.length : -1);
			if (found) x.getResponseBody().write(PNG);
			x.close();
		});
		files.start();
		filesUrl = "http://127.0.0.1:" + files.getAddress().getPort();
		// Each row is class, static field and value. Singletons go back to null and flags and
		// counters to their starting values, so a test never sees what an earlier one left in
		// these statics.
		for (Object[] f : new Object[][] { { Game.class, "game", null }, { Game.class, "isFirstLaunch", false }, { Flags.class, "flags", null },
				{ User.class, "user", null }, { User.class, "isFirstLaunch", false }, { Friends.class, "friends", null }, { Track.class, "track", null },
				{ Track.class, "uniformError", 0 }, { PSUtil.class, "lastNetworkCheck", 0L }, { PSUtil.class, "userIsNetworkConnected", true },
				{ PSUtil.class, "mRequestQueue", null }, { Controller.class, "requestQueue", null }, { Util.class, "initJSComplete", false } }) {
			set((Class<?>) f[0], (String) f[1], f[2]);
		}
		((Map<?, ?>) get(Track.class, "trackingMap")).clear();
		((Collection<?>) get(Util.class, "pendingDownloads")).clear();
		Experiment.getExpMap().clear();
		ShadowLog.clear();
		// setup() takes the activity through create, start and resume; idle then runs whatever
		// those steps posted to the main looper.
		controller = Robolectric.buildActivity(AppActivity.class).setup();
		idle();
		return controller.get();
	}

	/**
	 * Statics are left as they are; the next start() resets them.
	 */
	public static void stop() {
		files.stop(0);
		server.stop();
	}

	/**
	 * Works on static fields only, since the value is set on a null instance.
	 */
	public static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	static Object get(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds, for at most the given seconds. */
	public static boolean await(BooleanSupplier done, int seconds) throws InterruptedException {
		// Checks after each looper run and sleeps 20 ms between rounds, so 10 seconds gives about
		// 500 checks; with seconds of 0 it returns false without checking.
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle();
			if (done.getAsBoolean()) return true;
		}
		return false;
	}

	/** The messages logged under tag so far (main looper run first); "cocos" ones are the scripts sent to the JS game. */
	public static List<String> logs(String tag) {
		idle();
		List<String> out = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) out.add(item.msg);
		return out;
	}

	public static List<String> js() {
		return logs("cocos");
	}

	public static boolean logged(String tag, String part) {
		return logs(tag).toString().contains(part);
	}

	/** fn(arg) as Util.sendJSCallBack sends it. */
	public static String call(String fn, String arg) {
		// Only double quotes are escaped: call("f", "{"a":1}") gives f("{\"a\":1}"), with a
		// backslash before each inner quote.
		return fn + "(\"" + arg.replace("\"", "\\\"") + "\")";
	}
}
