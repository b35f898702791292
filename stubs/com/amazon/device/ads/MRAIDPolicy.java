/*
 * Stand-in for Amazon Publisher Services' MRAIDPolicy.
 */
package com.amazon.device.ads;

public enum MRAIDPolicy {
	MOPUB
}
