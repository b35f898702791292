/*
 * Keeps one process-wide set of friend lists (invitable, playing and PS friends) with their fetch
 * timestamps, persisted as JSON under planet_friends.json. load() and save() always go through the
 * static friends field rather than this, so get() assigns that field before loading.
 * attemptUpdate() throttles fetches against lastUpdate and lastPsUpdate. Each response handler
 * reloads, replaces one list and saves. The invite helpers pick friends by index and decode their
 * cached pictures.
 */
package in.mellavo.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import in.mellavo.GameSpecific;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Friends{
	private static Context context;
	private static Friends friends;
	private JSONArray invitableFriends;
	private JSONArray playingFriends;
	private JSONArray psFriends;
	/**
	 * Changes only when an invitable list is stored, so the throttle window restarts after the
	 * invitable step, not the playing one; it is 0 after construction or reset.
	 */
	private long lastUpdate; 
	private long lastPsUpdate; 
	private int lastReqTo;
	private int lastInviteTo;
	private JSONObject sentAtMap; 
	public static Controller friendsController;
	
	private Friends(){
		invitableFriends = new JSONArray();
		playingFriends = new JSONArray();
		psFriends = new JSONArray();
		lastUpdate = 0;
		lastPsUpdate = 0;
		lastReqTo = 0;
		lastInviteTo = 0;
		sentAtMap = new JSONObject();
	}
	
	public static void attemptPsFriendsUpdate(){
		
		if(friends==null){
			try {
				friends = Friends.get();
			}catch(Exception e){
				Analytics.logException(e);
				return;
			}
		}
		Log.i("WordPlanet", "DEBUG:: Friends.java attemptPsFriendsUpdate Attempting PS friends update");
		// respHandler stamps lastPsUpdate only after a successful sync, so after a failed sync the
		// check passes again on the next call.
		if(PSUtil.getCurrentTimestamp() - friends.lastPsUpdate > PSConstants.FRIENDS_FETCH_INTERVAL){
			Friends.syncPsFriends();
		}
		else{
			Log.i("WordPlanet", "DEBUG:: Unable to fetch friends right now ");
		}
	}
	
	public static void attemptUpdate(){
		if(friends==null){
			try {
				friends = Friends.get();
			}catch(Exception e){
				Analytics.logException(e);
				return;
			}
		}

		Log.i("WordPlanet", "DEBUG:: Friends.java attemptUpdate Attempting friend list update");
		// Until updateInvitableFriends stores a list, lastUpdate stays put and every call requests
		// playing friends again.
		if(PSUtil.getCurrentTimestamp() - friends.lastUpdate > PSConstants.FRIENDS_FETCH_INTERVAL){
			FacebookWrapper.getPlayingFriends();
		}
		else{
			Log.i("WordPlanet", "DEBUG:: Unable to fetch friends right now " + friends.lastUpdate);
		}
		Friends.attemptPsFriendsUpdate();
	}
	
	/**
	 * Needs get() to have run and k no larger than the invitable count, or getJSONObject throws.
	 * The query keeps growing, and each pass sends the whole string so far: with k=2 the second
	 * call gets u1,A.jpg;u2,B.jpg;. Entries are named <name>.jpg, the file name getRandomInvitable
	 * decodes.
	 */
	public static void downloadTopKInvitableFriends(int k) throws JSONException{
		Log.d("WordPlanet", "starting download top k friends");
		String fileQuery = "";
		for(int i=0;i<k;i++){
			JSONObject snapshot = friends.invitableFriends.getJSONObject(i);
			fileQuery += snapshot.getJSONObject("picture").getJSONObject("data").getString("url") + "," + snapshot.getString("name") + ".jpg;";
			GameSpecific.downloadFile(snapshot.getString("name"), fileQuery, "", "", "");
		}
		Log.d("WordPlanet", "downloading invitable friends " + fileQuery);
	}
	
	public static Friends get(){
		if(friends==null){
			friends = new Friends();
			friends.load();
		}
		return friends;
	}
	
	/**
	 * Both arrays must hold at least n slots. Each step adds i to the previous index, wraps at 10
	 * and drops to 0 past the list: starting at 2 with five friends and n=3 gives 2, then 3, then
	 * 5, which becomes 0. Returns the last index used, a negative code from the index pick,
	 * NO_INVITE_IMAGE for a missing or undecodable picture, or NOT_FOUND on any exception.
	 */
	public static int getRandomInvitable(Bitmap[] i_images, String[] i_receipients, int n){
		int index = getRandomInvitableIndex();
		if(index == PSConstants.NOT_FOUND || index == PSConstants.NO_FB_CONNECT || index == PSConstants.NO_INVITABLE_FRIENDS){
			return index;
		}
		int nInvitable = friends.invitableFriends.length();
		try{
			for(int i=0;i<n;i++){
				index = (index+i)%10;
				if(index >= nInvitable){
					index = 0;
				}
				i_receipients[i] = friends.invitableFriends.getJSONObject(index).getString("name");
				i_images[i] = BitmapFactory.decodeFile(PSUtil.getFilesDirPath() + "/"+i_receipients[i]+".jpg");
				if(i_images[i] == null){
					return PSConstants.NO_INVITE_IMAGE;
				}
			}
			return index;
		}
		catch(Exception e){
			Analytics.logException(e);
			return PSConstants.NOT_FOUND;
		}
	}
	
	/**
	 * NO_FB_CONNECT here means get() has not yet run. A draw from PSUtil.getRandomIntInRange(0,
	 * 10) is reset to 0 only when it is above the count, so with 3 friends a draw of 7 gives 0.
	 */
	public static int getRandomInvitableIndex(){
		if(friends == null){
			return PSConstants.NO_FB_CONNECT;
		}
		int nInvitable = friends.invitableFriends.length();
		if(nInvitable==0){
			return PSConstants.NO_INVITABLE_FRIENDS;
		}
		int index =  PSUtil.getRandomIntInRange(0, 10);
		if(index > nInvitable){
			index = 0;
		}
		return index;
		
	}
	
	/**
	 * One catch covers both a missing file and any absent key. Fields read before the failure keep
	 * their stored values and the rest keep their defaults. That mix is then saved, so later loads
	 * find every key.
	 */
	private boolean load(){
		try {
			String storedData = GameSpecific.loadFromLocalStorage("planet_friends.json");
			JSONObject parsed = new JSONObject(storedData);
			friends.playingFriends = parsed.getJSONArray("playingFriends");
			friends.invitableFriends = parsed.getJSONArray("invitableFriends");
			friends.lastUpdate = parsed.getLong("lastUpdate");
			friends.lastReqTo = parsed.getInt("lastReqTo");
			friends.lastInviteTo = parsed.getInt("lastInviteTo");
			friends.sentAtMap = parsed.getJSONObject("sentAtMap");
			friends.psFriends = parsed.getJSONArray("psFriends");
			friends.lastPsUpdate = parsed.getLong("lastPsUpdate");
		}
		catch(Exception e) {
			friends.save();// Initialize load
			Log.i("WordPlanet", "Exception when reading friends data.");
			return false;
		}
		return true;
	}
	
	/**
	 * Needs an existing instance. The cleared state is saved, so a later load() keeps it.
	 */
	public static void reset(){
		Log.d("WordPlanet", "DEBUG:: reset friends called");
		friends.invitableFriends = new JSONArray();
		friends.playingFriends = new JSONArray();
		friends.psFriends = new JSONArray();
		friends.lastUpdate = 0;
		friends.lastPsUpdate = 0;
		friends.lastReqTo = 0;
		friends.lastInviteTo = 0;
		friends.sentAtMap = new JSONObject();
		friends.save();
	}
	
	/**
	 * The psfriends value is a JSON string that is parsed again for its Friends array; a failed
	 * sync or a parse error changes nothing.
	 */
	public static void respHandler(String cmd, JSONObject data, boolean success){
		if(cmd.equals("sync")){
			if(!success){
				return;
			}
			try {
				String psFriends = data.getString("psfriends");
				JSONObject psFriendsMap = new JSONObject(psFriends);
				friends.psFriends = psFriendsMap.getJSONArray("Friends");
				friends.lastPsUpdate = PSUtil.getCurrentTimestamp();
				friends.save();
			}
			catch(Exception e){
				Analytics.logException(e);
			}
		}
	}
	
	public String getFbPicUrl(String fbid){
		String pic_url = 
				PSConstants.GRAPH_API_BASE
				+ "/" +
						fbid + 
						"/" +
				"picture?type=normal&width=200&height=200&access_token=" + FacebookWrapper.getAccessToken();
		
		return pic_url ;
	}
	
	public static void setContext(Context context){
		Friends.context = context;
	}
	
	/**
	 * Returns early while fbAccessToken, refId or fbid in the user's base map is empty; a
	 * User.get() failure is only logged.
	 */
	public static void syncPsFriends(){
		Log.i("WordPlanet", "Attempting to sync ps friends");
		try {
			User.get();
		}catch(Exception e){
			Analytics.logException(e);
		}
		
		HashMap<String, String> base = User.getBaseMap();
		if(base.get("fbAccessToken").equals("") || base.get("refId").equals("")	|| base.get("fbid").equals("")){
			Log.i("WordPlanet", "Not yet ready to fetch ps friends");
			return;
		}
	}
	
	/**
	 * Reads the static instance, not this, and writes every field except context and the
	 * controller; returns false after logging any failure.
	 */
	public boolean save(){
		JSONObject storeData = new JSONObject();
		try {
			storeData.put("playingFriends", Friends.friends.playingFriends);
			storeData.put("invitableFriends", Friends.friends.invitableFriends);
			storeData.put("psFriends", Friends.friends.psFriends);
			storeData.put("lastUpdate", Friends.friends.lastUpdate);
			storeData.put("lastPsUpdate", Friends.friends.lastPsUpdate);
			storeData.put("lastReqTo", Friends.friends.lastReqTo);
			storeData.put("lastInviteTo",Friends.friends.lastInviteTo);
			storeData.put("sentAtMap",Friends.friends.sentAtMap);
			GameSpecific.saveToLocalStorage("planet_friends.json", storeData.toString());
			
			return true;
		} catch (Exception e) {
			Analytics.logException(e);
		}
		return false;
	}
	
	public static void  updateInvitableFriends(JSONObject response) {
		try {
			if(friends == null){
				friends = Friends.get();
			}
			if(friends == null){
				return;
			}
			// Reloading first makes the other lists and timestamps match the stored copy before
			// only invitableFriends is replaced.
			friends.load();
			friends.invitableFriends = response.getJSONArray("data");
			Log.i("WordPlanet", "Invitable friends:" + friends.invitableFriends.length());
			friends.lastUpdate = PSUtil.getCurrentTimestamp();
			friends.save();
			Log.i("WordPlanet", "DEBUG:: Friends fetched:" + friends.invitableFriends.length() +";"+friends.playingFriends.length());
		} catch (Exception e) {
			Analytics.logException(e);
		}
	}
	
	public static void updatePlayingFriends(JSONObject response) {
		try {
			if(friends==null){
				try {
					friends = Friends.get();
				}catch(Exception e){
					Analytics.logException(e);
					return;
				}
			}
			friends.load();
			friends.playingFriends = response.getJSONArray("data");
			friends.save();
			// Each playing-friends update chains a request for invitable friends.
			FacebookWrapper.getInvitableFriends();
		} catch (Exception e) {
			Analytics.logException(e);
		}
	}
}
