/*
 * Holds the player's identity and profile, read from planet_user.json. get() needs setContext
 * first, keeps one shared instance and reloads it from storage on every call. The identifier
 * getters also reload when their field is empty. Some identifiers fall back to others when the
 * file lacks them. The remaining methods pass profile choices to the script side as JSON
 * callbacks, or send a privacy route through FlutterBridge.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import in.mellavo.GameSpecific;
import in.mellavo.common.flutter.FlutterBridge;

import java.util.HashMap;

import org.json.JSONObject;

public class User {

	private static User user;
	private static Context context;
	/**
	 * Set to true by load when no stored user file exists; Track.gameLoadTracking reads it.
	 */
	public static boolean isFirstLaunch;
	private String refId = "";
	private String syncId = "";
	private String trackingRefId = "";
	private String gpsid = "";
	private String xpromoId = "";

	private String name = "";
	private String email = "";
	private String gender = "";
	private String fbid = "";
	/**
	 * Stays "0" unless the stored file contains isPayer.
	 */
	private String isPayer = "0";

	private String curDevice = "";
	private String deviceId = "";
	private String deviceHash = "";
	private String infoHash = "";
	private String gameUserInfoHash = "";
	private String xpromoHash = "";
	private String created = "";

	private String chosenName = "";
	private String chosenEmail = "";
	
	private User() {
	}

	/**
	 * Throws until setContext has been called. Because load runs on every call, each call reflects
	 * the current stored file.
	 */
	public static User get() throws Exception {
		if (context == null) {
			throw new Exception("User context must be initialized before asking for user object.");
		}
		if (user == null) {
			user = new User();
		}
		user.load();
		return user;
	}

	/**
	 * Reads the static instance directly, so get() must have succeeded before this is called. The
	 * "refId" key takes its value from getPsId, which returns the refId field.
	 */
	public static HashMap<String, String> getBaseMap() {
		HashMap<String, String> userData = new HashMap<String, String>();
		String fbAccessToken = FacebookWrapper.getAccessToken();
		userData.put("refId", user.getPsId());
		userData.put("syncId", user.getSyncId());
		userData.put("xpromoId", user.getXpromoId());
		userData.put("trackingRefId", user.getTrackingRefId());
		userData.put("name", user.getName());
		userData.put("email", user.getEmail());
		userData.put("gender", user.getGender());
		userData.put("fbid", user.getFbid());
		userData.put("fbAccessToken", fbAccessToken);
		userData.put("curDevice", user.getCurDevice());
		userData.put("deviceId", user.getDeviceId());
		userData.put("infoHash", user.getInfoHash());
		userData.put("deviceHash", user.getDeviceHash());
		userData.put("gi", user.getGameUserInfoHash());
		userData.put("xh", user.getXpromoHash());
		userData.put("createdAt", user.getCreated());
		return userData;
	}

	/**
	 * Joins the getRefId value, the billing provider and the current timestamp. For example, user
	 * "abc" with provider 2 gives "abc_2_123". Before any user exists, the id part is "unknown".
	 */
	public static String getPurchaseToken(int billingProvider) {
		String refId = "unknown";

		if (user != null) {
			refId = user.getRefId();
		}

		return refId + "_" + billingProvider + "_" + PSUtil.getCurrentTimestamp();
	}

	/**
	 * Returns false on any failure. Required keys such as name, email or created throw when
	 * absent, so fields assigned before the missing key keep their new values, and the rest keep
	 * their old ones.
	 */
	private boolean load() {
		try {
			JSONObject jsonObject;
			String toRead = GameSpecific.loadFromLocalStorage("planet_user.json");
			// isFirstLaunch is set before parsing, so it is raised even though the load then
			// fails.
			if (toRead == null) {
				isFirstLaunch = true;
			}
			jsonObject = new JSONObject(toRead);
			refId = jsonObject.getString("refId");
			name = jsonObject.getString("name");
			email = jsonObject.getString("email");
			gender = jsonObject.getString("gender");
			fbid = jsonObject.getString("fbid");
			curDevice = jsonObject.getString("curDevice");
			if(jsonObject.has("deviceId")) {
				deviceId = jsonObject.getString("deviceId");
			}
			deviceHash = jsonObject.getString("deviceHash");
			infoHash = jsonObject.getString("infoHash");
			created = jsonObject.getString("created");
			if (jsonObject.has("gi")) {
				gameUserInfoHash = jsonObject.getString("gi");
			}
			if (jsonObject.has("xh")) {
				xpromoHash = jsonObject.getString("xh");
			}
			// When optional ids are missing, trackingRefId, syncId and xpromoId fall back to
			// refId, and gpsid falls back to trackingRefId. This is why trackingRefId is resolved
			// first.
			if (jsonObject.has("trackingRefId")) {
				trackingRefId = jsonObject.getString("trackingRefId");
			}
			else {
				trackingRefId = refId;
			}
			if (jsonObject.has("chosenName")) {
				chosenName = jsonObject.getString("chosenName");
			}
			if (jsonObject.has("chosenEmail")) {
				chosenEmail = jsonObject.getString("chosenEmail");
			}
			if (jsonObject.has("isPayer")) {
				isPayer = jsonObject.getString("isPayer");
			}
			if (jsonObject.has("syncId")) {
				syncId = jsonObject.getString("syncId");
			}
			else {
				syncId = refId;
			}
			if (jsonObject.has("xpromoId")) {
				xpromoId = jsonObject.getString("xpromoId");
			}
			else {
				xpromoId = refId;
			}
			if (jsonObject.has("gpsid")) {
				gpsid = jsonObject.getString("gpsid");
			}
			else {
				gpsid = trackingRefId;
			}
		} catch (Exception e) {
			Log.i("WordPlanet", "No data for user yet.");
			return false;
		}
		return true;
	}

	public static void setContext(Context context) {
		User.context = context;
	}

	/**
	 * JSON errors are ignored, so whatever fields were set are still sent. "g" and "c" are fixed
	 * values.
	 */
	public static void showPrivacy(String theme, String dp, String cc, String su, String law, String ld) {
		JSONObject toSend = new JSONObject();
		try {
			toSend.put("route", "privacy");
			toSend.put("theme", theme);
			toSend.put("r", dp);
			toSend.put("tr", cc);
			toSend.put("g", "15");
			toSend.put("c", "0");
			toSend.put("cc", su);
			toSend.put("su", law);
			toSend.put("law", ld);
		} catch (Exception e) {
		}
		FlutterBridge.sendDataToFlutterModule(toSend.toString(), true, true);
	}

	/**
	 * Sends an empty JSON object; the callback name alone carries the meaning.
	 */
	public void acceptPrivacyPolicy() {
		JSONObject jsonObject = new JSONObject();
		GameSpecific.sendCallBack("userObj.acceptPrivacyPolicy", jsonObject.toString());
	}

	public String getChosenEmail() {
		return chosenEmail;
	}

	public String getChosenName() {
		return chosenName;
	}

	public String getCreated() {
		return created;
	}

	public String getCurDevice() {
		return curDevice;
	}

	public String getDeviceHash() {
		return deviceHash;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getEmail() {
		return email;
	}

	public String getFbid() {
		return fbid;
	}

	public String getGameUserInfoHash() {
		return gameUserInfoHash;
	}

	public String getGender() {
		return gender;
	}

	public String getInfoHash() {
		return infoHash;
	}

	public String getIsPayer() {
		return isPayer;
	}

	public String getName() {
		return name;
	}

	/**
	 * Reloads from storage when refId is empty. If the reload fails, the empty value is returned.
	 */
	public String getPsId() {
		if (refId == null || refId == "")
			load();
		return refId;
	}

	/**
	 * Returns syncId, the same value as getSyncId.
	 */
	public String getRefId() {
		if (syncId == null || syncId == "")
			load();
		return syncId;
	}

	public String getSyncId() {
		if (syncId == null || syncId == "")
			load();
		return syncId;
	}

	public String getTrackingRefId() {
		if (trackingRefId == null || trackingRefId == "")
			load();
		return trackingRefId;
	}

	public String getXpromoHash() {
		return xpromoHash;
	}

	public String getXpromoId() {
		if (xpromoId == null || xpromoId == "")
			load();
		return xpromoId;
	}

	/**
	 * The callback is sent even if building the JSON fails.
	 */
	public void updateAgeRange(String cmin, String cmax) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("cmin", cmin);
			jsonObject.put("cmax", cmax);
		} catch (Exception e) {
			// no need to do anything here
		}
		GameSpecific.sendCallBack("userObj.updateAgeRange", jsonObject.toString());
	}
	
	public void updateChosenCountry(String cc) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("cc", cc);
		} catch (Exception e) {
			// no need to do anything here
		}
		GameSpecific.sendCallBack("userObj.updateChosenCountry", jsonObject.toString());
	}

	/**
	 * Updates the chosen name and email in memory only; this method does not write storage, and it
	 * leaves persistence to the script callback it sends.
	 */
	public void updateNameEmail(String name, String email) {
		chosenName = name;
		chosenEmail = email;
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("cn", chosenName);
			jsonObject.put("ce", chosenEmail);
		} catch (Exception e) {
			// no need to do anything here
		}
		GameSpecific.sendCallBack("userObj.updateNameEmail", jsonObject.toString());
	}
}
