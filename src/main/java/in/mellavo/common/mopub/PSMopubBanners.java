/*
 * Manages one MoPub banner view for the app. The caller sets the activity and registers ad units
 * with initAdUnit before init. init builds the view, picks the banner ad unit id from the
 * registered units and reports initComplete to Flutter. showPlacement requests a banner through
 * getBids until one has loaded, then makes the view visible. The MoPub callbacks update the shared
 * static flags and send tracking events. A separate Flutter banner ad unit id is remembered so
 * that its callbacks leave the main banner's state alone.
 */
package in.mellavo.common.mopub;

import android.app.Activity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import in.mellavo.AdsGameSpecific;
import in.mellavo.common.AdUnit;
import in.mellavo.common.amazon.PSAmazonBannerAds;
import in.mellavo.common.flutter.FlutterBridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class PSMopubBanners {
    private static Activity activity;
    private static MoPubView moPubView;
    private static boolean shouldShowFlutterBanner;
    /**
     * Set true by showPlacement and false by hidePlacement; load hides a freshly loading view when
     * it is false, and onLoaded shows the banner when it is true.
     */
    private static boolean shouldShow;
    /**
     * Set in load and cleared by the main banner's onLoaded or onFailed; while it is true,
     * showPlacement returns false without touching the view.
     */
    private static boolean loadInProgress;
    private static boolean isBannerLoaded;
    private static boolean isInitDone;

    /**
     * Holds an ad unit id, not a placement name, and stays empty until updateBannerPlacement finds
     * a unit whose name has the banner prefix.
     */
    private static String MOPUB_BANNER_PLACEMENT = "";
    private static String MOPUB_BANNER_PLACEMENT_FLUTTER = "";
    /**
     * Id-to-name and name-to-unit maps; getAdUnitForAdUnitId goes through both to find the unit
     * for an id.
     */
    private static HashMap<String, String> adUnitToPlacement = new HashMap<>();
    private static HashMap<String, AdUnit> adUnitsMap = new HashMap<>();

    /**
     * Pending values kept only while no view exists, to be applied by the next load.
     */
    private static String keywords = null;
    private static Map<String, Object> localExtras = null;


    /**
     * With a view present, the keywords are applied at once and the pending copy is cleared;
     * otherwise they wait for load.
     */
    public static void setKeywords(String newKeywords) {
        if(moPubView != null) {
            moPubView.setKeywords(newKeywords);
            Log.e("WordPlanet", "mopub log: amazon banner: mopub onloaded keywords for mopub: " + newKeywords);
            PSMopubBanners.keywords = null;
        } else {
            PSMopubBanners.keywords = newKeywords;
        }
        Log.e("WordPlanet", "mopub log: banner: setting keywords - " + PSMopubBanners.keywords + " - " + newKeywords);
    }

    /**
     * Same deferral as setKeywords, but for local extras.
     */
    public static void setLocalExtras(Map<String, Object> newLocalExtras) {
        if(moPubView != null) {
            moPubView.setLocalExtras(newLocalExtras);
            PSMopubBanners.localExtras = null;
        } else {
            PSMopubBanners.localExtras = newLocalExtras;
        }
        Log.d("WordPlanet", "mopub log: banner: setting local extras - " + PSMopubBanners.localExtras + " - " + newLocalExtras);
    }

    public static void setShouldShowPlacement(boolean shouldShow) {
        PSMopubBanners.shouldShow = shouldShow;
    }

    public static void setShouldShowFlutterBanner(boolean newShouldShowFlutterBanner) {
        shouldShowFlutterBanner = newShouldShowFlutterBanner;
    }

    public static boolean getShouldShowFlutterBanner() {
        return shouldShowFlutterBanner;
    }

    /**
     * Returns true as soon as the load is queued on the UI thread, before loadAd runs; it returns
     * false and sends request_fail only when init has not built a view.
     */
    public static boolean load() {
        Log.d("WordPlanet", "mopub log: banner: calling to load banner");
        AdUnit adUnit = getAdUnitForAdUnitId(MOPUB_BANNER_PLACEMENT);
        if (moPubView == null) {
            PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "request_fail");
            Log.d("WordPlanet", "mopub log: banner: mopub view is null, so not loading");
            return false;
        }

        activity.runOnUiThread(() -> {
            PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "request");

            loadInProgress = true;

            Log.e("WordPlanet", "mopub log: banner: keywwords for mopub" + keywords);

            // After being applied, pending keywords become an empty string rather than null, so
            // each later load sets empty keywords on the view.
            if(keywords != null) {
                moPubView.setKeywords(keywords);
                keywords = "";
            }

            // Local extras are not cleared, so they are applied again on every load.
            if(localExtras != null) {
                moPubView.setLocalExtras(localExtras);
            }

            moPubView.loadAd();
            // A banner still loads when it is not meant to be visible; the view is just kept gone
            // until showPlacement.
            if(!shouldShow) {
                moPubView.setVisibility(View.GONE);
            }
        });
        return true;
    }


    /**
     * Points the view at the current banner ad unit, then either hands the request to the Amazon
     * bid path or loads directly; after the null check it returns true in both cases.
     */
    public static boolean getBids(final int psAdType) {
        if (moPubView == null) {
            Log.i("WordPlanet", "mopub log: banner: banner view is null");
            return false;
        }

        if(moPubView != null) {
            moPubView.setAdUnitId(MOPUB_BANNER_PLACEMENT);
        }

        if(PSAmazonBannerAds.isAmazonBannerBidsEnabled()) {
            PSAmazonBannerAds.getAmazonBannerBids(true);
        } else {
            load();
        }
        return true;
    }

    /**
     * Needs setActivity and initAdUnit first, because it reads the activity and picks the
     * placement from adUnitsMap; each call adds another layout and view.
     */
    public static void init() {
        updateBannerPlacement();
        moPubView = new MoPubView(activity);

        RelativeLayout layout = new RelativeLayout(activity);
        AdsGameSpecific.getFrameLayout().addView(layout);
        // Full width and 50dp tall, converted to pixels; at a display density of 2.0 that gives
        // 100 px.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0F, activity.getResources().getDisplayMetrics()));
        if(AdsGameSpecific.getIsBannerAtTop()) {
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.addView(moPubView, params);
        Log.i("WordPlanet", "mopub log: banner: calling to load banner " + MOPUB_BANNER_PLACEMENT);
        moPubView.setAdUnitId(MOPUB_BANNER_PLACEMENT);
        AdsGameSpecific.setBannerAdListener(moPubView);
        // Until this flag is set, updateAdUnit ignores every change.
        PSMopubBanners.isInitDone = true;

        // A JSON put failure is swallowed, so the message is still sent with whatever fields were
        // set before it.
        JSONObject objToSend = PSMopubAds.getBaseParamsForDartCall("initComplete", null);
        try {
            objToSend.put("mType", PSMopubAds.MOPUB_AD_TYPE_BANNER);
            objToSend.put("isPayer", AdsGameSpecific.getIsPayer());
            objToSend.put("variant", 0);
            objToSend.put("adExpiryVariant", AdsGameSpecific.getAdExpiryVariant());
        } catch (Exception ignored) {
        }
        FlutterBridge.sendDataToFlutterModule(objToSend.toString(), false);
    }

    /**
     * Records the screen and puzzle info and sets shouldShow before the early returns, so a banner
     * that finishes loading later is shown by onLoaded.
     */
    public static boolean showPlacement(String newScreen, String newPuzzleInfo) {
        Log.d("WordPlanet", "mopub log: banner: coming here to show banner ad");
        String oldScreen = PSMopubAds.screen;

        PSMopubAds.screen = newScreen;
        PSMopubAds.puzzleInfo = newPuzzleInfo;
        setShouldShowPlacement(true);

        // A second request during a load is refused; once the load succeeds, onLoaded calls this
        // method again.
        if (loadInProgress) {
            Log.i("WordPlanet", "mopub log: banner: load already in progress");
            return false;
        }

        if (moPubView == null) {
            Log.i("WordPlanet", "mopub log: banner: banner view is null");
            return false;
        }

        // Until a banner has loaded, showing means starting a bid or load, and the result is that
        // of getBids.
        if(!isBannerLoaded) {
            return getBids(0);
        }
        if(moPubView != null) {
            activity.runOnUiThread(() -> {
                moPubView.setVisibility(View.VISIBLE);
                // The view event is sent only on a screen change; oldScreen comes from
                // PSMopubAds.screen, which must be non-null here.
                if (!oldScreen.equals(newScreen)) {
                    PSMopubAds.sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(MOPUB_BANNER_PLACEMENT), "view");
                }
            });

            return true;
        }
        return false;
    }

    /**
     * Always returns true, and sends a hidden event on every call with a view, even when it was
     * already hidden.
     */
    public static boolean hidePlacement(String newScreen, String newPuzzleInfo) {
        Log.d("WordPlanet", "mopub log: banner: coming here to hide banner ad");
        PSMopubAds.screen = newScreen;
        PSMopubAds.puzzleInfo = newPuzzleInfo;
        setShouldShowPlacement(false);

        if (moPubView != null) {
            activity.runOnUiThread(() -> {
                moPubView.setVisibility(View.GONE);
                PSMopubAds.sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(MOPUB_BANNER_PLACEMENT), "hidden");
            });
        }
        return true;
    }

    /**
     * Only fills the name map; the id-to-name entries are added later by updateBannerPlacement. A
     * unit with an existing name replaces the old one.
     */
    public static void initAdUnit(AdUnit adUnit) {
        adUnitsMap.put(adUnit.getName(), adUnit);
    }

    public static void updateAdUnit(AdUnit adUnit) {
        if (!isInitDone) {
            return;
        }
        // A Flutter banner unit is stored and its id remembered, with no load; any other unit
        // changes the main placement and reloads at once.
        if (adUnit.getPsAdType() == PSMopubAds.PS_AD_TYPE_BANNER_FLUTTER) {
            adUnitsMap.put(adUnit.getName(), adUnit);
            MOPUB_BANNER_PLACEMENT_FLUTTER = adUnit.getAdUnitId();
        } else {
            adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
            adUnitsMap.put(adUnit.getName(), adUnit);
            updateBannerPlacement();
            Log.d("WordPlanet", "mopub log: banner: update ad unit");
            moPubView.setAdUnitId(MOPUB_BANNER_PLACEMENT);
            load();
        }
    }

    /**
     * An unknown id gives a null name, and HashMap.get(null) then returns null, so callers may
     * receive null.
     */
    public static AdUnit getAdUnitForAdUnitId(String adUnitId) {
        try {
            String placementName = adUnitToPlacement.get(adUnitId);
            return adUnitsMap.get(placementName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each unit it visits is recorded in the id-to-name map. It stops at the first name with the
     * banner prefix, and HashMap iteration order decides which unit that is when several match.
     * With no match, the placement becomes empty.
     */
    private static void updateBannerPlacement() {
        Iterator it = adUnitsMap.entrySet().iterator();
        String bannerPlacement = "";
        while (it.hasNext()) {
            final Map.Entry pair = (Map.Entry) it.next();
            AdUnit adUnit = (AdUnit) pair.getValue();
            adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
            if (adUnit.getName().startsWith(PSMopubAds.BANNER_PREFIX)) {
                bannerPlacement = adUnit.getAdUnitId();
                break;
            }
        }
        MOPUB_BANNER_PLACEMENT = bannerPlacement;
    }

    /**
     * Returns the map itself, so callers' changes affect this class.
     */
    public static HashMap<String, AdUnit> getAdUnitsMap() {
        return adUnitsMap;
    }

    public static void setActivity(Activity activity) {
        PSMopubBanners.activity = activity;
    }

    /**
     * The click is credited to the main banner unit, whichever view raised it.
     */
    public static void onClicked(final MoPubView moPubView) {
        Log.d("WordPlanet", "mopub log: banner: banner clicked");
        AdUnit adUnit = getAdUnitForAdUnitId(MOPUB_BANNER_PLACEMENT);
        PSMopubAds.updateForAdClick(adUnit);
        PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "click");
    }

    /**
     * For the main banner, the flags are cleared and set before showPlacement is called. That call
     * passes the current screen, so it finds loadInProgress false and isBannerLoaded true, makes
     * the view visible, and sends no view event because the screen is unchanged.
     */
    public static void onLoaded(final MoPubView moPubView) {
        Log.d("WordPlanet", "mopub log: banner: banner loaded: id " + MOPUB_BANNER_PLACEMENT);
        if (moPubView.getAdUnitId().equals(MOPUB_BANNER_PLACEMENT_FLUTTER)) {
            PSMopubAds.sendAdTrackingWithAdUnitId(adUnitsMap.get(PSMopubAds.BANNER_FLUTTER), "success");
        } else {
            loadInProgress = false;
            isBannerLoaded = true;
            AdUnit adUnit = getAdUnitForAdUnitId(MOPUB_BANNER_PLACEMENT);

            PSMopubAds.updatePlacementLoadStatus(isBannerLoaded, adUnit);
            PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "success");
            if (shouldShow) {
                Log.d("WordPlanet", "mopub log: banner loaded - and being shown: " + MOPUB_BANNER_PLACEMENT);
                showPlacement(PSMopubAds.screen, PSMopubAds.puzzleInfo);
            }
        }
        // After every load, successful or not, a new Amazon bid request is started with false when
        // Amazon bids are enabled.
        if (PSAmazonBannerAds.isAmazonBannerBidsEnabled()) {
            Log.d("WordPlanet", "mopub log: banner: banner loaded - refreshing Amazon request: id " + MOPUB_BANNER_PLACEMENT);
            PSAmazonBannerAds.getAmazonBannerBids(false);
        }
    }

    /**
     * Mirrors onLoaded: for the main banner it marks the banner unloaded, so the next
     * showPlacement starts another bid or load.
     */
    public static void onFailed(final MoPubView moPubView, final MoPubErrorCode errorCode) {
        Log.d("WordPlanet", "mopub log: banner: banner failed, " + errorCode.toString() + " - " + MOPUB_BANNER_PLACEMENT);
        if (moPubView.getAdUnitId().equals(MOPUB_BANNER_PLACEMENT_FLUTTER)) {
            PSMopubAds.sendAdTrackingWithAdUnitId(adUnitsMap.get(PSMopubAds.BANNER_FLUTTER), "fail");
        } else {
            loadInProgress = false;
            isBannerLoaded = false;
            AdUnit adUnit = getAdUnitForAdUnitId(MOPUB_BANNER_PLACEMENT);
            PSMopubAds.updatePlacementLoadStatus(isBannerLoaded, adUnit);
            PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "fail");
        }
        if (PSAmazonBannerAds.isAmazonBannerBidsEnabled()) {
            Log.d("WordPlanet", "mopub log: banner: banner loaded - refreshing Amazon request: id " + MOPUB_BANNER_PLACEMENT);
            PSAmazonBannerAds.getAmazonBannerBids(false);
        }
    }

    /**
     * Collapse and expand are only logged.
     */
    public static void onCollapsed(final MoPubView moPubView) {
        Log.d("WordPlanet", "mopub log: banner: banner collapsed");
    }

    public static void onExpanded(final MoPubView moPubView) {
        Log.d("WordPlanet", "mopub log: banner: banner expanded");
    }
}
