/*
 * Holds the saved game state the native side needs, read from the "planet.json" local storage item
 * into one lazily created instance. get reloads that item on every call. getInstance returns the
 * cached instance without reloading once one exists. Reading also drives first-launch tracking: a
 * missing item sets the static isFirstLaunch, init reports a first launch while it is set, and
 * onPause reports the minimize and clears it. No method in this class writes the item back.
 */
package in.mellavo;

import android.content.Context;
import android.util.Log;

import in.mellavo.common.Analytics;
import in.mellavo.common.Track;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

public class Game {

    /**
     * Public and static, so any class can read or clear it; load sets it whenever no stored item
     * exists.
     */
    public static boolean isFirstLaunch = false;
    private static Game game;
    private static Context context;
    /**
     * Static, unlike most stored values, so it is shared without an instance; it stays empty until
     * a stored item carries it.
     */
    private static String lastNotifTimestamp = "";
    private int cash = 0;
    private int lastLogin = 0;
    private int consecutiveLogins = 0;
    private boolean showAds = false;
    private String curCountry = "";
    private String curLevel = "";
    private int puzCompleted = 0;
    private int puzzleCount = 0;
    private boolean isPayer = false;
    private String ansWord = "";
    private int localLastSync = 0;
    private int appOpenVersion = 0;
    private int lapserNotifsVariant = 0;
    private int showDailyPuzzleNotifs = 0;
    private int showDailyPuzzleExpiryNotifs = 0;
    private boolean showSpinnerNotifs = false;
    private int puzLeftInCountry = 0;
    private int puzzleScreenLayoutVariant = 0;
    private int showAmysQuestNotifs = 0;
    private int showDebugOptions = 0;
    private boolean bonusJarFull = false;
    private String notifsPriority = "";
    private int imageNotifsVariant = 0;
    private int eventsVariant = 0;
    /**
     * Both caps keep these defaults, 3 and 5, when the stored item has no value for them.
     */
    private int allNotificationCap = 3;
    private int eventNotificationCap = 5;
    private boolean shouldShowDailyBonusCalendarNotif = false;
    /**
     * These three remain -1 when the stored item lacks their keys.
     */
    private int nextDailyClaimTimestamp = -1;
    private int nextDailyRewardDay = -1;
    private int numSpinsAvailable = -1;
    private int dailyBonusCalendarVariant = 0;

    private Game() {
        //This is a singleton class. No constructor needed as of now.
    }

    /**
     * Throws until setContext has supplied a non-null context. A failed load does not stop the
     * call, so the instance comes back with default or earlier values.
     */
    public static Game get() throws Exception {
        if (context == null) {
            throw new Exception("Game context must be initialized before asking for game object.");
        }
        if (game == null) {
            game = new Game();
        }
        game.load();

        return game;
    }

    /**
     * Skips the reload that get performs, so values may be older than storage. It falls back to
     * get, and so to its context check, only when no instance exists yet.
     */
    public static Game getInstance() throws Exception {
        if (game != null) {
            return game;
        }
        return get();
    }

    public static boolean getIsFirstLaunch() {
        return isFirstLaunch;
    }

    public static String getLastNotifTimestamp() {
        return lastNotifTimestamp;
    }

    /**
     * Reports only after load has found no stored item, so get must run before init for a first
     * launch to be counted.
     */
    public static void init() {
        if (isFirstLaunch) {
            Track.trackCounterImmediate("first_launch", "start", Util.getAdvertiserId(), Util.getDeviceId(), Util.getCurrentTimestamp() + "", Util.getOsVersion(), "", "", "");
        }
    }

    public static boolean isContextSet() {
        return context != null;
    }

    /**
     * The minimize event is reported only while the first-launch flag is set. The flag is then
     * cleared, but a later get sets it again if the item is still missing.
     */
    public static void onPause() {
        if (isFirstLaunch) {
            Track.trackCounterImmediate("minimize", "start", Util.getAdvertiserId(), Util.getDeviceId(), Util.getCurrentTimestamp() + "", Util.getOsVersion(), "", "", "");
        }
        isFirstLaunch = false; //Done using the launch status
    }


    public static void setContext(Context context) {
        Game.context = context;
    }

    public int getAllNotificationCap() {
        return allNotificationCap;
    }

    public String getAnsWord() {
        return ansWord;
    }

    public int getAppOpenVersion() {
        return appOpenVersion;
    }

    public int getCash() {
        return cash;
    }

    public int getConsecutiveLogins() {
        return consecutiveLogins;
    }

    public String getCurCountry() {
        return curCountry;
    }

    public String getCurLevel() {
        return curLevel;
    }

    public int getDailyBonusCalendarVariant() {
        return dailyBonusCalendarVariant;
    }

    public int getEventNotificationCap() {
        return eventNotificationCap;
    }

    public int getEventsVariant() {
        return eventsVariant;
    }

    public int getImageNotifsVariant() {
        return imageNotifsVariant;
    }

    public boolean getIsPayer() {
        return isPayer;
    }

    public int getLapserNotifsVariant() {
        return lapserNotifsVariant;
    }

    public int getLastLogin() {
        return lastLogin;
    }

    public int getLocalLastSync() {
        return localLastSync;
    }

    public int getNextDailyRewardDay() {
        return nextDailyRewardDay;
    }

    public int getNextdailyClaimTime() {
        return nextDailyClaimTimestamp;
    }

    public String getNotifsPriority() {
        return notifsPriority;
    }

    public int getNumSpinsAvailable() {
        return numSpinsAvailable;
    }

    public int getPuzCompleted() {
        return puzCompleted;
    }

    public int getPuzLeftInCountry() {
        return puzLeftInCountry;
    }

    public int getPuzzleScreenLayoutVariant() {
        return puzzleScreenLayoutVariant;
    }

