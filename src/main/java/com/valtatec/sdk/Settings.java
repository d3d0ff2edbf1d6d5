package com.valtatec.sdk;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persistent key/value settings, stored as the first object of the "settings" array
 */
public class Settings {
	private static final String TAG = "Settings";
	private static JSONArray inbSettings = null;
	
	
	/**
	 * Setup the settings structure. Read the settings from storage.
	 * @param context
	 */
	public static void initSettings(Context context) {
		try {
			// Get the settings from storage
			inbSettings = Cos.readJsonArray(context, "settings");
			
			// Makes sure index 0 always holds an object, which get and set read without further
			// checks.
			if ( inbSettings == null || inbSettings.length() < 1 ) {
				if ( inbSettings == null ) inbSettings = new JSONArray();
				inbSettings.put(0,new JSONObject());
				Cos.writeJsonArray(context, "settings", inbSettings);
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}
	
	/**
	 * Gets variable with key from settings.
	 * If not yet set, returns the given def value
	 * @param key
	 * @param def
	 * @return the stored value, or def
	 */
	public static String get(String key, String def) {
		try {
			JSONObject setjs = inbSettings.getJSONObject(0);
			// Non-string values come back converted to strings; any failure, including a call
			// before initSettings, returns def.
			if ( setjs.has(key) ) return setjs.getString(key);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		return def;
	}

	/**
	 * Sets the value of a key
	 * @param key
	 * @param value
	 */
	public static void set(String key, String value) {
		try {
			JSONObject setjs = inbSettings.getJSONObject(0);
			setjs.put(key,value);
			// Every set writes the whole array to storage at once.
			Cos.writeJsonArray(ValtatecManager.getAppContext(), "settings", inbSettings);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}
	
}
