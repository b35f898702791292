/*
 * Shows one AdMob adaptive banner, held in static state shared by all callers. setActivity must
 * come first; init then builds the AdView inside a 50dp RelativeLayout pinned to the top or bottom
 * of the game's frame layout, attaches the load, click and paid-event listeners, and tells the
 * Flutter side it is ready. showPlacement and hidePlacement record the current screen and set
 * shouldShow. A show with no loaded banner starts a request through getBids and load, and
 * onAdLoaded calls showPlacement again once that request succeeds. Ad units are found by following
 * adUnitToPlacement from unit id to name, then adUnitsMap from name to AdUnit.
 */
package in.mellavo.common.admob;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import in.mellavo.AdsGameSpecific;
import in.mellavo.common.AdUnit;
import in.mellavo.common.Track;
import in.mellavo.common.User;
import in.mellavo.common.flutter.FlutterBridge;
import in.mellavo.common.mopub.PSMopubAds;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * This class is responsible for banner ads from Admob.
 * <p>
 * It currently supports Admob banner-format.
 */
public class PSAdmobBanners {
  /**
   * Name to AdUnit; initAdUnit and updateAdUnit write it.
   */
  private static HashMap<String, AdUnit> adUnitsMap = new HashMap<String, AdUnit>();
  /**
   * Unit id to unit name; only updateAdUnit writes it, so units added only through initAdUnit
   * can't be found by id.
   */
  private static HashMap<String, String> adUnitToPlacement = new HashMap<String, String>();
  /**
   * Current banner unit id from game config; it serves as the AdView unit and as the key for every
   * tracking lookup.
   */
  private static String ADMOB_BANNER_PLACEMENT = "";
  /**
   * When false, load keeps the view GONE; when true, onAdLoaded makes it visible.
   */
  private static boolean shouldShow;
  /**
   * Set on the UI thread when a request is sent and cleared by either load callback; while it is
   * set, showPlacement returns false without sending another request.
   */
  private static boolean loadInProgress;
  private static boolean isBannerLoaded;
  private static boolean isInitDone;
  /**
   * Ensures setAdSize runs only on the first load.
   */
  private static boolean adSizeSet;
  private static AdView adView;
  private static Activity activity;
  /**
   * No shown code changes it, so it stays -1.
   */
  private static int admobBannerVariant = -1;

  /**
   * Width in dp is widthPixels / density, truncated: 1080 px at density 3.0 gives 360 dp. Needs
   * activity to be set.
   */
  private static AdSize getAdSize() {
    // Determine the screen width (less decorations) to use for the ad width.
    Display display = activity.getWindowManager().getDefaultDisplay();
    DisplayMetrics outMetrics = new DisplayMetrics();
    display.getMetrics(outMetrics);

    float density = outMetrics.density;

    int adWidthPixels = outMetrics.widthPixels;
    int adWidth = (int) (adWidthPixels / density);

    // Get adaptive ad size and return for setting on the ad view.
    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
  }

