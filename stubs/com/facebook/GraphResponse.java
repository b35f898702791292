/*
 * Stand-in for the Facebook SDK's Graph response: the JSON object of the body, null when there
 * is no body or it is not a JSON object.
 */
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphResponse {
	private JSONObject jsonObject;

	GraphResponse(String body) {
		if (body == null) return;
		try {
			jsonObject = new JSONObject(body);
		} catch (JSONException e) {
			// not a JSON object: the response has none
		}
	}

	public JSONObject getJSONObject() {
		return jsonObject;
	}
}
