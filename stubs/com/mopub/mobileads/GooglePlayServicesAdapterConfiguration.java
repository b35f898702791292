/*
 * Stand-in for MoPub's Google Play Services (AdMob) adapter configuration: only its class name is
 * used, to key a mediated network configuration.
 */
package com.mopub.mobileads;

public class GooglePlayServicesAdapterConfiguration {
}
