/*
 * Stand-in for the MoPub SDK's MoPubErrorCode: the reason a test/harness gives when it answers a
 * load request with a failure.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
	NO_FILL
}
