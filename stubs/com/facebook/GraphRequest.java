/*
 * Stand-in for the Facebook SDK's Graph request. There is no Graph server here: a request is
 * answered, on the main looper, with the JSON body a test or harness set for its path with
 * setResponseForPath, and with a response without a JSON object when none is set.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GraphRequest {
	private static final Map<String, String> responses = new ConcurrentHashMap<>();

	private final String graphPath;
	private final Callback callback;

	/**
	 * The token, parameters and method are ignored here; the Facebook SDK sends them with the
	 * request.
	 */
	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.graphPath = graphPath;
		this.callback = callback;
	}

	/** json: the body to answer requests for graphPath with; null removes it. */
	public static void setResponseForPath(String graphPath, String json) {
		if (json == null) responses.remove(graphPath);
		else responses.put(graphPath, json);
	}

	public void executeAsync() {
		String body = responses.get(graphPath);
		new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(new GraphResponse(body)));
	}

	public interface Callback {
		void onCompleted(GraphResponse response);
	}
}
