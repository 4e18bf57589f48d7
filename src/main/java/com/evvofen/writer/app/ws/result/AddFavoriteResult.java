/*
 * Parses a JSON reply into a success flag and, only when success is true, the new favorite's id; a
 * missing success key throws JSONException.
 */
package com.evvofen.writer.app.ws.result;

import org.json.JSONException;
import org.json.JSONObject;

public class AddFavoriteResult {
	public String id;
	public boolean success;

	public static AddFavoriteResult resultFromJSON(String jsonString) throws JSONException {

		JSONObject str = new JSONObject(jsonString);

		AddFavoriteResult res = new AddFavoriteResult();

		res.success = str.getBoolean("success");

		if (res.success) {
			res.id = str.getString("id");
		}
		
		return res;
	}
}
