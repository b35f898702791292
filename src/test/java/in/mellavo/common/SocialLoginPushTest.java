/*
 * Robolectric tests drive the game activity through Google and Play Games sign-in, incoming push
 * messages and token updates, and check the outcome in log lines, the notification manager and the
 * JS calls logged under "cocos". start builds the activity and idles past its start-up work.
 * answer takes the sign-in intent the last call launched and feeds a result back to it. push
 * delivers one message, waits for its notification and then empties the manager so the next push
 * is read alone. The FCM token is handed over through a system property, which the @After method
 * clears so it cannot reach later tests.
 */
package in.mellavo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.messaging.RemoteMessage;

import in.crossword.wordplanet.R;
import in.mellavo.Constants;
import in.mellavo.GameSpecific;
import in.mellavo.UtilTestSupport;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SocialLoginPushTest {
	@After
	public void clearToken() {
		System.clearProperty("wordplanet.fcmToken");
	}

	private static AppActivity start() {
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		idle();
		return activity;
	}

	private static void idle() {
		// Two seconds of virtual time on the main looper run the tasks posted or delayed by
		// start-up or by a result; tasks delayed longer stay queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
	}

	private static List<String> logs(String tag, String prefix) {
		// Null messages are skipped before startsWith. Matching by prefix lets a test assert that
		// a line appeared exactly once even though the log fills up over the test.
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).filter(m -> m != null && m.startsWith(prefix)).collect(Collectors.toList());
	}

	/** Answers the sign-in screen the last call started; returns its request code. */
	private static int answer(AppActivity activity, Intent data) {
		// Takes the oldest started-for-result intent that hasn't been read yet, so each answer
		// consumes the screen of the sign-in call just before it.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(GoogleSignIn.ACTION_SIGN_IN, started.intent.getAction());
		// The result reaches the activity with the request code it was started with; the idle lets
		// any work it posts finish before the logs are read.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
		idle();
		return started.requestCode;
	}

	@Test
	public void googleSignInReadsTheReturnedAccount() {
		AppActivity activity = start();
		PSLogin.signInWithGoogle();
		// The returned request code tells the Google path apart from Play Games, which must answer
		// with 10002.
		assertEquals(10001, answer(activity, new Intent().putExtra(GoogleSignIn.EXTRA_ID, "g1")
				.putExtra(GoogleSignIn.EXTRA_EMAIL, "a@b.c").putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Ann")));
		// Matching the whole line, trailing null included, pins its format and not just its
		// presence.
		assertEquals(1, logs("WordPlanet", "Google login results: - a@b.c - Ann - null").size());

		// A cancelled sign-in brings no account back.
		PSLogin.signInWithGoogle();
		answer(activity, null);
		// The status code follows the text with no separator, so the prefix has to include it.
		assertEquals(1, logs("WordPlanet", "Google sign in failed12501").size());
	}

	@Test
	public void playGamesSignInGoesOnToFirebase() {
		AppActivity activity = start();
		PSLogin.signInWithPlayGames();
		assertEquals(10002, answer(activity, new Intent().putExtra(GoogleSignIn.EXTRA_ID, "g1")
				.putExtra(GoogleSignIn.EXTRA_SERVER_AUTH_CODE, "code")));
		// A server auth code in the result lets the Firebase credential sign-in succeed.
		assertEquals(1, logs("WordPlanet", "signInWithCredential:success").size());

		// Without a server auth code the Firebase sign-in fails.
		PSLogin.signInWithPlayGames();
		answer(activity, new Intent().putExtra(GoogleSignIn.EXTRA_ID, "g1"));
		assertEquals(1, logs("WordPlanet", "signInWithCredential:failure").size());
	}

	@Test
	public void messageSetsUpStorageChannelAndTrackingFromBareService() throws Exception {
		// Contexts, the Track singleton and the storage db are cleared, so the service has to set
		// up everything itself from a bare start.
		GameSpecific.setContext(null);
		Track.setContext(null);
		Track.track = null;
		UtilTestSupport.set(Cocos2dxLocalStorage.class, "db", null);
		PSFirebaseMessagingService service = Robolectric.setupService(PSFirebaseMessagingService.class);
		Bundle b = new Bundle();
		b.putString(RemoteMessage.KEY_FROM, "sender");
		// The notification body goes in the notification payload, while the shown title and text
		// come from the "title" and "message" data keys, as the asserts below prove.
		b.putString(RemoteMessage.KEY_NOTIFICATION_BODY, "Hi");
		b.putString("title", "Quest");
		b.putString("message", "New words");
		service.onMessageReceived(new RemoteMessage(b));

		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Game updates", nm.getNotificationChannel(Constants.NOTIFICATION_CHANNEL).getName().toString());
		assertNotNull(Track.track);
		// Handling the message also saved the native tracking file to local storage.
		assertNotNull(GameSpecific.loadFromLocalStorage("planet_native_track.json"));
		// Without image URLs the text notif is posted at once.
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(Constants.NOTIFICATION_CHANNEL, n.getChannelId());
		assertEquals("Quest", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("New words", n.extras.getString(Notification.EXTRA_TEXT));
		// No custom big view: only the standard title and text layout.
		assertNull(n.bigContentView);
	}

	private static Notification push(PSFirebaseMessagingService service, Bundle data) throws Exception {
		service.onMessageReceived(new RemoteMessage(data));
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// Polls until a notification has been posted and gives up after the limit.
		UtilTestSupport.await(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 5); // the images download off the main thread
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// Cancelling makes get(0) of the next push its own notification, not this one.
		nm.cancelAll();
		return n;
	}

	@Test
	public void imagesFromTheirUrlsMakeTheCustomViews() throws Exception {
		// Starts the game along with the support server; big.png and small.png are served under
		// filesUrl, and "missing" fails to load.
		UtilTestSupport.start();
		String base = UtilTestSupport.filesUrl + "/";
		try {
			PSFirebaseMessagingService service = Robolectric.setupService(PSFirebaseMessagingService.class);
			Bundle b = new Bundle();
			b.putString("title", "Quest");
			b.putString("image_big", base + "big.png");
			b.putString("image_small", base + "small.png");
			Notification n = push(service, b);
			assertEquals(R.layout.push_notif_format, n.bigContentView.getLayoutId());
			assertEquals(R.layout.push_notif_small, n.contentView.getLayoutId());

			// Only the small image: the big view is left to the title and message.
			b.putString("image_big", base + "missing");
			n = push(service, b);
			assertNull(n.bigContentView);
			assertEquals(R.layout.push_notif_small, n.contentView.getLayoutId());
			// A key that is absent behaves the same as a URL that cannot be fetched.
			b.remove("image_big");
			n = push(service, b);
			assertNull(n.bigContentView);
			assertEquals(R.layout.push_notif_small, n.contentView.getLayoutId());

			// Nothing could be fetched: the text notif, without images of the last message.
			b.putString("image_small", base + "missing");
			n = push(service, b);
			assertNull(n.bigContentView);
			// No custom view at all: the notification falls back to the standard layout with the
			// title.
			assertNull(n.contentView);
			assertEquals("Quest", n.extras.getString(Notification.EXTRA_TITLE));
		} finally {
			UtilTestSupport.stop();
		}
	}

	@Test
	public void tokensReachGameAndPushTriggerReadsOnce() throws Exception {
		// The property gives the token the activity reports at start; onNewToken then reports a
		// second one.
		System.setProperty("wordplanet.fcmToken", "t1");
		start();
		Robolectric.setupService(PSFirebaseMessagingService.class).onNewToken("t2");
		idle();
		assertEquals(2, logs("cocos", "gameObj.setParseId(").size());
		// The token goes to the game as JSON inside a JS string literal, so its quotes arrive
		// escaped.
		assertEquals("gameObj.setParseId(\"{\\\"token\\\":\\\"t1\\\"}\")", logs("cocos", "gameObj.setParseId(").get(0));
		assertTrue(logs("cocos", "gameObj.setParseId(").get(1).contains("t2"));

		// Nothing has been tapped yet, so the flag starts false.
		assertFalse(PSNotifs.checkIfTriggerFromPushNotif());
		Bundle b = new Bundle();
		b.putString("notifType", "quest");
		b.putString("deepLink", "wordplanet://quest/1");
		// The notification's content intent carries the deep link as its data URI.
		Intent tap = shadowOf(push(Robolectric.setupService(PSFirebaseMessagingService.class), b).contentIntent).getSavedIntent();
		assertEquals(Uri.parse("wordplanet://quest/1"), tap.getData());
		// The tap starts the game, or reaches it as a new intent when it runs.
		ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class, tap).setup();
		assertTrue(PSNotifs.checkIfTriggerFromPushNotif());
		// Reading the flag resets it, so a second read returns false.
		assertFalse(PSNotifs.checkIfTriggerFromPushNotif());
		game.newIntent(tap);
		// A new intent to a running game sets the flag again and records the notification type.
		assertTrue(PSNotifs.checkIfTriggerFromPushNotif());
		assertEquals("quest", PSNotifs.getPushNotifType());
		// The tap reached the game twice, yet the link is logged only once.
		assertEquals(1, logs("WordPlanet", "Adjust stand-in: opened with wordplanet://quest/1").size());
	}
}
