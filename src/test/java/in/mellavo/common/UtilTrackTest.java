/*
 * Tests how Track cleans fields and joins them into a trackObj.processNativeTracking call, drops
 * duplicates, waits for the JS layer, filters JS errors and shows them in a popup, posts to the
 * server and saves its tracking file. setUp starts the game and clears the log so js() sees only
 * this test's calls, and tearDown stops it. Util.initJSComplete marks the JS layer as ready; while
 * it is false no call is logged.
 */
package in.mellavo.common;

import static in.mellavo.UtilTestSupport.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.TextView;

import in.mellavo.Util;

import java.util.Arrays;
import java.util.Collections;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilTrackTest {
	private static final String TRACK = "trackObj.processNativeTracking";

	@Before
	public void setUp() throws Exception {
		start();
		ShadowLog.clear();
	}

	@After
	public void tearDown() {
		stop();
	}

	@Test
	public void trackCounterSanitisesAndDropsDuplicatesInTheSameSecond() throws Exception {
		Util.initJSComplete = true;
		// Waits until the clock is within the first 800 ms of a second, so the two identical calls
		// fall in the same second and the second one is dropped.
		while (System.currentTimeMillis() % 1000 > 800) {
			Thread.sleep(20);
		}
		Track.trackCounter("cat", "a:b", "l\nx", null, null, null, null, null, null);
		Track.trackCounter("cat", "a:b", "l\nx", null, null, null, null, null, null);
		// A call with a null category sends nothing.
		Track.trackCounter(null, "a", "l", "", "", "", "", "", "");
		// Worked through: the ':' in the action becomes '-', the newline in the label is removed,
		// and nulls become empty except the eighth field, which becomes 0.
		assertEquals(Collections.singletonList(call(TRACK, "cat:a-b:lx:::::0:")), js());
	}

	@Test
	public void trackCounterWaitsForTheJsLayer() throws Exception {
		Track.trackCounter("cat", "early", "", "", "", "", "", "", "");
		assertEquals(Collections.emptyList(), js());
		// Sent about 20 s later, not dropped.
		assertTrue(await(() -> js().contains(call(TRACK, "cat:early:::::::")), 25));
	}

	@Test
	public void trackCounterCppFiltersCutsAndShowsThePopup() throws Exception {
		Util.initJSComplete = true;
		// This experiment variant turns on the error popup.
		Cocos2dxLocalStorage.setItem("planet_experiments.json", "{arr:[{expName:'showJSPopup',chosenVariant:'1'}]}");
		Experiment.get();
		Track.trackCounterCpp("js", "err", "DEBUG:: noisy", "", "", "", "", "", "");
		Track.trackCounterCpp("js", "err", "Response failed, error buffer", "", "", "", "", "", "");
		Track.trackCounterCpp("js", "err", "x/assets/src/app.js:3 boom", "", "", "", "", "", "");
		// The DEBUG and "Response failed" errors are filtered out. The path is cut to start at
		// src/, ':' becomes '-' in the tracking call, and the JS layer is first told to stop
		// syncing.
		assertEquals(Arrays.asList(call("utilObj.stopSyncs", ""), call(TRACK, "js:err:src/app.js-3 boom::::::")), js());
		assertTrue(logged("firebase", "js_error Bundle[{value=1.0 src/app.js:3 boom}]"));
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		assertEquals("src/app.js:3 boom", ((TextView) popup.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void trackCounterNativeAndGameLoadTracking() throws Exception {
		// First launch (no user stored): the load is posted straight to the server.
		Track.gameLoadTracking();
		// With no user stored, the server line uses the dummy refid and the first_launch event.
		assertTrue(await(() -> server.received("track", "sync").toString().contains("dummy_refid:first_launch:screen_loaded:"), 10));

		Cocos2dxLocalStorage.setItem("planet_user.json", "{refId:'r9',name:'',email:'',gender:'',fbid:'',curDevice:'',"
				+ "deviceHash:'',infoHash:'',created:''}");
		Track.trackCounterNative("local", "sent", "d1", "tag", "1", "txt", "", "1", "");
		assertTrue(await(() -> server.received("track", "sync").toString().contains("\"rid\":\"r9\""), 10));
		// The server line starts with the stored refId, and its eighth field reads 2 where the
		// call passed 1.
		assertTrue(server.received("track", "sync").toString().contains("\"tr\":\"r9:local:sent:d1:tag:1:txt::2:"));
		// Before JS is ready the native counter goes only to the server, never to JS.
		assertEquals(Collections.emptyList(), js());

		Util.initJSComplete = true;
		Track.trackCounterNative("local", "sent", "d2", "tag", "1", "txt", "", "1", "");
		// Once JS is ready the same counter goes to JS with the refId left out.
		assertEquals(Collections.singletonList(call(TRACK, "local:sent:d2:tag:1:txt::1:")), js());
	}

	@Test
	public void nativeTrackingFileSavedAndLoaded() throws Exception {
		Track t = Track.get();
		t.getTrackingData().add(new JSONObject("{trackId:'5',data:{e:'x'}}"));
		assertTrue(t.save());
		JSONObject saved = new JSONObject(Cocos2dxLocalStorage.getItem("planet_native_track.json"));
		Track.track = null;
		Track again = Track.get();
		assertEquals(1, again.getNumEntries());
		assertEquals("x", again.getTrackingData().get(0).getJSONObject("data").getString("e"));
		again.save();
		// The origin field is loaded back and saved again unchanged.
		assertEquals(saved.getInt("origin"), new JSONObject(Cocos2dxLocalStorage.getItem("planet_native_track.json")).getInt("origin"));
	}
}
