/*
 * Requests Amazon banner bids and hands the returned keywords to the MoPub banner, whose first
 * load is started here. Keywords are cleared before each request and on failure, so no old bid
 * stays applied. isBannerLoaded allows only the first bid response to trigger a load; later
 * responses just replace the keywords. init must run first to choose the slot id.
 */
package in.mellavo.common.amazon;

import android.util.Log;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.mopub.mobileads.MoPubView;

import in.mellavo.AdsGameSpecific;
import in.mellavo.Util;
import in.mellavo.common.Track;
import in.mellavo.common.mopub.PSMopubBanners;

public class PSAmazonBannerAds {
  private static boolean isBannerLoaded;
  private static DTBAdRequest adLoader;
  private static String bidKeywords = "";
  private static String AMAZON_BANNER_SLOT_ID = "";
  private static MoPubView moPubView;

  /**
   * The MoPub banner is loaded only when the caller wants it shown.
   */
  private static void checkAndLoadBanner(boolean shouldShow) {
    if(!shouldShow){
      return;
    }
    PSMopubBanners.load();
  }

  public static void getAmazonBannerBids(boolean shouldShow) {
    bidKeywords = "";
    PSMopubBanners.setKeywords(bidKeywords);
    adLoader = new DTBAdRequest();
    // 320x50 on phones and 728x90 on tablets, matching the slot init picked.
    int width = 320;
    int height = 50;
    if (Util.isTablet()) {
      width = 728;
      height = 90;
    }

    adLoader.setSizes(new DTBAdSize(width, height, AMAZON_BANNER_SLOT_ID));

    Log.e("WordPlanet", "mopub log: amazon log: getting new bids for amazon banner and cleared previous keywords");
    Track.trackCounter("ad_tracking", "banner", "bid_requested", "amazon_bid", "", "", "", "", "");
    adLoader.loadAd(new DTBAdCallback() {
      @Override
      public void onFailure(AdError adError) {
        bidKeywords = "";
        PSMopubBanners.setKeywords(bidKeywords);
        Log.e("WordPlanet", "mopub log: amazon log: amazon banner bid failed with keywords:");

        // The flag is set even when shouldShow was false, so later responses never trigger a load.
        if(!isBannerLoaded){
          checkAndLoadBanner(shouldShow);
          isBannerLoaded = true;
        }
        Track.trackCounter("ad_tracking", "banner", "bid_fail", "amazon_bid", "", "", "", "", "");
      }

      @Override
      public void onSuccess(DTBAdResponse dtbAdResponse) {
        Log.e("WordPlanet", "mopub log: amazon log: amazon banner bid success with keywords: " + dtbAdResponse.getMoPubKeywords());
        bidKeywords = dtbAdResponse.getMoPubKeywords();
        PSMopubBanners.setKeywords(bidKeywords);

        // Keywords are set before loading so this first MoPub request carries the bid.
        if(!isBannerLoaded){
          checkAndLoadBanner(shouldShow);
          isBannerLoaded = true;
        }
        Track.trackCounter("ad_tracking", "banner", "bid_success", "amazon_bid", bidKeywords + "", "", "", "", "");
      }
    });
  }

  public static void init() {
    if(Util.isTablet())
    AMAZON_BANNER_SLOT_ID = "YOUR_APS_TABLET_BANNER_SLOT_ID";
    else{
      AMAZON_BANNER_SLOT_ID = "YOUR_APS_PHONE_BANNER_SLOT_ID";
    }
  }

  public static boolean isAmazonBannerBidsEnabled() {
    return AdsGameSpecific.isAPSBannerEnabled();
  }

  public static void stopAds() {
    if (adLoader != null) {
      adLoader.stop();
    }
  }
}
