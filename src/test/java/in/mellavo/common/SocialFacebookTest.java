/*
 * Drives FacebookWrapper logins, shares, app requests and friend fetches through the started
 * activity. It checks what each one sends back to the JS game as fbWrapperObj.jsbCallBack scripts.
 * Each call starts an activity for result; answer() returns the result the test chooses and lets
 * the callback run. The Graph API paths the wrapper reads are stubbed per test and cleared in
 * logOut. js() turns the logged scripts back into JSON so the callbacks can be compared as text.
 */
package in.mellavo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import in.mellavo.GameSpecific;
import in.mellavo.UtilTestSupport;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SocialFacebookTest {
	private AppActivity activity;

	@Before
	public void start() throws Exception {
		// Cleared before launching so each test builds a new wrapper, friends list and login
		// result.
		FacebookWrapper.fbWrapperObj = null;
		UtilTestSupport.set(Friends.class, "friends", null);
		UtilTestSupport.set(FacebookWrapper.class, "loginResult", null);
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		idle(2000); // past the delayed start, where FacebookWrapper.get() runs
	}

	@After
	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
		for (String p : new String[] {"/me", "/me/friends", "/me/invitable_friends"}) GraphRequest.setResponseForPath(p, null);
	}

	private static void idle(long ms) {
		// idleFor moves the looper clock forward, so delayed tasks in that span run without real
		// waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The flow the last call started is answered with resultCode and extras; returns its request code. */
	private int answer(int resultCode, Intent data) {
		// Needs a started flow: with none pending, started is null and the call fails. The
		// returned request code shows which flow it was, such as login, share or game request.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(started.intent, resultCode, data);
		idle(100);
		return started.requestCode;
	}

	static List<JSONObject> js(String fn) {
		return ShadowLog.getLogsForTag("cocos").stream().map(l -> l.msg).filter(m -> m != null && m.startsWith(fn + "(\""))
				.map(m -> {
					try {
						// Cuts the fn(" prefix and the closing ") and undoes the escaping. For
						// example, fbWrapperObj.jsbCallBack("{\"success\":0}") yields
						// {"success":0}. A message that does not parse fails the test with its
						// text.
						return new JSONObject(m.substring(fn.length() + 2, m.length() - 2).replace("\\\"", "\"").replace("\\\\", "\\"));
					} catch (Exception e) {
						throw new AssertionError(m);
					}
				}).collect(Collectors.toList());
	}

	private static JSONObject lastFb() {
		List<JSONObject> all = js("fbWrapperObj.jsbCallBack");
		// Throws when no callback has been sent.
		return all.get(all.size() - 1);
	}

	@Test
	public void loginReachesGameWithTokenPermissionsAndUser() throws Exception {
		// The /me answer carries an extra field that the callback leaves out: only id, name and
		// email are copied.
		GraphRequest.setResponseForPath("/me", "{\"id\":\"42\",\"name\":\"Ann\",\"email\":\"a@b.c\",\"extra\":1}");
		FacebookWrapper.login("email,public_profile");
		Intent data = new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "tok").putExtra(LoginManager.EXTRA_USER_ID, "42")
				.putStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS, new ArrayList<>(Arrays.asList("email", "public_profile")));
		assertEquals(CallbackManagerImpl.LOGIN_REQUEST_CODE, answer(Activity.RESULT_OK, data));
		JSONObject cb = lastFb();
		// Compared as text, so the order in which the wrapper adds keys matters; Android's
		// JSONObject keeps insertion order.
		assertEquals("{\"type\":\"login\",\"success\":0,\"accessToken\":\"tok\",\"permissions\":\"email,public_profile\","
				+ "\"id\":\"42\",\"name\":\"Ann\",\"email\":\"a@b.c\"}", cb.toString());
		assertTrue(FacebookWrapper.isFacebookLoggedIn());
		assertEquals("tok", FacebookWrapper.getAccessToken());
		assertEquals("42", FacebookWrapper.getUserID());

		FacebookWrapper.logout();
		assertFalse(FacebookWrapper.isFacebookLoggedIn());
	}

	@Test
	public void loginCancelErrorAndUserInfoWithoutJsonSendMinusOne() throws Exception {
		FacebookWrapper.login("publish_actions");
		// A cancel and the error result that follows both end as failed logins.
		answer(Activity.RESULT_CANCELED, null);
		FacebookWrapper.login("email");
		answer(Activity.RESULT_OK, new Intent().putExtra(CallbackManagerImpl.EXTRA_ERROR, "denied"));
		// A login that succeeds but whose /me answer has no JSON body ends as an error.
		FacebookWrapper.login("email");
		answer(Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "tok"));
		List<JSONObject> cbs = js("fbWrapperObj.jsbCallBack");
		// One callback per attempt, all identical: only type and success -1, with no token or user
		// fields.
		assertEquals(3, cbs.size());
		for (JSONObject cb : cbs) assertEquals("{\"type\":\"login\",\"success\":-1}", cb.toString());
	}

	@Test
	public void sharesEndWithTheirResult() throws Exception {
		// The photo and video shares read these files from the files directory; the video file is
		// left empty.
		String dir = PSUtil.getFilesDirPath();
		try (FileOutputStream out = new FileOutputStream(dir + "/share_photo.png")) {
			Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		new FileOutputStream(dir + "/share_video.mp4").close();

		FacebookWrapper.shareLink("https://example.com/x");
		assertEquals(CallbackManagerImpl.SHARE_REQUEST_CODE, answer(Activity.RESULT_OK, new Intent().putExtra(ShareDialog.EXTRA_POST_ID, "p1")));
		assertEquals("{\"type\":\"linkShare\",\"postId\":\"p1\",\"success\":0}", lastFb().toString());
		// A successful link share also shows a toast.
		assertEquals("Post Shared Successfully!", ShadowToast.getTextOfLatestToast());

		FacebookWrapper.sharePhotoOnFb();
		answer(Activity.RESULT_CANCELED, null);
		// A cancelled photo share reports success 1 under the same linkShare type.
		assertEquals("{\"type\":\"linkShare\",\"success\":1}", lastFb().toString());

		FacebookWrapper.shareVideo();
		answer(Activity.RESULT_OK, new Intent().putExtra(CallbackManagerImpl.EXTRA_ERROR, "no network"));
		// An error result reports success 2 along with the error text.
		assertEquals("{\"type\":\"linkShare\",\"error\":\"no network\",\"success\":2}", lastFb().toString());
	}

	@Test
	public void appRequestsReportRecipientsOrAskForSome() throws Exception {
		FacebookWrapper.appRequests("{\"message\":\"Play!\",\"to\":\"12,34\",\"title\":\"Join\"}");
		Intent data = new Intent().putExtra(GameRequestDialog.EXTRA_REQUEST_ID, "r1")
				.putStringArrayListExtra(GameRequestDialog.EXTRA_RECIPIENTS, new ArrayList<>(Arrays.asList("12", "34")));
		assertEquals(CallbackManagerImpl.GAME_REQUEST_REQUEST_CODE, answer(Activity.RESULT_OK, data));
		// The recipients from the result come back joined with commas as to.
		assertEquals("{\"type\":\"appRequest\",\"request\":\"r1\",\"success\":0,\"to\":\"12,34\"}", lastFb().toString());
		// The invite event carries the length of "12,34," as FacebookWrapper passes it.
		assertTrue(ShadowLog.getLogsForTag("firebase").stream().anyMatch(l -> l.msg.startsWith("invite ") && l.msg.contains("length=6")));

		FacebookWrapper.appRequests("{\"message\":\"Play!\"}");
		answer(Activity.RESULT_OK, new Intent().putExtra(GameRequestDialog.EXTRA_REQUEST_ID, "r2"));
		// With no recipients in the result, no callback is sent and the count stays 1; a toast
		// asks the player to pick friends instead.
		assertEquals(1, js("fbWrapperObj.jsbCallBack").size());
		assertEquals("You have not selected any friends. Please select a friend to continue.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void friendsFetchSavesResponseAndFeedsFriends() throws Exception {
		// Without an access token no request is made and the game hears nothing.
		GraphRequest.setResponseForPath("/me/friends", "{\"data\":[{\"id\":\"7\",\"name\":\"Bo\"}]}");
		Friends.attemptUpdate();
		idle(100);
		assertTrue(js("fbWrapperObj.jsbCallBack").isEmpty());
		// The stub is in place, yet no fetch happens without a token; the token and user id read
		// as empty strings rather than null.
		assertEquals("", FacebookWrapper.getAccessToken());
		assertEquals("", FacebookWrapper.getUserID());

		GraphRequest.setResponseForPath("/me/invitable_friends", "{\"data\":[{\"name\":\"Cy\",\"picture\":{\"data\":{\"url\":\"u\"}}}]}");
		AccessToken.setCurrentAccessToken(new AccessToken("tok", "42", Long.MAX_VALUE));
		Friends.attemptUpdate();
		idle(100);
		List<JSONObject> cbs = js("fbWrapperObj.jsbCallBack");
		// Each response is saved under its own file name, which the callback hands to the game
		// with its apiId: 1 for friends and 2 for invitable friends.
		assertEquals("{\"type\":\"api\",\"data\":\"friendsData1.json\",\"apiId\":1}", cbs.get(0).toString());
		assertEquals("{\"type\":\"api\",\"data\":\"friendsData2.json\",\"apiId\":2}", cbs.get(1).toString());
		JSONObject saved = new JSONObject(GameSpecific.loadFromLocalStorage("friendsData1.json"));
		assertEquals("Bo", saved.getJSONArray("data").getJSONObject(0).getString("name"));
		// The same fetch fills planet_friends.json: playing friends from /me/friends, invitable
		// ones from /me/invitable_friends, and a lastUpdate stamp.
		JSONObject friends = new JSONObject(GameSpecific.loadFromLocalStorage("planet_friends.json"));
		assertEquals("7", friends.getJSONArray("playingFriends").getJSONObject(0).getString("id"));
		assertEquals("Cy", friends.getJSONArray("invitableFriends").getJSONObject(0).getString("name"));
		assertTrue(friends.getLong("lastUpdate") > 0);
		// Within the fetch interval of that stamp, a new update asks Facebook for nothing.
		Friends.attemptUpdate();
		idle(100);
		assertEquals(2, js("fbWrapperObj.jsbCallBack").size());
	}
}
