/*
 * Parses a JSON reply that carries only a success flag; JSONException is thrown if the text is not
 * an object or lacks success.
 */
package com.evvofen.writer.app.ws.result;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteSuccessResult {
	public boolean success;

	public static FavoriteSuccessResult resultFromJSON(String jsonString) throws JSONException {

		JSONObject str = new JSONObject(jsonString);

		FavoriteSuccessResult res = new FavoriteSuccessResult();
		res.success = str.getBoolean("success");
		
		return res;
	}
}
