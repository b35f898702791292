/*
 * Holds the settings of one ad placement and round-trips them through JSON. getJSONObject writes
 * all seven fields, and createFromJSONStr reads them back, keeping the defaults for any missing
 * key. mopubAdType is stored as "mType" and psAdType as "pType", so both methods must keep these
 * key names in step. Only adUnitId can change after creation.
 */
package in.mellavo.common;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad placement. getJSONObject and createFromJSONStr use the same keys; a null or unreadable
 * string gives an empty unit (types 0, name and id null), never null.
 */
public class AdUnit {
	private int sequence;
	private String name;
	private int mopubAdType;
	private String adUnitId;
	private String trackP;
	private String trackG;
	private int psAdType;

	/**
	 * Used only by createFromJSONStr, which fills the fields after construction.
	 */
	private AdUnit() {
	}

	public AdUnit(int sequence, String name, int mopubAdType, String adUnitId, String trackP, String trackG, int psAdType) {
		this.sequence = sequence;
		this.name = name;
		this.mopubAdType = mopubAdType;
		this.adUnitId = adUnitId;
		this.trackP = trackP;
		this.trackG = trackG;
		this.psAdType = psAdType;
	}

	public static AdUnit createFromJSONStr(String jsonStr) {
		AdUnit adUnit = new AdUnit();
		if (jsonStr == null) {
			return adUnit;
		}
		try {
			JSONObject json = new JSONObject(jsonStr);
			adUnit.sequence = json.optInt("sequence");
			// The null fallback keeps a missing key as null instead of optString's usual empty
			// string.
			adUnit.name = json.optString("name", null);
			adUnit.mopubAdType = json.optInt("mType");
			adUnit.adUnitId = json.optString("adUnitId", null);
			adUnit.trackP = json.optString("trackP", null);
			adUnit.trackG = json.optString("trackG", null);
			adUnit.psAdType = json.optInt("pType");
		} catch (JSONException e) {
			Log.i("WordPlanet", "Unable to parse ad unit: " + jsonStr);
		}
		return adUnit;
	}

	public JSONObject getJSONObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("sequence", sequence);
			// In org.json, put with a null value removes the key, so null strings are left out and
			// read back as null.
			json.put("name", name);
			json.put("mType", mopubAdType);
			json.put("adUnitId", adUnitId);
			json.put("trackP", trackP);
			json.put("trackG", trackG);
			json.put("pType", psAdType);
		} catch (JSONException e) {
			Log.i("WordPlanet", "Unable to build ad unit json");
		}
		return json;
	}

	public int getSequence() {
		return sequence;
	}

	public String getName() {
		return name;
	}

	public int getMopubAdType() {
		return mopubAdType;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public String getTrackP() {
		return trackP;
	}

	public String getTrackG() {
		return trackG;
	}

	public int getPsAdType() {
		return psAdType;
	}
}
