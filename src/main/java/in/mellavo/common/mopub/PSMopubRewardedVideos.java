/*
 * Loads, tracks and shows MoPub rewarded videos for named placements, keeping all state in static
 * fields shared by every caller. The expected order is initAdUnit for each placement, setActivity,
 * then init, which registers the SDK listener, builds the ad-unit-id to placement lookup and tells
 * the Flutter side that setup is done. Load requests go through load or getBids, then the game
 * code, then loadAdForPlacement and checkAndLoad. That path raises in-flight counters that the
 * listener's load callbacks lower again. showPlacement plays a ready video, and the close callback
 * decides the reward and starts the next round of loading.
 */
package in.mellavo.common.mopub;

import android.app.Activity;
import android.util.Log;

import com.mopub.common.MediationSettings;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.mopub.mobileads.MoPubRewardedVideos;

import in.mellavo.AdsGameSpecific;
import in.mellavo.common.AdUnit;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;
import in.mellavo.common.flutter.FlutterBridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Both lookups are static, so every placement and callback shares them: adUnitToPlacement goes
 * from SDK ad unit id to placement name, and adUnitsMap goes from placement name to AdUnit.
 */
public class PSMopubRewardedVideos {
    private static boolean isInitDone;
    /**
     * Counts requests sent by checkAndLoad whose load callback has not arrived yet; load and
     * getBids refuse to start while it is above zero.
     */
    private static int loadInProgressCount;
    private static boolean isPlacementPlaying;
    private static Activity activity;
    private static MediationSettings mediationSettings;
    private static MoPubRewardedVideoListener rewardedVideoListener;
    public static long videoStartedTime;
    public static boolean videoSeenCompletely;
    /**
     * Per-placement pending counts, indexed by AdsGameSpecific.getIndexForPlacementName, so only
     * indices 0 to 3 fit.
     */
    private static int[] loadInProgressArr = new int[4];
    private static HashMap<String, String> adUnitToPlacement = new HashMap<>();
    private static HashMap<String, AdUnit> adUnitsMap = new HashMap<>();
    private static String keywords = null;

    /**
     * Before init this does nothing, because init builds the id lookup from adUnitsMap itself.
     * After init the old ad unit id stays in adUnitToPlacement and still resolves to the
     * placement, but isAdUnitInUse stops accepting it.
     */
    public static void updateAdUnit(AdUnit adUnit){
        if(!isInitDone) return;
        adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
        adUnitsMap.put(adUnit.getName(), adUnit);
    }

