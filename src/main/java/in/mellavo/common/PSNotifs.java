/*
 * Keeps, in static fields, whether the app was opened from a tapped push notif and that notif's
 * type, and fetches the Firebase instance token at start-up. The notif builder in
 * PSFirebaseMessagingService sets the from and notifName extras that onNewIntent reads.
 */
package in.mellavo.common;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import in.mellavo.GameSpecific;

public class PSNotifs {
  private static String notifType = "";
  private static Activity activity;
  private static boolean hasTriggerFromPushNotif;

  /**
   * Reads and clears the flag, so each tap reports true once. The type returned by
   * getPushNotifType is kept until the next tap.
   */
  public static boolean checkIfTriggerFromPushNotif() {
    boolean retVal = hasTriggerFromPushNotif;
    if (hasTriggerFromPushNotif) {
      hasTriggerFromPushNotif = false;
    }
    return retVal;
  }

  public static String getPushNotifType() {
    return notifType;
  }

  public static void init(Activity _activity) {
    setActivity(_activity);
    getFirebaseInstanceId();
  }

  public static void setActivity(Activity _activity) {
    activity = _activity;
  }

  /**
   * Records a tapped push notif (extra "from" = "push") and its type; any other intent changes
   * nothing.
   */
  public static void onNewIntent(Intent intent) {
    if ("push".equals(intent.getStringExtra("from"))) {
      hasTriggerFromPushNotif = true;
      notifType = intent.getStringExtra("notifName");
    }
  }

  private static void getFirebaseInstanceId(){
    FirebaseInstanceId.getInstance().getInstanceId()
            .addOnCompleteListener(task -> {
              if (!task.isSuccessful()) {
                Log.w("WordPlanet", "PSNotifs: getInstanceId failed", task.getException());
                return;
              }

              // A failed fetch is only logged and saves nothing. A success hands the token to the
              // same GameSpecific save that onNewToken uses.
              String token = task.getResult().getToken();
              Log.d("WordPlanet", "PSNotifs: Firebase token received as:" + token);
              GameSpecific.saveUpdatedFirebaseToken(token);
            });
  }
}
