/*
 * Sends form-encoded POSTs to one game server per instance and hands every outcome, the reply body
 * or a built failure object, to GameSpecific.processResponse. All instances share one static
 * Volley queue. It is created on the first send from whichever static context is available, so
 * setContext or Track's context must be set first. Until then each send fails at once.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import in.mellavo.GameSpecific;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One instance per request to a game server. Requests are asynchronous form POSTs on a queue
 * built from the static context, so they also work from the alarm receiver with no activity.
 * The reply body goes to GameSpecific.processResponse; a failed request goes there as
 * {"s":false,"c":controller,"a":action,"d":{}}.
 * When the system property "wordplanet.server" is set, it replaces the scheme://host:port of the
 * server URL and the path is kept.
 */
public class Controller {
	private static Context context;
	private static RequestQueue requestQueue;
	private final String serverUrl;

	public Controller(String serverUrl) {
		this.serverUrl = resolveServerUrl(serverUrl);
	}

	public static void setContext(Context c) {
		context = c;
	}

	/**
	 * Returns url unchanged when the override is empty. Otherwise a trailing slash on the override
	 * is cut, because the kept path itself starts with '/' and the two would join as '//'.
	 */
	private static String resolveServerUrl(String url) {
		String server = System.getProperty("wordplanet.server", "");
		if (server.isEmpty()) {
			return url;
		}
		if (server.endsWith("/")) {
			server = server.substring(0, server.length() - 1);
		}
		int hostStart = url.indexOf("://");
		// The search starts past "://" so the scheme's own slashes are not taken as the path. A
		// URL without a scheme is searched from index 0, and one without any path keeps only the
		// override.
		int pathStart = url.indexOf('/', hostStart < 0 ? 0 : hostStart + 3);
		return server + (pathStart < 0 ? "" : url.substring(pathStart));
	}

	private static RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			// The alarm receivers set Track's context but not this one.
			Context c = context != null ? context : Track.context;
			// While no context is set nothing is cached, so a later call tries again once a
			// context appears.
			if (c == null) {
				return null;
			}
			requestQueue = Volley.newRequestQueue(c.getApplicationContext(), new HurlStack());
		}
		return requestQueue;
	}

	public void sendHttpRequest(final String controller, final String action, final HashMap<String, String> params) {
		// Built before the queue check so the no-context path and the error listener report the
		// same object; JSONObject.quote escapes both names into valid JSON strings.
		final String failure = "{\"s\":false,\"c\":" + JSONObject.quote(controller) + ",\"a\":" + JSONObject.quote(action) + ",\"d\":{}}";
		RequestQueue queue = getRequestQueue();
		if (queue == null) {
			Log.i("WordPlanet", "No context for request " + controller + "/" + action);
			GameSpecific.processResponse(failure);
			return;
		}
		Log.i("WordPlanet", "Sending request " + controller + "/" + action + " to " + serverUrl);
		StringRequest request = new StringRequest(Request.Method.POST, serverUrl,
				response -> GameSpecific.processResponse(response),
				error -> {
					Log.i("WordPlanet", "Request " + controller + "/" + action + " failed: " + error);
					GameSpecific.processResponse(failure);
				}) {
			@Override
			protected Map<String, String> getParams() {
				return params;
			}
		};
		queue.add(request);
	}
}
