/*
 * Keeps one process-wide activity and context in static fields and uses them to answer device,
 * package, storage, screen, battery and network queries for the rest of the app. init must run
 * first: it stores the activity, hands it to the analytics, ads, login and notification helpers,
 * and starts a timer that sets up the ad and social libraries later. Many methods here read
 * activity or context without a null check, so they fail if called before init. The lifecycle
 * methods forward the host activity's events to the ad SDKs, the Flutter bridge and GameSpecific,
 * and keep the appPaused and isMovingToGame flags that the resume logic reads.
 */
package in.mellavo.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.adjust.sdk.Adjust;
import com.chartboost.sdk.Chartboost;
import com.facebook.CallbackManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.mopub.common.MoPub;
import com.tapjoy.Tapjoy;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import in.mellavo.GameSpecific;
import in.mellavo.common.amazon.PSAmazonAds;
import in.mellavo.common.experimental.AdIntelligence;
import in.mellavo.common.experimental.Speak;
import in.mellavo.common.flutter.FlutterBridge;
import in.mellavo.common.flutter.FlutterViewActivity;
import in.mellavo.common.mopub.PSMopubAds;

public class PSUtil {
    private static Context context;
    private static Activity activity;
    /**
     * Seconds timestamp of the last real connectivity query. Together with userIsNetworkConnected
     * it forms the cache that hasNetworkConnectivity reads; it starts at zero, so the first call
     * normally performs a real query.
     */
    private static long lastNetworkCheck;
    /**
     * Starts as true and is returned as-is while the cached check is still fresh.
     */
    private static boolean userIsNetworkConnected = true;

    public static final String FLUTTER_ROUTE_NAME = "psUtil";
    /**
     * Set true by onResume and false by onStop; isActualAppResume and isOnAnyAppActivity combine
     * it with FlutterViewActivity.isMovingToFlutter.
     */
    private static boolean isMovingToGame;
    /**
     * Delay in milliseconds for the deferred ad and social setup in init; setDelayedInitTime only
     * has an effect if called before init.
     */
    private static int delayedInitTime = 1500;
    private static boolean appPaused;

    /**
     * Created on first use by getmRequestQueue and reused afterwards.
     */
    private static RequestQueue mRequestQueue;

    public static String getAdjustId(){
        return Adjust.getAdid();
    }

