/*
 * Routes ad requests from a game and its Flutter layer to separate handlers for interstitial,
 * rewarded and banner placements, and sends each ad event back to Dart. Banners go to either an
 * AdMob or a MoPub banner handler, chosen by PSAdmobBanners.areAdmobBannersEnabled(). init stores
 * the activity, builds a list of ad units ordered by sequence, starts the MoPub SDK and registers
 * an impression listener. Placement handlers are initialized only after two events have both
 * happened: the SDK has finished initializing and Dart has reported the computed unit IDs. Dart
 * calls arrive through handleDartCall, and replies go out as JSON tagged with the "mopub" route
 * through FlutterBridge. A consent choice from Dart is kept in a static flag, so a grant made
 * before the SDK is ready is applied later.
 */
package in.mellavo.common.mopub;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.GooglePlayServicesAdapterConfiguration;
import com.mopub.network.ImpressionListener;
import com.mopub.network.ImpressionsEmitter;

import app.codec.MethodCall;

import in.mellavo.AdsGameSpecific;
import in.mellavo.GameSpecific;
import in.mellavo.common.AdUnit;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;
import in.mellavo.common.admob.PSAdmobBanners;
import in.mellavo.common.amazon.PSAmazonAds;
import in.mellavo.common.flutter.FlutterBridge;
import in.mellavo.common.inMobi.InMobiAdapterConfiguration;
import in.mellavo.common.inMobi.InMobiGDPR;
import in.mellavo.common.smaato.PSSmaato;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PSMopubAds {

    /**
     * getMopubAdType() is matched against these values to pick a handler; the values 1 to 3 are
     * shared with the PS_AD_TYPE_* values below, which come from getPsAdType().
     */
    public static final int MOPUB_AD_TYPE_INTERSTITIAL = 1;
    public static final int MOPUB_AD_TYPE_BANNER = 2;
    public static final int MOPUB_AD_TYPE_REWARDED = 3;

    public static final int PS_AD_TYPE_INTERSTITIAL = 1;
    public static final int PS_AD_TYPE_BANNER = 2;
    public static final int PS_AD_TYPE_REWARDED = 3;
    /**
     * The only PS type with no MoPub counterpart; it marks banners drawn by Flutter, which the
     * MoPub banner path skips when loading, bidding and showing.
     */
    public static final int PS_AD_TYPE_BANNER_FLUTTER = 4;

    public static final String BANNER_PREFIX = "BANNER";
    public static final String BANNER_FLUTTER = "BANNER_FLUTTER";

    /**
     * Every outgoing message carries this route so that the Dart side can dispatch it to the
     * matching module.
     */
    private static final String FLUTTER_ROUTE_NAME = "mopub";

    /**
     * The same instance is kept so that onDestroy can remove exactly this listener from
     * ImpressionsEmitter.
     */
    private static ImpressionListener mImpressionListener;

    private static Activity activity;
    /**
     * mopubInitComplete and dartUnitsComputed together gate checkAndInitAdUnits; the SDK listener
     * sets the first, mopubDartUnitsComputed sets the second, and this class only ever sets them
     * to true.
     */
    private static Boolean mopubInitComplete = false;
    private static Boolean dartUnitsComputed = false;
    /**
     * Holds the latest consent choice from Dart; grantAllConsents reads it, so a grant requested
     * before SDK init takes effect when the units are initialized.
     */
    private static Boolean consentToBeGranted = false;
    /**
     * Indexed by AdUnit.getSequence(); updateAdUnits maps Dart's ID array onto it by position. It
     * stays null until initAdUnitSequence runs in init.
     */
    private static ArrayList<AdUnit> adUnitsInSequence;

    /**
     * Read by the tracking calls and the impression log; the screen parameters of showPlacement
     * and the other methods shadow this field and do not change it.
     */
    public static String screen = "";
    public static String puzzleInfo = "";

    /**
     * Builds the shared message envelope with route, action and tablet flag. A null adUnit leaves
     * out the "adUnit" key. A JSON exception is swallowed, so the caller gets whatever keys were
     * written before the failure.
     */
    public static JSONObject getBaseParamsForDartCall(String action, AdUnit adUnit){
        JSONObject retObj = new JSONObject();
        try {
            retObj.put("route", FLUTTER_ROUTE_NAME);
            retObj.put("action", action);
            retObj.put("isTablet", PSUtil.isTablet());
            if(adUnit != null){
                retObj.put("adUnit", adUnit.getJSONObject());
            }
        }catch(Exception e){}
        return retObj;
    }

    /**
     * Looks up the unit by placement name and does nothing for an unknown name. Otherwise it
     * records the switch, stores the new ID on the unit and hands the unit to its type's handler.
     */
    public static void updateMopubIdToUse(String adUnitName, String mopubIdToUse, String op){
        Log.i("WordPlanet", "mopub log: mopub priority - setting for ad unit:" + adUnitName + " - " + mopubIdToUse);
        AdUnit adUnit = getAdUnitForPlacementName(adUnitName);
        if(adUnit == null){
            Log.i("WordPlanet", "mopub log: mopub priority - no match found for adUnitName:" + adUnitName + " - " + mopubIdToUse);
            return;
        }

        // Runs before setAdUnitId, so the counter records the old ID from getAdUnitId() next to
        // the new mopubIdToUse.
        Track.trackCounter("ad_tracking", adUnit.getTrackP(), op, "0", adUnit.getAdUnitId(), adUnit.getTrackG(), mopubIdToUse, "", "");
        adUnit.setAdUnitId(mopubIdToUse);
        switch(adUnit.getMopubAdType()){
            case MOPUB_AD_TYPE_INTERSTITIAL:
                //PS_AD_TYPE_INTERSTITIAL
                PSMopubInterstitials.updateAdUnit(adUnit);
                break;
            case MOPUB_AD_TYPE_BANNER:
                //PS_AD_TYPE_BANNER PS_AD_TYPE_BANNER_FLUTTER
                if(PSAdmobBanners.areAdmobBannersEnabled()){
                    PSAdmobBanners.updateAdUnit(adUnit);
                }else {
                    PSMopubBanners.updateAdUnit(adUnit);
                }
                break;
            case MOPUB_AD_TYPE_REWARDED:
                //PS_AD_TYPE_REWARDED
                PSMopubRewardedVideos.updateAdUnit(adUnit);
                break;
            default:
                break;
        }
    }

    /**
     * Dart sends a JSON array of ID strings in sequence order. Element i goes to
     * adUnitsInSequence[i], so ["idA","idB"] gives idA to the unit with sequence 0 and idB to
     * sequence 1. Any exception, including a bad JSON string or an index past the list, ends the
     * loop in the catch. Units already updated keep their new IDs.
     */
    public static void updateAdUnits(String mopubIdsJson){
        try{
            JSONArray mopubIds = new JSONArray(mopubIdsJson);
            int length = mopubIds.length();
            for(int i= 0; i < length; i++){
                AdUnit adUnit = adUnitsInSequence.get(i);
                adUnit.setAdUnitId(mopubIds.getString(i));
                switch(adUnit.getMopubAdType()){
                    case MOPUB_AD_TYPE_INTERSTITIAL:
                        //PS_AD_TYPE_INTERSTITIAL
                        PSMopubInterstitials.updateAdUnit(adUnit);
                        break;
                    case MOPUB_AD_TYPE_BANNER:
                        //PS_AD_TYPE_BANNER PS_AD_TYPE_BANNER_FLUTTER
                        if(PSAdmobBanners.areAdmobBannersEnabled()){
                            PSAdmobBanners.updateAdUnit(adUnit);
                        }else {
                            PSMopubBanners.updateAdUnit(adUnit);
                        }
                        break;
                    case MOPUB_AD_TYPE_REWARDED:
                        //PS_AD_TYPE_REWARDED
                        PSMopubRewardedVideos.updateAdUnit(adUnit);
                        break;
                    default:
                        break;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            Log.i("WordPlanet", "mopub log: updateAdUnits - Unable to parse as json - " + mopubIdsJson);
        }
    }

    /**
     * Called both by the SDK listener and by mopubDartUnitsComputed, so whichever event arrives
     * second triggers the init. The work runs again on every call while both flags are true.
     * Consents are granted first, inside the UI-thread task, so the handlers initialize with
     * consent already applied when Dart granted it.
     */
    public static void checkAndInitAdUnits(){
        Log.i("WordPlanet", "mopub log: checkAndInitAdUnits " + dartUnitsComputed + " " + mopubInitComplete);
        if(dartUnitsComputed && mopubInitComplete){
            activity.runOnUiThread(() -> {
                grantAllConsents();

                PSMopubBanners.init();
                PSMopubInterstitials.init();
                PSMopubRewardedVideos.init();
            });
        }
    }

    /**
     * Merges the handler maps with later putAll calls overriding earlier ones on equal keys:
     * rewarded first, then interstitials, then the active banner backend. The merged units are
     * then placed into a list at their own sequence index.
     */
    private static void initAdUnitSequence(){
        HashMap<String,AdUnit> adUnits = new HashMap<>(PSMopubRewardedVideos.getAdUnitsMap());
        adUnits.putAll(PSMopubInterstitials.getAdUnitsMap());
        if(PSAdmobBanners.areAdmobBannersEnabled()){
            adUnits.putAll(PSAdmobBanners.getAdUnitsMap());
        }else {
            adUnits.putAll(PSMopubBanners.getAdUnitsMap());
        }

        Iterator<Map.Entry<String,AdUnit>> iter = adUnits.entrySet().iterator();
        int length = adUnits.size();
        adUnitsInSequence = new ArrayList<AdUnit>(length);
        // Pre-fill so each unit can be placed at its sequence index
        for(int i = 0; i < length; i++){
            adUnitsInSequence.add(AdUnit.createFromJSONStr(null));
        }
        // ArrayList.set throws if a sequence lies outside 0..size-1. With 3 units, the sequences
        // must be 0, 1 and 2. When two units share a sequence, the one iterated last wins, and
        // HashMap iteration order is unspecified.
        while (iter.hasNext()) {
            AdUnit adUnit = iter.next().getValue();
            adUnitsInSequence.set(adUnit.getSequence(), adUnit);
        }

    }

    /**
     * Rebuilds the merged map on every call, so it reflects the current contents of the handler
     * maps. A banner entry overrides an interstitial or rewarded entry with the same name. Returns
     * null when no handler knows the name.
     */
    public static AdUnit getAdUnitForPlacementName(String adUnitName){
        HashMap<String,AdUnit> adUnits = new HashMap<>(PSMopubRewardedVideos.getAdUnitsMap());
        adUnits.putAll(PSMopubInterstitials.getAdUnitsMap());
        if(PSAdmobBanners.areAdmobBannersEnabled()){
            adUnits.putAll(PSAdmobBanners.getAdUnitsMap());
        }else {
            adUnits.putAll(PSMopubBanners.getAdUnitsMap());
        }

        return adUnits.get(adUnitName);
    }

    /**
     * Asks rewarded, then interstitials, then the active banner backend, and stops at the first
     * non-null result. Here rewarded has priority on a clash, the reverse of the order used for
     * the name lookup.
     */
    public static AdUnit getAdUnitForAdUnitId(String adUnitId){
        AdUnit adUnit = PSMopubRewardedVideos.getAdUnitForAdUnitId(adUnitId);
        if(adUnit == null){
            adUnit = PSMopubInterstitials.getAdUnitForAdUnitId(adUnitId);
            if(adUnit == null){
                if(PSAdmobBanners.areAdmobBannersEnabled()){
                    adUnit = PSAdmobBanners.getAdUnitForAdUnitId(adUnitId);
                }else {
                    adUnit = PSMopubBanners.getAdUnitForAdUnitId(adUnitId);
                }
            }
        }
        return adUnit;
    }

    public static void updateForAdView(AdUnit adUnit){
        AdsGameSpecific.afterView(adUnit);
    }

    /**
     * Tells Dart that the unit's ad was clicked.
     */
    public static void updateForAdClick(AdUnit adUnit){
        JSONObject retObj = getBaseParamsForDartCall("updateForAdClick", adUnit);
        FlutterBridge.sendDataToFlutterModule(retObj.toString(), false);
    }

    /**
     * The priority is the ad group priority from the impression data. When the impression's ad
     * unit ID matched no unit, adUnit is null and the message has no "adUnit" key.
     */
    public static void updateAdUnitAfterImpression(int priority, AdUnit adUnit){
        JSONObject retObj = getBaseParamsForDartCall("updateAdUnitAfterImpression", adUnit);
        try {
            retObj.put("priority", priority);
        }catch(Exception e){}
        FlutterBridge.sendDataToFlutterModule(retObj.toString(), false);
        AdsGameSpecific.afterImpression(adUnit);
    }

    /**
     * Unlike the two load and status methods below, a null unit stops here after the debug
     * counter, and nothing is sent to Dart.
     */
    public static void updatePlacementBidStatus(AdUnit adUnit, boolean didBid, long expireTimestamp){
        if(adUnit == null) {
            Track.trackCounter("debug", "ad_tracking", "bid_status", "" + didBid, "ad_unit_null", "", "", "", "");
            return;
        }
        JSONObject retObj = getBaseParamsForDartCall("updatePlacementBidStatus", adUnit);
        try {
            retObj.put("success", didBid);
            // The expiry is a long timestamp and goes to Dart as "expireTimestamp".
            retObj.put("expireTimestamp", expireTimestamp);
        }catch(Exception e){}
        FlutterBridge.sendDataToFlutterModule(retObj.toString(), false);
    }

    public static void updatePlacementLoadStatus(boolean isSuccess, AdUnit adUnit){
        if(adUnit == null) {
            Track.trackCounter("debug", "ad_tracking", "placement_load_status", "" + isSuccess, "ad_unit_null", "", "", "", "");
        }
        JSONObject retObj = getBaseParamsForDartCall("updatePlacementLoadStatus", adUnit);
        try {
            retObj.put("success", isSuccess);
        }catch(Exception e){}
        // Only names already present as keys are reset, so this call never adds an entry. The
        // forced flag is cleared before the game hook and Dart learn the outcome.
        if(adUnit != null && AdsGameSpecific.adLoadForced.containsKey(adUnit.getName())){
            AdsGameSpecific.adLoadForced.put(adUnit.getName(), false);
        }
        AdsGameSpecific.updatePlacementLoadStatus(isSuccess, adUnit);
        FlutterBridge.sendDataToFlutterModule(retObj.toString(), false);
    }

    /**
     * Reports a close flag and a count for the unit. A null unit is counted for debugging and
     * still sent, without its "adUnit" key.
     */
    public static void updatePlacementStatus(boolean isClosed, int count, AdUnit adUnit){
        if(adUnit == null) {
            Track.trackCounter("debug", "ad_tracking", "placement_status", "" + isClosed, "ad_unit_null", "", "", "", "");
        }
        JSONObject retObj = getBaseParamsForDartCall("updatePlacementStatus", adUnit);
        try {
            retObj.put("close", isClosed);
            retObj.put("count", count);
        }catch(Exception e){}
        FlutterBridge.sendDataToFlutterModule(retObj.toString(), false);
    }

    /**
     * When reached from handleDartCall, the unit is the object parsed from Dart's JSON, not an
     * entry taken from the handler maps, and it goes to the handler as is.
     */
    public static void updateAdUnitIdToUse(AdUnit adUnit){
        switch(adUnit.getMopubAdType()){
            case MOPUB_AD_TYPE_INTERSTITIAL:
                //PS_AD_TYPE_INTERSTITIAL
                PSMopubInterstitials.updateAdUnit(adUnit);
                break;
            case MOPUB_AD_TYPE_BANNER:
                //PS_AD_TYPE_BANNER PS_AD_TYPE_BANNER_FLUTTER
                if(PSAdmobBanners.areAdmobBannersEnabled()){
                    PSAdmobBanners.updateAdUnit(adUnit);
                }else {
                    PSMopubBanners.updateAdUnit(adUnit);
                }
                break;
            case MOPUB_AD_TYPE_REWARDED:
                //PS_AD_TYPE_REWARDED
                PSMopubRewardedVideos.updateAdUnit(adUnit);
                break;
            default:
                break;
        }
    }

    /**
     * Sent with no ad unit; the first-session flag travels as "reset" and the ads variant as
     * "variant".
     */
    public static void updateSessionInfo(boolean isFirstSession, int adsVariant){
        Log.i("WordPlanet", "mopub log: updateSessionInfo " + isFirstSession + " - " + adsVariant);
        JSONObject retObj = getBaseParamsForDartCall("updateSessionInfo", null);
        try {
            retObj.put("reset", isFirstSession);
            retObj.put("variant", adsVariant);
        }catch(Exception e){}
        FlutterBridge.sendDataToFlutterModule(retObj.toString(), false);
    }

    /**
     * Counter fields in order: the category, the unit's track P value, op, the current screen, the
     * online state as a string, the track G value and the unit's current ad unit ID.
     */
    public static void sendAdTrackingWithAdUnitId(AdUnit adUnit, String op){
        if(adUnit == null) {
            Log.i("WordPlanet", "mopub log: BAD LOGIC - adUnit match failed in tracking");
            return;
        }
        Track.trackCounter("ad_tracking",adUnit.getTrackP(), op, screen, "" + PSUtil.isOnline(), adUnit.getTrackG(), adUnit.getAdUnitId(), "", "");
    }

    /**
     * Same fields as sendAdTrackingWithAdUnitId, but filed under the "debug" category.
     */
    public static void sendDebugAdTrackingWithAdUnitId(AdUnit adUnit, String op){
        if(adUnit == null) {
            Log.i("WordPlanet", "mopub log: BAD LOGIC - adUnit match failed in tracking");
            return;
        }
        Track.trackCounter("debug",adUnit.getTrackP(), op, screen, "" + PSUtil.isOnline() , adUnit.getTrackG(), adUnit.getAdUnitId(), "", "");
    }


    /*
     * Native to Native Methods
     */

    public static void init(Activity mActivity) {
        // The activity is stored and passed to every handler before the maps are read.
        // initAdUnitSequence takes its snapshot of the handler maps at this point, so units added
        // to them later are missing from the sequence list.
        activity = mActivity;
        PSAdmobBanners.setActivity(mActivity);
        PSMopubBanners.setActivity(mActivity);
        PSMopubInterstitials.setActivity(mActivity);
        PSMopubRewardedVideos.setActivity(mActivity);
        AdsGameSpecific.initAdUnitMaps();
        initAdUnitSequence();

        String mopubID = "YOUR_MOPUB_AD_UNIT_ID";

        HashMap<String, String> gpsAdapterConfigurationHashMap = new HashMap<>();
        gpsAdapterConfigurationHashMap.put("npa", "0");

        SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(mopubID)
                .withMediatedNetworkConfiguration(InMobiAdapterConfiguration.class.getName(), new HashMap<String, String>())
                .withAdditionalNetwork(InMobiAdapterConfiguration.class.getName())
                .withMediatedNetworkConfiguration(GooglePlayServicesAdapterConfiguration.class.getName(), gpsAdapterConfigurationHashMap)
                .withLegitimateInterestAllowed(true)
                .build();
        // Initialization is asynchronous. The listener sets mopubInitComplete when it finishes,
        // and Amazon init below starts right away without waiting for it.
        MoPub.initializeSdk(activity, sdkConfiguration ,initMopubSdkListener());

        PSAmazonAds.init(activity);

        // Null impression data is ignored. Otherwise the listener records a counter and maps
        // MoPub's ad unit ID back to an AdUnit, which can be null. It then tells Dart, reports
        // revenue to Adjust and logs a Firebase event. Any exception skips the remaining steps of
        // that impression and is printed.
        mImpressionListener = (adUnitId, impressionData) -> {
            if(impressionData == null){
                return;
            }
            try {
                Track.trackCounter("mopub_ilrd", impressionData.getAdGroupId(), impressionData.getAdGroupName(), impressionData.getAdUnitName(), impressionData.getAdGroupPriority() + "-" + impressionData.getPrecision(), screen, "" + impressionData.getPublisherRevenue(), "", "");
                AdUnit adUnit = getAdUnitForAdUnitId(impressionData.getAdUnitId());
                updateAdUnitAfterImpression(impressionData.getAdGroupPriority(), adUnit );

                JSONObject jsonImpressionData = impressionData.getJsonRepresentation();
                Adjust.trackAdRevenue("mopub", jsonImpressionData);

                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
                Bundle bundle = new Bundle();
                bundle.putString("adunit_id", impressionData.getAdUnitId());
                bundle.putString("adunit_name", impressionData.getAdUnitName());
                bundle.putString("currency", impressionData.getCurrency());
                // Firebase receives the revenue as text, built by string concatenation of the
                // numeric value.
                bundle.putString("publisher_revenue", "" + impressionData.getPublisherRevenue());
                bundle.putString("network_name", impressionData.getNetworkName());
                bundle.putString("precision", impressionData.getPrecision());
                firebaseAnalytics.logEvent("ad_impression_shown", bundle);

                Log.d("WordPlanet", "mopub log: impression data received:" + impressionData.getAdGroupId() + " - " + impressionData.getAdGroupName() + " - " + impressionData.getAdUnitName() + " - " + impressionData.getAdGroupPriority() + "-" + impressionData.getPrecision() + " - " + screen + " - " + impressionData.getPublisherRevenue());
            }catch (Exception e){
                e.printStackTrace();
            }

        };
        // Registered at the end of init and removed again in onDestroy.
        ImpressionsEmitter.addListener(mImpressionListener);

    }

    /**
     * Each call returns a new listener. The flag is set before checkAndInitAdUnits so that the
     * gate sees the completed SDK.
     */
    public static SdkInitializationListener initMopubSdkListener() {
        return () -> {
            Log.d("WordPlanet", "mopub log: Ad SDK initialization finished");
            mopubInitComplete = true;
            checkAndInitAdUnits();
        };
    }

    /**
     * Only the exact text "true" counts as a denial; "TRUE", "false" or any other value leads to a
     * grant. The method always returns true, and that value becomes handleDartCall's result.
     */
    private static boolean updateCurrentConsentStatusFromDart(String playerChosenDeniedStr, String privacyType){
        Log.d("WordPlanet", "CCPA: DATA_PRIVACY: CONSENT: got call from dart to native: " + playerChosenDeniedStr + ":" + privacyType);
        boolean isDeniedByPlayer = playerChosenDeniedStr.equals("true") ? true : false;
        if(isDeniedByPlayer){
            revokeMopubConsent();
        }else{
            grantMopubConsent();
        }
        GameSpecific.updateUserChosenConsentStatusToGame(isDeniedByPlayer, privacyType);
        return true;
    }

    /**
     * The null check and reset make a second call a no-op.
     */
    public static void onDestroy() {
        if (PSMopubAds.mImpressionListener != null) {
            ImpressionsEmitter.removeListener(PSMopubAds.mImpressionListener);
            PSMopubAds.mImpressionListener = null;
        }
    }

    public static void shouldShowFlutterBanner(boolean shouldShow){
        PSMopubBanners.setShouldShowFlutterBanner(shouldShow);
    }

    /**
     * Clears the flag first so that a later checkAndInitAdUnits cannot re-grant consent. Unlike a
     * grant, the revoke is applied right away without waiting for SDK init.
     */
    private static void revokeMopubConsent(){
        Log.d("WordPlanet", "CCPA: DATA_PRIVACY: CONSENT: got call to revoke consent: ");
        consentToBeGranted = false;
        revokeConsent();
        PSSmaato.revokeConsent();
        PSAmazonAds.revokeAPSConsent();
    }

    /**
     * Records the grant. If the SDK is not ready yet, checkAndInitAdUnits applies it later through
     * grantAllConsents.
     */
    public static void grantMopubConsent(){
        Log.d("WordPlanet", "CCPA: DATA_PRIVACY: CONSENT: going to call grant consent: ");
        consentToBeGranted = true;
        if(mopubInitComplete){
            grantAllConsents();
        }
    }

    /**
     * Does nothing unless the latest choice from Dart was a grant, so a revoke that came in
     * between cancels a pending grant.
     */
    private static void grantAllConsents() {
        if(!consentToBeGranted){
            return;
        }
        grantConsent();
        PSAmazonAds.grantConsent();
        PSSmaato.grantConsent();
    }

    /**
     * MoPub and InMobi consent are revoked only while MoPub reports it can collect personal data.
     * The resulting status goes to the game and to Dart in every case.
     */
    public static void revokeConsent(){
        PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();
        personalInfoManager.getConsentData();
        if(MoPub.canCollectPersonalInformation()){
            Log.d("WordPlanet", "CCPA: DATA_PRIVACY: CONSENT: going to call revoke consent: ");
            personalInfoManager.revokeConsent();
            InMobiGDPR.revokeConsent();
        }
        updateCurrentConsentStatus(MoPub.canCollectPersonalInformation());
    }

    /**
     * The grant happens only when collection is currently off and MoPub says a consent dialog
     * should be shown. Otherwise nothing changes, and the current status is still reported.
     */
    public static void grantConsent(){
        Log.d("WordPlanet", "CCPA: DATA_PRIVACY: CONSENT: grant consent getting called on native");
        PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();
        personalInfoManager.getConsentData();
        if(!MoPub.canCollectPersonalInformation()){
            if(personalInfoManager.shouldShowConsentDialog()){
                personalInfoManager.grantConsent();
                InMobiGDPR.grantConsent();
            }
        }
        updateCurrentConsentStatus(MoPub.canCollectPersonalInformation());
    }

    /**
     * The status goes out as the string "true" or "false". This message is built without
     * getBaseParamsForDartCall, so it has no "isTablet" key.
     */
    private static void updateCurrentConsentStatus(boolean isConsentGiven){
        GameSpecific.updateCurrentConsentStatusToGame(isConsentGiven);
        JSONObject retObj = new JSONObject();
        try {
            retObj.put("route", FLUTTER_ROUTE_NAME);
            retObj.put("action", "updateConsentStatus");
            retObj.put("status", "" + isConsentGiven);
        }catch(Exception e){}
        FlutterBridge.sendDataToFlutterModule(retObj.toString(), false);
    }

    /**
     * Names are separated by colons and checked left to right. The loop returns at the first
     * available one, so "a:b" checks b only when a is unavailable.
     */
    public static boolean isAnyPlacementAvailable(String adUnitNamesStr){
        String[] adUnitNames = adUnitNamesStr.split(":");
        for(int i = 0; i < adUnitNames.length; i++){
            if(isPlacementAvailable(adUnitNames[i]) == true){
                return true;
            }
        }
        return false;
    }

    /**
     * Banners count as available without any load check. Unknown names, and types other than the
     * three handled ones, give false.
     */
    public static boolean isPlacementAvailable(String adUnitName){
        boolean retVal = false;
        AdUnit adUnit = getAdUnitForPlacementName(adUnitName);
        if(adUnit == null){
            return false;
        }
        switch(adUnit.getMopubAdType()){
            case MOPUB_AD_TYPE_INTERSTITIAL:
                //PS_AD_TYPE_INTERSTITIAL
                retVal = PSMopubInterstitials.isPlacementAvailable(adUnitName);
                break;
            case MOPUB_AD_TYPE_BANNER:
                //PS_AD_TYPE_BANNER PS_AD_TYPE_BANNER_FLUTTER
                retVal = true;
                break;
            case MOPUB_AD_TYPE_REWARDED:
                //PS_AD_TYPE_REWARDED
                retVal = PSMopubRewardedVideos.isPlacementAvailable(adUnitName);
                break;
            default:
                break;
        }

        return retVal;
    }

    /**
     * Only interstitials and rewarded ads track a playing state; any other type reports false.
     */
    public static boolean isPlacementPlaying(int mopubAdType){
        boolean retVal = false;
        switch(mopubAdType){
            case MOPUB_AD_TYPE_INTERSTITIAL:
                //PS_AD_TYPE_INTERSTITIAL
                retVal = PSMopubInterstitials.getIsPlacementPlaying();
                break;
            case MOPUB_AD_TYPE_REWARDED:
                //PS_AD_TYPE_REWARDED
                retVal = PSMopubRewardedVideos.getIsPlacementPlaying();
                break;
            default:
                break;
        }

        return retVal;
    }

    /**
     * Interstitial and rewarded loads get the unit itself. The banner backends' load() takes no
     * unit, so a banner name only starts a load of whatever that backend manages.
     */
    public static void loadAdForPlacement(String adUnitName){
        AdUnit adUnit = getAdUnitForPlacementName(adUnitName);
        if(adUnit == null){
            return;
        }

        switch(adUnit.getMopubAdType()){
            case MOPUB_AD_TYPE_INTERSTITIAL:
                PSMopubInterstitials.loadAdForPlacement(adUnit);
                break;
            case MOPUB_AD_TYPE_BANNER:
                // Flutter banners are never loaded natively through MoPub. Only native banners go
                // to the active banner backend.
                if(adUnit.getPsAdType() == PS_AD_TYPE_BANNER_FLUTTER ){
                    break;
                }

                if(PSAdmobBanners.areAdmobBannersEnabled()){
                    PSAdmobBanners.load();
                }else {
                    PSMopubBanners.load();
                }
                break;
            case MOPUB_AD_TYPE_REWARDED:
                PSMopubRewardedVideos.loadAdForPlacement(adUnit);
                break;
            default:
                break;
        }
    }

    /**
     * Each colon-separated name is loaded in order. Unknown names are skipped silently by
     * loadAdForPlacement.
     */
    public static void loadAdForPlacements(String adUnitNamesStr){
        String[] adUnitNames = adUnitNamesStr.split(":");
        for(int i = 0; i < adUnitNames.length; i++){
            loadAdForPlacement(adUnitNames[i]);
        }
    }

    /**
     * Passes psAdType through to the handler's getBids and returns its result. The Flutter-banner
     * check applies only on the MoPub banner path; the AdMob path receives the Flutter type
     * unchanged.
     */
    public static boolean loadMopubAdType(int mopubAdType, int psAdType){
        switch(mopubAdType){
            case MOPUB_AD_TYPE_INTERSTITIAL:
                //PS_AD_TYPE_INTERSTITIAL
                return PSMopubInterstitials.getBids(psAdType);
            case MOPUB_AD_TYPE_BANNER:
                //PS_AD_TYPE_BANNER PS_AD_TYPE_BANNER_FLUTTER
                if(PSAdmobBanners.areAdmobBannersEnabled()){
                    return PSAdmobBanners.getBids(psAdType);
                }else {
                    if (psAdType == PS_AD_TYPE_BANNER_FLUTTER) {
                        return false;
                    }else {
                        return PSMopubBanners.getBids(psAdType);
                    }
                }
            case MOPUB_AD_TYPE_REWARDED:
                //PS_AD_TYPE_REWARDED
                return PSMopubRewardedVideos.getBids(psAdType);
            default:
                break;
        }
        return false;
    }

    /**
     * Tries each available placement in order and moves on when a show fails. With "a:b", if a is
     * available but not shown, b is tried next.
     */
    public static boolean showAnyPlacementAvailable(String adUnitNamesStr, String screen, String puzzleInfo){
        String[] adUnitNames = adUnitNamesStr.split(":");
        for(int i = 0; i < adUnitNames.length; i++){
            if(isPlacementAvailable(adUnitNames[i]) == true){
                boolean adShown = showPlacement(adUnitNames[i], screen, puzzleInfo);
                if(adShown){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Interstitials and rewarded ads are shown by name. The AdMob banner result is returned
     * directly. On the MoPub path, a Flutter banner is left alone and gives false.
     */
    public static boolean showPlacement(String adUnitName, String screen, String puzzleInfo){
        boolean adShown = false;
        AdUnit adUnit = getAdUnitForPlacementName(adUnitName);
        if(adUnit == null){
            return false;
        }

        switch(adUnit.getMopubAdType()){
            case MOPUB_AD_TYPE_INTERSTITIAL:
                adShown = PSMopubInterstitials.showPlacement(adUnitName, screen, puzzleInfo);
                break;
            case MOPUB_AD_TYPE_BANNER:
                if(PSAdmobBanners.areAdmobBannersEnabled()){
                    return PSAdmobBanners.showPlacement(screen, puzzleInfo);
                }else {
                    if (adUnit.getPsAdType() == PS_AD_TYPE_BANNER_FLUTTER) {
                        break;
                    }

                    adShown = PSMopubBanners.showPlacement(screen, puzzleInfo);
                }
                break;
            case MOPUB_AD_TYPE_REWARDED:
                adShown = PSMopubRewardedVideos.showPlacement(adUnitName, screen, puzzleInfo);
                break;
            default:
                break;
        }
        return adShown;
    }

    /**
     * For an unknown name, the active banner backend is still told not to show its placement
     * before false is returned. Only banners can be hidden here; other types give false.
     */
    public static boolean hidePlacement(String adUnitName, String screen, String puzzleInfo){
        boolean adHidden = false;
        AdUnit adUnit = getAdUnitForPlacementName(adUnitName);
        if(adUnit == null){
            if(PSAdmobBanners.areAdmobBannersEnabled()){
                PSAdmobBanners.setShouldShowPlacement(false);
            }else {
                PSMopubBanners.setShouldShowPlacement(false);
            }
            return false;
        }
        switch(adUnit.getMopubAdType()){
            case MOPUB_AD_TYPE_BANNER:
                if(PSAdmobBanners.areAdmobBannersEnabled()){
                    return PSAdmobBanners.hidePlacement(screen, puzzleInfo);
                }else {
                    if (adUnit.getPsAdType() == PS_AD_TYPE_BANNER_FLUTTER) {
                        break;
                    }

                    adHidden = PSMopubBanners.hidePlacement(screen, puzzleInfo);
                }
                break;
            default:
                break;
        }
        return adHidden;
    }


    /*
     * Dart to Native Methods
     */

    public static boolean handleDartCall(MethodCall methodCall){
        // The action arrives under "a", and "adUnit" is parsed on every call, even for actions
        // that do not use it. Numeric arguments arrive as strings and go through Integer.parseInt.
        // An unknown action returns false; actions without a result of their own return true.
        String actionKey = methodCall.argument("a");
        String adUnitStr = methodCall.argument("adUnit");
        Log.i("WordPlanet", "mopub log: handle Dart Call - adUnit:" + adUnitStr);

        AdUnit adUnit = AdUnit.createFromJSONStr(adUnitStr);
        boolean retVal = true;
        switch(actionKey){
            case "unitsComputed":
                mopubDartUnitsComputed(methodCall.argument("adUnits"));
                break;
            case "configLoaded":
                mopubDartConfigLoaded();
                break;
            case "loadMopubAdType":
                String mopubAdTypeToLoad = methodCall.argument("mType");
                // Passes 0 as the PS type, which matches none of the PS_AD_TYPE_* values, so the
                // Flutter-banner checks in loadMopubAdType never match.
                retVal = loadMopubAdType(Integer.parseInt(mopubAdTypeToLoad), 0);
                break;
            case "loadPSAdType":
                String mopubAdType = methodCall.argument("mType");
                String psAdType = methodCall.argument("pType");
                retVal = loadMopubAdType(Integer.parseInt(mopubAdType), Integer.parseInt(psAdType));
                break;
            case "updateMopubConsentStatus":
                String isOptedOut = methodCall.argument("optedOut");
                String privacyType = methodCall.argument("optReason");
                retVal = updateCurrentConsentStatusFromDart(isOptedOut, privacyType);
                break;
            case "updateAdUnitIdToUse":
                updateAdUnitIdToUse(adUnit);
                break;
            case "isPlacementAvailable":
                retVal = isPlacementAvailable(adUnit.getName());
                break;
            case "isPlacementPlaying":
                retVal = isPlacementPlaying(adUnit.getMopubAdType());
                break;
            // A plain retry clears the forced flag, but only for names that already have an entry.
            // "load_retry" is recorded only when the load call returns true.
            case "retryAdLoad":
                if(AdsGameSpecific.adLoadForced.containsKey(adUnit.getName())){
                    AdsGameSpecific.adLoadForced.put(adUnit.getName(), false);
                }
                retVal = loadMopubAdType(adUnit.getMopubAdType(),adUnit.getPsAdType());
                if(retVal){
                    sendAdTrackingWithAdUnitId(adUnit, "load_retry");
                }
                break;
            case "retryAdLoadForced":
                // Same as retryAdLoad, except that the forced flag is set to true before the load.
                if(AdsGameSpecific.adLoadForced.containsKey(adUnit.getName())){
                    AdsGameSpecific.adLoadForced.put(adUnit.getName(), true);
                }
                retVal = loadMopubAdType(adUnit.getMopubAdType(),adUnit.getPsAdType());
                if(retVal){
                    sendAdTrackingWithAdUnitId(adUnit, "load_retry");
                }
                break;
            default:
                retVal = false;
                break;
        }

        return retVal;
    }

    /**
     * The Dart IDs are applied before the flag is set, so the handler init triggered by
     * checkAndInitAdUnits sees them. The flag is set even when updateAdUnits fails, because that
     * method catches its own exceptions.
     */
    public static void mopubDartUnitsComputed(String mopubIds){
        Log.i("WordPlanet", "mopub log: mopubDartUnitsComputed - " + mopubIds);
        updateAdUnits(mopubIds);
        dartUnitsComputed = true;
        checkAndInitAdUnits();
    }

    public static void mopubDartConfigLoaded(){
        Log.i("WordPlanet", "mopub log: mopubDartConfigLoaded");
        AdsGameSpecific.mopubDartConfigLoaded();
    }


    /**
     * Only interstitials have a retry count reset here; every other type is ignored.
     */
    public static void resetRetryCount(int mopubAdType){
        switch(mopubAdType){
            case MOPUB_AD_TYPE_INTERSTITIAL:
                //PS_AD_TYPE_INTERSTITIAL
                PSMopubInterstitials.resetRetryCount();
                break;
            default:
                break;
        }
    }


 }
