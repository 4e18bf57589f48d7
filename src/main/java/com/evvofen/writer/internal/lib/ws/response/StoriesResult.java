/*
 * Reads story_url and phone_notification from the first element of a JSON array; an empty array
 * leaves both null, and extra elements are ignored.
 */
package com.evvofen.writer.internal.lib.ws.response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoriesResult {
	public String storyUrl;
	public String phoneNotification;
	
	public StoriesResult(String result) throws JSONException {
		JSONArray jArray = new JSONArray(result);
		if (jArray.length() == 0)
			return;

		JSONObject jResult = jArray.getJSONObject(0);
		storyUrl = jResult.getString("story_url");
		phoneNotification = jResult.getString("phone_notification");
	}
}
