/*
 * Stand-in for the MoPub SDK's MoPubRewardedVideos. No ad network here: loadRewardedVideo only
 * records the request and no video arrives by itself. A test/harness answers a recorded request
 * with deliverForTest (no app code calls it), which tells the registered listener as the SDK
 * would; showRewardedVideo plays only a delivered video and reports it started. What the viewer
 * does next (click, watch to the end, close) a test/harness drives through listenerForTest().
 */
package com.mopub.mobileads;

import android.util.Log;

import com.mopub.common.MediationSettings;

import java.util.HashSet;
import java.util.Set;

public class MoPubRewardedVideos {
	private static MoPubRewardedVideoListener listener;
	private static final Set<String> pendingLoads = new HashSet<>();
	private static final Set<String> available = new HashSet<>();

	public static void setRewardedVideoListener(MoPubRewardedVideoListener rewardedVideoListener) {
		listener = rewardedVideoListener;
	}

	public static boolean hasRewardedVideo(String adUnitId) {
		return available.contains(adUnitId);
	}

	public static void loadRewardedVideo(String adUnitId, MoPubRewardedVideoManager.RequestParameters requestParameters, MediationSettings... mediationSettings) {
		Log.d("WordPlanet", "MoPub stand-in: rewarded video requested for " + adUnitId + (requestParameters != null ? " keywords " + requestParameters.keywords : ""));
		// A set, so repeated loads for one ad unit id collapse into a single pending request that
		// one deliverForTest answers.
		pendingLoads.add(adUnitId);
	}

	public static void loadRewardedVideo(String adUnitId, MediationSettings... mediationSettings) {
		loadRewardedVideo(adUnitId, null, mediationSettings);
	}

	public static void showRewardedVideo(String adUnitId) {
		// Removing marks the video as used, so showing it again needs a new load and delivery.
		if (!available.remove(adUnitId)) {
			Log.d("WordPlanet", "MoPub stand-in: no rewarded video to show for " + adUnitId);
			return;
		}
		if (listener != null) {
			listener.onRewardedVideoStarted(adUnitId);
		}
	}

	/**
	 * Test/harness hook: answers the load request for adUnitId, with a video (error null, it
	 * becomes available) or with the given failure. Throws when no load is waiting for that id.
	 */
	public static void deliverForTest(String adUnitId, MoPubErrorCode error) {
		if (!pendingLoads.remove(adUnitId)) {
			throw new IllegalStateException("no rewarded video load requested for " + adUnitId);
		}
		if (error == null) {
			available.add(adUnitId);
		}
		if (listener != null) {
			if (error == null) {
				listener.onRewardedVideoLoadSuccess(adUnitId);
			} else {
				listener.onRewardedVideoLoadFailure(adUnitId, error);
			}
		}
	}

	/** Test/harness hook: the registered listener, to play the viewer's side of a started video. */
	public static MoPubRewardedVideoListener listenerForTest() {
		return listener;
	}
}
