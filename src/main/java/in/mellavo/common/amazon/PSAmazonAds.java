/*
 * Sets up the Amazon APS SDK and its GDPR consent alongside MoPub. Each method returns at once
 * unless game config enables Amazon ads. init registers the app, sets MoPub as the MRAID policy
 * and picks the banner slot. Consent is granted only when MoPub says GDPR applies.
 */
package in.mellavo.common.amazon;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.MRAIDPolicy;
import com.mopub.common.MoPub;

import in.mellavo.AdsGameSpecific;

public class PSAmazonAds {
  /**
   * Added to Util.getCurrentTimestamp() to get an interstitial bid's expiry.
   */
  public static int AMAZON_BID_VALID_DURATION = 600;

  public static void grantConsent() {
    if (!AdsGameSpecific.isAmazonAdsEnabled()) {
      return;
    }
    Log.i("WordPlanet", "mopub log: grantAmazon consent called");
    // A Boolean that may be null when not yet known; only an explicit true sets consent, and any
    // other value leaves it unchanged.
    Boolean gdprApplies = MoPub.getPersonalInformationManager().gdprApplies();
    if (gdprApplies != null && gdprApplies) {
      Log.d("WordPlanet", "mopub log: grantAmazon consent gdpr applies");
      AdRegistration.setCMPFlavor(AdRegistration.CMPFlavor.MOPUB_CMP);
      // Explicit Yes: the user has agreed
      // Explicit No: the user has not consented
      Log.d("WordPlanet", "mopub log: grantAmazon consent setting consent status to yes");
      AdRegistration.setConsentStatus(AdRegistration.ConsentStatus.EXPLICIT_YES);
    }
  }

  public static void init(Activity activity) {
    if (!AdsGameSpecific.isAmazonAdsEnabled()) {
      return;
    }
    AdRegistration.getInstance("YOUR_APS_APP_ID", activity);
    AdRegistration.enableLogging(true);
    AdRegistration.enableTesting(false);
    AdRegistration.setMRAIDPolicy(MRAIDPolicy.MOPUB);
    PSAmazonBannerAds.init();
  }

  public static void revokeAPSConsent() {
    if (!AdsGameSpecific.isAmazonAdsEnabled()) {
      return;
    }
    AdRegistration.setConsentStatus(AdRegistration.ConsentStatus.EXPLICIT_NO);
  }

  public static void stopAds() {
    if (!AdsGameSpecific.isAmazonAdsEnabled()) {
      return;
    }
    PSAmazonBannerAds.stopAds();
    PSAmazonInterstitialAds.stopAds();
  }
}
