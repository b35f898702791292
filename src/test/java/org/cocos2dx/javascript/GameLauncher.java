/*
 * Runs the whole game once under Robolectric against a local GameServer and prints what happens
 * instead of asserting. The single method follows a fixed script. It starts the game, lets the
 * timers run, seeds the JS game's saved state and schedules alarms. It then goes to the
 * background, fires the alarms, optionally receives a push and lists the posted notifications.
 * Finally it comes back, replays a push tap and any extra intent, and shuts down. runFor paces
 * every step so that the server's network replies can arrive.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;

import gameserver.GameServer;
import in.mellavo.GameSpecific;
import in.mellavo.Util;
import in.mellavo.common.PSFirebaseMessagingService;
import in.mellavo.common.PSNotifs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the game with Robolectric as its host and prints the log: `mvn -q test -Dtest=GameLauncher`.
 * Not a test. The game's servers are the local GameServer. After the start it plays the JS game's
 * calls for local notifications, fires the alarms they scheduled and prints the notifications
 * posted. The system property launch.push.data (a JSON object of string values) is delivered
 * as a push message while the game is in the background, and its notification is tapped when the
 * game is back. The system property launch.intent.extras (a JSON object of string extras, e.g. a
 * notification's) is delivered as a new intent after that.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
    @Test
    public void run() throws Exception {
        // Robolectric's log goes to standard output, which is all this run produces.
        ShadowLog.stream = System.out;
        GameServer server = new GameServer();
        // start() returns the address stored in the system property. The finally below stops the
        // server even when the run throws.
        System.setProperty("wordplanet.server", server.start());
        try {
            Application app = RuntimeEnvironment.getApplication();
            ActivityController<AppActivity> controller =
                    Robolectric.buildActivity(AppActivity.class, new Intent(app, AppActivity.class)).setup();
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            // Past the delayed start-up and the timers that follow it.
            runFor(looper, 35);

            // Stand-in for the JS game: the state it keeps in its local storage, its call when its
            // init is done and its call that schedules the local-notification alarms.
            Cocos2dxLocalStorage.setItem("planet.json", "{\"cash\":0,\"lastLogin\":" + (Util.getDayOfYear() - 1)
                    + ",\"consecutiveLogins\":3,\"showAds\":false,\"curCountry\":\"France\",\"curLevel\":\"2\",\"puzCompleted\":1,\"puzzleCount\":10,"
                    + "\"isPayer\":false,\"ansWord\":\"SUN\",\"localLastSync\":0,\"appOpenVersion\":" + Util.getVersionCode()
                    + ",\"lapserNotifsVariant\":0,\"showDailyPuzzleNotifs\":1}");
            Util.onJSInitComplete();
            GameSpecific.setupDailyAlarm();
            // The player leaves the game, so the notifications can show (outside quiet hours).
            controller.pause().stop();

            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            // Iterating over a copy lets alarms scheduled while firing be added without disturbing
            // the loop; only alarms set before this point are fired.
            for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
                // Alarms with no PendingIntent have nothing to send; the loop only waits past
                // them.
                if (alarm.operation != null) {
                    System.out.println("GameLauncher: firing alarm set for " + alarm.getTriggerAtMs() + ": "
                            + shadowOf(alarm.operation).getSavedIntent().getStringExtra("info"));
                    alarm.operation.send();
                }
                // Two seconds after each alarm let the work it started finish before the next one.
                runFor(looper, 2);
            }
            String push = System.getProperty("launch.push.data", "");
            if (!push.isEmpty()) {
                // The push goes straight into the messaging service's onMessageReceived while the
                // game is stopped.
                Robolectric.setupService(PSFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(toBundle(push)));
                runFor(looper, 5);
            }
            Intent pushTap = null;
            NotificationManager notifs = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Every active notification is printed. The one whose tap intent has from=push is
            // kept, and if there are several, the last one wins.
            for (StatusBarNotification n : notifs.getActiveNotifications()) {
                System.out.println("GameLauncher: notification posted: " + n.getTag() + ": "
                        + n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                        + n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
                Intent tap = shadowOf(n.getNotification().contentIntent).getSavedIntent();
                if ("push".equals(tap.getStringExtra("from"))) pushTap = tap;
            }
            // The game returns to the foreground before the tap is replayed.
            controller.restart().resume();

            if (pushTap != null) {
                // The saved tap intent is delivered to the running activity as a new intent.
                controller.newIntent(pushTap);
                // Stand-in for the JS game asking whether a push tap brought it back.
                System.out.println("GameLauncher: push tap: " + PSNotifs.checkIfTriggerFromPushNotif() + ", type "
                        + PSNotifs.getPushNotifType());
                runFor(looper, 35);
            }

            String extras = System.getProperty("launch.intent.extras", "");
            if (!extras.isEmpty()) {
                // The extras arrive through newIntent on the running activity, flagged SINGLE_TOP.
                controller.newIntent(new Intent(app, AppActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtras(toBundle(extras)));
                runFor(looper, 35);
            }

            // The activity is destroyed, and one more second runs the teardown work.
            controller.pause().stop().destroy();
            runFor(looper, 1);
        } finally {
            server.stop();
        }
    }

    /** The string values of a JSON object. */
    private static Bundle toBundle(String json) throws JSONException {
        Bundle bundle = new Bundle();
        JSONObject object = new JSONObject(json);
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            bundle.putString(key, object.getString(key));
        }
        return bundle;
    }

    /** Advances the main looper by the given seconds, leaving real time for network replies. */
    private static void runFor(ShadowLooper looper, int seconds) throws InterruptedException {
        // Each second is ten 100 ms looper steps with a 20 ms real sleep between them.
        // runFor(looper, 35) therefore runs 350 steps and sleeps 7 s in total, which gives server
        // replies on other threads time to arrive and post back.
        for (int i = 0; i < seconds * 10; i++) {
            looper.idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
