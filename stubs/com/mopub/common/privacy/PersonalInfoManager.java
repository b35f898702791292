/*
 * Stand-in for the MoPub SDK's PersonalInfoManager: consent is real state. Until the user
 * decides, a consent dialog is due and nothing may be collected; grantConsent/revokeConsent
 * record the decision. Consent always gates collection here, so GDPR rules are treated as
 * applying.
 */
package com.mopub.common.privacy;

import android.util.Log;

public class PersonalInfoManager {
	// null: no decision yet
	private Boolean consentGranted;

	/**
	 * Returns nothing and only logs here; MoPub's getConsentData returns a ConsentData.
	 */
	public void getConsentData() {
		Log.d("WordPlanet", "MoPub stand-in: consent decision " + consentGranted);
	}

	public boolean canCollectPersonalInformation() {
		return Boolean.TRUE.equals(consentGranted);
	}

	public boolean shouldShowConsentDialog() {
		return consentGranted == null;
	}

	public void grantConsent() {
		consentGranted = true;
	}

	public void revokeConsent() {
		consentGranted = false;
	}

	public Boolean gdprApplies() {
		return true;
	}
}
