/*
 * Requests an Amazon interstitial bid and passes its keywords to the MoPub interstitials. It
 * records on the interstitial AdUnit whether the bid succeeded and when it expires. On success and
 * on failure alike, the callback then loads the MoPub interstitial of the requested type, so a
 * failed bid still leads to a load. Each call replaces adLoader, and stopAds stops only the latest
 * request.
 */
package in.mellavo.common.amazon;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;

import in.mellavo.AdsGameSpecific;
import in.mellavo.Util;
import in.mellavo.common.AdUnit;
import in.mellavo.common.Track;
import in.mellavo.common.mopub.PSMopubAds;
import in.mellavo.common.mopub.PSMopubInterstitials;

import java.util.HashMap;
import java.util.Map;

public class PSAmazonInterstitialAds {
  private static Activity activity;
  private static DTBAdRequest adLoader;
  private static String bidKeywords = "";

  /**
   * Returns the first unit typed PS_AD_TYPE_INTERSTITIAL. HashMap order is unspecified, so with
   * several matches the choice is not fixed. Returns null when none match, and that null is passed
   * on to updatePlacementBidStatus.
   */
  public static AdUnit getAmazonInterstitialAdUnit() {
    HashMap<String, AdUnit> adUnitHashMap = PSMopubInterstitials.getAdUnitsMap();
    for (Map.Entry<String, AdUnit> entry : adUnitHashMap.entrySet()) {
      AdUnit adUnit = entry.getValue();
      if (adUnit.getPsAdType() == PSMopubAds.PS_AD_TYPE_INTERSTITIAL) {
        return adUnit;
      }
    }
    return null;
  }

  public static void getAmazonInterstitialBids(int psAdType) {
    adLoader = new DTBAdRequest();

    adLoader.setSizes(new DTBAdSize.DTBInterstitialAdSize("YOUR_APS_INTERSTITIAL_SLOT_ID"));
    bidKeywords = "";
    Log.e("WordPlanet", "mopub log: amazon log: getting new bids for amazon interstitial and cleared previous keywords");
    Track.trackCounter("ad_tracking", "interstitial", "bid_requested", "amazon_bid", "", "", "", "", "");
    adLoader.loadAd(new DTBAdCallback() {
      @Override
      public void onFailure(AdError adError) {
        Log.e("WordPlanet", "mopub log: amazon log: amazon interstitial bids failed: " + adError.getMessage());
        bidKeywords = "";
        PSMopubInterstitials.setKeywords(bidKeywords);
        // Marks the bid failed with a zero expiry before loading, so the load runs without a bid.
        PSMopubAds.updatePlacementBidStatus(getAmazonInterstitialAdUnit(), false, 0L);
        PSMopubInterstitials.load(psAdType);
        Track.trackCounter("ad_tracking", "interstitial", "bid_fail", "amazon_bid", "", "", "", "", "");
      }

      @Override
      public void onSuccess(DTBAdResponse dtbAdResponse) {
        Log.e("WordPlanet", "mopub log: amazon log: amazon interstitial bid success with keywords: " + dtbAdResponse.getMoPubKeywords());
        bidKeywords = dtbAdResponse.getMoPubKeywords();
        PSMopubInterstitials.setKeywords(bidKeywords);
        // Expiry is now plus AMAZON_BID_VALID_DURATION: a timestamp of 1000 gives 1600.
        PSMopubAds.updatePlacementBidStatus(getAmazonInterstitialAdUnit(), true, Util.getCurrentTimestamp() + PSAmazonAds.AMAZON_BID_VALID_DURATION);
        PSMopubInterstitials.load(psAdType);
        Track.trackCounter("ad_tracking", "interstitial", "bid_success", "amazon_bid", bidKeywords + "", "", "", "", "");
      }
    });

  }

  public static void init(Activity activityCaller) {
    activity = activityCaller;
  }

  public static boolean isAmazonInterstitialBidsEnabled() {
    return AdsGameSpecific.isAPSInterstitialEnabled();
  }

  /**
   * True only for PS_AD_TYPE_INTERSTITIAL units.
   */
  public static boolean shouldSetKeywordsForInterstitialAdUnit(AdUnit adUnit) {
    if (adUnit.getPsAdType() == PSMopubAds.PS_AD_TYPE_INTERSTITIAL) {
      return true;
    }
    return false;
  }

  public static void stopAds() {
    if (adLoader != null) {
      adLoader.stop();
    }
  }
}
