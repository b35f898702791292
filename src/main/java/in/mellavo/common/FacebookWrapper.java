/*
 * Connects the Facebook Android SDK to the game's script layer for login, Graph API queries, game
 * requests and sharing. Each result goes back as a JSON string passed to GameSpecific.sendCallBack
 * under one callback function name. setActivity must run before get(), which lazily builds the
 * single instance; its constructor creates the shared CallbackManager and registers result
 * callbacks on the game-request dialog, the share dialog and the LoginManager. Login takes two
 * steps: a successful login result is stored, then a /me request goes through onApi, and only that
 * response triggers the login callback. Other onApi responses are written to a local file, and the
 * callback carries only that file's name.
 */
package in.mellavo.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import in.mellavo.GameSpecific;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookWrapper {
	
	/**
	 * Static Activity used to initialise the SDK, build both dialogs, start login and move Graph
	 * responses onto the UI thread; while it is null, get() returns null.
	 */
	private static Activity activity;
	/**
	 * Latest successful login result, kept until the /me response arrives; sendLoginCallBack reads
	 * the token and granted permissions from it.
	 */
	private static LoginResult loginResult;
	/**
	 * Created in initFbSDK before any registration; the request dialog, share dialog and login
	 * manager callbacks all bind to this one instance, which getCallbackManager hands out.
	 */
	private static CallbackManager callbackManager;
	public LoginManager loginManager;
	public GameRequestDialog grd;
	private ShareDialog shareDialog;
	
	/**
	 * Lazily created single instance; each static entry point fills it through get() when it is
	 * still null.
	 */
	static FacebookWrapper fbWrapperObj;
	
	/**
	 * Placed under KEY_REQ_ID in app-request cancel and error payloads where a real request id
	 * would go.
	 */
	public static final int FBERROR=-2;

	//requestType = getPlayingFriends so 1
	private static final int REQ_FRIENDS = 1;
	//getInvitableFriends = 2
	private static final int REQ_INVITABLE_FRIENDS = 2;
	//getAllOpenRequests = 3
	private static final int REQ_ALL_OPEN = 3;
	//delete open requests = 4
	private static final int REQ_DELETE_OPEN = 4;
	//photo upload = 5
	private static final int REQ_PHOTO_UPLOAD = 5;
	//levelup cogs = 6
	private static final int REQ_LEVELUP_COGS = 6;
	//spinner cogs = 7
	private static final int REQ_SPINNER_COGS = 7;
	
	//user information = 8
	private static final int USER_INFO = 8;
	
	/**
	 * login checks whether its permission string contains this text to choose a publish login over
	 * a read login.
	 */
	static final String PUBLISH_ACTIONS = "publish_actions";
	
	static final String TAG = "WordPlanet/FB";
	
	public static final String ACCESS_TOKEN = "accessToken";
	public static final String GRANTED_PERMISSIONS = "permissions";
	
	public static final String SUCCESS = "success";
	
	public static final String TYPE_LINK_SHARE = "linkShare";
	public static final String TYPE_APP_REQUEST = "appRequest";
	public static final String TYPE_LOGIN = "login";
	public static final String TYPE_LOGOUT = "logout";
	//getting response for an api call
	public static final String TYPE_API = "api";
	public static final String API_ID = "apiId";

	public static final String TYPE = "type";
	public static final String KEY_ERROR = "error";

	public static final String KEY_REQ_ID = "request";

	public static final String KEY_TO = "to";

	public static final String KEY_POST_ID = "postId";
	
	/**
	 * Function name given to GameSpecific.sendCallBack with every JSON payload this class sends.
	 */
	private static final String CALLBACK_FUNCTION="fbWrapperObj.jsbCallBack";
	
	/**
	 * Numeric codes written under "success": dialogs send 1 for cancel and 2 for error, while a
	 * failed or cancelled login sends -1 instead.
	 */
	enum LOGIN_RESULT{
		SUCCESS(0),CANCEL(1),ERROR(2);
		
		private int value;
		LOGIN_RESULT(int value){
			this.value=value;
		}
		public int getValue()
		{
			return value;
		}
	}
	
	/**
	 * Builds the login payload. It counts as success only when result is SUCCESS and loginResult
	 * is set, and only then adds the token, the comma-joined permissions and up to five user
	 * fields that are present. A JSONException is logged and whatever was already put is still
	 * sent.
	 */
	public static void sendLoginCallBack(LOGIN_RESULT result, JSONObject user_info)
	{
		JSONObject resultJson = new JSONObject();
	  /*
	   * response counterparts
	   * type, success (0 or -1), access token, permissions:string
	   */
		
		try {
			resultJson.put("type", FacebookWrapper.TYPE_LOGIN);
			Analytics.sendReport("FBLogin Call back" +result);
			if(result == LOGIN_RESULT.SUCCESS && loginResult != null)
			{
				resultJson.put(SUCCESS, LOGIN_RESULT.SUCCESS.getValue());
				resultJson.put(FacebookWrapper.ACCESS_TOKEN, loginResult.getAccessToken().getToken());
				Iterator<String> itr = loginResult.getRecentlyGrantedPermissions().iterator();
				String permissionString = "";
				while(itr.hasNext()){
					// Each permission is followed by a comma, so {"email","public_profile"}
					// becomes "email,public_profile," before the trim below; the order follows the
					// set's iterator.
					permissionString += itr.next() + ',';
				}
				// The trim runs only when the string is non-empty, so an empty permission set
				// yields "".
				if(permissionString.length() > 0)
					permissionString = permissionString.substring(0, permissionString.length() - 1);
				resultJson.put(FacebookWrapper.GRANTED_PERMISSIONS, permissionString);
				if(user_info != null)
				{
					if(user_info.has("id"))
						resultJson.put("id",user_info.get("id"));
					if(user_info.has("name"))
						resultJson.put("name",user_info.get("name"));
					if(user_info.has("gender"))
						resultJson.put("gender",user_info.get("gender"));
					if(user_info.has("email"))
						resultJson.put("email",user_info.get("email"));
					if(user_info.has("token_for_business"))
						resultJson.put("token_for_business",user_info.get("token_for_business"));
				}
			}
			else
			{
				resultJson.put(SUCCESS, -1);
			}
			
			
		} catch (JSONException e) {
			Analytics.logException(e);
		}
		
		GameSpecific.sendCallBack(CALLBACK_FUNCTION, resultJson.toString());

	}

	public static CallbackManager getCallbackManager()
	{
		return callbackManager;
	}
	
	/**
	 * Returns the token only when a current token exists and is not expired, and "" otherwise. For
	 * an expired token it starts an asynchronous refresh but still returns "" for this call; the
	 * refresh callbacks only log.
	 */
	public static String getAccessToken()
	{
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		String fbToken = "";
		if(isFacebookLoggedIn())
		{
			if(!accessToken.isExpired())
			{
				fbToken = accessToken.getToken();
			}
			else
			{
				//refresh the current access token
				AccessToken.refreshCurrentAccessTokenAsync(
	            new AccessToken.AccessTokenRefreshCallback(){

					@Override
					public void OnTokenRefreshed(AccessToken refreshedToken) {
						Log.d("WordPlanet", "access token refreshed");
						
					}

					@Override
					public void OnTokenRefreshFailed(FacebookException exception) {
						Log.d("WordPlanet", "access token failed to refresh");
						
					}
	            	
	            });
			}
		}
		Log.d(TAG, "returning access token");
		return fbToken;
	}
	
	public GameRequestDialog getGrd()
	{
		return grd;
	}
	
	/**
	 * The SDK is initialised first, then the CallbackManager is created so the three registrations
	 * below can bind to it. Any exception is logged and swallowed, which can leave grd,
	 * shareDialog or loginManager null.
	 */
	public void initFbSDK(){
		try{
			Log.i("WordPlanet", "Setting activity in FB sdk:"+activity);
			setActivity(activity);
			FacebookSdk.sdkInitialize(activity);
			
			callbackManager = CallbackManager.Factory.create();
			grd = new GameRequestDialog(activity);
			// Cancel and error payloads carry FBERROR as the request id with success 1 or 2; error
			// adds the SDK message under "error".
			grd.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>(){

				@Override
				public void onCancel() {
					Log.e("WordPlanet", "error cancel");
					JSONObject json = new JSONObject();
					try {
						json.put(TYPE, TYPE_APP_REQUEST);
						json.put(KEY_REQ_ID, FBERROR);
						json.put(SUCCESS, LOGIN_RESULT.CANCEL.getValue());
					} catch (JSONException e) {
						Analytics.logException(e);
					}
					
					GameSpecific.sendCallBack(CALLBACK_FUNCTION, json.toString());
					
				}

				@Override
				public void onError(FacebookException error) {
					JSONObject json = new JSONObject();
					try {
						json.put(TYPE, TYPE_APP_REQUEST);
						json.put(KEY_REQ_ID, FBERROR);
						json.put(SUCCESS, LOGIN_RESULT.ERROR.getValue());
						json.put(KEY_ERROR, error.getLocalizedMessage());
					} catch (JSONException e) {
						Analytics.logException(e);
					}
					
					GameSpecific.sendCallBack(CALLBACK_FUNCTION, json.toString());
					
				}

				@Override
				public void onSuccess(GameRequestDialog.Result result) {
					JSONObject json = new JSONObject();
					boolean noFriendsSelected = false;
					try {
						String requestId = result.getRequestId();
						// A result without a request id ends here and sends no callback.
						if(requestId == null)
						{
							return;
						}
						Log.i("WordPlanet/GRD", ""+result.getRequestRecipients());
						Log.i("WordPlanet/GRD", ""+requestId);
						
						json.put(TYPE, TYPE_APP_REQUEST);
						
						json.put(KEY_REQ_ID, requestId);
						json.put(SUCCESS, LOGIN_RESULT.SUCCESS.getValue());
						
						List<String> request_recipients = result.getRequestRecipients();
						StringBuilder to = new StringBuilder();
						
						
						// Recipients are joined with commas and the length is taken before
						// trimming. For ["111","222"] the string "111,222," has length 8, so
						// "111,222" is sent under "to" and Analytics.invite receives 8.
						for(String receiver:request_recipients) {
							to.append(receiver + ',');
						}
						String all_recipients = to.toString();
						int length = all_recipients.length();
						if(length <= 0)
							noFriendsSelected = true;
						else
						{
							all_recipients = all_recipients.substring(0, length-1);
							json.put(KEY_TO, all_recipients);
							Analytics.invite("request", "any", length);
						}
						
						
						
					} catch (JSONException e) {
						Analytics.logException(e);
					}
					
					// When no recipient came back, the user sees a prompt and the script layer
					// gets no callback for this request.
					if(noFriendsSelected)
					{
						PSUtil.showMessage("You have not selected any friends. Please select a friend to continue.");
					}
					else
					{
						GameSpecific.sendCallBack(CALLBACK_FUNCTION, json.toString());
					}
					
				}
				
			});
			
			shareDialog = new ShareDialog(activity);
			//callback registration
			shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
				@Override
				public void onCancel() {
					Log.d(TAG, "share link cancel");
					JSONObject json = new JSONObject();
					try {
						json.put(TYPE, TYPE_LINK_SHARE);
						json.put(SUCCESS, LOGIN_RESULT.CANCEL.getValue());
					} catch (Exception e) {
						Analytics.logException(e);
					}
					
					GameSpecific.sendCallBack(CALLBACK_FUNCTION, json.toString());
				}

				@Override
				public void onError(FacebookException exception) {
					Log.d(TAG, "share link error");
					JSONObject json = new JSONObject();
					try {
						json.put(TYPE, TYPE_LINK_SHARE);
						json.put(KEY_ERROR, exception.getLocalizedMessage());
						
						json.put(SUCCESS, LOGIN_RESULT.ERROR.getValue());
					} catch (Exception e) {
						Analytics.logException(e);
					}
					
					GameSpecific.sendCallBack(CALLBACK_FUNCTION, json.toString());
					
				}

				@Override
				public void onSuccess(Sharer.Result result) {
					Log.d(TAG, "share link success");
					JSONObject json = new JSONObject();
					try {
						String postId = result.getPostId();
						json.put(TYPE, TYPE_LINK_SHARE);
						json.put(KEY_POST_ID, postId);
						json.put(SUCCESS, LOGIN_RESULT.SUCCESS.getValue());
					} catch (Exception e) {
						Analytics.logException(e);
					}
					
					PSUtil.showMessage("Post Shared Successfully!");
					GameSpecific.sendCallBack(CALLBACK_FUNCTION, json.toString());
					
				}
			});
			
			loginManager = LoginManager.getInstance();
			
			// Cancel and error report failure at once. Success only stores the result, and the
			// login callback is sent later from the /me response handled in onApi.
			loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>(){

				@Override
				public void onCancel() {
					Log.d(TAG, "login cancel");
					sendLoginCallBack(LOGIN_RESULT.CANCEL, null);
					
					
				}

				@Override
				public void onError(FacebookException exception) {
					Log.d(TAG, "login error");
					sendLoginCallBack(LOGIN_RESULT.ERROR, null);
					
				}

				@Override
				public void onSuccess(LoginResult result) {
					Log.d(TAG, "login success");
					loginResult = result;
					//login callback is sent once the user info arrives
					getUserInformation();
					
				}
				
			});
		}
		catch(Exception e)
		{
			Analytics.logException(e);
		}
		
	}
	
	/**
	 * Private so instances come only through get(), which guarantees activity is set before
	 * initFbSDK uses it.
	 */
	private FacebookWrapper(){
		initFbSDK();
	}

	/**
	 * Logs and returns null while no activity is set; otherwise it creates the instance once and
	 * reuses it afterwards.
	 */
	public static FacebookWrapper get() {
		if (activity == null) {
			Log.e("WordPlanet", "Please set activity b4 init");
			return null;
		} else {
			if (fbWrapperObj == null) {
				fbWrapperObj = new FacebookWrapper();
			}
			return fbWrapperObj;
		}
	}
	
	public static void setActivity(Activity act){
		activity = act;
	}
	
	
	/**
	 * Passes its parameters as a JSON literal; this is the same shape getPlayingFriends builds
	 * with JSONObject.
	 */
	public static void getInvitableFriends()
	{
		onApi("/me/invitable_friends","GET","{\"fields\":\"name,picture.width(200).height(200)\",\"limit\":200}",REQ_INVITABLE_FRIENDS);
	}
	
	
	public static void getPlayingFriends() {
		JSONObject params = new JSONObject();
		try {
			params.put("fields","name,picture.width(200).height(200)");
			params.put("limit",200);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		onApi("/me/friends","GET",params.toString(),REQ_FRIENDS);
		
	}
	
	/**
	 * The response to this call completes a login: onApi turns it into sendLoginCallBack rather
	 * than a stored file.
	 */
	public static void getUserInformation() {
		JSONObject params = new JSONObject();
		try {
			params.put("fields","id,name,email,gender,token_for_business");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		onApi("/me","GET",params.toString(),USER_INFO);
		
	}
	
	/**
	 * Issues an asynchronous Graph request. method maps to GET, POST or DELETE, and null or any
	 * other value falls back to GET. bundleString must be a JSON object, and each value is copied
	 * as a string, so "limit":200 becomes "200". With no current token or unparsable parameters it
	 * returns without any callback, and for USER_INFO that means no login callback either.
	 */
	public static void onApi(String path, String method, String bundleString, final int apiId)
	{
		try {
			Analytics.sendReport("Getting FB Request " + path);
			AccessToken accessToken = AccessToken.getCurrentAccessToken();
			final String fileName = "friendsData" + apiId + ".json";
			
			if(accessToken == null)
			{
				Log.i("WordPlanet", "DEBUG:: Not making api call as access token is null");
				return;
			}
			
			HttpMethod verb = HttpMethod.GET;
			if(method != null){
				switch(method){
				case "GET":
					verb =HttpMethod.GET;
					break;
				case "POST":
					verb =HttpMethod.POST;
					break;
				case "DELETE":
					verb =HttpMethod.DELETE;
					break;
				}
			}
			Bundle params = new Bundle();
			JSONObject fbParams = null;
			//{"limit":200,"fields":"name,picture.width(200).height(200)"}
			
			try {
				fbParams = new JSONObject(bundleString);
			}
			catch (JSONException e)
			{
				Log.e("WordPlanet", "Json exception while parsing in onApi:" + bundleString);
				return;
			}
			Iterator<String> keys = fbParams.keys();
			while(keys.hasNext())
			{
				String key = keys.next();
				try
				{
					params.putString(key, fbParams.getString(key));
				} catch (JSONException e) {
					Analytics.logException(e);
				}
			}
			
			if(path.contains("/me"))
			{
			}
			GraphRequest request = new GraphRequest(
					accessToken,
					path,
					params,
					verb,
					new GraphRequest.Callback() {
						public void onCompleted(GraphResponse response) {
				        	// The response is handled on the UI thread, which requires activity to
				        	// still be set.
				        	activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									JSONObject responseJson = response.getJSONObject();
									// A response without a JSON body is reported only for
									// USER_INFO, as a login error; for every other id nothing is
									// sent.
									if(responseJson==null){
										if(apiId==USER_INFO)
										sendLoginCallBack(LOGIN_RESULT.ERROR,null);
										return;
									}
									
									try
									{
										// type and apiId are written into the response itself, so
										// the Friends updates and the saved file both receive
										// these keys.
										responseJson.put(TYPE, TYPE_API);
										responseJson.put(API_ID, apiId);
										switch (apiId) {
										case REQ_FRIENDS:
											Analytics.sendReport("FB Response - Playing Friends");
											Friends.updatePlayingFriends(responseJson);
										break;
										
										case REQ_INVITABLE_FRIENDS:
											
											Analytics.sendReport("FB Response - Invitable Friends");
											Friends.updateInvitableFriends(responseJson);
										break;
		
										case REQ_ALL_OPEN:
											Analytics.sendReport("FB Response - Open Requests");
										break;
	
										case REQ_DELETE_OPEN:
											Analytics.sendReport("FB Response - Delete Requests");
										break;
										// A body containing "error" fails the login, and anything
										// else is passed on as user info. The return keeps user
										// info out of local storage and the file callback.
										case USER_INFO:
											
											//send callback for login
											if(responseJson.has("error"))
												sendLoginCallBack(LOGIN_RESULT.ERROR,null);
											else
												sendLoginCallBack(LOGIN_RESULT.SUCCESS,responseJson);
											return;
										}
									}
									catch(Exception e)
									{
										Analytics.logException(e);
									}
									
									// For other ids the annotated response is saved as
									// friendsData<apiId>.json, e.g. friendsData1.json for friends,
									// and the callback carries
									// {"type":"api","data":file,"apiId":id}. If saving fails,
									// callbackData stays "" and that empty string is still sent.
									String callbackData = "";
									//save the data and send only the file name
									try {
										GameSpecific.saveToLocalStorage(fileName, responseJson.toString());
									
										JSONObject tempJson = new JSONObject();
										tempJson.put(TYPE, TYPE_API);
										tempJson.put("data", fileName);
										tempJson.put(API_ID, apiId);
										callbackData = tempJson.toString();
									} catch (Exception e) 
									{
										Analytics.logException(e);
									}							
									GameSpecific.sendCallBack(CALLBACK_FUNCTION, callbackData);
								}});
						}
					});
			request.executeAsync();	
			
					
		} catch (Exception e) {
			Analytics.logException(e);
		}
		
	}

	/**
	 * permissions is a comma-separated list; "email,publish_actions" requests a publish login with
	 * ["email","publish_actions"], while any list without that text uses a read login. The result
	 * arrives through the LoginManager callback registered in initFbSDK.
	 */
	public static void login(String permissions) {
		Log.d(TAG, "login attempt");
		
		if(fbWrapperObj == null){
			fbWrapperObj = FacebookWrapper.get();
		}
		Analytics.sendReport("Attempting FB Login");
		
		String []reqPermissions = permissions.split(",");
		if(permissions.contains(PUBLISH_ACTIONS))
		{
			fbWrapperObj.loginManager.logInWithPublishPermissions(activity, Arrays.asList(reqPermissions));
		}
		else
		{
			fbWrapperObj.loginManager.logInWithReadPermissions(activity, Arrays.asList(reqPermissions));
		}
	}
	
	/**
	 * Exceptions from logging out are printed and logged; no callback is sent from here.
	 */
	public static void logout() {
		if(fbWrapperObj == null){
			fbWrapperObj = FacebookWrapper.get();
		}
		try {
			fbWrapperObj.loginManager.logOut();
		}
		catch(Exception e) {
			Log.e("WordPlanet", "Logging out had exception");
			e.printStackTrace();
			Analytics.logException(e);
		}
	}
	/**
	 * @param linkData url of the link to share
	 */
	public static void shareLink(String linkData) {
		
		// When the SDK reports that link content cannot be shown, nothing is displayed and no
		// callback follows.
		if(fbWrapperObj == null){
			fbWrapperObj = FacebookWrapper.get();
		}
		
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			ShareLinkContent content = new ShareLinkContent.Builder()
	        .setContentUrl(Uri.parse(linkData))
	        .build();
			Analytics.sendReport("FB Share");
			fbWrapperObj.shareDialog.show(content);
		}
	}

	/**
	 * Reads the optional message, to and title keys from a JSON string. "to" is passed as one
	 * comma-separated string, and the log counts its parts, so "111,222" logs 2. The outcome
	 * arrives through the request dialog callback. Any throwable, including a JSONException from
	 * malformed input, is rethrown unchecked.
	 */
	public static void appRequests(String bundleString) {
		
		try
		{
			if(fbWrapperObj == null){
				fbWrapperObj = FacebookWrapper.get();
			}
			
			JSONObject fbParams = new JSONObject(bundleString);
			
			GameRequestContent.Builder grc = new GameRequestContent.Builder();
			Analytics.sendReport("Sending FB Game Requests");
			
			if(fbParams.has("message"))
			{
				grc.setMessage(fbParams.getString("message"));
			}
			if(fbParams.has("to"))
			{
				String to = fbParams.getString("to");
				grc.setTo(to);
				Log.d("WordPlanet", "to = " + to.split(",").length + "," + to);
			}
			if(fbParams.has("title"))
			{
				grc.setTitle(fbParams.getString("title"));
			}
			
			fbWrapperObj.grd.show(grc.build());
			
		}
		catch(Throwable t)
		{
			//rethrow without declaring checked exceptions
			throw sneakyThrow(t);
		}
	}

	/**
	 * The cast to T is erased at runtime, so a checked exception passes through without being
	 * declared; the RuntimeException return type lets callers write "throw sneakyThrow(t)".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	/**
	 * Shares share_video.mp4 and share_photo.png from the files directory as one media post. Its
	 * result arrives through the share dialog callback, and an exception while building or showing
	 * it logs and shows a retry message instead.
	 */
	public static void shareVideo() {
		
		if(fbWrapperObj == null){
			fbWrapperObj = FacebookWrapper.get();
		}
		
		String path = PSUtil.getFilesDirPath()+"/share_video.mp4";
		
		try {
			ShareVideo video = new ShareVideo.Builder()
		    .setLocalUrl(Uri.fromFile(new File(path)))
		    .build();
			Bitmap bitmap = BitmapFactory.decodeFile(PSUtil.getFilesDirPath()+"/share_photo.png");
			
			SharePhoto photo = new SharePhoto.Builder()
		    .setBitmap(bitmap)
		    .build();
			
			ShareMediaContent content = new ShareMediaContent.Builder()
			.addMedium(photo)
			.addMedium(video)
			.build();
			
			 fbWrapperObj.shareDialog.show(content);
		} catch (Exception e) {
			Analytics.logException(e);
			Log.i("WordPlanet", "Video sharing failed");
			PSUtil.showMessage("Unable to complete action. Please try again in some time.");
		}
	
	}
	
