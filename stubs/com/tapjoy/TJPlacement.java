/*
 * Stand-in for the Tapjoy SDK's TJPlacement. There is no Tapjoy server here: requestContent only
 * records the request, and the placement reports back when a test/harness answers it with
 * deliverForTest (no app code calls it). showContent acts only on ready content and reports it
 * shown; what the user does next (click, reward, purchase, dismiss) a test/harness drives through
 * listenerForTest().
 */
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TJPlacement {
	private final String placementName;
	private final TJPlacementListener listener;
	private boolean requested;
	private boolean contentReady;

	public TJPlacement(Context context, String placementName, TJPlacementListener listener) {
		this.placementName = placementName;
		this.listener = listener;
	}

	public boolean isContentReady() {
		return contentReady;
	}

	public boolean isContentAvailable() {
		// Same as isContentReady here; in Tapjoy content can be available before it is ready to
		// show.
		return contentReady;
	}

	public void requestContent() {
		Log.d("WordPlanet", "Tapjoy stand-in: content requested for " + placementName);
		requested = true;
	}

	public void showContent() {
		if (!contentReady) {
			return;
		}
		contentReady = false;
		listener.onContentShow(this);
	}

	/**
	 * Test/harness hook: answers the pending request, with content (error null: the request
	 * succeeds and the content is ready) or with a failure (error not null). Throws when no
	 * request is waiting.
	 */
	public void deliverForTest(String error) {
		if (!requested) {
			throw new IllegalStateException("no content requested for " + placementName);
		}
		requested = false;
		if (error != null) {
			listener.onRequestFailure(this, new TJError());
			return;
		}
		contentReady = true;
		listener.onRequestSuccess(this);
		listener.onContentReady(this);
	}

	/** Test/harness hook: the placement's listener, to play the user's side of shown content. */
	public TJPlacementListener listenerForTest() {
		return listener;
	}
}
