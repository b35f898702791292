/*
 * Connects the native ad libraries to the game's JavaScript layer. It registers the ad units for
 * each format, picking ids and config names by device type, and passes ad events to named JS
 * callbacks through Util.sendJSCallBack. It also answers configuration questions from the ad code.
 * initAdUnitMaps must run before any rewarded-video index lookup: until it fills VIDEO_MAP,
 * getIndexForPlacementName returns -1 for every unit. The maps and the game reference are static,
 * so they are shared across all callers for the life of the process.
 */
package in.mellavo;

import android.os.CountDownTimer;
import android.util.Log;
import android.widget.FrameLayout;

import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import in.mellavo.common.AdUnit;
import in.mellavo.common.User;
import in.mellavo.common.admob.PSAdmobBanners;
import in.mellavo.common.mopub.PSMopubBanners;
import in.mellavo.common.mopub.PSMopubInterstitials;
import in.mellavo.common.mopub.PSMopubRewardedVideos;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdsGameSpecific {
  public static final String BANNER = "BANNER";
  private static final String INTERSTITIAL = "INTERSTITIAL";
  public static final String ADMOB_BANNER_ID = "YOUR_ADMOB_BANNER_AD_UNIT_ID";
  public static final String ADMOB_BANNER_ID_TEST =
      "ca-app-pub-3940256099942544/2435281174"; // for test

  private static final String VIDEO_1 = "VIDEO_1";
  private static final String VIDEO_2 = "VIDEO_2";
  private static final String RV_BACKFILL = "RV_BACKFILL";

  public static final String EXP_ADMOB_BANNERS = "psciAdmobBanners";
  public static final String EXP_AD_EXPIRY = "adExpiry";
  public static final String EXP_RENDER_RATE_INTERSTITIAL = "psciRenderRateInterstitials";

  public static final String AMAZON_ADS_RUNTIME = "psciAPS";
  public static final String BM_ROUNDING_RUNTIME = "psciBMR";
  public static final String ADX_BANNER_ID = "YOUR_ADX_BANNER_AD_UNIT_ID";
  /**
   * Keyed by placement name. initAdUnitMaps sets each of the five placements to false, and nothing
   * in this class ever sets an entry to true.
   */
  public static HashMap<String, Boolean> adLoadForced = new HashMap<>();

  // amazon ad ids
  public static final String AMAZON_APP_ID = "YOUR_AMAZON_APP_ID";
  public static final String AMAZON_BANNER_PHONE_ID = "YOUR_AMAZON_BANNER_PHONE_ID";
  public static final String AMAZON_BANNER_TABLET_ID = "YOUR_AMAZON_BANNER_TABLET_ID";
  public static final String AMAZON_INTERSTITIAL_ID = "YOUR_AMAZON_INTERSTITIAL_ID";
  public static final String AMAZON_VIDEO_ID = "";

  private static String INSTALL_TIMESTAMP_SEND_CALLBACK =
      "utilObj.disableGoogleInstallTimestampTracking";
  /**
   * Maps the two rewarded-video placement names to 0 and 1, the same ids those units receive in
   * initAdUnitMaps. It is filled by initRewardedVideoMap.
   */
  private static HashMap<String, Integer> VIDEO_MAP = new HashMap<>();

  public static final String BID_MACHINE_SELLER_ID = "YOUR_BID_MACHINE_SELLER_ID";
  // Bid machine flags
  public static final boolean BIDMACHINE_LOGGING_ENABLED = false;
  public static final boolean BIDMACHINE_TEST_MODE_ENABLED = false;
  public static final boolean AMAZON_ADS_ENABLED = true;
  public static final boolean BID_MACHINE_ADS_ENABLED = true;
  public static final boolean BID_MACHINE_EXP_ENABLED = true;

  private static Game game = null;

  private static final boolean BANNER_IS_AT_TOP = false;

  /**
   * Notifies the JS side first, then walks every registered rewarded unit. A type of 0 matches all
   * units; any other value only passes units whose psAdType equals it on to checkAndLoad.
   */
  public static void checkRewardedPlacementsToLoadAd(final int rewardedAdType) {
    Log.d("WordPlanet", "mopub log: checkRewardedPlacementsToLoadAd ");
    Util.sendJSCallBack("adsObj.checkRewardedPlacementsToLoadAd", "");
    for (Map.Entry<String, AdUnit> entry : PSMopubRewardedVideos.getAdUnitsMap().entrySet()) {
      AdUnit adUnit = entry.getValue();
      if (rewardedAdType == 0 || adUnit.getPsAdType() == rewardedAdType) {
        PSMopubRewardedVideos.checkAndLoad(adUnit);
      }
    }
  }

  public static FrameLayout getFrameLayout() {
    return GameSpecific.getActivity().getmFrameLayout();
  }

  /**
   * Falls back to "0" if reading the user throws, so callers always get a non-null string.
   */
  public static String getIsPayer() {
    String isPayer = "0";
    try {
      isPayer = User.get().getIsPayer();
    } catch (Exception e) {

    }
    return isPayer;
  }

  public static boolean isAPSBannerEnabled() {
      return false;
  }

  public static boolean isAPSInterstitialEnabled() {
      return false;
  }

  public static boolean isAmazonAdsEnabled() {
      return false;
  }

  public static boolean getIsBannerAtTop() {
    return BANNER_IS_AT_TOP;
  }

  public static void mopubDartConfigLoaded() {
    // Ticks once a second for ten seconds. Each tick resends the callback until sendJSCallBack
    // reports success, and later ticks then return at once. If no attempt succeeds in that window,
    // the notice is dropped.
    new CountDownTimer(10000, 1000) {
      boolean taskDone = false;

      @Override
      public void onTick(long millisUntilFinished) {
        if (taskDone) return;

        // Keep retrying until the JS callback goes through
        taskDone = Util.sendJSCallBack("psMopubAdsObj.dartConfigLoaded", "");
      }

      public void onFinish() {}
    }.start();
  }

  public static void initAdUnitMaps() {
    // Tablets and phones get the same five placements, differing only in ad unit ids and config
    // names. The banner joins the MoPub banner pool only when AdMob banners are off; otherwise it
    // is registered with PSAdmobBanners further down.
    if (Util.isTablet()) {
      // Mopub
      PSMopubRewardedVideos.initAdUnit(
          new AdUnit(0, VIDEO_1, 3, "YOUR_MOPUB_TABLET_VIDEO_AD_UNIT_ID", "w2e", "mopub_1_tablet", 3));
      PSMopubRewardedVideos.initAdUnit(
          new AdUnit(1, VIDEO_2, 3, "YOUR_MOPUB_TABLET_VIDEO_AD_UNIT_ID", "w2e", "mopub_2_tablet", 3));
      PSMopubInterstitials.initAdUnit(
          new AdUnit(2, INTERSTITIAL, 1, "YOUR_MOPUB_INTERSTITIAL_AD_UNIT_ID", "interstitial", "mopub_vi_tablet", 1));
      PSMopubInterstitials.initAdUnit(
          new AdUnit(3, RV_BACKFILL, 1, "YOUR_MOPUB_RV_BACKFILL_AD_UNIT_ID", "w2e", "mopub_backfill_tablet", 3));
      if(!PSAdmobBanners.areAdmobBannersEnabled())
        PSMopubBanners.initAdUnit(new AdUnit(4, BANNER, 2, "YOUR_MOPUB_BANNER_AD_UNIT_ID", "banner", "mopub_tablet", 2));
    } else {
      // Mopub
      PSMopubRewardedVideos.initAdUnit(
          new AdUnit(0, VIDEO_1, 3, "YOUR_MOPUB_PHONE_VIDEO_AD_UNIT_ID", "w2e", "mopub_1_phone", 3));
      PSMopubRewardedVideos.initAdUnit(
          new AdUnit(1, VIDEO_2, 3, "YOUR_MOPUB_PHONE_VIDEO_AD_UNIT_ID", "w2e", "mopub_2_phone", 3));
      PSMopubInterstitials.initAdUnit(
          new AdUnit(2, INTERSTITIAL, 1, "YOUR_MOPUB_INTERSTITIAL_AD_UNIT_ID", "interstitial", "mopub_vi_phone", 1));
      PSMopubInterstitials.initAdUnit(
          new AdUnit(3, RV_BACKFILL, 1, "YOUR_MOPUB_RV_BACKFILL_AD_UNIT_ID", "w2e", "mopub_backfill_phone", 3));
      if(!PSAdmobBanners.areAdmobBannersEnabled())
        PSMopubBanners.initAdUnit(new AdUnit(4, BANNER, 2, "YOUR_MOPUB_BANNER_AD_UNIT_ID", "banner", "mopub_phone", 2));

      // Only the phone branch stores the Game instance, so on tablets game stays null.
      try {
        game = Game.get();
      } catch (Exception e) {
        Log.i("WordPlanet", "Exception when getting game");
      }
    }

    if(PSAdmobBanners.areAdmobBannersEnabled()) {
      // Variant 2 selects the "adx" config name. Any other variant, including 1, gets "admob",
      // which mirrors the choice made in getAdmobBannerId.
      String bannerConfig = PSAdmobBanners.getAdmobBannerVariant() == 2 ? "adx" : "admob";
      PSAdmobBanners.initAdUnit(new AdUnit(4, BANNER, 2, "YOUR_MOPUB_BANNER_AD_UNIT_ID", "banner", bannerConfig, 2));
    }
    // Runs after registration on both device types, so every placement starts out not forced.
    for (String name : new String[] {VIDEO_1, VIDEO_2, INTERSTITIAL, RV_BACKFILL, BANNER})
      adLoadForced.put(name, false);
    initRewardedVideoMap();
  }

  public static void interstitialAdDismiss() {
  }

  public static void afterView(AdUnit adUnit) {
    // Sends the unit's JSON form so the JS side can tell which placement was viewed.
    Util.sendJSCallBack("psMopubAdsObj.afterView", adUnit.getJSONObject().toString());
  }

  public static void afterImpression(AdUnit adUnit) {
    Util.sendJSCallBack("psMopubAdsObj.afterImpression", adUnit.getJSONObject().toString());
  }

  public static void setInterstitialAdListener(MoPubInterstitial interstitial) {
    // The activity itself is passed as the listener, so it must implement MoPub's interstitial
    // listener interface.
    interstitial.setInterstitialAdListener(GameSpecific.getActivity());
  }

  public static void setBannerAdListener(MoPubView banner) {
    banner.setBannerAdListener(GameSpecific.getActivity());
  }

  /**
   * If putting a field throws, the callback still goes out with only the fields set so far,
   * possibly as an empty object.
   */
  public static void updatePlacementLoadStatus(boolean success, AdUnit adUnit) {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("success", success);
      jsonObject.put("adUnitName", adUnit.getName());
    } catch (Exception e) {

    }
    Util.sendJSCallBack("adsObj.updatePlacementLoadStatus", jsonObject.toString());
  }

  public static void rewardedVideoClosed() {
    Util.sendJSCallBack("adsObj.rewardedVideoClosed", "");
  }

  public static void grantVideoReward() {
    Util.sendJSCallBack("adsObj.grantVideoReward", "");
  }

  public static void initRewardedVideoMap() {
    VIDEO_MAP.put(VIDEO_1, 0);
    VIDEO_MAP.put(VIDEO_2, 1);
  }

  /**
   * Looks the unit's name up in VIDEO_MAP. For example, VIDEO_1 gives 0 and VIDEO_2 gives 1, while
   * a null unit or another name such as INTERSTITIAL gives -1.
   */
  public static int getIndexForPlacementName(AdUnit adUnit) {
    Log.d("WordPlanet", "mopub log: getIndexForPlacementName: " + adUnit);

    if (adUnit == null) {
      return -1;
    }

    String placementName = adUnit.getName();
    int index = -1;
    if (VIDEO_MAP.containsKey(placementName)) {
      index = VIDEO_MAP.get(placementName);
      Log.i("WordPlanet", "mopub log: getIndexForPlacementName: - 1 - " + placementName + " - " + index);
    }
    return index;
  }

  public static void disableGoogleInstallTimestampTracking() {
    Util.sendJSCallBack(INSTALL_TIMESTAMP_SEND_CALLBACK, "");
  }

  /**
   * Variant 2 returns ADX_BANNER_ID; variant 1 and every other value fall back to ADMOB_BANNER_ID.
   */
  public static String getAdmobBannerId(){
    int variant = PSAdmobBanners.getAdmobBannerVariant();
    if(variant == 1)return ADMOB_BANNER_ID;
    else if(variant == 2)return ADX_BANNER_ID;
    else return ADMOB_BANNER_ID;
  }

  public static int getAdExpiryVariant() {
    return 1;
  }

  /**
   * Returns null when the runtime lookup throws, so callers must handle a missing rounding value.
   */
  public static String getBidMachineRounding() {
    String rounding = null;
    try {
      rounding = WTRuntime.get().getFieldValue(BM_ROUNDING_RUNTIME);
      Log.i("WordPlanet", "mopub log: bid machine rounding runtime - " + rounding);
    } catch (Exception e) {
      Log.i("WordPlanet", "mopub log: bid machine rounding runtime - exception");
      e.printStackTrace();
    }
    return rounding;
  }
}
