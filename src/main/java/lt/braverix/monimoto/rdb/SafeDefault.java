/*
 * Reads typed values from a JSONObject with a fallback. Each safe overload returns the caller's
 * default when the object is null or the key is missing or cannot be converted, and logs the JSON
 * error. Every read goes through a getSafe overload, which applies the same fallback to a null
 * value.
 */
package lt.braverix.monimoto.rdb;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SafeDefault {

	/**
	 * Under org.json, getInt converts numeric strings and truncates decimals: {"n":"7"} gives 7
	 * and {"n":7.9} gives 7, while a missing key throws and yields standard.
	 */
	public static Integer safe(JSONObject source, String name, Integer standard) {
		if(source == null) return standard;

		try {
			// getInt returns a primitive, so the boxed value is never null here and getSafe
			// returns it unchanged.
			return getSafe(source.getInt(name), standard);
		} catch (JSONException e) {
			Log.d("DEFAULTS", e.toString());
			return standard;
		}
	}

	public static Long safe(JSONObject source, String name, Long standard) {
		if(source == null) return standard;

		try {
			return getSafe(source.getLong(name), standard);
		} catch (JSONException e) {
			Log.d("DEFAULTS", e.toString());
			return standard;
		}
	}

	public static Boolean safe(JSONObject source, String name, Boolean standard) {
		if(source == null) return standard;

		try {
			return getSafe(source.getBoolean(name), standard);
		} catch (JSONException e) {
			Log.d("DEFAULTS", e.toString());
			return standard;
		}
	}

	public static String safe(JSONObject source, String name, String standard) {
		if(source == null) return standard;

		// getString turns non-string values into text, so a stored number 5 is returned as "5"
		// rather than the default.
		try {
			return getSafe(source.getString(name), standard);
		} catch (JSONException e) {
			Log.d("DEFAULTS", e.toString());
			return standard;
		}
	}

	public static Double safe(JSONObject source, String name, Double standard) {
		if(source == null) return standard;

		try {
			return getSafe(source.getDouble(name), standard);
		} catch (JSONException e) {
			Log.d("DEFAULTS", e.toString());
			return standard;
		}
	}



	public static Boolean getSafe(Boolean current, Boolean standard) {
		if(current == null)
			return standard;

		return current;
	}

	public static Double getSafe(Double current, Double standard) {
		if(current == null)
			return standard;

		return current;
	}

	public static Integer getSafe(Integer current, Integer standard) {
		if(current == null)
			return standard;

		return current;
	}

	public static Long getSafe(Long current, Long standard) {
		if(current == null)
			return standard;

		return current;
	}

	/**
	 * Returns current unless it is null; this is the fallback shared by all the safe readers.
	 */
	public static String getSafe(String current, String standard) {
		if(current == null)
			return standard;

		return current;
	}
}
