/*
 * Keeps one MoPub interstitial per ad unit id, starts loads on request, shows ads by placement
 * name, and maps SDK callbacks back to their AdUnit for tracking, rewards and dismiss handling.
 * Units are registered with initAdUnit, then init builds their interstitials and reports
 * completion to Flutter. setActivity must come first, because interstitials are built with the
 * activity and loads and shows run on its UI thread. A per-type count of loads in flight is raised
 * in checkAndLoad and lowered in onLoaded and onFailed, and it gates getBids, load and
 * loadAdForPlacement.
 */
package in.mellavo.common.mopub;

import android.app.Activity;
import android.util.Log;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import in.mellavo.AdsGameSpecific;
import in.mellavo.common.AdUnit;
import in.mellavo.common.Experiment;
import in.mellavo.common.Track;
import in.mellavo.common.amazon.PSAmazonInterstitialAds;
import in.mellavo.common.flutter.FlutterBridge;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PSMopubInterstitials {
    /**
     * True from onShown until onDismissed; while set, checkAndLoad starts no load.
     */
    private static boolean isPlacementPlaying = false;
    /**
     * Set at the end of init; until then loadAdForPlacement and updateAdUnit do nothing.
     */
    private static boolean isInitDone; 
    /**
     * Keyed by ad unit id; callbacks find their unit by searching this map for the instance they
     * received.
     */
    private static HashMap<String, MoPubInterstitial> mopubInterstitials = new HashMap<String, MoPubInterstitial>();
    private static HashMap<String, String> adUnitToPlacement = new HashMap<String, String>();
    private static HashMap<String, AdUnit> adUnitsMap = new HashMap<String, AdUnit>();
    /**
     * Placement name to a flag that makes the next request rebuild the interstitial first;
     * updateAdUnit sets it while a load of that type is in flight.
     */
    private static HashMap<String, Boolean> updateInterstitials = new HashMap<>();
    private static Activity activity; 
    /**
     * Loads in flight per psAdType value, indexed directly by getPsAdType. Index 0 is not a real
     * type: getBids treats 0 as "all types".
     */
    private static int [] loadInProgressCount = new int [4];
    private static String keywords = null; 
    private static Map<String, Object> localExtras = null;
    
    /**
     * Returns false without loading while an ad is playing, or when the unit already holds a ready
     * ad and no forced load is flagged for its name. Otherwise it returns true as soon as the
     * request is posted, before it runs. The interstitial for this id must already exist from init
     * unless an ad is playing.
     */
    public static boolean checkAndLoad(AdUnit adUnit) {
        Log.d("WordPlanet", "mopub log: interstitial: is loading "+adUnit.getAdUnitId());
        MoPubInterstitial mps = mopubInterstitials.get(adUnit.getAdUnitId());
        if(getIsPlacementPlaying() || (mps.isReady() && !AdsGameSpecific.adLoadForced.get(adUnit.getName()))) {
            Log.d("WordPlanet", "mopub log: interstitial: not loading - playing or present:"+adUnit + " - "+getIsPlacementPlaying());
            return false;
        } else {
            // Raised before posting, so getBids and load see the load as in flight at once;
            // onLoaded or onFailed lowers it again.
            loadInProgressCount[adUnit.getPsAdType()]++;
            PSMopubAds.sendDebugAdTrackingWithAdUnitId(adUnit, loadInProgressCount[adUnit.getPsAdType()]+""); //debug
            activity.runOnUiThread(() -> {
                String placementName = adUnit.getName();
                // The deferred rebuild from updateAdUnit runs here, on the UI thread, just before
                // the next request.
                if (updateInterstitials.containsKey(placementName) && updateInterstitials.get(placementName)){
                    initAdUnitHelper(adUnit);
                }
                // Read again instead of reusing mps, because initAdUnitHelper may just have
                // replaced the map entry.
                MoPubInterstitial interstitial = mopubInterstitials.get(adUnit.getAdUnitId());
                if ((keywords!=null) && PSAmazonInterstitialAds.shouldSetKeywordsForInterstitialAdUnit(adUnit)) {
                    interstitial.setKeywords(keywords);
                    keywords = ""; // keywords are used for one request only
                }
                if (localExtras!=null) {
                    interstitial.setLocalExtras(localExtras);
                }
                interstitial.load();
                PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "request");
            });
        }
        return true;
    }
    
    /**
     * Resolves id to placement name, then name to AdUnit; an id that was never stored gives null.
     */
    public static AdUnit getAdUnitForAdUnitId(String adUnitId) {
        try {
            String name = adUnitToPlacement.get(adUnitId);
            return adUnitsMap.get(name);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Linear search comparing instances with equals. An interstitial replaced by initAdUnitHelper
     * is no longer in the map and gives null.
     */
    private static AdUnit getAdUnitForInterstitial(MoPubInterstitial interstitial) {
            try {
                for(Map.Entry<String, MoPubInterstitial> entry : mopubInterstitials.entrySet()) {
                    if(entry.getValue().equals(interstitial)) {
                        return getAdUnitForAdUnitId(entry.getKey());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        return null;
    }
    
    public static HashMap<String, AdUnit> getAdUnitsMap() {
        return adUnitsMap;
    }
    
    /**
     * With psAdType 0, the request is refused while any type has a load in flight. For other
     * types, only that type's count is checked. For example, counts {0,1,0,0} refuse getBids(0)
     * but allow getBids(2). Interstitial requests go through Amazon bidding when it is enabled;
     * all others call load directly.
     */
    public static boolean getBids(int psAdType) {
        int totalLoadInProgressCount = getTotalLoadInProgress();
        if (psAdType == 0 && (totalLoadInProgressCount > 0)) {
            Log.i("WordPlanet", "mopub log: interstitial: load already in progress:" + totalLoadInProgressCount);
            return false;
        }
        if (loadInProgressCount[psAdType] > 0) {
            Log.i("WordPlanet", "mopub log: interstitial: load already in progress - for psAdType:" + psAdType + " - " + loadInProgressCount[psAdType]);
            return false;
        }
        if (PSAmazonInterstitialAds.isAmazonInterstitialBidsEnabled() && (psAdType == PSMopubAds.PS_AD_TYPE_INTERSTITIAL)) {
            PSAmazonInterstitialAds.getAmazonInterstitialBids(psAdType);
        } else {
            load(psAdType);
        }
        return true;
    }

    public static boolean getIsPlacementPlaying() {
        return isPlacementPlaying;
    }
    
    /**
     * An unknown placement name makes adUnit null; the resulting exception is caught and null is
     * returned.
     */
    private static MoPubInterstitial getObjectForPlacementName(String placementName) {
        try {
            AdUnit adUnit = adUnitsMap.get(placementName);
            return mopubInterstitials.get(adUnit.getAdUnitId());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static int getTotalLoadInProgress() {
        int totalLoadInProgressCount = 0;
        for (int i = 0; i < loadInProgressCount.length; i++) {
            totalLoadInProgressCount += loadInProgressCount[i];
        }
        return totalLoadInProgressCount;
    }

    /**
     * Covers only units already added with initAdUnit, and rebuilds every interstitial it finds
     * there.
     */
    public static void init() {
        for(Map.Entry<String, AdUnit> entry: adUnitsMap.entrySet()) {
            AdUnit adUnit = entry.getValue();
            initAdUnitHelper(adUnit);
            adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
        }
        isInitDone = true;
        JSONObject jsonObj = PSMopubAds.getBaseParamsForDartCall("initComplete", null);
        try {
            jsonObj.put("mType", PSMopubAds.MOPUB_AD_TYPE_INTERSTITIAL);
            jsonObj.put("isPayer", AdsGameSpecific.getIsPayer());
            // If the variant is not a number, the exception is swallowed: variant and
            // adExpiryVariant are left out, but the message is still sent.
            int currentVariant = Integer.parseInt(Experiment.getChosenVariant("psciRenderRateInterstitials"));
            jsonObj.put("variant", currentVariant);
            jsonObj.put("adExpiryVariant", AdsGameSpecific.getAdExpiryVariant());
        } catch (Exception e) {
        }
        FlutterBridge.sendDataToFlutterModule(jsonObj.toString(), false);
    }
    
    public static void initAdUnit(AdUnit adUnit) {
        adUnitsMap.put(adUnit.getName(), adUnit);
    }
    
    /**
     * Replaces any interstitial already stored for this id and clears the pending-rebuild flag for
     * the placement.
     */
    private static void initAdUnitHelper(AdUnit adUnit) {
        MoPubInterstitial mopubInterstitial = new MoPubInterstitial(activity, adUnit.getAdUnitId());
        AdsGameSpecific.setInterstitialAdListener(mopubInterstitial);
        mopubInterstitials.put(adUnit.getAdUnitId(), mopubInterstitial);
        updateInterstitials.put(adUnit.getName(), false);
    }
    
    /**
     * False for an unknown placement name, or when its ad is not ready yet.
     */
    public static boolean isPlacementAvailable(String placementName) {
        MoPubInterstitial mps = getObjectForPlacementName(placementName);
        if (mps != null) {
            return mps.isReady();
        }
        return false;
    }
    
    /**
     * Only the count at index psAdType is checked here. With 0, every registered unit is tried;
     * otherwise only units of that type. Each unit still passes through checkAndLoad's own checks.
     */
    public static void load(int psAdType) {
        if (loadInProgressCount[psAdType] > 0) {
            Log.i("WordPlanet", "mopub log: interstitial: in load fn - load already in progress:" + loadInProgressCount[psAdType]);
        } else {
            for(Map.Entry<String, AdUnit> entry: adUnitsMap.entrySet()) {
                AdUnit adUnit = entry.getValue();
                if ((psAdType == 0) || (adUnit.getPsAdType() == psAdType)) {
                    checkAndLoad(adUnit);
                }
            }
        }
    }
    
    /**
     * Accepts types 1 to 3 only. Each rejected case simply returns without loading.
     */
    public static void loadAdForPlacement(AdUnit adUnit) {
        int psAdType = adUnit.getPsAdType();
        if (psAdType <= 0 || psAdType >= loadInProgressCount.length) {
            //invalid ad type
        } else {
            if (!isInitDone) {
                //not yet init
            } else {
                if (loadInProgressCount[psAdType] > 0) {
                    //load in progress
                } else {
                    checkAndLoad(adUnit);                    
                }
            }
        }
    }
    
    /**
     * adUnit may be null for an interstitial no longer in the map; it is passed on as is.
     */
    public static void onClicked(MoPubInterstitial interstitial) {
        AdUnit adUnit = getAdUnitForInterstitial(interstitial);
        PSMopubAds.updateForAdClick(adUnit);
        PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "click");
    }
    
    /**
     * The status update and clearing isPlacementPlaying run before the null check, so an unknown
     * interstitial still ends the playing state. An unknown unit is treated as rewarded.
     */
    public static void onDismissed(MoPubInterstitial interstitial) {
        AdUnit adUnit = getAdUnitForInterstitial(interstitial);
        PSMopubAds.updatePlacementStatus(true, 1, adUnit);
        isPlacementPlaying = false;
        
        if (adUnit == null) {
            AdsGameSpecific.grantVideoReward();
            return;
        } else if (adUnit.getPsAdType() == PSMopubAds.PS_AD_TYPE_REWARDED) {
            AdsGameSpecific.grantVideoReward();         
        } else if (adUnit.getPsAdType() == PSMopubAds.PS_AD_TYPE_INTERSTITIAL) {
            AdsGameSpecific.interstitialAdDismiss();
        }
        PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "close");
        
        // Only variant 0 starts the next load of the same type on close; other variants start none
        // here.
        int currentVariant = Integer.parseInt(Experiment.getChosenVariant("psciRenderRateInterstitials"));
        if (currentVariant == 0) {
            getBids(adUnit.getPsAdType());
        }
    }
    
    /**
     * When the unit is unknown, the counter is left unchanged and only a debug counter is tracked.
     */
    public static void onFailed(MoPubInterstitial interstitial, MoPubErrorCode code) {
        AdUnit adUnit = getAdUnitForInterstitial(interstitial);
        if (adUnit == null) {
            Track.trackCounter("debug", "ad_tracking", "interstitial", "fail", "ad_unit_null", "", "", "", "");
            return;
        }
        loadInProgressCount[adUnit.getPsAdType()]--;
        Log.i("WordPlanet", "mopub log: interstitial failed to load:" + loadInProgressCount[adUnit.getPsAdType()] + " - " + code);
        PSMopubAds.updatePlacementLoadStatus(false, adUnit);
        PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "load_fail");
    }
    
    /**
     * Lowers the count first. The result comes from isReady, so a load callback can still report
     * load_s_fail.
     */
    public static void onLoaded(MoPubInterstitial interstitial) {
        AdUnit adUnit = getAdUnitForInterstitial(interstitial);
        if (adUnit == null) {
            Track.trackCounter("debug", "ad_tracking", "interstitial", "loaded", "ad_unit_null", "", "", "", "");
            return;
        }
        loadInProgressCount[adUnit.getPsAdType()]--;
        Log.i("WordPlanet", "mopub log: interstitial is loaded:" + loadInProgressCount[adUnit.getPsAdType()] + " - " + adUnit.getAdUnitId());
        
        Boolean isAdAvailable = interstitial.isReady();
        String resultStatus = isAdAvailable ? "success" : "load_s_fail";
        
        PSMopubAds.updatePlacementLoadStatus(isAdAvailable, adUnit);
        PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, resultStatus);        
    }
    
    public static void onShown(MoPubInterstitial interstitial) {
        // Set before the lookup, so an interstitial missing from the map still blocks new loads.
        isPlacementPlaying = true;
        AdUnit adUnit = getAdUnitForInterstitial(interstitial);
        PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "view");
        PSMopubAds.updateForAdView(adUnit);
    }

    public static void resetRetryCount() {
        JSONObject jsonObj = PSMopubAds.getBaseParamsForDartCall("resetRetryCount", null);
        try {
            jsonObj.put("mType", PSMopubAds.MOPUB_AD_TYPE_INTERSTITIAL);
        } catch (Exception e) {
        }
        
        FlutterBridge.sendDataToFlutterModule(jsonObj.toString(), false);
    }
    
    /**
     * Must be called before init, checkAndLoad or showPlacement, which all use this activity.
     */
    public static void setActivity(Activity activityObj) {
        activity = activityObj;
    }
    public static void setKeywords(String keywordsPassed) { 
        keywords = keywordsPassed;
    }
    public static void setLocalExtras(Map<String, Object> newLocalExtras) { localExtras = newLocalExtras; }
    /**
     * Screen and puzzle info are recorded even when nothing is shown. True means the show was
     * posted; it then runs on the UI thread and looks up the interstitial again.
     */
    public static boolean showPlacement(String placementName, String screenName, String puzzleInfo) {
        PSMopubAds.screen = screenName;
        PSMopubAds.puzzleInfo = puzzleInfo;
        if(isPlacementAvailable(placementName)) {
            Log.d("WordPlanet", "mopub log: interstitial is ready and is shown");
            activity.runOnUiThread(() -> {
                MoPubInterstitial mps = getObjectForPlacementName(placementName);
                mps.show();
            });
            return true;
        }
        Log.d("WordPlanet", "mopub log: interstitial is not ready and not shown");
        return false;
    }
    
    /**
     * Before init completes, the unit is not stored at all, so its changes are lost until it is
     * registered again.
     */
    public static void updateAdUnit(AdUnit adUnit) {
        if (!isInitDone) {
            // not yet init completed
        } else {
            // Creates a fresh interstitial. Any ad already loaded in the old one is no longer
            // reachable and its callbacks resolve to null. While a load of its type is in flight,
            // the old one stays until the next request, so that its callback still lowers the
            // count.
            if (loadInProgressCount[adUnit.getPsAdType()] > 0 && mopubInterstitials.containsKey(adUnit.getAdUnitId())) {
                updateInterstitials.put(adUnit.getName(), true);
            } else {
                initAdUnitHelper(adUnit);
            }
            // Both maps are updated in either branch, so name and id lookups return the new AdUnit
            // right away.
            adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
            adUnitsMap.put(adUnit.getName(), adUnit);
        }
    }
}
