/*
 * Holds a runtime JSON object read from planet_runtime.json in local storage and serves typed
 * lookups on it. init stores the context and loads at once. Until a load succeeds, the object
 * stays empty.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import in.mellavo.GameSpecific;

import org.json.JSONObject;

public class PSRuntime {
  private static JSONObject rawRuntime = new JSONObject();
  private static Context context;

  /**
   * A missing or non-numeric key throws inside the try, is passed to Analytics.logException, and
   * yields 0. getRawRuntimeString yields null in the same way.
   */
  public static int getRawRuntimeInt(String key) {
    Log.d("WordPlanet", "calling getRawRuntime PSRuntime"+key);
    int value = 0;
    try {
      value = rawRuntime.getInt(key);
      Log.d("WordPlanet", "value getRawRuntime PSRuntime"+value);
    } catch (Exception ex) {
      Analytics.logException(ex);
    }
    return value;
  }

  public static String getRawRuntimeString(String key) {
    Log.d("WordPlanet", "calling getRawRuntime PSRuntime"+key);
    String value = null;

    try {
      value = rawRuntime.getString(key);
      Log.d("WordPlanet", "value getRawRuntime PSRuntime"+value);

    } catch (Exception ex) {
      Analytics.logException(ex);
    }
    return value;
  }

  public static void init(Context ctx) {
    setContext(ctx);
    load();
  }

  /**
   * If the file can't be read or parsed, the earlier object stays in place and false is returned.
   */
  public static boolean load() {
    try {
      String runtimeJson = GameSpecific.loadFromLocalStorage("planet_runtime.json");
      Log.d("WordPlanet", runtimeJson);

      // Then parse and set

      rawRuntime = new JSONObject(runtimeJson);
    } catch (Exception ex) {
      Log.i("WordPlanet", "No data for PSRuntime yet.");
      return false;
    }
    return true;
  }

  public static void setContext(Context ctx){
    context = ctx;
  }
}
