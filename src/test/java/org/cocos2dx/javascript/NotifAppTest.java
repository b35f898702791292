/*
 * Robolectric tests of local notifications at the app level. They use the shared NotifReceiverTest
 * helpers to set flags and saved game state, fire alarms by type and read the posted
 * notifications. One test checks which alarms setupDailyAlarm schedules and when. Another follows
 * a tapped notification into AppActivity until the click is tracked in JS. The third covers the
 * restart after a long stay in the background. reset and restore bracket every test, and the
 * background time is zeroed so that no test starts in the restart path.
 */
package org.cocos2dx.javascript;

import static in.crossword.wordplanet.NotifReceiverTest.app;
import static in.crossword.wordplanet.NotifReceiverTest.fire;
import static in.crossword.wordplanet.NotifReceiverTest.flags;
import static in.crossword.wordplanet.NotifReceiverTest.game;
import static in.crossword.wordplanet.NotifReceiverTest.idle;
import static in.crossword.wordplanet.NotifReceiverTest.put;
import static in.crossword.wordplanet.NotifReceiverTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import in.crossword.wordplanet.AlarmReceiver;
import in.crossword.wordplanet.NotifReceiverTest;
import in.mellavo.GameSpecific;
import in.mellavo.Util;

import java.time.Duration;
import java.util.Calendar;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

/** Local notifications as the game joins them: scheduled by the JS call, tapped, and after a restart. */
@RunWith(RobolectricTestRunner.class)
public class NotifAppTest {
    @Before
    public void setUp() {
        NotifReceiverTest.reset();
        AppActivity.setBackGroundTime(0);
    }

    @After
    public void tearDown() {
        NotifReceiverTest.restore();
    }

    /**
     * Counts the JS tracking calls for local-notification clicks whose text contains what; an
     * empty what counts them all.
     */
    private static long clicks(String what) {
        return ShadowLog.getLogsForTag("cocos").stream()
                .filter(l -> l.msg.startsWith("trackObj.processNativeTracking(\"local:click:") && l.msg.contains(what)).count();
    }

    @Test
    public void setupDailyAlarmSchedulesTheReceiverAlarms() throws Exception {
        long now = Util.getCurrentTimestamp();
        // The morning and evening hours asserted below are the 8 and 19 passed here.
        flags(0, 8, 19);
        game(1, 3, "");
        // The event ends one day from now and expires three days from now, in seconds.
        put("events_leaderboard.json", "{'userPutInLeaderBoard':false,'eventEndTimeStamp':" + (now + 86400) + ",'eventExpireTimestamp':" + (now + 3 * 86400) + "}");
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        GameSpecific.setupDailyAlarm();
        // Alarms are keyed by the type in their info JSON, so the keys come out sorted and a
        // repeated type keeps only its last alarm.
        TreeMap<Integer, ScheduledAlarm> alarms = new TreeMap<>();
        for (ScheduledAlarm a : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent it = shadowOf(a.operation).getSavedIntent();
            assertEquals(AlarmReceiver.class.getName(), it.getComponent().getClassName());
            alarms.put(new JSONObject(it.getStringExtra("info")).getInt("type"), a);
        }
        assertEquals("[1, 2, 3, 7, 8, 9, 10, 11, 12, 13]", alarms.keySet().toString());
        Calendar morning = Calendar.getInstance();
        morning.setTimeInMillis(alarms.get(1).getTriggerAtMs());
        Calendar evening = Calendar.getInstance();
        evening.setTimeInMillis(alarms.get(2).getTriggerAtMs());
        assertEquals(8, morning.get(Calendar.HOUR_OF_DAY));
        assertEquals(19, evening.get(Calendar.HOUR_OF_DAY));
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.get(2).getIntervalMs());
        // Type 11 fires at the event end, and type 13 fires an hour before expiry, in
        // milliseconds: (now + 3*86400 - 3600) * 1000.
        assertEquals((now + 86400) * 1000, alarms.get(11).getTriggerAtMs());
        assertEquals((now + 3 * 86400 - 3600) * 1000, alarms.get(13).getTriggerAtMs());
        // The player leaves the game; the morning alarm goes off.
        controller.pause().stop();
        // Sending the saved PendingIntent plays the alarm going off.
        alarms.get(1).operation.send();
        idle();
        assertEquals("[bonus]", shown().keySet().toString());
    }

    @Test
    public void tappedNotifOpensTheGameAndTracksTheClickOnceJsIsReady() throws Exception {
        game(1, 3, "");
        fire(1);
        Notification notif = shown().get("bonus");
        // The tap intent targets AppActivity, and building the activity with it plays the player's
        // tap.
        Intent tap = shadowOf(notif.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(AppActivity.class, tap).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // No click is tracked before JS reports its init, even after five seconds.
        assertEquals(0, clicks(""));
        Util.onJSInitComplete();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        // After init, the click reaches JS exactly once with the notification's fields.
        assertEquals(1, clicks(":C3:bonus:0:text::1:"));
    }

    @Test
    public void restartAfterFiveMinutesAwayTracksTheLastNotifClick() throws Exception {
        game(1, 3, ",'showDailyPuzzleNotifs':1");
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        controller.pause().stop();
        fire(7);
        assertEquals("[daily_challenge]", shown().keySet().toString());
        Util.onJSInitComplete();
        // Stands for more than five minutes in the background.
        AppActivity.setBackGroundTime(Util.getCurrentTimestamp() - 301);
        try {
            // Restarting after more than 300 s away calls restartGame, which ends the process.
            // Here that surfaces as a SecurityException with the message "exit 2", so restart
            // never returns.
            controller.restart();
            fail("restartGame ends the process");
        } catch (SecurityException e) {
            assertEquals("exit 2", e.getMessage());
        }
        idle();
        // The click for the type 7 daily_challenge notification is tracked once after the restart.
        assertEquals(1, clicks(":daily_challenge:7:"));
    }
}
