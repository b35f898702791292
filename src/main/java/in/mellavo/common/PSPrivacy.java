/*
 * Exchanges data-privacy requests with the Flutter module. The three outgoing calls all use the
 * data_privacy route and differ only in action, with refId and gid added for the login check.
 * sendDataPrivacyStatesToGame carries the module's reply on to GameSpecific.
 */
package in.mellavo.common;

import android.util.Log;

import in.mellavo.GameSpecific;
import in.mellavo.common.flutter.FlutterBridge;

import org.json.JSONObject;

public class PSPrivacy {
  private static final String FLUTTER_ROUTE_NAME = "data_privacy";

  public static void sendDataPrivacyStatesToGame(String response) {
    Log.d("WordPlanet", "Flutter call back to native:"+ response);
    GameSpecific.updateUserPrivacyDataFromDart(response);
  }

  public static void checkAndCancelDeleteRequestOnLogin(String refId, String gid) {
    JSONObject args = new JSONObject();
    // A failing put is ignored and whatever was built is still sent, as in the two methods below.
    try {
      args.put("route", FLUTTER_ROUTE_NAME);
      args.put("action", "checkAndSendCancelDeletionRequestOnLogin");
      args.put("refId", refId);
      args.put("gid", gid);
    } catch (Exception ex) {}
    FlutterBridge.sendDataToFlutterModule(args.toString(), false);
  }

  public static void triggerStatusUpdateForDataPrivacyRequestsOnDart() {
    JSONObject args = new JSONObject();
    try {
      args.put("route", FLUTTER_ROUTE_NAME);
      args.put("action", "updateDataRequestStatus");
    } catch (Exception ex) {}
    FlutterBridge.sendDataToFlutterModule(args.toString(), false);
  }

  public static void triggerCancelDeleteRequestOnDart() {
    JSONObject args = new JSONObject();
    try {
      args.put("route", FLUTTER_ROUTE_NAME);
      args.put("action", "sendCancelDeletionRequest");
    } catch (Exception ex) {}
    FlutterBridge.sendDataToFlutterModule(args.toString(), false);
  }
}
