/*
 * Drives the alarm receiver end to end under Robolectric. Each test writes the game's JSON records
 * into Cocos2dx local storage, broadcasts an alarm intent with a type number and runs the main
 * looper. It then checks the posted notifications by tag, the stored records, or the requests the
 * local GameServer received. Setup installs an exit-blocking security manager, sets the clock to
 * local noon by moving the default time zone, and clears the game singletons so each test reloads
 * from storage; teardown puts the original zone back. The static helpers are public so another
 * test class can build the same state.
 */
package in.crossword.wordplanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import gameserver.GameServer;
import in.mellavo.Flags;
import in.mellavo.Game;
import in.mellavo.MachineLearningData;
import in.mellavo.Util;
import in.mellavo.pspn.Quests;

import java.security.Permission;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.TreeMap;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The alarm receiver as the manifest registers it: each alarm type, then the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class NotifReceiverTest {
    /**
     * Key of the ML data record that the priority test seeds and reads back.
     */
    static final String ML = "planet_ml.json";
    /**
     * One server serves every test of the class; its address goes into the wordplanet.server
     * system property before any test runs.
     */
    static GameServer server;
    /**
     * The JVM's default time zone, captured on the first reset so restore can undo every hour()
     * shift.
     */
    static TimeZone zone;

    @BeforeClass
    public static void startServer() {
        // Installed first, so that exits from the receiver in any test of the class throw instead
        // of ending the JVM.
        blockExit();
        server = new GameServer();
        System.setProperty("wordplanet.server", server.start());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        reset();
    }

    @After
    public void tearDown() {
        restore();
    }

    // ---- helpers, shared with org.cocos2dx.javascript.NotifAppTest ----

    /**
     * The receiver ends the process two minutes after an alarm (System.exit) and restartGame exits
     * too: those exits throw instead of ending the test JVM (Java 17 allows a security manager).
     */
    public static void blockExit() {
        // Installs only when none is set, so the call in every reset does nothing after the first.
        if (System.getSecurityManager() == null) {
            System.setSecurityManager(new SecurityManager() {
                // Grants every permission, so exit is the only check that can fail.
                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkExit(int status) {
                    // Walks the current stack. An exit throws when any frame belongs to
                    // AlarmReceiver, or to a nested class of it since the name is matched by
                    // prefix, or to in.mellavo.GameSpecific; exits from other code go through.
                    for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
                        if (e.getClassName().startsWith(AlarmReceiver.class.getName()) || e.getClassName().equals("in.mellavo.GameSpecific")) {
                            throw new SecurityException("exit " + status);
                        }
                    }
                }
            });
        }
    }

    /** App closed at noon local time, fresh singletons, open local storage. */
    public static void reset() {
        blockExit();
        // Taken on the first call only, because later calls would see a zone already shifted by
        // hour().
        if (zone == null) {
            zone = TimeZone.getDefault();
        }
        hour(12);
        // Clearing these statics by reflection makes the receiver rebuild them from the local
        // storage that this test writes.
        ReflectionHelpers.setStaticField(Game.class, "game", null);
        ReflectionHelpers.setStaticField(Flags.class, "flags", null);
        ReflectionHelpers.setStaticField(Quests.class, "quests", null);
        ReflectionHelpers.setStaticField(Util.class, "activity", null);
        ReflectionHelpers.setStaticField(MachineLearningData.class, "isLoaded", false);
        // The app counts as closed by default; tests that need it live or paused set that
        // themselves.
        AlarmReceiver.setAppLive(false);
        AlarmReceiver.setAppPaused(false);
        Util.initJSComplete = false;
        // Binds local storage to the Robolectric application; every game record the tests write
        // lives there.
        Cocos2dxLocalStorage.setContext(app());
        Cocos2dxLocalStorage.init("jsb.sqlite", "data");
    }

    public static void restore() {
        TimeZone.setDefault(zone);
    }

    /** Moves the default time zone so that the local clock shows the given hour. */
    public static void hour(int h) {
        // off is the signed hour offset from UTC that makes the local hour h, folded into -12..11.
        // With UTC at 20 and h 12: floorMod(12 - 20 + 12, 24) - 12 = 4 - 12 = -8, so GMT-08:00.
        // With UTC at 3: 21 - 12 = 9, so GMT+09:00. The minutes stay as they are.
        int off = Math.floorMod(h - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        // %+03d writes a sign and two digits, giving zone names such as GMT-08:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", off)));
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void put(String key, String json) {
        // Single quotes become double quotes, so JSON can be written without escapes; as a result,
        // no value can hold an apostrophe. A \\' in Java source turns into \", which is how a
        // nested JSON string is written.
        Cocos2dxLocalStorage.setItem(key, json.replace('\'', '"'));
    }

    public static JSONObject get(String key) throws Exception {
        return new JSONObject(Cocos2dxLocalStorage.getItem(key));
    }

    /** planet.json with the last login daysAgo days back (1: consecutive) and extra keys. */
    public static void game(int daysAgo, int logins, String extra) throws Exception {
        // Day of year of the last login. A result of 0 or less wraps back a year by adding 365, so
        // on day 2 with daysAgo 3 it becomes 364.
        int last = Util.getDayOfYear() - daysAgo;
        // appOpenVersion gets the installed versionCode, so the record matches the running build.
        int version = app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionCode;
        put("planet.json", "{'cash':0,'lastLogin':" + (last <= 0 ? last + 365 : last) + ",'consecutiveLogins':" + logins
                + ",'showAds':false,'curCountry':'France','curLevel':'2','puzCompleted':1,'puzzleCount':10,'isPayer':false,'ansWord':'SUN','localLastSync':0,'appOpenVersion':"
                + version + ",'lapserNotifsVariant':0" + extra + "}");
    }

    public static void flags(long lastDailyNotif, int morning, int evening) {
        // Writes the native flags record with every other field zeroed. lastDailyNotif uses the
        // units of now(), which the tests shift by 3600 per hour; a value of 0 clears the daily
        // window.
        put("planet_native_flags.json", "{'lastDailyNotif':" + lastDailyNotif + ",'lastSenderNotif':0,'lastProcessing':0,'lastWrite':0,'tryReferrer':'','lastCpuUsage':0,'morningNotifInd':"
                + morning + ",'eveningNotifInd':" + evening + ",'wInfo':''}");
    }

    public static void fire(int type) {
        // Sends an explicit intent to AlarmReceiver with the alarm type as JSON in the info extra,
        // for example {"type":7}.
        app().sendBroadcast(new Intent(app(), AlarmReceiver.class).putExtra("info", "{\"type\":" + type + "}"));
        // Delivery, and the work the receiver posts to the main looper, both run here, so results
        // can be asserted straight after.
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static NotificationManager nm() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notifications showing, by tag. */
    public static TreeMap<String, Notification> shown() {
        // Sorted by tag, so keySet().toString() is alphabetical and stable; two notifications
        // sharing a tag keep the later one.
        TreeMap<String, Notification> m = new TreeMap<>();
        for (StatusBarNotification s : nm().getActiveNotifications()) {
            m.put(s.getTag(), s.getNotification());
        }
        return m;
    }

    static String text(String tag) {
        // The tag must be showing; otherwise get returns null and this throws.
        return String.valueOf(shown().get(tag).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static long now() {
        return Util.getCurrentTimestamp();
    }

    static void await(BooleanSupplier done, int seconds) throws InterruptedException {
        // Polls up to seconds × 10 times. Each round advances the looper clock 100 ms and sleeps
        // 100 ms of real time, so server threads make progress. On timeout it returns quietly and
        // leaves the failure to the following assertion.
        for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    // ---- jobs ----

    @Test
    public void dailyNotifFollowsConsecutiveDaysSpinnerAndCalendar() throws Exception {
        // Three logins in a row give the plain daily bonus text under the bonus tag.
        game(1, 3, "");
        fire(1);
        assertEquals(app().getString(R.string.daily_bonus_full), text("bonus"));
        // Clearing lastDailyNotif lets the next daily alarm through the twelve-hour window.
        flags(0, 0, 0);
        // With the spinner flag and image variant 1, the notif is posted under spin with the large
        // custom layout.
        game(1, 4, ",'showSpinnerNotifs':true,'imageNotifsVariant':1");
        fire(1);
        assertEquals(R.layout.generic_notif_large, shown().get("spin").bigContentView.getLayoutId());
        flags(0, 0, 0);
        // Calendar variant with reward day 3: the tag carries the day number, bonus_db_3, and
        // image variant 2 gives a big-picture template.
        game(1, 5, ",'imageNotifsVariant':2,'dailyBonusCalendarVariant':1,'shouldShowDailyBonusCalendarNotif':true,'nextDailyClaimTimestamp':1000,'nextDailyRewardDay':3");
        fire(1);
        assertEquals(app().getString(R.string.daily_bonus_day3), text("bonus_db_3"));
        assertEquals(Notification.BigPictureStyle.class.getName(), shown().get("bonus_db_3").extras.getString(Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void otherAlarmTypesPostTheirNotifsAndKeepTheGameFlags() throws Exception {
        // A cap of 9 leaves room for all six notifs posted below.
        game(1, 3, ",'imageNotifsVariant':2,'showDailyPuzzleNotifs':1,'showDailyPuzzleExpiryNotifs':1,'allNotificationCap':9");
        put("planet_quests.json", "{'shouldShowDailyQuestNotif':true,'isDailyQuestCompleted':false}");
        // The event ended a minute ago and its reward is unclaimed.
        put("events_leaderboard.json", "{'userPutInLeaderBoard':true,'eventRewardClaimed':false,'eventEndTimeStamp':" + (now() - 60) + "}");
        // Type 3 records its choice in planet_native_notif.json and, unlike the daily alarm,
        // leaves lastDailyNotif at 0.
        fire(3);
        assertEquals("{\"bonus\":true,\"event\":false}", Cocos2dxLocalStorage.getItem("planet_native_notif.json"));
        assertEquals(0, get("planet_native_flags.json").getLong("lastDailyNotif"));
        // Type 11 overwrites the same record, this time for the event.
        fire(11);
        assertEquals("{\"bonus\":false,\"event\":true}", Cocos2dxLocalStorage.getItem("planet_native_notif.json"));
        // These four types each add a tag; with the two above, that makes the six sorted names
        // checked below.
        for (int type : new int[]{7, 8, 9, 12}) {
            fire(type);
        }
        assertEquals("[bonus_word, daily_challenge, daily_challenge_expiry, daily_quest, event_end, event_expire]", shown().keySet().toString());
        assertEquals(app().getString(R.string.bonus_word_notif_start_filling), text("bonus_word"));
        assertEquals(app().getString(R.string.daily_quest_notif), text("daily_quest"));
    }

    @Test
    public void eventRankNotifFollowsTheLeaderboardRefresh() throws Exception {
        game(1, 3, "");
        // The nested dataForSync string is what the refresh sends. The stored rank is 9, and the
        // event runs for another day.
        put("events_leaderboard.json", "{'dataForSync':'{\\'Member\\':\\'me\\',\\'Score\\':50}','score':50,'userRank':9,'userPutInLeaderBoard':true,'eventRewardClaimed':false,'eventEndTimeStamp':"
                + (now() + 86400) + "}");
        // Type 10 asks the server for a fresh leaderboard.
        fire(10);
        // The receiver reads the new rank 50 s after the refresh.
        await(() -> shown().containsKey("event_podium"), 70);
        // Exactly one refresh request reached the server.
        assertEquals(1, server.received("events", "refreshLeaderBoard").size());
        assertEquals(app().getString(R.string.event_notif_podium), text("event_podium"));
    }

    @Test
    public void missingBundleOrBadInfoIsTrackedWithoutNotif() throws Exception {
        // refId r1 is the first field of every tracked line checked below.
        put("planet_user.json", "{'refId':'r1','name':'','email':'','gender':'','fbid':'','curDevice':'','deviceHash':'','infoHash':'','created':''}");
        // No extras at all, tracked as bundle_missing.
        app().sendBroadcast(new Intent(app(), AlarmReceiver.class));
        // Info JSON without a type key, tracked as missing_type.
        app().sendBroadcast(new Intent(app(), AlarmReceiver.class).putExtra("info", "{\"kind\":1}"));
        idle();
        // Waits for the second case, sent last, to reach the sync endpoint.
        await(() -> server.received("track", "sync").toString().contains("missing_type"), 10);
        String tracked = server.received("track", "sync").toString();
        assertTrue(tracked, tracked.contains("r1:local:not_sent::bundle_missing:") && tracked.contains("r1:local:not_sent::missing_type:"));
        // Neither broken alarm posts anything.
        assertEquals(0, shown().size());
    }

    // ---- rules ----

    @Test
    public void quietHoursOpenAppAndDailyCapHoldNotifsBack() throws Exception {
        // The cap allows a single notification.
        game(1, 3, ",'showDailyPuzzleNotifs':1,'showDailyPuzzleExpiryNotifs':1,'allNotificationCap':1");
        // 3 a.m. falls in quiet hours, so this alarm posts nothing.
        hour(3);
        fire(7);
        hour(12);
        // Back at noon but with the app in the foreground, which also posts nothing; the assertion
        // below covers both attempts.
        AlarmReceiver.setAppLive(true);
        fire(7);
        assertEquals(0, shown().size());
        // Paused counts as away, so the daily challenge goes out, and the cap of one holds back
        // type 8.
        AlarmReceiver.setAppPaused(true);
        fire(7);
        fire(8);
        assertEquals("[daily_challenge]", shown().keySet().toString());
    }

    @Test
    public void twelveHourWindowAndSecondDayExemption() throws Exception {
        // The daily notif was sent an hour ago, and this is the first day of logins.
        flags(now() - 3600, 0, 0);
        game(1, 1, "");
        // Type 1 is held back by the window.
        fire(1);
        assertEquals(0, shown().size());
        // Type 2 passes with one consecutive login.
        fire(2);
        assertEquals("[bonus]", shown().keySet().toString());
        // Clears the bonus so the next check starts with nothing showing.
        nm().cancelAll();
        // Same window, but with three consecutive logins type 2 is held back too.
        flags(now() - 3600, 0, 0);
        game(1, 3, "");
        fire(2);
        assertEquals(0, shown().size());
        // Thirteen hours ago lies outside the twelve-hour window, so type 1 passes.
        flags(now() - 13 * 3600, 0, 0);
        fire(1);
        assertEquals("[bonus]", shown().keySet().toString());
    }

    @Test
    public void lapsedDaysSendOnTheirScheduleOnly() throws Exception {
        // game() gets lapsed + 1 because a one-day gap is the consecutive case; 15, 25 and 30
        // lapsed days post nothing.
        for (int lapsed : new int[]{15, 25, 30}) {
            game(lapsed + 1, 0, "");
            fire(1);
        }
        assertEquals(0, shown().size());
        // Two lapsed days give a hint notif.
        game(3, 0, "");
        fire(1);
        assertEquals(app().getString(R.string.letter_revealed_1_full), text("hint"));
        flags(0, 0, 0);
        // 27 lapsed days give a text built from the curCountry and ansWord that game() writes.
        game(28, 0, "");
        fire(1);
        assertEquals("Your compass found a word in France: SUN! Come back and fill it in.", text("answer"));
        flags(0, 0, 0);
        // Five lapsed days give the country notif.
        game(6, 0, "");
        fire(1);
        assertEquals("Finish your trip to France! New puzzles are waiting.", text("country"));
    }

    @Test
    public void priorityStringReplacesOrDropsAndCountsInMlData() throws Exception {
        // Daily challenge notifs are on, and a priority string is set for daily_challenge and
        // bonus_word.
        game(1, 3, ",'showDailyPuzzleNotifs':1,'notifsPriority':'daily_challenge-bonus_word:2-1'");
        String zeros = "[0,0,0,0,0,0,0]";
        // Index 0 is dated today in the default locale's format, so the counts land in slot 0
        // without the ring rolling over.
        put(ML, "{'lastUpdatedIndex':0,'lastUpdatedDate':'" + new SimpleDateFormat("E MMM dd yyyy").format(new Date())
                + "','dailyChallengeNotifSent':" + zeros + ",'dailyChallengeNotifReplace':" + zeros + ",'bonusWordNotifSent':" + zeros + "}");
        fire(7);
        fire(3);
        fire(7);
        assertEquals("[bonus_word]", shown().keySet().toString());
        // After the three alarms only bonus_word is showing, and slot 0 of each ML counter reads
        // 1.
        JSONObject ml = get(ML);
        assertEquals(1, ml.getJSONArray("dailyChallengeNotifSent").getInt(0));
        assertEquals(1, ml.getJSONArray("dailyChallengeNotifReplace").getInt(0));
        assertEquals(1, ml.getJSONArray("bonusWordNotifSent").getInt(0));
    }

    @Test
    public void runningEventLetsOnlyEventNotifsThrough() throws Exception {
        game(1, 3, ",'showDailyPuzzleNotifs':1");
        // An event that ends in an hour.
        put("events_leaderboard.json", "{'userPutInLeaderBoard':true,'eventRewardClaimed':false,'eventEndTimeStamp':" + (now() + 3600) + "}");
        // The daily challenge alarm is held back while the event runs; the expiry alarm, type 12,
        // goes through.
        fire(7);
        fire(12);
        assertEquals("[event_expire]", shown().keySet().toString());
    }
}