    public static void init(){
        rewardedVideoListener = new MoPubRewardedVideoListener() {
            @Override
            public void onRewardedVideoStarted(String adUnitId) {

                // Resetting the flag here keeps a completion from an earlier video from counting
                // toward this one's reward in onRewardedVideoClosed.
                videoSeenCompletely = false;
                videoStartedTime = PSUtil.getCurrentTimestamp();

                isPlacementPlaying = true;
                Log.d("WordPlanet", "mopub log: video: started, video seen completely: " + videoSeenCompletely);
                AdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
                PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "view");

                // isPlacementPlaying stays true until onRewardedVideoClosed, and checkAndLoad
                // skips every request while it is set.
                PSMopubAds.updateForAdView(adUnit);
            }
            @Override
            public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode moPubErrorCode) {
                Log.d("WordPlanet", "mopub log: video: playback error," + adUnitId + moPubErrorCode.toString());
                PSMopubAds.sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(adUnitId), "view_fail");
            }
            @Override
            public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode moPubErrorCode) {
                // Both counts go down for every callback, because checkAndLoad raised them for
                // every request. A replaced ad unit id still maps to its placement's slot.
                loadInProgressCount--;
                AdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
                int index = AdsGameSpecific.getIndexForPlacementName(adUnit);
                if(index != -1) loadInProgressArr[index]--;

                // A callback for an id no longer in adUnitsMap still lowers the counters above, so
                // loads stay unblocked, but it does not change the placement's status.
                if(!isAdUnitInUse(adUnitId)){
                    Log.d("WordPlanet", "mopub log: video: load failure - of invalid adUnit - " + adUnitId);
                    return;
                }
                Log.d("WordPlanet", "mopub log: video: load failure - " + adUnitId + " - " + moPubErrorCode.toString());

                PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "load_fail");
                PSMopubAds.updatePlacementLoadStatus(false, adUnit);
            }
            @Override
            public void onRewardedVideoLoadSuccess(String adUnitId) {
                // Same counting rule as the failure path: both counts always drop.
                loadInProgressCount--;
                AdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
                int index = AdsGameSpecific.getIndexForPlacementName(adUnit);
                if(index != -1) loadInProgressArr[index]--;

                if(!isAdUnitInUse(adUnitId)){
                    Log.d("WordPlanet", "mopub log: video: load success - of invalid adUnit - " + adUnitId);
                    return;
                }

                // A success callback is checked against hasRewardedVideo. If no video is actually
                // ready, the placement is marked not loaded and tracked as "load_s_fail" rather
                // than "success".
                boolean adAvailableAfterLoad = MoPubRewardedVideos.hasRewardedVideo(adUnitId);
                String eventTxt = "success";
                if(!adAvailableAfterLoad){
                    Log.d("WordPlanet", "mopub log: video: load success - resetting to default - " + adUnitId);
                    eventTxt = "load_s_fail";
                }
                Log.d("WordPlanet", "mopub log: video: load success - " + adUnitId + " is available " + adAvailableAfterLoad);
                PSMopubAds.updatePlacementLoadStatus(adAvailableAfterLoad, adUnit);
                PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, eventTxt);
            }
            @Override
            public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward moPubReward) {
                videoSeenCompletely = true;
                Log.d("WordPlanet", "mopub log: updateAdUnitAfterImpression: video completed, video seen completely: " + videoSeenCompletely);
                // The SDK can report one completion for several ad unit ids, and each one gets its
                // own "video_completed" event.
                Iterator<String> adsList = adUnitIds.iterator();
                while(adsList.hasNext()){
                    String adUnitId = adsList.next();
                    PSMopubAds.sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(adUnitId), "video_completed");
                }

            }
            @Override
            public void onRewardedVideoClosed(String adUnitId) {
                // Elapsed time is measured from the start timestamp, in whatever unit
                // PSUtil.getCurrentTimestamp returns. For example, completed with 7 elapsed gives
                // a reward, not completed with 20 elapsed gives a reward, and completed with 3
                // elapsed does not.
                long timeElapsed = PSUtil.getCurrentTimestamp() - videoStartedTime;
                Log.d("WordPlanet", "mopub log: video: video closed, " + timeElapsed);
                // reward if the video completed after at least 5, or stayed open longer than 15
                if((videoSeenCompletely && timeElapsed >= 5) || timeElapsed > 15){
                    Log.d("WordPlanet", "mopub log: video: video seen completely, so granting reward");
                    // Restarting the flag and the timer after granting means a repeated close
                    // callback measures from now, so it cannot meet the reward rule again from the
                    // same values.
                    videoSeenCompletely = false;
                    videoStartedTime = PSUtil.getCurrentTimestamp();
                    AdsGameSpecific.grantVideoReward();
                }
                else{
                    AdsGameSpecific.rewardedVideoClosed();
                }
                AdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
                PSMopubAds.updatePlacementStatus(true, checkVideosToLoadCount(), adUnit);
                PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "close");
                // The flag is cleared before getBids because checkAndLoad would otherwise skip the
                // follow-up load as "playing".
                isPlacementPlaying = false;
                getBids(adUnit.getPsAdType());
            }
            @Override
            public void onRewardedVideoClicked(String adUnitId) {
                Log.d("WordPlanet", "mopub log: video: clicked");
                AdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
                PSMopubAds.updateForAdClick(adUnit);
                PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "click");
            }
        };

        MoPubRewardedVideos.setRewardedVideoListener(rewardedVideoListener);
        for (Map.Entry<String, AdUnit> entry : adUnitsMap.entrySet()) {
            AdUnit adUnit = entry.getValue();
            adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
        }
        isInitDone = true;

        JSONObject jsonObject = PSMopubAds.getBaseParamsForDartCall("initComplete", null);
        try{
            jsonObject.put("mType", 3);
            jsonObject.put("isPayer", AdsGameSpecific.getIsPayer());
            jsonObject.put("variant", 0);
            jsonObject.put("adExpiryVariant", AdsGameSpecific.getAdExpiryVariant());
        }catch(Exception e){}

        FlutterBridge.sendDataToFlutterModule(jsonObject.toString(), false);
    }

    /**
     * An unknown id gives a null placement name, and HashMap.get(null) then returns null unless a
     * null key was stored, so callers receive null.
     */
    public static AdUnit getAdUnitForAdUnitId(String adUnitId){
        try{
            String placementName = adUnitToPlacement.get(adUnitId);
            return adUnitsMap.get(placementName);
        } catch(Exception e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Requests are dropped when the placement has no index, when init has not run, or when that
     * placement already has a request pending; the last rule stops a placement from being
     * requested twice at once.
     */
    public static void loadAdForPlacement(AdUnit adUnit){
        int index = AdsGameSpecific.getIndexForPlacementName(adUnit);
        Log.i("WordPlanet", "mopub log: video load call java side:" + index + " - " + adUnit.getName() + " - " + adUnit.getAdUnitId());
        if(index == -1) return;

        if(!isInitDone) return;

        if(loadInProgressArr[index] > 0) return;

        checkAndLoad(adUnit);
    }

    /**
     * Skips the request when a video is playing, or when one is already loaded and the placement
     * is not in AdsGameSpecific.adLoadForced as forced. Returns true once the request is posted to
     * the UI thread, not when it completes.
     */
    public static boolean checkAndLoad(AdUnit adUnit){
        boolean adLoadCalled = false;
        try{
            if(getIsPlacementPlaying() || (MoPubRewardedVideos.hasRewardedVideo(adUnit.getAdUnitId()) && !AdsGameSpecific.adLoadForced.get(adUnit.getName()))){
                Log.d("WordPlanet", "mopub log: video: rewarded video not loading - playing or present:" + adUnit.getAdUnitId() + " - " + getIsPlacementPlaying());
            }
            else{
                // The counters rise here, before the UI-thread post, so load, getBids and
                // loadAdForPlacement called right after already see the request as in flight.
                loadInProgressCount++;
                int index = AdsGameSpecific.getIndexForPlacementName(adUnit);
                if(index != -1)
                    loadInProgressArr[index]++;

                PSMopubAds.sendDebugAdTrackingWithAdUnitId(adUnit, loadInProgressCount + "");
                activity.runOnUiThread(() -> {
                    // Only the keyword path sends RequestParameters and mediationSettings; without
                    // keywords the SDK's plain overload is used and mediationSettings is ignored.
                    if(keywords != null)
                        MoPubRewardedVideos.loadRewardedVideo(adUnit.getAdUnitId(), new MoPubRewardedVideoManager.RequestParameters(keywords), mediationSettings);
                    else
                        MoPubRewardedVideos.loadRewardedVideo(adUnit.getAdUnitId());
                    Log.d("WordPlanet", "mopub log: video: loading rewarded video for " + adUnit.getAdUnitId());
                    PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "request");
                });
                adLoadCalled = true;
            }
        }catch(Exception e){
            Log.d("WordPlanet", "mopub log: video: exception when loading video " + adUnit.getAdUnitId());
            PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "exception");
            e.printStackTrace();
        }
        return adLoadCalled;
    }

    /**
     * Any pending request for any placement blocks this call, and the choice of which placements
     * to load is left to AdsGameSpecific.checkRewardedPlacementsToLoadAd.
     */
    public static void load(int placementType){
        if(loadInProgressCount > 0){
            Log.d("WordPlanet", "mopub log: video: in load fn - load already in progress:" + loadInProgressCount);
            return;
        }
        Log.d("WordPlanet", "mopub log: call checkRewardedPlacementsToLoadAd from load");
        AdsGameSpecific.checkRewardedPlacementsToLoadAd(placementType);
    }

    /**
     * Linear scan over the current AdUnits. An id that updateAdUnit has replaced is no longer
     * found here, even though getAdUnitForAdUnitId still resolves it.
     */
    public static boolean isAdUnitInUse(String adUnitId){
        boolean validAdUnit = false;

        for (Map.Entry<String, AdUnit> entry : adUnitsMap.entrySet()) {
            if(adUnitId.equals(entry.getValue().getAdUnitId())){
                validAdUnit = true;
                break;
            }
        }

        return validAdUnit;
    }

    /**
     * A name missing from adUnitsMap makes getAdUnitId throw inside the try, so the result is
     * false and the exception is logged.
     */
    public static boolean isPlacementAvailable(String placement){
        AdUnit adUnit = adUnitsMap.get(placement);
        try {
            return MoPubRewardedVideos.hasRewardedVideo(adUnit.getAdUnitId());
        } catch (Exception e) {
            PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "exception");
            Log.d("WordPlanet", "mopub log: video: is video available exception " + e.getMessage());
            e.printStackTrace();
            Analytics.logException(e);
            return false;
        }
    }

    public static boolean getIsPlacementPlaying(){
        return isPlacementPlaying;
    }

    /**
     * Returns false only when a request is already in flight; true means load was called, not that
     * any request was sent.
     */
    public static boolean getBids(int placementType){
        if(loadInProgressCount > 0){
            Log.i("WordPlanet", "mopub log: video: load already in progress:" + loadInProgressCount);
            return false;
        }
        load(placementType);
        return true;
    }

    /**
     * screen and puzzleInfo are set on PSMopubAds before showing, so later tracking events for
     * this view use them. True means the show was posted to the UI thread, and any failure there
     * is only logged.
     */
    public static boolean showPlacement(String placement, String screen, String puzzleInfo){
        PSMopubAds.screen = screen;
        PSMopubAds.puzzleInfo = puzzleInfo;
        AdUnit adUnit = adUnitsMap.get(placement);
        try {
            if(isPlacementAvailable(placement)){
                Log.d("WordPlanet", "mopub log: video: showing rewarded video for " + placement);
                activity.runOnUiThread(() -> {
                    try {
                        MoPubRewardedVideos.showRewardedVideo(adUnit.getAdUnitId());
                    } catch (Exception e) {
                        Log.d("WordPlanet", "mopub log: exception when showing video, " + e.getMessage());
                        e.printStackTrace();
                    }
                });
                return true;
            }
            else{
                PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "view_error");
            }
        } catch (Exception e) {
            PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "exception");
            Log.d("WordPlanet", "mopub log: video: exception when showing rewarded video -> " + e.getMessage());
            e.printStackTrace();
            Analytics.logException(e);
        }
        return false;
    }

    public static void setActivity(Activity a){
        activity = a;
    }

    public static void setMediationSettings(MediationSettings settings){
        mediationSettings = settings;
    }

    public static void initAdUnit(AdUnit adUnit){
        adUnitsMap.put(adUnit.getName(), adUnit);
    }

    public static void setKeywords(String keywords){
        PSMopubRewardedVideos.keywords = keywords;
    }

    public static HashMap<String, AdUnit> getAdUnitsMap() {
        return adUnitsMap;
    }

    /**
     * Counts placements whose ad unit has no ready video, for example 2 of 4 after one is shown
     * and one failed to load; the close callback passes this count to updatePlacementStatus.
     */
    public static int checkVideosToLoadCount(){
        int count = 0;
        for (Map.Entry<String, AdUnit> entry : adUnitsMap.entrySet()) {
            if(!MoPubRewardedVideos.hasRewardedVideo(entry.getValue().getAdUnitId()))
                count++;
        }
        Log.d("WordPlanet", "mopub log: video: checkVideosToLoadCount: " + count);
        return count;
    }
}
