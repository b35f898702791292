/*
 * Keeps the current leaderboard event's state in static fields loaded from the
 * "events_leaderboard.json" local storage item, and refreshes the leaderboard from a server.
 * refreshLeaderboard reloads that item, wraps its dataForSync JSON into a request and sends it
 * through a new Controller. respHandler takes a leaderboard reply and recomputes the user's rank
 * against the stored score. All state is static, so every reader sees the last load or response.
 */
package in.mellavo;

import android.util.Log;

import in.mellavo.common.Controller;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONArray;
import org.json.JSONObject;

public class Event {
    /**
     * Maps member name to score from the latest successful response; null until respHandler has
     * run with isSuccess true.
     */
    private static HashMap<String, Integer> leaderboardHashMap;
    private static String dataForSync = "";
    private static int eventEndTimestamp;
    private static int eventExpireTimestamp;
    private static int userRank;
    private static int userNewRank;
    private static int userScore;
    /**
     * Starts true, so a device with no stored event reports the reward as already claimed.
     */
    private static boolean isEventRewardClaimed = true;
    private static boolean isUserPutInLeaderboard;

    public static Controller eventController;

    public static String getDataForSync() {
        return dataForSync;
    }

    public static int getEventEndTimestamp() {
        return eventEndTimestamp;
    }

    public static int getEventExpireTimestamp() {
        return eventExpireTimestamp;
    }

    public static HashMap<String, Integer> getLeaderboardHashMap() {
        return leaderboardHashMap;
    }

    public static int getUserNewRank() {
        return userNewRank;
    }

    public static int getUserRank() {
        return userRank;
    }

    public static int getUserScore() {
        return userScore;
    }

    public static boolean isEventRewardClaimed() {
        return isEventRewardClaimed;
    }

    public static boolean isUserPutInLeaderboard() {
        return isUserPutInLeaderboard;
    }

    /**
     * Copies each key present in the stored item into the static fields, and absent keys leave the
     * previous value untouched. A null or unparsable item, or a key of the wrong type, throws and
     * returns false, and fields read before the failure keep their new values.
     */
    public static boolean load() {
        String jsonData = "";
        try {

            jsonData = Cocos2dxLocalStorage.getItem("events_leaderboard.json");
            JSONObject jsonFile = new JSONObject(jsonData);
            if (jsonFile.has("dataForSync")) {
                dataForSync = jsonFile.getString("dataForSync");
            }
            if (jsonFile.has("userRank")) {
                userRank = jsonFile.getInt("userRank");
            }
            if (jsonFile.has("score")) {
                userScore = jsonFile.getInt("score");
            }
            if (jsonFile.has("eventEndTimeStamp")) {
                eventEndTimestamp = jsonFile.getInt("eventEndTimeStamp");
            }
            if (jsonFile.has("eventExpireTimestamp")) {
                eventExpireTimestamp = jsonFile.getInt("eventExpireTimestamp");
            }
            if (jsonFile.has("eventRewardClaimed")) {
                isEventRewardClaimed = jsonFile.getBoolean("eventRewardClaimed");
            }
            if (jsonFile.has("userPutInLeaderBoard")) {
                isUserPutInLeaderboard = jsonFile.getBoolean("userPutInLeaderBoard");
            }

        } catch (Exception e) {
            Log.i("WordPlanet", "No data for event yet.");
            return false;
        }
        return true;
    }

    public static void refreshLeaderboard() {
        HashMap<String, String> params = new HashMap<String, String>();
        // Reloading here makes dataForSync and userScore current before the request is built and
        // before respHandler compares scores.
        if (!load()) {
            Log.e("WordPlanet", "event notif log: unable to load file");
            return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("c", "events");
            data.put("a", "refreshLeaderBoard");
            // The stored dataForSync text must itself parse as a JSON object; otherwise parsing
            // throws and nothing is sent.
            data.put("d", new JSONObject(getDataForSync()));
            params.put("data", data.toString());
        } catch (Exception e) {
            Log.e("WordPlanet", "event notif log: json exception" + e.getMessage());
            return;
        }

        String serverUrl;
        if (Util.isStaging()) {
            serverUrl = "https://api.example:13015/rest";
        } else {
            serverUrl = "https://api.example:11015/rest";
        }

        // Each refresh replaces any earlier Controller with a fresh one.
        Event.eventController = new Controller(serverUrl);
        Event.eventController.sendHttpRequest("events", "refreshLeaderBoard", params);
    }

    public static void respHandler(String action, JSONObject data, Boolean isSuccess) {
        if (isSuccess) {
            int oldRank = Event.userRank;
            HashMap<String, Integer> newLeaderBoard = new HashMap<String, Integer>();
            // Entries that tie the user's score fall in neither count, so the user's own entry, if
            // listed, does not move the rank.
            int rankAbove = 0, rankBelow = 0;
            try {
                String leaderBoardData = data.getString("lb");
                JSONArray leaderBoardJsonArray = new JSONArray(leaderBoardData);
                for (int i = 0; i < leaderBoardJsonArray.length(); i++) {
                    JSONObject entry = leaderBoardJsonArray.getJSONObject(i);
                    int score = entry.getInt("Score");
                    newLeaderBoard.put(entry.getString("Member"), score);
                    if (userScore > score) {
                        rankBelow++;
                    } else if (userScore < score) {
                        rankAbove++;
                    }
                }
            } catch (Exception e) {
                Log.e("WordPlanet", "event notif log: exception while parsing the response from server");
                e.printStackTrace();
            }
            // Rank is one plus the number of strictly higher scores: with userScore 50 and scores
            // 80, 50, 30, rankAbove is 1, rankBelow is 1 and the new rank is 2. If parsing stops
            // partway, the entries counted so far still set the rank and the map.
            int newRank = rankAbove + 1;
            // Only userNewRank changes; userRank keeps the stored value, so callers can compare
            // the old rank with the new one.
            userNewRank = newRank;
            leaderboardHashMap = newLeaderBoard;
            Log.e("WordPlanet",
                    "event notif log: the new rank after sync is: " + newRank + ", old rank is:" + oldRank + ", above:" +
                            rankAbove + ", below:" + rankBelow);
        } else {
            Log.e("WordPlanet", "event notif log: request failure");
        }
    }
}
