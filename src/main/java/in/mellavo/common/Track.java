/*
 * Records game analytics events and sends them by one of two routes. trackCounter cleans the
 * fields, joins them with colons and passes the message to the script side through a callback. If
 * the platform is not ready yet, that callback waits 20 seconds. trackCounterImmediate instead
 * builds a sync request and posts it to the backend itself. trackCounterNative picks between the
 * two routes, and trackCounterCpp filters noisy engine log lines before handing them to
 * trackCounter. One instance, created by get() after setContext, loads a queue of entries from
 * local storage, and save writes that queue back. The static trackingMap drops a repeat of the
 * same message at the same timestamp.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import in.mellavo.GameSpecific;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Track {
	private static User user;
	public static Context context;

	public static final String DATA = "data";

	public static final String TRACKID = "trackId";

	/**
	 * Set to 1 the first time the depth-uniform warning arrives, after which trackCounterCpp
	 * discards every later copy of that warning.
	 */
	public static int uniformError;

	/**
	 * Each entry wraps one stored record under DATA, next to a string id under TRACKID. The
	 * copy-on-write list lets iteration in save run over a snapshot.
	 */
	private static CopyOnWriteArrayList<JSONObject> trackingData;

	private static int trackingIndex;

	/**
	 * Keys are the full message plus the current timestamp, so the same event sent twice in one
	 * timestamp tick is sent only once. trackCounter and trackCounterImmediate both use this map.
	 */
	private static HashMap<String, Boolean> trackingMap = new HashMap<String, Boolean>();

	public static Track track;

	public static Controller trackController;

	/**
	 * Both values are filled only by loadJsTracking from the script-side tracking file; if the
	 * file is missing, they keep their earlier values.
	 */
	static String lastNJSTracking = "";

	static int lastNJSTrackingCount = 0;

	private long lastSync = 0;

	private int versionCode = 0;

	private int origin = 0;

	private static boolean attemptImmediateSync = false;

	/**
	 * Caches the user if one can be had; when the User context is not set, User.get throws and the
	 * failure is only logged.
	 */
	private Track() {
		try {
			user = User.get();
		} catch (Exception e) {
			Log.i("WordPlanet", "No tracking data yet");
		}
	}

	public static boolean attemptSync() {
		return attemptImmediateSync;
	}

	/**
	 * On first launch, sends the event straight to the backend. param2 carries the timestamp and
	 * param3 the OS version.
	 */
	public static void gameLoadTracking() {
		if (User.isFirstLaunch) {
			Track.trackCounterImmediate("first_launch", "screen_loaded", "", "", "" + PSUtil.getCurrentTimestamp(), PSUtil.getOsVersion(), "", "", "");
		}
	}

	/**
	 * Throws until setContext has been called. The first successful call builds the instance and
	 * loads storage once; later calls return that same instance.
	 */
	public static Track get() throws Exception {
		if (context == null) {
			throw new Exception("Tracking context needs to be set before getting tracking object.");
		}

		if (track == null) {
			track = new Track();
			track.load();
		}
		return track;
	}

	/**
	 * Rereads the script tracking file on every call before returning the cached string.
	 */
	public static String getLastNJsTracking() {
		loadJsTracking();
		return lastNJSTracking;
	}

	/**
	 * Increments first and then wraps. With a modulus of 100, for example, index 99 becomes 0, so
	 * ids repeat after that many entries.
	 */
	private static int getNextTrackingIndex() {
		trackingIndex++;
		trackingIndex %= PSConstants.TRACK_MOD_VAL;
		return trackingIndex;
	}

	/**
	 * Reloaded entries get fresh ids from the counter as it stands before the stored trackingIndex
	 * is restored a few lines later.
	 */
	private void load() {
		try {
			JSONObject jsonObject;
			String trackString = GameSpecific.loadFromLocalStorage("planet_native_track.json");
			jsonObject = new JSONObject(trackString);
			JSONArray data = jsonObject.getJSONArray(DATA);
			trackingData = new CopyOnWriteArrayList<JSONObject>();
			for (int i = 0; i < data.length(); i++) {
				JSONObject toSend = new JSONObject().put(TRACKID, getNextTrackingIndex() + "").put(DATA, data.getJSONObject(i));
				trackingData.add(toSend);
			}
			// getLong throws when lastSync is absent, which sends control to the catch block and
			// discards the entries already read.
			lastSync = jsonObject.getLong("lastSync");
			if (jsonObject.has("origin")) {
				origin = jsonObject.getInt("origin");
			}
			else {
				// A file without an origin gets a random one from 1 to TRACK_ORIGIN_MAX, which
				// save then persists so it stays the same afterwards.
				origin = PSUtil.getRandomIntInRange(1, PSConstants.TRACK_ORIGIN_MAX);
				Log.i("WordPlanet", "Creating new origin:" + origin);
			}
			if (jsonObject.has("trackingIndex")) {
				trackingIndex = jsonObject.getInt("trackingIndex");
			}
			getVersionCode();
		} catch (Exception e) {
			Log.i("WordPlanet", "No tracking data yet.");
			trackingData = new CopyOnWriteArrayList<JSONObject>();
			origin = PSUtil.getRandomIntInRange(1, PSConstants.TRACK_ORIGIN_MAX);
			Log.i("WordPlanet", "Creating new origin:" + origin);
		}
	}

	public static void loadJsTracking() {
		try {
			JSONObject jsonObject;
			String trackString = GameSpecific.loadFromLocalStorage("wf_track.json");
			jsonObject = new JSONObject(trackString);
			if (jsonObject.has("lastNTracking")) {
				lastNJSTracking = jsonObject.getString("lastNTracking");
			}
			if (jsonObject.has("lastNTrackingCount")) {
				lastNJSTrackingCount = jsonObject.getInt("lastNTrackingCount");
			}
		} catch (Exception e) {
			Log.i("WordPlanet", "No tracking data yet - js.");
		}
	}

	/**
	 * Only logs actions other than "sync"; sync responses need no handling here.
	 */
	public static void respHandler(String action, JSONObject data, boolean error) {
		if (!action.equals("sync")) {
			Log.i("WordPlanet", "Unknown action received from server.Action:" + action + ";Data:" + data);
		}
	}

	/**
	 * The colon is the field separator of the joined message, so a colon inside a field becomes a
	 * hyphen and newlines are removed; for example "a:b\nc" becomes "a-bc".
	 */
	private static String sanitizeTrackingFields(String fieldValue) {
		fieldValue = fieldValue.replace(":", "-");
		fieldValue = fieldValue.replace("\n", "");
		return fieldValue;
	}

	private static void setAttemptSync(boolean attemptImmediateSync) {
		Track.attemptImmediateSync = attemptImmediateSync;
	}

	public static void setContext(Context context) {
		Track.context = context;
	}

	/**
	 * A null or empty category drops the event. Other null fields become empty, except param5,
	 * which becomes "0". All fields except category pass through sanitizeTrackingFields.
	 */
	public static void trackCounter(final String category, String action, String label, String param1, String param2, String param3, String param4, String param5,
			String param6) {
		try {
			if (category == null || category.isEmpty()) {
				return;
			}
			if (label == null) {
				label = "";
			}
			if (param1 == null) {
				param1 = "";
			}
			if (param2 == null) {
				param2 = "";
			}
			if (param3 == null) {
				param3 = "";
			}
			if (param4 == null) {
				param4 = "";
			}
			if (param5 == null) {
				param5 = "0";
			}
			if (param6 == null) {
				param6 = "";
			}
			if (action == null) {
				action = "";
			}
			action = sanitizeTrackingFields(action);
			label = sanitizeTrackingFields(label);
			param1 = sanitizeTrackingFields(param1);
			param2 = sanitizeTrackingFields(param2);
			param3 = sanitizeTrackingFields(param3);
			param4 = sanitizeTrackingFields(param4);
			param5 = sanitizeTrackingFields(param5);
			param6 = sanitizeTrackingFields(param6);
			// With category "level", action "won" and the rest empty except param5, the result is
			// "level:won:::::::0:".
			final String msg = category + ":" + action + ":" + label + ":" + param1 + ":" + param2 + ":" + param3 + ":" + param4 + ":" + param5 + ":" + param6;
			String mapKey = msg + ":" + PSUtil.getCurrentTimestamp();
			if (trackingMap.get(mapKey) != null) {
				Log.i("WordPlanet", "Not Sending back:" + msg);
				return;
			}
			trackingMap.put(mapKey, true);
			Log.i("WordPlanet", "Sending back:" + msg);
			// Before platform init completes, a one-shot timer sends the message after 20 seconds
			// and then cancels itself to end its thread.
			if (GameSpecific.platformInitCompleted() == false) {
				final Timer reloadTimer = new Timer();
				reloadTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						GameSpecific.sendCallBack("trackObj.processNativeTracking", msg);
						reloadTimer.cancel();
					}
				}, 20 * 1000);
			}
			else {
				GameSpecific.sendCallBack("trackObj.processNativeTracking", msg);
			}
		} catch (Exception e) {
			Analytics.logException(e);
		}

	}

	/**
	 * Messages that start with any of the listed prefixes are dropped. The "Response failed, error
	 * buffer" case also tells the script side to stop syncing.
	 */
	public static void trackCounterCpp(final String category, String action, String message, String param1, String param2, String param3, String param4,
			String param5, String param6) {
		// Filter some of most noisy entries
		if (message.startsWith("cocos2d: fullPathForFilename:") || message.startsWith("DEBUG::") || message.startsWith("TRACE::") || message.startsWith("INFO::")
				|| message.startsWith("WARNING::") || message.startsWith("ERROR::") || message.startsWith("\n") || message.startsWith("Inner ")
				|| message.startsWith("Evaluating ") || message.startsWith("offest ") || message.startsWith("ScriptingCore:: evaluateScript fail:")
				|| message.startsWith("In the constructor of") || message.startsWith("Number of") || message.startsWith("cocos2d: SpriteBatchNode:")
				|| message.startsWith("jsbindings: finalizing JS") || message.startsWith("debug info:") || message.startsWith("basic_object_finalize")
				|| message.startsWith("[WebSocket::init]") || message.startsWith("In the")
				|| message.startsWith("create rendererRecreatedListener for GLProgramState")
				|| (message.startsWith("cocos2d: warning: Uniform not found: depth") && uniformError == 1) || message.startsWith("cocos2d: ERROR: Failed to link program")
				|| message.startsWith("cocos2d: QuadCommand: resizing index") || message.startsWith("Cocos2d-JS v3.") || message.startsWith("JS: <no filename=\"filename\">")
				|| message.startsWith("reload all texture") || message.startsWith("Dirty Uniform and Attributes of GLProgramState") || message.startsWith("Response failed, error buffer")
				|| message.startsWith("if the index doesn") || message.startsWith("touchesBegan") || message.startsWith("touchesEnded") || message.startsWith("OpenGL")
				|| message.startsWith("debug server") || message.startsWith("cocos_audioengine_focus_change") || message.startsWith("cocos2d: SpriteFrameCache:")
				|| message.startsWith("touchesMoved") || message.startsWith("cocos2d: unsupported image format!")) {
			if (message.startsWith("Response failed, error buffer")) {
				GameSpecific.sendCallBack("utilObj.stopSyncs", "");
			}
			return;
		}
		// The missing depth uniform is reported only once
		if (message.startsWith("cocos2d: warning: Uniform not found: depth")) {
			uniformError = 1;
		}
		// Cuts away everything up to and including "assets/" (seven characters), so
		// "x/assets/js/a.js" becomes "js/a.js".
		int startOfAssetPath = message.indexOf("assets/");
		int offset = 7;
		if (startOfAssetPath != -1) {
			message = message.substring(startOfAssetPath + offset);
		}
		// The cleaned engine message travels as the label field.
		trackCounter(category, action, message, param1, param2, param3, param4, param5, param6);
		// An even app version code reports under "jsError" and an odd one under "jsErrorStaging",
		// each prefixed with the build version.
		if (PSUtil.getVersionCode() % 2 == 0)
			Analytics.syncFabricEvent("jsError", PSUtil.getBuildVersion() + " " + message);
		else
			Analytics.syncFabricEvent("jsErrorStaging", PSUtil.getBuildVersion() + " " + message);
		// Shows an alert only when the "showJSPopup" variant parses to 1; a missing or non-numeric
		// variant is silently ignored.
		try {
			if (Integer.parseInt(Experiment.getChosenVariant("showJSPopup")) == 1) {
				PSUtil.showAlert("JS Error", message);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Unlike trackCounter, this method applies no null defaults and no sanitizing before it builds
	 * the request.
	 */
	public static void trackCounterImmediate(String category, String action, String label, String param1, String param2, String param3, String param4, String param5,
			String param6) {
		try {
			String msg = category + ":" + action + ":" + label + ":" + param1 + ":" + param2 + ":" + param3 + ":" + param4 + ":" + param5 + ":" + param6;
			long current_ts = PSUtil.getCurrentTimestamp();
			String mapKey = msg + ":" + current_ts;
			if (trackingMap.get(mapKey) != null) {
				Log.i("WordPlanet", "Not Sending back:" + msg);
				return;
			}
			trackingMap.put(mapKey, true);
			// refId stays empty when User.get throws, and that decides the check below.
			String refId = "", psId = "";
			HashMap<String, String> trackMap = new HashMap<String, String>();
			JSONObject reqData = new JSONObject();
			reqData.put("c", "track");
			reqData.put("a", "sync");
			JSONObject d = new JSONObject();
			try {
				user = User.get();
				refId = user.getTrackingRefId() + "";
				psId = user.getPsId() + "";
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Without a tracking ref id, only first_launch goes through, using a placeholder id;
			// any other event is dropped.
			if (category.equals("first_launch") && refId.isEmpty()) {
				refId = "dummy_refid";
			}
			else if (refId.isEmpty()) {
				return;
			}
			d.put("tid", "1");
			d.put("gid", "15");
			d.put("cli", "0");
			d.put("or", "1");
			d.put("rid", refId);
			d.put("gps", psId);
			// The field order differs from the script route: version code and timestamp follow
			// param4, then param6 comes before param5, and the string ends with ":^". For example,
			// "r:c:a:l:1:2:3:4:57:123:6:5:^".
			d.put("tr", refId + ":" + category + ":" + action + ":" + label + ":" + param1 + ":" + param2 + ":" + param3 + ":" + param4 + ":" + PSUtil.getVersionCode()
					+ ":" + current_ts + ":" + param6 + ":" + param5 + ":^");

			reqData.put("d", d);
			trackMap.put("data", reqData.toString());
			// Each call creates a new Controller for its request.
			trackController = new Controller("https://games-backend.example:11000/rest");
			trackController.sendHttpRequest("track", "sync", trackMap);
		} catch (Exception e) {
			Analytics.logException(e);
		}
	}

	/**
	 * After platform init, the event goes through the script callback. Before it, the event goes
	 * directly to the backend.
	 */
	public static void trackCounterNative(String category, String action, String label, String param1, String param2, String param3, String param4, String param5,
			String param6) {
		Log.i("WordPlanet", "this is force update tracking " + category + " " + action + " " + label + " " + param1 + " " + param2 + " " + param3 + " " + param4
				+ " " + param5 + " " + param6);
		if(GameSpecific.platformInitCompleted())
			trackCounter(category, action, label, param1, param2, param3, param4, param5, param6);
		else
			trackCounterImmediate(category, action, label, param1, param2, param3, param4, param5, param6);
	}

	public long getLastSync() {
		return lastSync;
	}

	/**
	 * trackingData is assigned in load, so this depends on get() having run.
	 */
	public int getNumEntries() {
		return trackingData.size();
	}

	public CopyOnWriteArrayList<JSONObject> getTrackingData() {
		return trackingData;
	}

	/**
	 * Caches the package version code on the first successful lookup. A failed lookup keeps 0, so
	 * the next call tries again.
	 */
	public int getVersionCode() {
		if (versionCode == 0) {
			try {
				versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			} catch (Exception e) {
				versionCode = 0;
			}
		}
		return versionCode;
	}

	/**
	 * Stores only the DATA part of each entry; TRACKID values are dropped and assigned again by
	 * load. Returns false if building or writing the JSON fails.
	 */
	public boolean save() {
		try {
			JSONObject jsonObject = new JSONObject();
			JSONArray data = new JSONArray();
			Iterator<JSONObject> iterator = trackingData.iterator();
			while (iterator.hasNext()) {
				JSONObject object = iterator.next();
				JSONObject jObject = object.getJSONObject(DATA);
				data.put(jObject);
			}
			jsonObject.put("data", data);

			jsonObject.put("lastSync", lastSync);
			jsonObject.put("origin", origin);
			jsonObject.put("trackingIndex", trackingIndex);
			GameSpecific.saveToLocalStorage("planet_native_track.json", jsonObject.toString());

			return true;
		} catch (Exception e) {
			Analytics.logException(e);
			return false;
		}
	}

	/**
	 * Delegates with both flags false.
	 */
	public void syncTracking() {
		syncPendingTracking(false, false);
	}

	public void syncPendingTracking(boolean syncInProgress, boolean forceSync) {

	}
}
