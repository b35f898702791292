/*
 * Holds a JSON object of runtime values read from local storage under "planet_runtime.json" and
 * serves single string fields from it. setContext must be called before get(), and each get()
 * re-reads storage, so the values follow the last stored string.
 */
package in.mellavo;

import android.content.Context;
import android.util.Log;

import in.mellavo.common.Analytics;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

public class WTRuntime {
	private static WTRuntime wtRuntime = null;
	private static Context context = null;
	private JSONObject dynamicRuntime = new JSONObject();
	private WTRuntime()  {
		
	}

	/**
	 * Throws until setContext has stored a context. The context is only checked for null, and a
	 * failed reload keeps the previous object.
	 */
	public static WTRuntime get() throws Exception {
		if (context == null) {
			throw new Exception("WTRuntime context must be initialized before asking for WTRuntime object.");
		}
		if (wtRuntime == null) {
			wtRuntime = new WTRuntime();
		}
		wtRuntime.load();
		return wtRuntime;
	}


	private boolean load() {
		try {
			String runtimeStr = Cocos2dxLocalStorage.getItem("planet_runtime.json");
			Log.d("WordPlanet", runtimeStr);
			dynamicRuntime = new JSONObject(runtimeStr);
			return true;
		} catch (Exception e) {
			Analytics.logException(e);
			Log.i("WordPlanet","No data for WTRuntime yet.");
		}
		return false;
	}

	public static void setContext(Context ctxt) {
		context = ctxt;
	}

	/**
	 * Returns null when the field is missing or the stored runtime failed to parse. The exception
	 * from getString is logged, not thrown.
	 */
	public String getFieldValue(String fieldName)
	{
		Log.d("WordPlanet", "calling getField WTRuntime"+fieldName);
		Log.d("WordPlanet", "value dynamic content WTRuntime"+this.dynamicRuntime.toString());
		String value = null;
		try{
			value = this.dynamicRuntime.getString(fieldName);
			Log.d("WordPlanet", "value getField WTRuntime"+value);
		}catch (Exception e){
			Analytics.logException(e);
		};
		if (value != null)
		{
			return value;
		}
		return null;
	}
}
