/*
 * Stand-in for the MoPub SDK's ImpressionsEmitter. No ad is ever shown here, so no impression is
 * emitted by itself: a test/harness hands one in with emitForTest (no app code calls it), and it
 * goes to every registered listener.
 */
package com.mopub.network;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ImpressionsEmitter {
	private static final List<ImpressionListener> listeners = new ArrayList<>();

	public static void addListener(ImpressionListener listener) {
		listeners.add(listener);
	}

	public static void removeListener(ImpressionListener listener) {
		listeners.remove(listener);
	}

	/** Test/harness hook: emits an impression for adUnitId described by ILRD json (see ImpressionData). */
	public static void emitForTest(String adUnitId, JSONObject ilrd) {
		ImpressionData data = new ImpressionData(ilrd);
		for (ImpressionListener listener : new ArrayList<>(listeners)) {
			listener.onImpression(adUnitId, data);
		}
	}
}
