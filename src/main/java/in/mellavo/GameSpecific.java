/*
 * Connects the Android activity to its Cocos2d-x JavaScript game. Lifecycle hooks fan out to Game,
 * AlarmReceiver and Payments, and game-facing events are pushed into JS through
 * Util.sendJSCallBack under named handlers. setActivity creates the shared singletons and must run
 * before onActivityResult, which uses the Payments instance it stores. setContext must run before
 * getPushNotifChannelName. Notification clicks are counted once the JS side reports its init
 * complete, onStop records a background timestamp that shouldGameRestart compares against the
 * clock, and processResponse routes server replies, which arrive as a small JSON envelope, by
 * controller name.
 */
package in.mellavo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import in.crossword.wordplanet.AlarmReceiver;
import in.crossword.wordplanet.R;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;
import in.mellavo.pspn.XPromoUtil;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONException;
import org.json.JSONObject;

public class GameSpecific {
    /**
     * Null until setActivity runs; getActivity hands out this same reference.
     */
    private static AppActivity activity = null;
    private static Context context = null;
    /**
     * Filled by Payments.get() inside setActivity and left null if that call throws;
     * onActivityResult reads its helper, so it depends on setActivity having succeeded.
     */
    private static Payments payments = null;

    private static final String GOOGLE_OAUTH_CLIENT_ID = "YOUR_GOOGLE_OAUTH_CLIENT_ID.apps.googleusercontent.com";

    public static void callJSGameSpecificOnResume(){
        Util.sendJSCallBack("gameSpecificObj.onResume", "");
    }

    public static void downloadFile(String urlStr, String path, String type, String extra,String extra1){
        Util.downloadFile(urlStr, path, type, extra,extra1);
    }

    public static String getGoogleSignInClient() {
        return GOOGLE_OAUTH_CLIENT_ID;
    }

    public static AppActivity getActivity() {
        return activity;
    }

    public static long getActivityBackgroundTime(){
        return AppActivity.getBackGroundTime();
    }

    public static String getPushNotifChannelName() {
        // Uses the context stored by setContext, so calling this before setContext throws a
        // NullPointerException.
        return context.getResources().getString(R.string.default_channel_name);
    }

    public static int getPushNotifIcon() {
        return R.mipmap.icon_notif;
    }

    /**
     * The isSmall flag picks the small or full variant here and in getPushNotifLayout alike, so
     * passing the same flag to both keeps the image id and the layout matched.
     */
    public static int getPushNotifImage(boolean isSmall) {
        if(isSmall)return R.id.push_img_small;
        return R.id.push_img;
    }

    public static int getPushNotifLayout(boolean isSmall) {
        if(isSmall)return R.layout.push_notif_small;
        return R.layout.push_notif_format;
    }

    /**
     * Returns -1 instead of a resource id; together with the empty map from
     * getRemoteConfigsMapDefaults, no local remote-config defaults come from this class.
     */
    public static int getRemoteConfigsXMLDefaults(){
        return -1;
    }

    public static Map<String, Object> getRemoteConfigsMapDefaults(){
        return new HashMap<>();
    }

    public static void handleFirebasePropertyNotif(RemoteMessage remoteMessage) {

    }

    /**
     * Reads the tracking fields from the clicked notification's extras; a null bundle or a missing
     * "from" value means nothing is tracked or flagged.
     */
    public static void handleNotifClick(Bundle bundle){
        if(bundle == null)return;
        final String from = bundle.getString("from");
        final String day = bundle.getString("day");
        final String notifName = bundle.getString("notifName");
        final String alarmNo = bundle.getString("alarmNo");
        final String textOrImage = bundle.getString("textOrImage");
        final String rewardDay = bundle.getString("dayType");
        if(from != null){
            // The timer retries tryToTrack on each 10 s tick and once more at 30 s. The click goes
            // out on the first try after Util.initJSComplete is true, and if JS is still not ready
            // at the finish it is never counted.
            new CountDownTimer(30000, 10000) {
                // Keeps the counter from being sent twice across the ticks and onFinish.
                boolean trackingDone = false;
                private void tryToTrack(){
                    if(trackingDone || !Util.initJSComplete)return;
                    Log.i("WordPlanet", "Tracking notif click:" + notifName);
                    Track.trackCounter(from, "click", day, notifName,  alarmNo, textOrImage, rewardDay, "1", "");
                    trackingDone = true;
                    Util.setIsNotifClicked(true);
                }

                public void onTick(long millisUntilFinished) {
                    tryToTrack();
                }

                public void onFinish() {
                    tryToTrack();
                }
            }.start();
            // Set straight away, before the delayed tracking runs, so the flag is on even if the
            // click is never counted.
            Util.setIsNotifClicked(true);
        }
    }

