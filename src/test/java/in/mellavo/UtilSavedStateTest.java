/*
 * Checks how saved state in Cocos2dx local storage is read into the Game, Flags, Event,
 * Experiment, PSRuntime, User and Friends objects and written back. Each test runs against the
 * started activity and the local servers that UtilTestSupport sets up before it and stops after
 * it. Stores are seeded with setItem before the matching get or load call. Results are then read
 * through the getters, or through stored() when the test checks what a save wrote. Two tests
 * reload a store with one required key removed: the reload takes new values up to that key and
 * keeps the older ones after it.
 */
package in.mellavo;

import static in.mellavo.UtilTestSupport.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;

import in.mellavo.common.*;

import java.io.File;
import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilSavedStateTest {
	/**
	 * Uses the lenient JSON form that org.json accepts, with unquoted keys and single quotes. Key
	 * order matters to gameStopsAtMissingRequiredKey: cash comes before isPayer, while ansWord and
	 * eventsVariant come after it.
	 */
	private static final String GAME = "{cash:120,lastLogin:5,consecutiveLogins:3,showAds:true,curCountry:'Peru',curLevel:'12',puzCompleted:7,"
			+ "puzzleCount:9,isPayer:false,ansWord:'LIMA',localLastSync:1,appOpenVersion:4,lapserNotifsVariant:2,eventsVariant:6}";

	@Before
	public void setUp() throws Exception {
		start();
	}

	@After
	public void tearDown() {
		stop();
	}

	/**
	 * Parses the current text of a storage key, so a test checks what was written rather than what
	 * the object in memory holds.
	 */
	private static JSONObject stored(String key) throws Exception {
		return new JSONObject(Cocos2dxLocalStorage.getItem(key));
	}

	@Test
	public void gameStateAndFirstLaunch() throws Exception {
		// Nothing stored at start: a first launch, posted to the server before any id is stored.
		assertTrue(Game.getIsFirstLaunch());
		// The first-launch event carries the placeholder refid because no user is stored yet;
		// await gives the post up to 10 seconds while running the main looper.
		assertTrue(await(() -> server.received("track", "sync").toString().contains("dummy_refid:first_launch:start:"), 10));
		Cocos2dxLocalStorage.setItem("planet.json", GAME);
		Game g = Game.get();
		assertEquals("120 LIMA 6 3 12", g.getCash() + " " + g.getAnsWord() + " " + g.getEventsVariant() + " " + g.getAllNotificationCap() + " " + g.getCurLevel());
	}

	@Test
	public void gameStopsAtMissingRequiredKey() throws Exception {
		Cocos2dxLocalStorage.setItem("planet.json", GAME);
		Game.get();
		// The second store drops isPayer. The reload takes cash 1, which comes before the gap, and
		// keeps LIMA and 6 for ansWord and eventsVariant, which follow it, so the new X and 1
		// never land.
		Cocos2dxLocalStorage.setItem("planet.json", GAME.replace("cash:120", "cash:1").replace("isPayer:false,", "").replace("ansWord:'LIMA'", "ansWord:'X'")
				.replace("eventsVariant:6", "eventsVariant:1"));
		Game g = Game.get();
		assertEquals("1 LIMA 6", g.getCash() + " " + g.getAnsWord() + " " + g.getEventsVariant());
	}

	@Test
	public void flagsSavedWithWriterTagAndCpuUsage() throws Exception {
		// Set before saving; the test then expects the write to appear as a processNativeTracking
		// script among the cocos logs.
		Util.initJSComplete = true;
		Flags f = Flags.get();
		f.setLastDailyNotif(100);
		long before = System.currentTimeMillis();
		// save returns true and stores the tag passed in as wInfo and the current time as
		// lastWrite, which is therefore at least before.
		assertTrue(f.save("alarm"));
		assertEquals("alarm", stored("planet_native_flags.json").getString("wInfo"));
		assertTrue(stored("planet_native_flags.json").getLong("lastWrite") >= before);
		assertTrue(js().contains(call("trackObj.processNativeTracking", "debug:nf:write:alarm:::::")));
		// This change is never saved. The next Flags.get() still reports the stored 100, and the
		// save made by updateCpuUsage also writes 100, with its own tag flags and a usage value
		// from 0 to 100.
		f.setLastDailyNotif(0);
		assertEquals(100, Flags.get().getLastDailyNotif());
		f.updateCpuUsage();
		JSONObject s = stored("planet_native_flags.json");
		assertEquals("flags", s.getString("wInfo"));
		assertTrue(s.getInt("lastCpuUsage") >= 0 && s.getInt("lastCpuUsage") <= 100);
		assertEquals(100, s.getLong("lastDailyNotif"));
	}

	@Test
	public void flagsWithMissingKeyKeepLaterValues() throws Exception {
		String flags = "{lastDailyNotif:11,lastSenderNotif:12,lastProcessing:13,lastWrite:14,tryReferrer:'r',lastCpuUsage:15,"
				+ "morningNotifInd:16,eveningNotifInd:17,wInfo:'js'}";
		Cocos2dxLocalStorage.setItem("planet_native_flags.json", flags);
		Flags f = Flags.get();
		// morningNotifInd is dropped, so load returns false. lastDailyNotif, ahead of the gap,
		// becomes 21, while eveningNotifInd, after it, keeps 17 instead of the rewritten 27.
		Cocos2dxLocalStorage.setItem("planet_native_flags.json", flags.replace("11", "21").replace("morningNotifInd:16,", "").replace("17", "27"));
		assertFalse(f.load());
		assertEquals(21, f.getLastDailyNotif());
		assertEquals(17, f.getEveningNotifInd());
	}

	@Test
	public void eventExperimentsAndRuntimeValues() throws Exception {
		Cocos2dxLocalStorage.setItem("events_leaderboard.json", "{dataForSync:'{}',userRank:4,score:90,eventEndTimeStamp:1000,eventExpireTimestamp:2000,"
				+ "eventRewardClaimed:false,userPutInLeaderBoard:true}");
		assertTrue(Event.load());
		assertEquals(1000, Event.getEventEndTimestamp());
		assertTrue(!Event.isEventRewardClaimed() && Event.isUserPutInLeaderboard());
		Cocos2dxLocalStorage.setItem("planet_experiments.json", "{arr:[{expName:'hints',chosenVariant:'2'}]}");
		Experiment.get();
		assertEquals("2", Experiment.getChosenVariant("hints"));
		Cocos2dxLocalStorage.setItem("planet_runtime.json", "{n:7,s:'v'}");
		assertTrue(PSRuntime.load());
		assertEquals(7, PSRuntime.getRawRuntimeInt("n"));
		assertEquals("v", PSRuntime.getRawRuntimeString("s"));
		// A key absent from the runtime record gives null rather than an exception.
		assertNull(PSRuntime.getRawRuntimeString("missing"));
		assertEquals("v", WTRuntime.get().getFieldValue("s"));
	}

	@Test
	public void userIdsFallBackAndCallbacks() throws Exception {
		assertTrue(User.isFirstLaunch);
		// No trackingRefId is stored, so the sync id, the xpromo id and the base map's
		// trackingRefId all fall back to refId r1; createdAt comes from created.
		Cocos2dxLocalStorage.setItem("planet_user.json", "{refId:'r1',name:'Ann',email:'',gender:'',fbid:'',curDevice:'',deviceHash:'',infoHash:'',created:'c1'}");
		User u = User.get();
		assertEquals("r1 r1 r1 c1", u.getSyncId() + " " + u.getXpromoId() + " " + User.getBaseMap().get("trackingRefId") + " " + User.getBaseMap().get("createdAt"));
		assertTrue(User.getPurchaseToken(2).startsWith("r1_2_"));
		// Clearing the log leaves js() with only the scripts sent by the four calls below, so the
		// list compare checks both their order and their JSON arguments.
		ShadowLog.clear();
		u.acceptPrivacyPolicy();
		u.updateAgeRange("13", "17");
		u.updateChosenCountry("IN");
		u.updateNameEmail("Bo", "b@x");
		assertEquals(Arrays.asList(call("userObj.acceptPrivacyPolicy", "{}"), call("userObj.updateAgeRange", "{\"cmin\":\"13\",\"cmax\":\"17\"}"),
				call("userObj.updateChosenCountry", "{\"cc\":\"IN\"}"), call("userObj.updateNameEmail", "{\"cn\":\"Bo\",\"ce\":\"b@x\"}")), js());
	}

	@Test
	public void friendsSavedLoadedAndInvitableFromDownloadedPictures() throws Exception {
		Friends.get();
		JSONObject s = stored("planet_friends.json");
		assertEquals(0, s.getJSONArray("invitableFriends").length());
		s.put("invitableFriends", new org.json.JSONArray("[{name:'Ann',picture:{data:{url:'" + filesUrl + "/1'}}},"
				+ "{name:'Bo',picture:{data:{url:'" + filesUrl + "/2'}}}]"));
		Cocos2dxLocalStorage.setItem("planet_friends.json", s.toString());
		set(Friends.class, "friends", null);
		// With the static instance cleared, this get reads the edited record back from storage.
		Friends.get();
		// Pictures of the first two invitable friends are saved in the files directory under each
		// name with .jpg; the wait allows 10 seconds for both to reach the PNG's size.
		Friends.downloadTopKInvitableFriends(2);
		File dir = new File(PSUtil.getFilesDirPath());
		assertTrue(await(() -> new File(dir, "Ann.jpg").length() == PNG.length && new File(dir, "Bo.jpg").length() == PNG.length, 10));
		Bitmap[] images = new Bitmap[2];
		String[] names = new String[2];
		// The pick is random, so only the returned index range and the names filled in are
		// checked.
		int index = Friends.getRandomInvitable(images, names, 2);
		assertTrue(index == 0 || index == 1);
		assertTrue(Arrays.asList("Ann", "Bo").containsAll(Arrays.asList(names)));
		assertNotNull(images[1]);
	}

	@Test
	public void attemptUpdateFetchesPlayingFriends() throws Exception {
		AccessToken.setCurrentAccessToken(new AccessToken("tok", "fb1", System.currentTimeMillis() + 3600_000));
		GraphRequest.setResponseForPath("/me/friends", "{data:[{name:'Cy'}]}");
		try {
			Friends.attemptUpdate();
			idle();
			assertEquals("Cy", stored("planet_friends.json").getJSONArray("playingFriends").getJSONObject(0).getString("name"));
		} finally {
			// Cleared even when an assertion fails, so the token and the stub cannot leak into
			// later tests.
			AccessToken.setCurrentAccessToken(null);
			GraphRequest.setResponseForPath("/me/friends", null);
		}
	}
}
