/*
 * Static bridge between the Android side and the Cocos2dx JavaScript game. It keeps the current
 * activity and context, posts callbacks to JS on the GL thread, downloads listed files into the
 * files dir, and reports device and time values through PSUtil. It also schedules the AlarmManager
 * alarms behind local notifs. The methods that need the context or the activity do nothing until
 * setActivity or setContext has run. Alarm setup reads Flags for the chosen notif hours and Event
 * for the event end and expiry, and each alarm type has its own PendingIntent, so scheduling again
 * replaces an alarm rather than adding one.
 */
package in.mellavo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import in.crossword.wordplanet.AlarmReceiver;
import in.mellavo.common.PSUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

/**
 * Static helpers of the game layer. setActivity is called once the activity is up; the alarm
 * receiver has no activity and calls setContext only, which is enough for everything it uses.
 * Device values come from PSUtil.
 */
public class Util {
    /**
     * Set by the JS layer through onJSInitComplete once the game has finished its init.
     */
    public static boolean initJSComplete = false;
    /**
     * Written by CheckHostAvailability, which isPingWorking() starts.
     */
    public static boolean isPingWorking = false;

    /**
     * Only setActivity sets this; sendJSCallBack and setContext both test whether it is present.
     */
    private static Activity activity = null;
    private static Context context = null;
    private static long appStartTime = 0;
    private static boolean isNotifClicked = false;
    /**
     * Files whose download is under way, so a repeated list does not fetch them twice.
     */
    private static final Set<String> pendingDownloads = new HashSet<>();

    /**
     * Where the notif-triggered flags are kept for the JS game, e.g. {"bonus":true,"event":false}.
     */
    private static final String NATIVE_NOTIF_FILE = "planet_native_notif.json";

    /**
     * Hours of the day (local time) of the daily alarms, by alarm type. Types 1 and 2 are the
     * morning and evening daily notifs: they fire at the hours kept as Flags' morning and evening
     * indexes, and at the hours here while none is kept (0, midnight, lies in the receiver's quiet
     * hours, so it never names a notif hour). They are less than 12 hours apart, so the evening one
     * only goes out on its own exemption in AlarmReceiver.handleDailyNotif.
     */
    private static final int[][] DAILY_ALARMS = {
            {1, 9},  // daily notif, morning
            {7, 10}, // daily challenge
            {3, 13}, // bonus words
            {9, 17}, // daily quest
            {2, 20}, // daily notif, evening
            {8, 21}, // daily challenge expiry
    };
    /**
     * Alarm types beyond the daily ones; each number is both the "type" in the intent extra and
     * the PendingIntent request code.
     */
    private static final int EVENT_RANK_ALARM = 10;
    private static final int EVENT_END_ALARM = 11;
    private static final int EVENT_EXPIRE_ALARM = 12;
    private static final int EVENT_EXPIRE_LAST_ALARM = 13;
    /**
     * Three hours, which is 10,800,000 ms between event rank checks.
     */
    private static final long EVENT_RANK_INTERVAL = 3 * AlarmManager.INTERVAL_HOUR;

    public static void onJSInitComplete() {
        Log.i("WordPlanet", "JS init complete");
        initJSComplete = true;
    }

    /**
     * Calls jsFunction("arg") in the JS layer on the GL thread. Returns false when there is no
     * activity, i.e. no engine to hand the call to.
     */
    public static boolean sendJSCallBack(String jsFunction, String arg) {
        if (activity == null) {
            Log.i("WordPlanet", "No activity, JS callback not sent: " + jsFunction);
            return false;
        }
        // The argument is escaped and wrapped in double quotes, so sendJSCallBack("f", "a\"b")
        // evaluates f("a\"b") with the quote kept as text.
        final String script = jsFunction + "(\"" + escapeForJS(arg) + "\")";
        // The script is built on the calling thread and only its evaluation is posted to the GL
        // thread, so true means the call was queued, not that the JS has already run.
        Cocos2dxHelper.runOnGLThread(() -> Cocos2dxJavascriptJavaBridge.evalString(script));
        return true;
    }

