/*
 * Stand-in for Google Mobile Ads' ResponseInfo: which adapter served a loaded ad.
 */
package com.google.android.gms.ads;

public class ResponseInfo {
	private final String mediationAdapterClassName;

	ResponseInfo(String mediationAdapterClassName) {
		this.mediationAdapterClassName = mediationAdapterClassName;
	}

	public String getMediationAdapterClassName() {
		return mediationAdapterClassName;
	}
}
