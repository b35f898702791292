/*
 * Stand-in for the MoPub SDK's ImpressionData: reads the impression-level revenue fields from the
 * JSON it was built from (keys "adunit_id", "adunit_name", "adgroup_id", "adgroup_name",
 * "adgroup_priority", "currency", "publisher_revenue", "network_name", "precision"); an absent
 * key reads as null.
 */
package com.mopub.network;

import org.json.JSONObject;

public class ImpressionData {
	private final JSONObject json;

	ImpressionData(JSONObject json) {
		this.json = json;
	}

	public String getAdUnitId() {
		return json.optString("adunit_id", null);
	}

	public String getAdUnitName() {
		return json.optString("adunit_name", null);
	}

	public String getAdGroupId() {
		return json.optString("adgroup_id", null);
	}

	public String getAdGroupName() {
		return json.optString("adgroup_name", null);
	}

	public Integer getAdGroupPriority() {
		return json.has("adgroup_priority") ? json.optInt("adgroup_priority") : null;
	}

	public String getCurrency() {
		return json.optString("currency", null);
	}

	public Double getPublisherRevenue() {
		return json.has("publisher_revenue") ? json.optDouble("publisher_revenue") : null;
	}

	public String getNetworkName() {
		return json.optString("network_name", null);
	}

	public String getPrecision() {
		return json.optString("precision", null);
	}

	public JSONObject getJsonRepresentation() {
		return json;
	}
}
