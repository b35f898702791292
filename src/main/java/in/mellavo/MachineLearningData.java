/*
 * Keeps per-day activity counters in one JSON object stored under "planet_ml.json" in Cocos2d-x
 * local storage. Each array-valued key holds one slot per day, and lastUpdatedIndex marks today's
 * slot. incMLData loads the object on first use, rolls the slots forward through updateIndexes
 * when the calendar day has changed, adds one to today's slot and saves. Before rolling,
 * updateIndexes calls syncMLData, which reloads the stored object and posts it as the
 * caret-separated record built by getMLData. mlObj, lastUpdatedIndex and lastUpdatedDate are
 * static state shared by all these methods.
 */
package in.mellavo;

import android.util.Log;

import in.mellavo.common.Analytics;
import in.mellavo.common.Controller;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONArray;
import org.json.JSONObject;

public class MachineLearningData {
    // number of daily slots kept per tracked variable
    private static final int ML_DATA_ARRAY_SIZE = 7;

    /**
     * Text of the last roll-over day, which may be null or the literal "null" as stored; incMLData
     * and updateIndexes treat both as never rolled.
     */
    private static String lastUpdatedDate;
    /**
     * Today's slot in every array. updateIndexes treats -1 as no slot chosen yet, and load keeps
     * the old value when the key is absent.
     */
    private static int lastUpdatedIndex;
    private static JSONObject mlObj;

    /**
     * Set only by incMLData after its first successful load; syncMLData calls load on every run
     * regardless, replacing mlObj and both fields above.
     */
    private static boolean isLoaded = false;
    /**
     * Replaced with a new Controller on every sync.
     */
    public static Controller mlDataController;

    /**
     * Whole days since lastUpdatedDate, counted from its midnight and rounded down. Saved any time
     * on one day and read at 09:00 the next gives 33 h, so 1. A null or unparsable date returns 0.
     * The "E" pattern in updateIndexes writes the same short day name that "EEE" parses here, both
     * in English whatever the device's language.
     */
    public static long getDiffDays(){
        long diffDays = 0;
        try {
            SimpleDateFormat df = new SimpleDateFormat("EEE MMM dd yyyy", Locale.US);
            Date time1 = df.parse(lastUpdatedDate);
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(time1);

            Calendar c2 = Calendar.getInstance();
            long myTime = cal1.getTimeInMillis();
            long difference =  c2.getTimeInMillis() - myTime;
            diffDays = TimeUnit.MILLISECONDS.toDays(difference);
        } catch (Exception e) {
            Log.i("WordPlanet", "ml data log: exception while getting diff days " + e.getMessage());
            Analytics.logException(e);
            e.printStackTrace();
        }
        return diffDays;
    }

