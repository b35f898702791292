/*
 * Gives native code read access to two daily quest flags that the game saves in local storage.
 * After setContext, each get() refreshes the one shared instance from storage before returning it,
 * so callers see what was last saved. Storage must already be open, which AppActivity does first
 * at startup.
 */
package in.mellavo.pspn;

import android.content.Context;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

/**
 * Singleton for the daily quest state the JS game keeps in "planet_quests.json" in Cocos2dx local
 * storage. Only load assigns the fields and nothing here saves them. Without a stored file the
 * quest notif stays off, as Game's notif switches do until the game stores them.
 */
public class Quests {
    /**
     * Created on the first get() and reused after that.
     */
    private static Quests quests;
    /**
     * Only checked for null; reading goes through Cocos2dxLocalStorage instead.
     */
    private static Context context;

    private boolean shouldShowDailyQuestNotif = false;
    private boolean isDailyQuestCompleted = false;

    private Quests() {
        //This is a singleton class. No constructor needed as of now.
    }

    /**
     * setContext must run first. Every call reloads from storage; a missing or unreadable file
     * leaves the previous values, the defaults at first.
     */
    public static Quests get() throws Exception {
        if (context == null) {
            throw new Exception("Quests context must be initialized before asking for quests object.");
        }
        if (quests == null) {
            quests = new Quests();
        }
        quests.load();

        return quests;
    }

    public static void setContext(Context context) {
        Quests.context = context;
    }

    public boolean getIsDailyQuestCompleted() {
        return isDailyQuestCompleted;
    }

    public boolean getShouldShowDailyQuestNotif() {
        return shouldShowDailyQuestNotif;
    }

    /**
     * Both keys are optional; an absent one keeps its current value.
     */
    private void load() {
        // Starts empty so the log line in the catch prints something even when getItem itself
        // throws.
        String jsonData = "";
        try {
            jsonData = Cocos2dxLocalStorage.getItem("planet_quests.json");
            // A missing item or non-JSON text throws here and leaves both fields as they were.
            JSONObject jsonQuests = new JSONObject(jsonData);
            if (jsonQuests.has("shouldShowDailyQuestNotif")) {
                this.shouldShowDailyQuestNotif = jsonQuests.getBoolean("shouldShowDailyQuestNotif");
            }
            // If the first value is not a boolean, its exception skips this key too, so this one
            // also keeps its old value.
            if (jsonQuests.has("isDailyQuestCompleted")) {
                this.isDailyQuestCompleted = jsonQuests.getBoolean("isDailyQuestCompleted");
            }
        } catch (Exception e) {
            Log.i("WordPlanet", "No data for quests yet." + jsonData);
        }
    }
}