    public boolean getShowAds() {
        return showAds;
    }

    public int getShowAmysQuestNotifs() {
        return showAmysQuestNotifs;
    }

    public int getShowDailyPuzzleExpiryNotifs() {
        return showDailyPuzzleExpiryNotifs;
    }

    public int getShowDailyPuzzleNotifs() {
        return showDailyPuzzleNotifs;
    }

    public int getShowDebugOptions() {
        return showDebugOptions;
    }

    public boolean getShowSpinnerNotifs() {
        return showSpinnerNotifs;
    }

    public int getTotalPuzzles() {
        return puzzleCount;
    }

    public boolean isBonusJarFull() {
        return bonusJarFull;
    }

    public boolean shouldShowDailyBonusCalendarNotif() {
        return shouldShowDailyBonusCalendarNotif;
    }


    /**
     * A null item means nothing has been stored yet. This marks a first launch and returns false
     * without touching any field.
     */
    private boolean load() {
        String jsonData = "";
        try {
            jsonData = Cocos2dxLocalStorage.getItem("planet.json");
            if (jsonData == null) {
                isFirstLaunch = true;
                return false;
            }

            JSONObject jsonGame = new JSONObject(jsonData);
            // Keys from here to lapserNotifsVariant are required. A missing or mistyped one
            // throws, is logged as an exception and makes load return false, leaving earlier
            // fields updated and later ones unchanged.
            this.cash = jsonGame.getInt("cash");
            this.lastLogin = jsonGame.getInt("lastLogin");
            this.consecutiveLogins = jsonGame.getInt("consecutiveLogins");
            this.showAds = jsonGame.getBoolean("showAds");
            this.curCountry = jsonGame.getString("curCountry");
            this.curLevel = jsonGame.getString("curLevel");
            this.puzCompleted = jsonGame.getInt("puzCompleted");
            this.puzzleCount = jsonGame.getInt("puzzleCount");
            this.isPayer = jsonGame.getBoolean("isPayer");
            this.ansWord = jsonGame.getString("ansWord");
            this.localLastSync = jsonGame.getInt("localLastSync");
            this.appOpenVersion = jsonGame.getInt("appOpenVersion");
            this.lapserNotifsVariant = jsonGame.getInt("lapserNotifsVariant");
            // From here on each key is optional; when it is absent the field keeps its default or
            // the value from an earlier load.
            if (jsonGame.has("showDailyPuzzleNotifs")) {
                this.showDailyPuzzleNotifs = jsonGame.getInt("showDailyPuzzleNotifs");
            }
            if (jsonGame.has("showDailyPuzzleExpiryNotifs")) {
                this.showDailyPuzzleExpiryNotifs = jsonGame.getInt("showDailyPuzzleExpiryNotifs");
            }
            if (jsonGame.has("showSpinnerNotifs")) {
                this.showSpinnerNotifs = jsonGame.getBoolean("showSpinnerNotifs");
            }
            if (jsonGame.has("puzLeftInCountry")) {
                this.puzLeftInCountry = jsonGame.getInt("puzLeftInCountry");
            }
            if (jsonGame.has("puzzleScreenLayoutVariant")) {
                this.puzzleScreenLayoutVariant = jsonGame.getInt("puzzleScreenLayoutVariant");
            }
            if (jsonGame.has("showAmysQuestNotifs")) {
                this.showAmysQuestNotifs = jsonGame.getInt("showAmysQuestNotifs");
            }
            if (jsonGame.has("showDebugOptions")) {
                this.showDebugOptions = jsonGame.getInt("showDebugOptions");
            }
            if (jsonGame.has("bonusJarFull")) {
                this.bonusJarFull = jsonGame.getBoolean("bonusJarFull");
            }
            // This value goes into the static field, so all callers share it and see the latest
            // load.
            if (jsonGame.has("lastNotifTimestamp")) {
                lastNotifTimestamp = jsonGame.getString("lastNotifTimestamp");
            }
            if (jsonGame.has("notifsPriority")) {
                notifsPriority = jsonGame.getString("notifsPriority");
            }

            if (jsonGame.has("dailyBonusCalendarVariant")) {
                dailyBonusCalendarVariant = jsonGame.getInt("dailyBonusCalendarVariant");
            }
            if (jsonGame.has("numSpinsAvailable")) {
                numSpinsAvailable = jsonGame.getInt("numSpinsAvailable");
            }
            if (jsonGame.has("shouldShowDailyBonusCalendarNotif")) {
                shouldShowDailyBonusCalendarNotif = jsonGame.getBoolean("shouldShowDailyBonusCalendarNotif");
            }
            if (jsonGame.has("nextDailyClaimTimestamp")) {
                nextDailyClaimTimestamp = jsonGame.getInt("nextDailyClaimTimestamp");
            }
            if (jsonGame.has("nextDailyRewardDay")) {
                nextDailyRewardDay = jsonGame.getInt("nextDailyRewardDay");
            }
            if (jsonGame.has("imageNotifsVariant")) {
                imageNotifsVariant = jsonGame.getInt("imageNotifsVariant");
            }
            if (jsonGame.has("eventsVariant")) {
                eventsVariant = jsonGame.getInt("eventsVariant");
            }
            if (jsonGame.has("allNotificationCap")) {
                allNotificationCap = jsonGame.getInt("allNotificationCap");
            }
            if (jsonGame.has("eventNotificationCap")) {
                eventNotificationCap = jsonGame.getInt("eventNotificationCap");
            }

        } catch (Exception e) {
            // Parse errors reach this point, including stored text that is not a JSON object; the
            // first-launch flag is not set in this case.
            Analytics.logException(e);
            Log.i("WordPlanet", "No data for game yet.");
            return false;
        }
        return true;
    }
}
