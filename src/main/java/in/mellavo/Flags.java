/*
 * Holds native-side notification and housekeeping flags in one lazily created instance backed by
 * the "planet_native_flags.json" local storage item. Callers set a context with setContext, obtain
 * the instance with get, change values through setters and persist them with save. get reloads
 * from storage on each call. Persisted fields changed through setters are therefore replaced by
 * stored values unless save runs before the next get.
 */
package in.mellavo;

import android.content.Context;
import android.util.Log;

import in.mellavo.common.Analytics;
import in.mellavo.common.Track;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

public class Flags {
    private static Flags flags;
    private static Context context;

    /**
     * showScreen, showScreenQuestId and friendsFetched live in memory only; neither load nor save
     * touches them.
     */
    private int showScreen = -1;
    private long lastWrite = 0;
    private long lastProcessing = 0;
    private long lastDailyNotif = 0;
    private long lastSenderNotif = 0;
    private String tryReferrer = "";
    private String showScreenQuestId="";
    private int lastCpuUsage = 0;
    private String wInfo = null;
    private boolean friendsFetched=false;
    private int morningNotifInd = 0;
    private int eveningNotifInd = 0;

    private Flags() {
        //This is a singleton class. No constructor needed as of now.
    }

    /**
     * Throws until setContext has supplied a non-null context; this method does not otherwise read
     * the context.
     */
    public static Flags get() throws Exception {
        if (context == null) {
            throw new Exception("Flags context must be initialized before asking for flags object.");
        }
        if (flags == null) {
            flags = new Flags();
        }
        // The result of load is ignored, so on empty or unreadable storage get still returns the
        // instance with its default or earlier values.
        flags.load();

        return flags;
    }

    public static void setContext(Context context) {
        Flags.context = context;
    }

    public int getEveningNotifInd() {
        return eveningNotifInd;
    }

    public long getLastDailyNotif() {
        return lastDailyNotif;
    }

    public long getLastSenderNotif() {
        return lastSenderNotif;
    }

    public int getMorningNotifInd() {
        return morningNotifInd;
    }

    public int getShowScreen() {
        return showScreen;
    }

    public String getShowScreenQuestId() {
        return showScreenQuestId;
    }

    /**
     * Every key is required here: one missing or mistyped key throws and load returns false.
     * Fields assigned before that key keep their new values.
     */
    public boolean load() {
        String jsonData = "";
        try {

            jsonData = Cocos2dxLocalStorage.getItem("planet_native_flags.json");
            Log.i("WordPlanet", jsonData);

            JSONObject jsonFlags = new JSONObject(jsonData);
            this.lastDailyNotif = jsonFlags.getLong("lastDailyNotif");
            this.lastSenderNotif = jsonFlags.getLong("lastSenderNotif");
            this.lastProcessing = jsonFlags.getLong("lastProcessing");
            this.lastWrite = jsonFlags.getLong("lastWrite");
            this.tryReferrer = jsonFlags.getString("tryReferrer");
            this.lastCpuUsage = jsonFlags.getInt("lastCpuUsage");
            this.morningNotifInd = jsonFlags.getInt("morningNotifInd");
            this.eveningNotifInd = jsonFlags.getInt("eveningNotifInd");
            this.wInfo = jsonFlags.getString("wInfo");


            Log.i("WordPlanet", "Last daily notif loaded as:" + this.lastDailyNotif);

        } catch (Exception e) {
            Log.e("WordPlanet", "No data for flags yet." + jsonData);
            return false;
        }
        return true;
    }

    /**
     * The caller's string is stored under wInfo in place of the field and also sent to tracking,
     * so each write records who made it. lastWrite is stamped with the current time in
     * milliseconds just before the item is written.
     */
    public boolean save(String cstr) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("lastDailyNotif", this.getLastDailyNotif());
            jsonData.put("lastSenderNotif", this.getLastSenderNotif());
            jsonData.put("lastProcessing", this.lastProcessing);
            jsonData.put("tryReferrer", this.tryReferrer);
            jsonData.put("lastCpuUsage", this.lastCpuUsage);
            jsonData.put("morningNotifInd",this.morningNotifInd);
            jsonData.put("eveningNotifInd",this.eveningNotifInd);

            jsonData.put("wInfo", cstr);

            this.lastWrite = Util.getCurrentTimestampMs();
            jsonData.put("lastWrite", this.lastWrite);

            Track.trackCounter("debug", "nf", "write", cstr, "", "", "", "", "");

            Cocos2dxLocalStorage.setItem("planet_native_flags.json", jsonData.toString());
            Log.i("WordPlanet", "Saved flags as:" + jsonData.toString() + "; by: " + cstr);
        } catch (Exception e) {
            Analytics.logException(e);
            Log.i("WordPlanet", "Exception when saving flags");
            return false;
        }

        return true;
    }

    public void setEveningNotifInd(int eveningNotifInd) {
        this.eveningNotifInd = eveningNotifInd;
    }

    public void setFriendsFetched(boolean friendsFetched) {
        this.friendsFetched = friendsFetched;
    }

    public void setLastDailyNotif(long lastDailyNotif) {
        this.lastDailyNotif = lastDailyNotif;
    }

    public void setLastSenderNotif(long lastSenderNotif) {
        this.lastSenderNotif = lastSenderNotif;
    }
    public void setMorningNotifInd(int morningNotifInd) {
        this.morningNotifInd = morningNotifInd;
    }

    public void setShowScreen(int showScreen) {
        Log.i("WordPlanet", "showScreen  = " + showScreen);
        this.showScreen = showScreen;
    }

    public void setShowScreenQuestId(String showScreenQuestId) {
        this.showScreenQuestId = showScreenQuestId;
    }

    public void setTryReferrer(String tryReferrer) {
        this.tryReferrer = tryReferrer;
    }

    public void updateCpuUsage() {
        // Reloading first keeps this save from overwriting values stored by another writer since
        // the last load.
        this.load();
        float usage = Util.readCpuUsage();
        // Stored as hundredths, rounded: a reading of 0.237 becomes 24.
        this.lastCpuUsage = Math.round(usage * 100);
        Log.i("WordPlanet", "Got CPU usage as:" + usage + ";" + this.lastCpuUsage);
        this.save("flags");
    }

}