    /**
     * Escapes text for a double-quoted JS string literal. A null argument is sent as "".
     */
    private static String escapeForJS(String arg) {
        if (arg == null) {
            return "";
        }
        // The 16 spare chars leave room for a few escapes before the builder has to grow.
        StringBuilder sb = new StringBuilder(arg.length() + 16);
        for (int i = 0; i < arg.length(); i++) {
            char c = arg.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                // U+2028 and U+2029 are escaped because JavaScript before ES2019 treats them as
                // line terminators, which would end the string literal early.
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * path is a list of "url,filename;" pairs. Each file not yet in the files dir is downloaded
     * into it. urlStr, type, extra and extra1 are not used.
     */
    public static void downloadFile(String urlStr, String path, String type, String extra, String extra1) {
        if (path == null) {
            return;
        }
        // For example, "url1,a.png;url2,b.png" gives two downloads; entries with no comma, an
        // empty url or an empty name are skipped.
        for (String entry : path.split(";")) {
            int comma = entry.indexOf(',');
            // comma <= 0 covers both a missing comma (-1) and an empty url; a trailing comma means
            // an empty file name.
            if (comma <= 0 || comma == entry.length() - 1) {
                continue;
            }
            String url = entry.substring(0, comma);
            final String fileName = entry.substring(comma + 1);
            final File file = new File(PSUtil.getFilesDirPath(), fileName);
            // A file is skipped when it already exists, or when add returns false because that
            // name is already downloading. The name then stays in pendingDownloads until its
            // request ends, whether it succeeds or fails.
            if (file.exists() || !pendingDownloads.add(fileName)) {
                continue;
            }
            VolleyFileRequest request = new VolleyFileRequest(url, response -> {
                // The name is removed before the save, so a later list can request the file again
                // even if writing it fails below.
                pendingDownloads.remove(fileName);
                // FileOutputStream creates or truncates the file; a failure is only logged and is
                // not reported to JS.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(response);
                    Log.i("WordPlanet", "Downloaded file " + fileName);
                } catch (Exception e) {
                    Log.e("WordPlanet", "Unable to save file " + fileName + ": " + e.getMessage());
                }
            }, error -> {
                pendingDownloads.remove(fileName);
                Log.e("WordPlanet", "Download failed for " + fileName + ": " + error);
            }, null);
            // Volley runs the request in the background, so this method returns at once and files
            // arrive later.
            PSUtil.getmRequestQueue().add(request);
        }
    }

    /**
     * "daily_challenge" gives "dailyChallenge", "bonus_db_3" gives "bonusDb3".
     */
    public static String fromUnderscoreCaseToCamelCase(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Empty parts from leading, doubled or trailing underscores are dropped, so "_a__b_" gives
        // "aB"; the first kept part keeps its case.
        for (String part : text.split("_")) {
            if (part.isEmpty()) {
                continue;
            }
            if (sb.length() == 0) {
                sb.append(part);
            } else {
                sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        return sb.toString();
    }

    public static String getAdvertiserId() {
        return PSUtil.getAdvertiserId();
    }

    /**
     * Seconds since the epoch.
     */
    public static long getCurrentTimestamp() {
        return PSUtil.getCurrentTimestamp();
    }

    public static long getCurrentTimestampMs() {
        return PSUtil.getCurrentTimestampMs();
    }

    /**
     * Day of the year in local time, 1 on January 1st.
     */
    public static int getDayOfYear() {
        return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }

    public static String getDeviceId() {
        return PSUtil.getDeviceId();
    }

    /**
     * Names of the files in the app's files dir; null without a context.
     */
    public static String[] getFileList() {
        if (context == null) {
            return null;
        }
        // File.list returns null when the dir cannot be listed, and that null is passed on to the
        // caller.
        String[] files = context.getFilesDir().list();
        Log.i("WordPlanet", "Files in files dir: " + (files == null ? 0 : files.length));
        return files;
    }

    public static String getOsVersion() {
        return PSUtil.getOsVersion();
    }

    public static int getVersionCode() {
        return PSUtil.getVersionCode();
    }

    /**
     * Checks the reachability of the game server's host in the background; the result goes to the
     * isPingWorking field. The host is taken from the "wordplanet.server" setting, and without it
     * nothing is checked.
     */
    public static void isPingWorking() {
        // The check needs a server system property whose Uri has a host; a bare name without a
        // scheme parses with no host. In either case no check starts, and the isPingWorking field
        // keeps its last value.
        String server = System.getProperty("wordplanet.server", "");
        if (server.isEmpty()) {
            return;
        }
        String host = Uri.parse(server).getHost();
        if (host == null || host.isEmpty()) {
            return;
        }
        new CheckHostAvailability().execute(host);
    }

    /**
     * Odd version codes are staging builds.
     */
    public static boolean isStaging() {
        // Version code 101 counts as staging and 100 does not; a negative odd code gives a
        // remainder of -1, which also counts.
        return getVersionCode() % 2 != 0;
    }

    public static boolean isTablet() {
        return PSUtil.isTablet();
    }

    /**
     * Share of the CPU time that was not idle over a short sample, 0 to 1. Returns 0 when
     * /proc/stat cannot be read.
     */
    public static float readCpuUsage() {
        try {
            long[] first = readCpuTimes();
            // Two readings are taken 360 ms apart, and the calling thread is blocked for that
            // whole time.
            Thread.sleep(360);
            long[] second = readCpuTimes();
            long total = second[0] - first[0];
            long idle = second[1] - first[1];
            if (total <= 0) {
                return 0;
            }
            // For example, 100 jiffies passed, of which 25 were idle, gives (100 - 25) / 100 =
            // 0.75.
            return (float) (total - idle) / total;
        } catch (Exception e) {
            Log.i("WordPlanet", "Unable to read cpu usage: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Total and idle (idle + iowait) jiffies from the "cpu" line: user nice system idle iowait irq
     * softirq steal. The guest fields after steal are already counted in user and nice.
     */
    private static long[] readCpuTimes() throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
            // The first line of /proc/stat is the aggregate cpu line, and fields[0] is its label.
            // If the file is empty, readLine returns null and the call throws, which readCpuUsage
            // catches like any read error.
            String[] fields = reader.readLine().trim().split("\\s+");
            long total = 0;
            // i <= 8 sums fields 1 to 8, from user to steal; a shorter line adds up only the
            // fields it has.
            for (int i = 1; i < fields.length && i <= 8; i++) {
                total += Long.parseLong(fields[i]);
            }
            // fields[4] is idle and fields[5] is iowait; a line with fewer than 5 fields throws
            // here and readCpuUsage returns 0.
            long idle = Long.parseLong(fields[4]) + (fields.length > 5 ? Long.parseLong(fields[5]) : 0);
            return new long[]{total, idle};
        }
    }

    public static void setActivity(Activity a) {
        activity = a;
        // The activity also serves as the context, so getFileList and alarm setup work after this
        // call alone; PSUtil is not given a context here.
        context = a;
    }

    /**
     * Without an activity (the alarm receiver), PSUtil gets the context too, so the device values
     * Util takes from it work there.
     */
    public static void setContext(Context c) {
        context = c;
        // Once an activity is set, a later setContext changes only Util's context and leaves
        // PSUtil's alone.
        if (activity == null) {
            PSUtil.setContext(c);
        }
    }

    public static void setAppStartTime() {
        appStartTime = getCurrentTimestamp();
    }

    public static void setIsNotifClicked(boolean clicked) {
        isNotifClicked = clicked;
    }

    /**
     * Cocos2dx local storage must be initialised, which the alarm receivers do first.
     */
    public static void setBonusWordNotifTriggered(String key, boolean value, Context ctx) {
        // ctx is not used; bonus word and event flags share one JSON store and are told apart only
        // by their key.
        saveNotifTriggered(key, value);
    }

    public static void setEventNotifTriggered(String key, boolean value, Context ctx) {
        saveNotifTriggered(key, value);
    }

    private static void saveNotifTriggered(String key, boolean value) {
        try {
            // Read, change, write back: flags stored under other keys are kept, so {"bonus":true}
            // plus ("event", false) becomes {"bonus":true,"event":false}.
            String jsonData = Cocos2dxLocalStorage.getItem(NATIVE_NOTIF_FILE);
            // getItem gives null when nothing has been stored yet, which starts an empty object.
            // Stored text that is not JSON throws, is logged, and leaves the stored value
            // unchanged.
            JSONObject flags = jsonData == null ? new JSONObject() : new JSONObject(jsonData);
            flags.put(key, value);
            Cocos2dxLocalStorage.setItem(NATIVE_NOTIF_FILE, flags.toString());
        } catch (Exception e) {
            Log.e("WordPlanet", "Unable to save notif triggered flag " + key + ": " + e.getMessage());
        }
    }

    /**
     * Schedules the alarms that reach AlarmReceiver with "info" = {"type":N}: the daily ones in
     * DAILY_ALARMS, and while an event is stored, the event rank check every few hours, the event
     * end and two reminders before the reward expires. Event alarms that no longer apply are
     * cancelled. Setting an alarm again replaces the earlier one of its type.
     */
    public static void setupDailyAlarm() {
        if (context == null) {
            Log.i("WordPlanet", "Context not set in setupDailyAlarm");
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // 0 means no hour is kept; the hours also stay 0 when Flags cannot be read, so the
        // DAILY_ALARMS hours apply.
        int morningHour = 0;
        int eveningHour = 0;
        try {
            Flags flags = Flags.get();
            morningHour = flags.getMorningNotifInd();
            eveningHour = flags.getEveningNotifInd();
        } catch (Exception e) {
            Log.i("WordPlanet", "No flags in setupDailyAlarm: " + e.getMessage());
        }
        for (int[] alarm : DAILY_ALARMS) {
            int hour = alarm[1];
            // With a morning index of 8, the type 1 alarm fires at 8:00 each day instead of 9:00.
            if (alarm[0] == 1 && morningHour != 0) {
                hour = morningHour;
            } else if (alarm[0] == 2 && eveningHour != 0) {
                hour = eveningHour;
            }
            // Each alarm repeats daily from the next occurrence of its hour; since API 19,
            // setRepeating is inexact, so delivery can drift from the exact hour.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nextTimeAt(hour), AlarmManager.INTERVAL_DAY, alarmIntent(alarm[0]));
        }

        long now = getCurrentTimestampMs();
        // Without a loaded event both timestamps are 0, which lies in the past, so the event
        // alarms below are cancelled.
        boolean eventLoaded = Event.load();
        // Event timestamps are stored in seconds.
        long eventEnd = eventLoaded ? (long) Event.getEventEndTimestamp() * 1000 : 0;
        // The cast comes before the multiplication, so seconds are scaled to ms in long
        // arithmetic; for example, 1,700,000,000 s becomes 1,700,000,000,000 ms without int
        // overflow.
        long eventExpire = eventLoaded ? (long) Event.getEventExpireTimestamp() * 1000 : 0;

        if (eventEnd > now) {
            // The rank check first fires one interval from now and then every three hours, so each
            // call here restarts that count.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, now + EVENT_RANK_INTERVAL, EVENT_RANK_INTERVAL, alarmIntent(EVENT_RANK_ALARM));
            alarmManager.set(AlarmManager.RTC_WAKEUP, eventEnd, alarmIntent(EVENT_END_ALARM));
        } else {
            alarmManager.cancel(alarmIntent(EVENT_RANK_ALARM));
            alarmManager.cancel(alarmIntent(EVENT_END_ALARM));
        }
        // Two reminders, 12 hours and 1 hour before the reward expires, each kept only if it falls
        // after both now and the event end. For example, with the end at 20:00 and expiry at 08:00
        // the next day, the 20:00 reminder is cancelled and the 07:00 one is set.
        setEventExpireAlarm(alarmManager, EVENT_EXPIRE_ALARM, eventExpire - 12 * AlarmManager.INTERVAL_HOUR, Math.max(now, eventEnd));
        setEventExpireAlarm(alarmManager, EVENT_EXPIRE_LAST_ALARM, eventExpire - AlarmManager.INTERVAL_HOUR, Math.max(now, eventEnd));
    }

    /**
     * Sets the reminder when it falls after notBefore (now and the event end), else cancels it.
     */
    private static void setEventExpireAlarm(AlarmManager alarmManager, int type, long time, long notBefore) {
        // The test is strictly later, so a reminder at exactly notBefore is cancelled.
        if (time > notBefore) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, alarmIntent(type));
        } else {
            alarmManager.cancel(alarmIntent(type));
        }
    }

    private static PendingIntent alarmIntent(int type) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        // Produces, for example, {"type":10} for the rank alarm.
        intent.putExtra("info", "{\"type\":" + type + "}");
        // The type is the request code, so each type has its own PendingIntent.
        return PendingIntent.getBroadcast(context, type, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The next time the local clock shows hour:00, today or tomorrow, in milliseconds.
     */
    private static long nextTimeAt(int hour) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        // A past hour, or the current instant itself, moves to the next day: at 09:30, asking for
        // 9 gives 09:00 tomorrow. add carries over into the month and year.
        if (time.getTimeInMillis() <= getCurrentTimestampMs()) {
            time.add(Calendar.DAY_OF_YEAR, 1);
        }
        return time.getTimeInMillis();
    }
}