    public static boolean initLocalStorage(Context context){
        Cocos2dxLocalStorage.setContext(context);
        // Points local storage at this context, then opens database "jsb.sqlite" with table
        // "data"; the returned boolean reports whether that open succeeded.
        return Cocos2dxLocalStorage.init("jsb.sqlite", "data");
    }

    public static String loadFromLocalStorage(String key){
        return Cocos2dxLocalStorage.getItem(key);
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Delegates to the billing helper held by the Payments instance from setActivity, so
        // setActivity must have stored payments first.
        return payments.mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public static void onBackPressed() {}

    public static void onCreate() {}

    public static void onDestroy() {}

    /**
     * Marks the app paused for AlarmReceiver; onResume clears the flag.
     */
    public static void onPause() {
        Game.onPause();
        AlarmReceiver.setAppPaused(true);
    }

    public static void onRestart(Context context) {}

    public static void onResume() {
        AlarmReceiver.setAppPaused(false);
        callJSGameSpecificOnResume();
        // One-shot 10 s delay: onTick is empty, and Payments.tryToConsume runs once, when the
        // timer finishes.
        new CountDownTimer(10000, 10000) {

            public void onTick(long millisUntilFinished) {}

            public void onFinish() {
                Payments.tryToConsume();
            }
        }.start();
    }

    public static void onStart() {}

    public static void onStop() {
        // Records the background time only when PSUtil reports no app activity in front, so moving
        // between the app's own screens does not start the clock that shouldGameRestart reads.
        if(!PSUtil.isOnAnyAppActivity()){
            setActivityBackgroundTime(Util.getCurrentTimestamp());
        }
    }

    public static boolean platformInitCompleted() {
        return Util.initJSComplete;
    }

    /**
     * Expects an envelope with "s" (success), "c" (controller), "a" (action) and "d" (data
     * object). A missing key throws inside the try and is logged to Analytics, so nothing is
     * dispatched. For example, {"s":true,"c":"mlData","a":"save","d":{}} reaches
     * MachineLearningData.respHandler("save", {}, true).
     */
    public static void processResponse(String response){
        try{
            Log.i("WordPlanet", "Got response:" + response);
            JSONObject resp = new JSONObject(response);
            boolean success = resp.getBoolean("s");
            String controller = resp.getString("c");
            String action = resp.getString("a");
            JSONObject data = resp.getJSONObject("d");

            if(controller.equals("track")){ // track responses need no handling
            }else if (controller.equals("events")){
                Event.respHandler(action, data, success);
            }else if (controller.equals("mlData")){
                MachineLearningData.respHandler(action, data, success);
            }else {
                Log.i("WordPlanet", "Unknown controller received from server:" + response);
            }
        }catch (Exception e){
            Analytics.logException(e);
        }
    }

    public static void remoteConfigFetchOnFailure(){

    }

    public static void remoteConfigFetchOnSuccess(){

    }

    /**
     * Counts the last alarm notification's click, schedules the launch intent 100 ms ahead with
     * AlarmManager, then ends the process with exit code 2. The alarm has to be set before
     * System.exit because nothing after that call runs.
     */
    public static void restartGame(Context context){
        Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Bundle bundle = AlarmReceiver.lastNotifBundle;
        if(bundle != null){
            final String from = bundle.getString("from");
            final String day = bundle.getString("day");
            final String alarmNo = bundle.getString("alarmNo");
            final String textOrImage = bundle.getString("textOrImage");
            final String rewardDay = bundle.getString("dayType");
            String notifName = bundle.getString("notifName");
            // Reward notifications get the dayType appended, so "bonus_db" with dayType "3" is
            // tracked as "bonus_db_3".
            if("bonus_db".equals(notifName)){
                notifName += "_" + rewardDay;
            }
            Log.i("WordPlanet", "Click tracking:" + notifName);
            Track.trackCounter(from, "click", day, notifName,  alarmNo, textOrImage, "", "" , "1");
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mStartActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC alarms take wall-clock time in milliseconds, hence the Ms timestamp; an RTC alarm
        // does not wake a sleeping device.
        mgr.set(AlarmManager.RTC, Util.getCurrentTimestampMs() + 100, pendingIntent);
        System.exit(2);
    }

    public static boolean saveToLocalStorage(String key, String value){
        Cocos2dxLocalStorage.setItem(key, value);
        return true;
    }

    /**
     * Wraps the token as {"token":"..."} for gameObj.setParseId; if building the JSON fails, ret
     * stays empty and the empty string is still sent.
     */
    public static void saveUpdatedFirebaseToken(String token){
        JSONObject value = new JSONObject();
        String ret="";
        try {
            value.put("token", token);
            ret = value.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Util.sendJSCallBack("gameObj.setParseId", ret);
    }

    public static boolean sendCallBack(String cmd, String msg){
        return Util.sendJSCallBack(cmd, msg);
    }

    /**
     * Hands the activity to each helper first, then creates the singletons. Everything from
     * Game.get() to Util.getFileList() shares one try, so a throw skips the rest of them and may
     * leave payments null, while Game.init and Util.setAppStartTime still run.
     */
    public static void setActivity(AppActivity c){
        activity = c;
        XPromoUtil.setActivity(activity);
        Flags.setContext(activity);
        Game.setContext(activity);
        Payments.setActivity(activity);
        Util.setActivity(activity);
        Util.isPingWorking();
        AlarmReceiver.setAppLive(true);
        try {
            Game.get();
            payments = Payments.get();
            Flags.get();
            Util.getFileList();
        }catch (Exception e){
            e.printStackTrace();
        }
        Game.init();
        Util.setAppStartTime();
    }

    public static void setActivityBackgroundTime(long time){
        AppActivity.setBackGroundTime(time);
    }

    public static void setContext(Context c){
        context = c;
    }

    public static void setupDailyAlarm() {
        Util.setupDailyAlarm();
    }

    /**
     * The 5 * 60 threshold treats both timestamps as seconds: backgrounded at 1000 and checked at
     * 1301 gives dt 301 > 300, so true. A posted time of 0 always gives false, whatever the clock
     * reads.
     */
    public static boolean shouldGameRestart(){
        long time = Util.getCurrentTimestamp();
        long posted = getActivityBackgroundTime();
        long dt = time - posted;
        if(posted != 0 && dt > 5 * 60){
            return true;
        }
        return false;
    }

    public static void updateCurrentConsentStatusToGame(boolean currentStatus){
        Log.d("WordPlanet", "CCPA: DATA_PRIVACY: CONSENT: sending consent status to game" + currentStatus);
        // Sent as "1" or "0" rather than as a boolean.
        Util.sendJSCallBack("psPrivacyObj.setCurrentConsentStatus", currentStatus ?"1": "0");
    }

    public static void updateUserChosenConsentStatusToGame(boolean consentStatus, String privacyType){
        Log.d("WordPlanet", "CCPA: DATA_PRIVACY: CONSENT: sending consent data to game " + consentStatus + ":" + privacyType);
        // Packed as the flag and the type joined by a colon: true with "ccpa" becomes "1:ccpa".
        Util.sendJSCallBack("psPrivacyObj.updateUserChosenConsentStatusToGame", (consentStatus?"1":"0") + ":" + privacyType);
    }

    public static void updateUserPrivacyDataFromDart(String privacyConstants){
        Util.sendJSCallBack("psPrivacyObj.updateUserPrivacyDataFromDart", privacyConstants);
    }
}