  /**
   * An unknown id gives a null name, and HashMap.get(null) then returns null; so does an id
   * missing from adUnitToPlacement.
   */
  public static AdUnit getAdUnitForAdUnitId(String adUnitId) {
    try {
      String adUnitName = adUnitToPlacement.get(adUnitId);
      return adUnitsMap.get(adUnitName);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public static HashMap<String, AdUnit> getAdUnitsMap() {
    return adUnitsMap;
  }

  public static int getAdmobBannerVariant() {
    return admobBannerVariant;
  }

  /**
   * psAdType is ignored; this only guards against a missing view before calling load.
   */
  public static boolean getBids(int psAdType) {
    if (adView == null) {
      Log.i("WordPlanet", "admob log: banner: banner view is null");
      return false;
    }
    load();
    return true;
  }

  public static boolean hidePlacement(String screen, String puzzleInfo) {
    Log.d("WordPlanet", "admob log: banner: coming here to hide banner ad");
    PSMopubAds.screen = screen;
    PSMopubAds.puzzleInfo = puzzleInfo;
    // The flag is cleared even when no view exists, so a later load still keeps the banner hidden.
    setShouldShowPlacement(false);
    if (adView != null) {
      activity.runOnUiThread(() -> {
        adView.setVisibility(View.GONE);
        PSMopubAds.sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(ADMOB_BANNER_PLACEMENT), "hidden");
      });
    }
    return true;
  }

  /**
   * Needs setActivity and an existing game frame layout. The placement is refreshed first because
   * setAdUnitId below reads it.
   */
  public static void init() {
    updateBannerPlacement();
    Log.i("WordPlanet", "admob log: initing for banners");
    adView = new AdView(activity);
    RelativeLayout relativeLayout = new RelativeLayout(activity);
    AdsGameSpecific.getFrameLayout().addView(relativeLayout);
    // 50dp in pixels, e.g. 100 px at density 2.0.
    RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT,
        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0F,
            activity.getResources().getDisplayMetrics()));
    if (AdsGameSpecific.getIsBannerAtTop()) {
      relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    } else {
      relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    }
    relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    relativeLayout.addView(adView, relativeParams);
    adView.setAdUnitId(ADMOB_BANNER_PLACEMENT);
    adView.setAdListener(new AdListener() {
      @Override
      public void onAdClicked() {
        Log.d("WordPlanet", "admob log: banner: banner onAdClicked: id " + ADMOB_BANNER_PLACEMENT);
        AdUnit adUnit = getAdUnitForAdUnitId(ADMOB_BANNER_PLACEMENT);
        PSMopubAds.updateForAdClick(adUnit);
        PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "click");
      }

      @Override
      public void onAdClosed() {
        Log.d("WordPlanet", "admob log: banner: banner onAdClosed: id " + ADMOB_BANNER_PLACEMENT);
      }

      @Override
      public void onAdFailedToLoad(int errorCode) {
        Log.d("WordPlanet", "admob log: banner: banner failed, " + errorCode + " - " + ADMOB_BANNER_PLACEMENT);
        // Clearing both flags lets the next showPlacement start a fresh load through getBids.
        loadInProgress = false;
        isBannerLoaded = false;
        PSMopubAds.sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(ADMOB_BANNER_PLACEMENT), "fail");
      }

      @Override
      public void onAdLeftApplication() {
        Log.d("WordPlanet", "admob log: banner: banner onAdLeftApplication: id " + ADMOB_BANNER_PLACEMENT);
      }

