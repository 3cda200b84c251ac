/*
 * Parses a JSON object string and reads one key as text.
 */
package com.galretra.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads values out of the JSON strings that the engine reports.
 */
public class JsonUtils {

	/**
	 * The value of key in the JSON object json as a string, or null when json is not such an
	 * object or has no such key.
	 */
	public static String getJsonString(String json, String key) {
		try {
			JSONObject obj = new JSONObject(json);
			return obj.has(key) ? obj.getString(key) : null;
		} catch (JSONException e) {
			// Malformed text and a top level that is not an object both end here.
			return null;
		}
	}
}
