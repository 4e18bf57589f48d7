/*
 * Parses one word entry of a definitions answer, building one DefsByPos for each element of its
 * DefsByPos array, in order.
 */
package com.evvofen.writer.app.object;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The definitions of one word, grouped by part of speech: {"Word": "...", "DefsByPos": [DefsByPos, ...]}.
 */
public class DefsByWord {
	public String word = "";
	public DefsByPos[] defsByPos = new DefsByPos[0];

	/**
	 * A missing key, here or in any nested entry, throws JSONException from this constructor or
	 * from DefsByPos.
	 */
	public DefsByWord(JSONObject aJson) throws JSONException {
		word = aJson.getString("Word");
		JSONArray defsByPosArray = aJson.getJSONArray("DefsByPos");
		defsByPos = new DefsByPos[defsByPosArray.length()];
		for (int i = 0; i < defsByPosArray.length(); ++i) {
			defsByPos[i] = new DefsByPos(defsByPosArray.getJSONObject(i));
		}
	}
}