      @Override
      public void onAdLoaded() {
        Log.d("WordPlanet", "admob log: banner: banner loaded: id " + ADMOB_BANNER_PLACEMENT);
        loadInProgress = false;
        isBannerLoaded = true;
        PSMopubAds.sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(ADMOB_BANNER_PLACEMENT), "success");
        // A show that came while the load was in flight makes the banner visible now.
        if (shouldShow) {
          showPlacement(PSMopubAds.screen, PSMopubAds.puzzleInfo);
        }
      }

      @Override
      public void onAdOpened() {
        Log.d("WordPlanet", "admob log: banner: banner onAdOpened: id " + ADMOB_BANNER_PLACEMENT);
      }
    });

    // Reports impression revenue in micros with currency, precision, mediation adapter and current
    // screen.
    adView.setOnPaidEventListener(adValue -> {
      Track.trackCounter("admob_ilrd", "banner", adView.getResponseInfo().getMediationAdapterClassName(),
          adValue.getCurrencyCode(), "" + adValue.getPrecisionType(), PSMopubAds.screen, "" + adValue.getValueMicros(), "", "");
      // Log the impression-level revenue.
      Log.d("GoogleAds", String.format("Paid event of value %d in currency %s of precision %s%n"
              + " from ad network %s.", adValue.getValueMicros(),
          adValue.getCurrencyCode(), adValue.getPrecisionType(),
          adView.getResponseInfo().getMediationAdapterClassName()));
    });

    // Set before Flutter is told, so updateAdUnit calls are honoured from now on.
    isInitDone = true;
    // The variant sent is always 0; put failures are swallowed so the message is still sent.
    JSONObject jsonObject = PSMopubAds.getBaseParamsForDartCall("initComplete", null);
    try {
      jsonObject.put("mType", PSMopubAds.MOPUB_AD_TYPE_BANNER);
      jsonObject.put("isPayer", User.get().getIsPayer());
      jsonObject.put("variant", 0);
    } catch (Exception e) {
    }
    FlutterBridge.sendDataToFlutterModule(jsonObject.toString(), false);
  }

  public static void initAdUnit(AdUnit adUnit) {
    adUnitsMap.put(adUnit.getName(), adUnit);
  }

  /**
   * Returns false only when there is no view. Otherwise it returns true at once, and the request
   * runs later on the UI thread.
   */
  public static boolean load() {
    Log.d("WordPlanet", "admob log: banner: calling to load banner");
    // Resolved once so the failure and request events track the same unit.
    AdUnit adUnit = getAdUnitForAdUnitId(ADMOB_BANNER_PLACEMENT);
    if (adView == null) {
      PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "request_fail");
      Log.d("WordPlanet", "admob log: banner: admob view is null, so not loading");
      return false;
    }
    activity.runOnUiThread(() -> {
      PSMopubAds.sendAdTrackingWithAdUnitId(adUnit, "request");
      loadInProgress = true;
      if (!adSizeSet) {
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adSizeSet = true;
      }
      AdRequest adRequest = new AdRequest.Builder().build();
      adView.loadAd(adRequest);
      // A load made while hidden keeps the view gone until showPlacement.
      if (!shouldShow) {
        adView.setVisibility(View.GONE);
      }
    });

    return true;
  }

  public static void onDestroy() {
    if (adView != null) {
      adView.destroy();
    }
  }

  public static void onPause() {
    if (adView != null) {
      adView.pause();
    }
  }

  public static void onResume() {
    if (adView != null) {
      adView.resume();
    }
  }

  public static void setActivity(Activity activityCaller) {
    activity = activityCaller;
  }

  public static void setShouldShowPlacement(boolean shouldShowPlacement) {
    shouldShow = shouldShowPlacement;
  }

  /**
   * Returns false while a load is running or when no view exists, and returns getBids' result when
   * nothing is loaded yet.
   */
  public static boolean showPlacement(String screen, String puzzleInfo) {
    Log.d("WordPlanet", "admob log: banner: coming here to show banner ad");
    // Captured before being overwritten, so "view" is tracked only when the screen changes: two
    // shows on the same screen count once.
    String lastScreen = PSMopubAds.screen;
    PSMopubAds.screen = screen;
    PSMopubAds.puzzleInfo = puzzleInfo;
    setShouldShowPlacement(true);
    if (loadInProgress) {
      Log.i("WordPlanet", "admob log: banner: load already in progress");
      return false;
    }
    if (!isBannerLoaded) {
      return getBids(0);
    } else {
      if (adView != null) {
        activity.runOnUiThread(() -> {
          adView.setVisibility(View.VISIBLE);
          if (!lastScreen.equals(screen)) {
            PSMopubAds.sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(ADMOB_BANNER_PLACEMENT), "view");
          }
        });
        return true;
      }
    }
    return false;
  }

  /**
   * Before init this does nothing. Afterwards it registers the id mapping, refreshes the placement
   * id and starts a new load.
   */
  public static void updateAdUnit(AdUnit adUnit) {
    if (!isInitDone) {
      return;
    }
    adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
    adUnitsMap.put(adUnit.getName(), adUnit);
    updateBannerPlacement();
    Log.d("WordPlanet", "admob log: banner: update ad unit");
    load();
  }

  private static void updateBannerPlacement() {
    ADMOB_BANNER_PLACEMENT = AdsGameSpecific.getAdmobBannerId();
  }

  /**
   * Always returns false.
   */
  public static boolean areAdmobBannersEnabled() {
    return false;
  }
}
