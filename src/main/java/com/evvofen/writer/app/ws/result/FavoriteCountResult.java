/*
 * Parses a JSON reply into a success flag and, only when success is true, a count; otherwise count
 * stays 0, and a missing success key throws JSONException.
 */
package com.evvofen.writer.app.ws.result;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteCountResult {
	public int count;
	public boolean success;

	public static FavoriteCountResult resultFromJSON(String jsonString) throws JSONException {

		JSONObject str = new JSONObject(jsonString);

		FavoriteCountResult res = new FavoriteCountResult();

		res.success = str.getBoolean("success");

		if (res.success) {
			res.count = str.getInt("count");
		}
		
		return res;
	}
}