/**
 * Same flow as shareVideo with only share_photo.png as the single medium.
 */
public static void sharePhotoOnFb() {
		
		if(fbWrapperObj == null){
			fbWrapperObj = FacebookWrapper.get();
		}
		
		try {
			String path = PSUtil.getFilesDirPath()+"/share_photo.png";
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			
			SharePhoto photo = new SharePhoto.Builder()
		    .setBitmap(bitmap)
		    .build();
			
			ShareMediaContent content = new ShareMediaContent.Builder()
			.addMedium(photo)
			.build();
			
			 fbWrapperObj.shareDialog.show(content);
		} catch (Exception e) {
			Analytics.logException(e);
			Log.i("WordPlanet", "Video sharing failed");
			PSUtil.showMessage("Unable to complete action. Please try again in some time.");
		}
	
	}
	
/**
 * True whenever a current token exists, even an expired one; getAccessToken checks expiry
 * separately.
 */
public static boolean isFacebookLoggedIn()
{
	boolean loginStatus = false;
	try
	{
		if(AccessToken.getCurrentAccessToken() != null)
			loginStatus=true;
	}
	catch(Exception e)
	{
		Analytics.logException(e);
	}
	return loginStatus;
}

/**
 * Returns "" when there is no current token, since the resulting exception is caught and logged.
 */
public static String getUserID() {
	String userid = "";
	try
	{
		userid=AccessToken.getCurrentAccessToken().getUserId();
	}
	catch(Exception e)
	{
		Analytics.logException(e);
	}
	return userid;
}

}