    /**
     * Flattens mlObj into one record with "^" after each field. The order is refId, "v3", 15,
     * daysSinceInstall and totalMem, then every array as getOrderedList gives it, then country,
     * subdivision, city, the four install fields, tracking client and device model. Missing text
     * keys become empty fields; a missing daysSinceInstall or totalMem throws, and the partly
     * built string is returned.
     */
    public static String getMLData(){
        StringBuilder stringBuilder = new StringBuilder();
        try{
            String refId = mlObj.has("refId") ? mlObj.getString("refId") : "";
            String country = mlObj.has("countryCode") ? mlObj.getString("countryCode") : "";
            String subDivison = mlObj.has("subDivision") ? mlObj.getString("subDivision") : "";
            String city = mlObj.has("city") ? mlObj.getString("city") : "";
            String installNetwork = mlObj.has("installNetwork") ? mlObj.getString("installNetwork") : "";
            String installCampaign = mlObj.has("installCampaign") ? mlObj.getString("installCampaign") : "";
            String installAdGroup = mlObj.has("installAdGroup") ? mlObj.getString("installAdGroup") : "";
            String installCreative = mlObj.has("installCreative") ? mlObj.getString("installCreative") : "";
            String trackingClient = mlObj.has("trackingClient") ? mlObj.getString("trackingClient") : "";
            String deviceModel = mlObj.has("deviceModel") ? mlObj.getString("deviceModel") : "";
            stringBuilder.append(refId).append("^");
            stringBuilder.append("v").append(3).append("^");
            stringBuilder.append(15).append("^");
            stringBuilder.append(mlObj.getInt("daysSinceInstall")).append("^");

            stringBuilder.append(mlObj.get("totalMem")).append("^");
            // Arrays carry no key names in the output, so the receiver depends on the order
            // mlObj.keys() returns.
            Iterator<String> iter = mlObj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Object value = mlObj.get(key);
                if(value instanceof JSONArray){
                    stringBuilder.append(getOrderedList(mlObj.getJSONArray(key)));
                }
            }
            stringBuilder.append(country).append("^");
            stringBuilder.append(subDivison).append("^");
            stringBuilder.append(city).append("^");
            stringBuilder.append(installNetwork).append("^");
            stringBuilder.append(installCampaign).append("^");
            stringBuilder.append(installAdGroup).append("^");
            stringBuilder.append(installCreative).append("^");
            stringBuilder.append(trackingClient).append("^");
            stringBuilder.append(deviceModel).append("^");

        }catch (Exception e){
            Log.i("WordPlanet", "ml data log: exception while resetting data " + e.getMessage());
            Analytics.logException(e);
            e.printStackTrace();
        }
        Log.i("WordPlanet", "ml data log: get data java: the data got is: " + stringBuilder.toString());
        return stringBuilder.toString();
    }

    /**
     * Walks from the slot after lastUpdatedIndex round to lastUpdatedIndex itself, so the oldest
     * day comes first and today last. With 7 slots and lastUpdatedIndex 2, the order is
     * 3,4,5,6,0,1,2, joined by ":" and ended with "^". An empty array returns "" with no caret,
     * which drops that field from the record.
     */
    private static String getOrderedList(JSONArray data){
        StringBuilder stringBuilder = new StringBuilder();
        int len = data.length();
        if(len == 0)return "";
        int pos = (lastUpdatedIndex + 1) % len;
        try {
            for (int i = 0; i < len; i++) {
                stringBuilder.append(data.getString(pos));
                if (i < len - 1) {
                    stringBuilder.append(":");
                }
                pos = ((pos + 1) % len);
            }
        }catch (Exception e){
            Log.i("WordPlanet", "ml data log: exception while forming ordered list " + e.getMessage());
            Analytics.logException(e);
            e.printStackTrace();
        }
        stringBuilder.append("^");
        return stringBuilder.toString();
    }

    /**
     * Loads only while isLoaded is false; if loading fails, nothing is counted or saved. A key
     * that is not in mlObj is ignored, but the object is still saved.
     */
    public static void incMLData(String key){
        if(!isLoaded){
            if(!MachineLearningData.load()){
                Log.e("WordPlanet", "ml data log: unable to load the ml data file");
                return;
            }else{
                isLoaded = true;
            }
        }
        // The day change is checked before counting, so the increment lands in the new day's slot
        // rather than the previous one.
        if(lastUpdatedDate == null || lastUpdatedDate.equals("null")  || getDiffDays() > 0){
            updateIndexes();
        }
        try {
            if(mlObj.has(key)){
                JSONArray data = mlObj.getJSONArray(key);
                // Adds one to today's slot: [0,0,4,...] with lastUpdatedIndex 2 becomes
                // [0,0,5,...]. A non-numeric slot throws and is logged, leaving the array
                // unchanged.
                int val = data.getInt(lastUpdatedIndex);
                data.put(lastUpdatedIndex, val + 1);
                Log.i("WordPlanet", "ml data log: incing data for variable " + key + " to " + data.toString());
                mlObj.put(key, data);
            }
        }catch (Exception e){
            Log.i("WordPlanet", "ml data log: exception while inc variable " + key + " " + e.getMessage());
            Analytics.logException(e);
            e.printStackTrace();
        }
        saveMLData();
    }

    /**
     * Returns false when nothing is stored or the text is not valid JSON. On success mlObj is
     * replaced, while an absent index or date key keeps the earlier static value.
     */
    public static boolean load(){
        try {
            String fileName = "planet_ml.json";
            String jsonString = Cocos2dxLocalStorage.getItem(fileName);
            if(jsonString == null)return false;
            mlObj = new JSONObject(jsonString);
            if(mlObj.has("lastUpdatedIndex")){
                lastUpdatedIndex = mlObj.getInt("lastUpdatedIndex");
            }
            if(mlObj.has("lastUpdatedDate")){
                lastUpdatedDate = mlObj.getString("lastUpdatedDate");
            }
        } catch (Exception e) {
            Log.i("WordPlanet", "ml data log: No data for ml yet." + e.getMessage());
            Analytics.logException(e);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Only logs failures; action and data are not read.
     */
    public static void respHandler(String action, JSONObject data, Boolean success){
        if(!success){
            Log.e("WordPlanet", "ml data log: request failure");
        }
    }

    /**
     * Writes the whole object back under the same key that load reads.
     */
    public static void saveMLData(){
        String fileName = "planet_ml.json";
        Cocos2dxLocalStorage.setItem(fileName, mlObj.toString());
    }

    /**
     * Opens a slot for a new day: sets lastUpdatedIndex, zeroes that slot in every array, stamps
     * the current hour into hourOfDay, then copies the four balance values from the slot before
     * it.
     */
    public static void setMLData(int index){
        try {
            lastUpdatedIndex = index;
            mlObj.put("lastUpdatedIndex", index);
            Iterator<String> iter = mlObj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Object value = mlObj.get(key);
                if (value instanceof JSONArray) {
                    JSONArray arr = (JSONArray) mlObj.get(key);
                    arr.put(index, 0);
                }
            }
            if(mlObj.has("hourOfDay")){
                Calendar calendar = Calendar.getInstance();
                JSONArray arr = (JSONArray) mlObj.get("hourOfDay");
                arr.put(index, calendar.get(Calendar.HOUR_OF_DAY));
            }

            // hourOfDay has to exist here: mlObj.get throws when it is absent, and the catch then
            // skips the balance copy.
            JSONArray hourArr = (JSONArray) mlObj.get("hourOfDay");
            int slotCount = hourArr.length();
            // Index 0 takes its previous slot from the end, so with 7 slots index 0 copies from
            // slot 6, while index 4 copies from slot 3.
            int toUpdateIndex = slotCount - 1;

            if(index > 0 && index <=6){
                toUpdateIndex = index - 1;
            }

            // balances carry over from the previous slot
            if(slotCount > 1 && toUpdateIndex >= 0){

                if(mlObj.has("coinBalance")){
                    JSONArray arr = (JSONArray) mlObj.get("coinBalance");
                    int val = arr.getInt(toUpdateIndex);
                    arr.put(index, val);
                }

                if(mlObj.has("spinsBalance")){
                    JSONArray arr = (JSONArray) mlObj.get("spinsBalance");
                    int val = arr.getInt(toUpdateIndex);
                    arr.put(index, val);
                }

                if(mlObj.has("numberOfPuzzlesLeftInCountry")){
                    JSONArray arr = (JSONArray) mlObj.get("numberOfPuzzlesLeftInCountry");
                    int val = arr.getInt(toUpdateIndex);
                    arr.put(index, val);
                }

                if(mlObj.has("numberOfPuzzlesLeftForEOC")){
                    JSONArray arr = (JSONArray) mlObj.get("numberOfPuzzlesLeftForEOC");
                    int val = arr.getInt(toUpdateIndex);
                    arr.put(index, val);
                }
            }

        }catch (Exception e){
            Log.i("WordPlanet", "ml data log: exception while resetting data " + e.getMessage());
            Analytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Reloads the stored object, then posts
     * {"c":"mlData","a":"save","d":{"gameId":"15","env":...,"data":record}} under the form key
     * "data", with env set to "staging" or "prod" by Util.isStaging. A failed load stops here, so
     * nothing is sent.
     */
    public static void syncMLData() {
        HashMap<String, String> data= new HashMap<>();
        boolean status = MachineLearningData.load();
        if(!status){
            Log.e("WordPlanet", "ml data log: unable to load file");
            return;
        }
        try {
            String env = Util.isStaging() ? "staging" : "prod";
            JSONObject jsonData = new JSONObject();
            jsonData.put("gameId", "15");
            jsonData.put("env", env);
            jsonData.put("data", MachineLearningData.getMLData());
            JSONObject ret = new JSONObject();
            ret.put("c", "mlData");
            ret.put("a", "save");
            ret.put("d", jsonData);
            data.put("data", ret.toString());

            // save the updated data
            MachineLearningData.saveMLData();
            mlDataController = new Controller("https://ml-sync.example:9001/rest");
            mlDataController.sendHttpRequest("mlData", "save", data);
        }catch (Exception e){
            Log.i("WordPlanet", "ml data log: json exception" + e.getMessage());
            Analytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Moves today's slot forward by the days since lastUpdatedDate, resetting each slot passed
     * over, then stamps today's date. The sync runs first, so the record is sent before any slot
     * is cleared. With no index or date yet, it only opens slot 0.
     */
    public static void updateIndexes(){
        syncMLData();
        try {
            if(lastUpdatedIndex == -1 || lastUpdatedDate == null || lastUpdatedDate.equals("null") ){
                setMLData(0);
            }else{
                long diff = getDiffDays();
                if(diff > 0){
                    // Seven or more days away should clear every slot exactly once, so diff is
                    // capped at ML_DATA_ARRAY_SIZE.
                    if(diff > ML_DATA_ARRAY_SIZE){
                        diff = ML_DATA_ARRAY_SIZE;
                    }
                    long upper = lastUpdatedIndex + diff;
                    upper = upper % ML_DATA_ARRAY_SIZE;
                    // the range of slots to reset wraps past the end of the array
                    boolean shouldEnd = upper <= (lastUpdatedIndex % ML_DATA_ARRAY_SIZE) && lastUpdatedIndex != ML_DATA_ARRAY_SIZE - 1 ? true : false;
                    int index = (lastUpdatedIndex + 1) % ML_DATA_ARRAY_SIZE;
                    while (true){
                        setMLData(index);
                        // Without a wrap, for example lastUpdatedIndex 1 and diff 2, the loop
                        // resets 2 and 3 and stops; the last setMLData leaves lastUpdatedIndex at
                        // upper.
                        if(!shouldEnd && index >= upper)break;
                        if(index == ML_DATA_ARRAY_SIZE - 1)shouldEnd = false;
                        index = (index + 1) % ML_DATA_ARRAY_SIZE;
                    }
                }
                Log.i("WordPlanet", "ml data log: updating data and lastUpdatedIndex " + lastUpdatedDate + " " + lastUpdatedIndex);
            }
            SimpleDateFormat sdf = new SimpleDateFormat("E MMM dd yyyy", Locale.US);
            String currentDateandTime = sdf.format(Calendar.getInstance().getTime());
            // Today's date becomes the new base for getDiffDays, on every path including the
            // first-slot case.
            lastUpdatedDate = currentDateandTime;
            mlObj.put("lastUpdatedDate", currentDateandTime);
        }catch (Exception e){
            Log.i("WordPlanet", "ml data log: exception while updating indexes" + e.getMessage());
            Analytics.logException(e);
            e.printStackTrace();
        }
    }
}
