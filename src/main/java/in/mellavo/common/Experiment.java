/*
 * Holds experiment-name to chosen-variant pairs in a static map filled from the local JSON file
 * planet_experiments.json. setContext must be called first; get() then creates the single instance
 * and reloads the file on every call. getChosenVariant reads the map and falls back to "0", so
 * lookups made before any load all return "0".
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import in.mellavo.GameSpecific;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Experiment {
	  private static Experiment experiment = null;
	   private static HashMap<String, String> map = new HashMap<String, String>();
	   private String chosenVariant = null;
	   private String chosenExp = null;
	  
	   /**
	    * Here the context is only checked for null, as a gate in get().
	    */
	   private static Context context;
	  
	   private Experiment(){ 

	   } 
	  
	   public static Experiment get() throws Exception{
		  if(context != null)
		  {
		      if (experiment == null) 
		      {
		         experiment = new Experiment(); 
		      }
		      experiment.load();
		      return experiment;
		  }
		  else{
			  // Thrown while setContext has not been given a non-null context.
			  throw new Exception("Experiment context must be initialized before asking for Experiment object.");
		  }
	   } 
	   
	   public static String getChosenVariant(String experimentName)
	   {
		   // For example, with {"arr":[{"expName":"a","chosenVariant":"2"}]} loaded, "a" yields
		   // "2" and "b" yields "0".
		   if(map.containsKey(experimentName))
		   {
			   return map.get(experimentName);
		   }

		   return "0";
	   }

	   public static HashMap getExpMap()
	   {
		 // Returns the same map object that load writes into, not a copy.
		 return  map;
	   }

	   private boolean load() 
	   {
		   try{			       
               String responseString = null;
               responseString = GameSpecific.loadFromLocalStorage("planet_experiments.json");
               
		       JSONObject json = new JSONObject(responseString);
		       JSONArray jarr = json.getJSONArray("arr");
		         
		       // The map is never cleared, so entries from earlier loads stay unless overwritten,
		       // and entries parsed before a bad element are kept.
		       for(int i=0;i<jarr.length();i++){
		              
		              JSONObject e = jarr.getJSONObject(i);

		              map.put(e.getString("expName"), e.getString("chosenVariant"));
		         } 

		       return true;
			  }
			  catch(Exception e){
				  Log.i("WordPlanet","No data for Experiment yet.");
			  }

			  return false;		  
		  }
	   
	   public static void setContext(Context context) {
		 Experiment.context = context;
	   }

}
