/*
 * Stand-in for the MoPub SDK's SdkInitializationListener (called once MoPub.initializeSdk is done).
 */
package com.mopub.common;

public interface SdkInitializationListener {
	void onInitializationFinished();
}
