/*
 * Stand-in for the MoPub SDK's SdkConfiguration and its Builder. There is no mediated network
 * here, so the network settings are taken and left unused; only the ad unit id is kept.
 */
package com.mopub.common;

import java.util.Map;

public class SdkConfiguration {
	final String adUnitId;

	private SdkConfiguration(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public static class Builder {
		private final String adUnitId;

		public Builder(String adUnitId) {
			this.adUnitId = adUnitId;
		}

		public Builder withMediatedNetworkConfiguration(String adapterConfigurationClassName, Map<String, String> configuration) {
			return this;
		}

		public Builder withAdditionalNetwork(String adapterConfigurationClassName) {
			return this;
		}

		public Builder withLegitimateInterestAllowed(boolean allowed) {
			return this;
		}

		public SdkConfiguration build() {
			return new SdkConfiguration(adUnitId);
		}
	}
}