    public static String getAdvertiserId(){
        String retval = "";
        try {
            // The library call blocks, so any failure (including no context or a call on the main
            // thread) is swallowed and the empty string is returned.
            retval = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch(Exception e) {}
        return retval;
    }

    public static String getAndroidId(){
        // Reads through activity with no null guard, unlike getDeviceId, which uses context and
        // returns "" when it is unset.
        String ANDROID_ID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.i("WordPlanet","Android id for user:" + ANDROID_ID);
        return ANDROID_ID;
    }

    public static boolean getAppPaused(){
        return appPaused;
    }

    public static String getBaseDirPath(){
        // The parent of the cache directory is the app's private data directory.
        return context.getCacheDir().getParent();
    }


    public static String getCacheDirPath(){
        return context.getCacheDir().getAbsolutePath();
    }

    public static String getFilesDirPath(){
        return context.getFilesDir().getAbsolutePath();
    }

    public static String getExternalBaseDirPath(){
        String retval = null;
        try {
            // getExternalCacheDir can return null when external storage is unavailable; the
            // resulting exception is swallowed and null is returned.
            retval = context.getExternalCacheDir().getParent();
        } catch(Exception e){}
        return retval;
    }

    public static String getDeviceId(){
        if (context==null){
            Log.i("WordPlanet","Context not set in getDeviceId");
            return "";
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceModel(){
        return Build.MODEL;
    }

    public static String getCountry(){
        if(activity == null) {
            Log.i("WordPlanet","Activity not set in getCountry");
            return "";
        }
        String countryCode = "";
        try {
            TelephonyManager tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
            // Comes from the SIM, so it can be empty with no SIM; any exception is logged and ""
            // is returned.
            countryCode = tm.getSimCountryIso();
        } catch(Exception e){
            Analytics.logException(e);
        }
        return countryCode;
    }

    public static String getOsVersion(){
        return Build.VERSION.RELEASE;
    }

    public static int getOsCode(){
        return Build.VERSION.SDK_INT;
    }

    public static String getCpuArch(){
        return Build.CPU_ABI;
    }

    public static int getDeviceHeight(){
        if(activity == null) {
            Log.i("WordPlanet","Activity not set in getDeviceHeight");
            return 0;
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    public static int getDeviceWidth(){
        if(activity == null) {
            Log.i("WordPlanet","Activity not set in getDeviceWidth");
            return 0;
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public static long getCurrentTimestamp(){
        // Integer division truncates, e.g. 12345 ms gives 12 s.
        return getCurrentTimestampMs()/1000;
    }

    public static long getCurrentTimestampMs(){
        return System.currentTimeMillis();
    }

    public static String getBuildVersion(){
        if(activity == null) {
            Log.i("WordPlanet","Activity not set in contactUs");
            return "0";
        }
        // Stays "0" if the package lookup throws, the same value returned when activity is
        // missing.
        String versionName = "0";
        try{
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(),0);

            versionName = pInfo.versionName;
        } catch(Exception e){}
        return versionName;
    }

    public static int getVersionCode() {
        if(context == null) {
            Log.i("WordPlanet","Context not set in getVersionCode");
            return 0;
        }
        // Stays 0 when the package lookup throws.
        int versionNumber = 0;
        try{
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);

            versionNumber = pInfo.versionCode;
        } catch(Exception e){}
        return versionNumber;
    }


    public static void setContext(Context c){
        context = c;
    }

    public static void setDelayedInitTime(int time){
        delayedInitTime = time;
    }

    public static boolean isOnline() {
        // Delegates to the cached check, so it can be up to NETWORK_CHECK_INTERVAL seconds stale.
        if(!PSUtil.hasNetworkConnectivity()) {
            return false;
        }
        return true;
    }


    public static void handleNotifClick(Bundle data)
    {
        GameSpecific.handleNotifClick(data);
    }


    public static boolean hasNetworkConnectivity() {
        long currentTS = PSUtil.getCurrentTimestamp();
        // Within the interval the cached answer is returned without touching the system service,
        // e.g. last check at 100 s and now 103 s returns the value from 100 s if the interval
        // exceeds 3.
        if(currentTS - lastNetworkCheck < PSConstants.NETWORK_CHECK_INTERVAL){
            return userIsNetworkConnected;
        }
        // Returns false without updating lastNetworkCheck, so the next call queries again instead
        // of caching the failure.
        if(context == null) {
            Log.i("WordPlanet","Context not set in hasNetworkConnectivity");
            return false;
        }
        lastNetworkCheck = currentTS;
        ConnectivityManager cm =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any non-null active network counts as connected; no further connection state is checked.
        if(cm.getActiveNetworkInfo() == null){
            userIsNetworkConnected = false;
        } else {
            userIsNetworkConnected = true;
        }
        return userIsNetworkConnected;
    }

    public static void init(Activity a) {
        // Both fields must be set first, because every helper below and the deferred timer read
        // them.
        activity = a;
        context = a;

        AdIntelligence.init(activity);

        Analytics.init(activity);
        Ads.setActivity(activity);
        Controller.setContext(activity);
        FacebookWrapper.setActivity(activity);
        Experiment.setContext(activity);
        Track.setContext(activity);
        User.setContext(activity);
        Speak.setActivity(activity);
        PSNotifs.init(activity);
        PSLogin.init(activity);
        PSRuntime.init(activity);

        // delay init of ad and social libraries
        new CountDownTimer(delayedInitTime, delayedInitTime) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                PSMopubAds.init(activity);
                FlutterBridge.setActivity(activity);
                Ads.initializeTapjoy();
                FacebookWrapper.get();
            }
        }.start();

        // A failure here is only printed, so init still reaches the device-info report.
        try {
           Experiment.get();
           Track.get();
         } catch (Exception e){
            e.printStackTrace();
        }

        // Runs last so width, height and country see the activity just stored; isOnline also
        // performs the first connectivity query.
        Analytics.setDeviceInfo(getCpuArch(), getDeviceWidth()+"", getDeviceHeight()+"", getDeviceModel(), getDeviceId(), getCountry(), isOnline()+"");
    }


    public static int getRandomIntInRange(int min, int max) {
        // Result is in [min, max): for min 3, max 7, a random value in [0,1) times 4 truncates to
        // 0..3, giving 3..6. When min equals max, min is returned.
        return min + (int) (Math.random() * (max - min));
    }

    // Return the number of seconds since system boot
    public static int getSystemUpTime() {
        // Uses the boot-relative clock, which keeps counting in deep sleep, truncated to whole
        // seconds.
        return (int) (SystemClock.elapsedRealtime() / 1000);
    }

    public static boolean isSoundPlayable() {
        // Stays true if the audio lookup throws; only silent and vibrate ringer modes make it
        // false.
        boolean retval = true;
        try {
            AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = audio.getRingerMode();
            if ((ringerMode == AudioManager.RINGER_MODE_SILENT )||(ringerMode == AudioManager.RINGER_MODE_VIBRATE)){
                retval = false;
            }
        } catch (Exception e)
        {
            Analytics.logException(e);
        }
        return retval;
    }

    public static boolean isTablet(){
        DisplayMetrics dm = new DisplayMetrics();
        // Uses densityDpi for both axes, a bucketed value, so the diagonal is an estimate.
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // For example, 1080x1920 at 420 dpi gives 2.57 and 4.57 inches, and a diagonal of 5.24
        // is below the 5.7 threshold.
        double x = (double) dm.widthPixels/dm.densityDpi;
        double y = (double) dm.heightPixels/dm.densityDpi;
        double screenInches = Math.sqrt(x*x+y*y);
        return screenInches >= 5.7;
    }


    // check if an application is installed
    public static boolean isAppInstalled(String packageName) {
        PackageManager mPm = context.getPackageManager();
        // The platform only lists packages this app is allowed to see, and the scan is linear over
        // that list.
        List<ApplicationInfo> pkgAppsList = mPm.getInstalledApplications(0);

        for (ApplicationInfo info : pkgAppsList) {
            if (info.packageName.equals(packageName)) return true;
        }
        return false;
    }

    // used for launching another app
    public static boolean launchAnotherGame(String pkg) {
        boolean retval = false;
        // Null when the package is not installed or has no launchable activity, in which case
        // false is returned without starting anything.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (launchIntent != null) {
            context.startActivity(launchIntent);
            retval = true;
        }
        return retval;
    }

    public static RequestQueue getmRequestQueue() {
        if (mRequestQueue == null) {
            // Built from the application context so the queue does not keep the activity alive;
            // HurlStack sends requests through HttpURLConnection.
            mRequestQueue = Volley.newRequestQueue(activity.getApplicationContext(),new HurlStack());
        }
        return mRequestQueue;
    }

    public static int getBatteryLevel() {
        int batteryLevel;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager bm = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
            // On API 21 and above the capacity property is already a percentage.
            batteryLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } else {
            // Registering a null receiver for the sticky battery broadcast just returns its last
            // intent without subscribing.
            Intent intent = new ContextWrapper(activity.getApplicationContext()).
                    registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // Scales level to a percentage, e.g. level 45 with scale 50 gives 4500 / 50 = 90.
            batteryLevel = (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100) / intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }

        return batteryLevel;
    }

    public static void handleNewIntent(Intent intent){
        Log.d("WordPlanet","Adjust log: the deeplinkg parameters: " + intent.getDataString());
        // Passes the deep-link URI to Adjust for attribution.
        Adjust.appWillOpenUrl(intent.getData(), context);
    }

    public static boolean isActualAppResume()
    {
        // Since onResume sets isMovingToGame before calling this, there the result is simply
        // whether a Flutter screen is not being opened.
        boolean retval = true;
        if(isMovingToGame && FlutterViewActivity.isMovingToFlutter){
            retval = false;
        }
        return retval;
    }

    public static boolean isOnAnyAppActivity()
    {
        return (isMovingToGame || FlutterViewActivity.isMovingToFlutter);
    }

//    Fundamental lifecycle methods - onResume, onCreate, onDestroy, onPause
    public static void onActivityResult(int requestCode, int resultCode, final Intent data){
        // GameSpecific gets the first chance. If it declines, the Facebook callback manager is
        // tried, then the speech branch, and PSLogin receives the result whenever neither
        // GameSpecific nor the speech branch set retVal.
        boolean retVal = GameSpecific.onActivityResult(requestCode,resultCode,data);
        CallbackManager callbackManager = FacebookWrapper.getCallbackManager();
        if (!retVal && (callbackManager == null || !callbackManager.onActivityResult(requestCode, resultCode, data))) {
            // Speech results are read when no callback manager exists or it declined the result.
            if (requestCode == PSConstants.REQ_CODE_SPEECH_INPUT && resultCode == Activity.RESULT_OK && data != null) {
                ArrayList<String> result =
                        data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // Only the first recognition hypothesis is logged; the list is not passed on.
                Log.i("WordPlanet", "Result of speech input:" + result.get(0));
                retVal = true;
            }
        }
        if (!retVal) {
            PSLogin.handleSignInResult(requestCode,resultCode,data);
        }
    }

    public static void onResume(){
        Log.d("WordPlanet", "activity resuming");
        // The flags change before isActualAppResume is checked, which relies on isMovingToGame
        // being true.
        appPaused = false;
        isMovingToGame = true;
        FlutterBridge.sendStateToFlutterModule(FLUTTER_ROUTE_NAME, "onResume");
        Chartboost.onResume(activity);
        MoPub.onResume(activity);
        if (isActualAppResume()) {
            // App-open analytics and the game's resume hook run only when isActualAppResume
            // reports a real return to the app.
            Analytics.setAppOpen();
            GameSpecific.onResume();
          }
        Analytics.sendReport("App resumed");
    }


    public static void onDestroy(){
        FlutterBridge.sendStateToFlutterModule(FLUTTER_ROUTE_NAME, "onDestroy");
        PSMopubAds.onDestroy();
        MoPub.onDestroy(activity);
        Chartboost.onDestroy(activity);
        PSAmazonAds.stopAds();
        GameSpecific.onDestroy();
    }

    public static void onStop(){
        // Cleared here so the next onResume sets it again; it marks whether the activity is
        // between a resume and a stop.
        isMovingToGame = false;
        FlutterBridge.sendStateToFlutterModule(FLUTTER_ROUTE_NAME, "onStop");
        Tapjoy.onActivityStop(activity);
        Chartboost.onStop(activity);
        MoPub.onStop(activity);
        PSAmazonAds.stopAds();
        GameSpecific.onStop();
    }

    public static void onStart(){
        Log.d("WordPlanet", "activity starting");
        FlutterBridge.sendStateToFlutterModule(FLUTTER_ROUTE_NAME, "onStart");
        MoPub.onStart(activity);
        Tapjoy.onActivityStart(activity);
        GameSpecific.onStart();
    }

    public static void onCreate(Bundle bundle) {
        MoPub.onCreate(activity);
        GameSpecific.onCreate();
    }


    public static void onRestart(Context context) {
        Log.d("WordPlanet","activity re-starting");
        // Either restarts the game or, when no restart is due, resets the recorded background time
        // to 0 before the other restart hooks run.
        if (GameSpecific.shouldGameRestart()){
            GameSpecific.restartGame(context);
        } else {
            GameSpecific.setActivityBackgroundTime(0);
        }
        // Uses the parameter context, which shadows the static field, for the GameSpecific calls.
        FlutterBridge.sendStateToFlutterModule(FLUTTER_ROUTE_NAME, "onRestart");
        MoPub.onRestart(activity);
        GameSpecific.onRestart(context);
    }

    public static void onPause(){
        appPaused = true;
        FlutterBridge.sendStateToFlutterModule(FLUTTER_ROUTE_NAME, "onPause");
        Chartboost.onPause(activity);
        MoPub.onPause(activity);
        GameSpecific.onPause();
        Analytics.sendReport("App paused");
    }

    public static void onBackPressed() {
        FlutterBridge.sendStateToFlutterModule(FLUTTER_ROUTE_NAME, "onBackPressed");
        MoPub.onBackPressed(activity);
        GameSpecific.onBackPressed();
    }


    public static void showAlert(final String title, final String msg) {
        // Skips when there is no activity or it is finishing, since a dialog cannot be shown on
        // it.
        if(activity == null || activity.isFinishing()) {
            Log.i("WordPlanet","Activity not set in showAlert");
            return;
        }
        Log.i("WordPlanet","Showing Alert " + title + msg);
        // Posted to the UI thread, so it may be called from any thread.
        activity.runOnUiThread( new Runnable() {
            public void run() {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setMessage(msg);
                alertDialog.setTitle(title);

                alertDialog.setCancelable(true); // dialog can be closed on back press
                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }});
                Dialog dialog = alertDialog.create();
                // Back press can still cancel it, but touches outside the dialog do not close it.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

            }
        });
    }

    public static void showMessage(String msg) {
        if(activity == null || activity.isFinishing()) {
            Log.i("WordPlanet","Activity not set in showMessage");
            return;
        }

        // Posted to the UI thread and centred on screen; the same finishing guard applies.
        activity.runOnUiThread(() -> {
            Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        });
    }

}
