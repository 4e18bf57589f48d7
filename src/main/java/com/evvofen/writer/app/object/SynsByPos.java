/*
 * Parses one part-of-speech entry of a synonyms answer into its part of speech and an array of
 * synonyms in answer order.
 */
package com.evvofen.writer.app.object;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The synonyms of a word for one part of speech: {"Pos": "noun", "Syns": ["...", ...]}.
 */
public class SynsByPos {
	public String pos = "";
	public String[] syns = new String[0];

	/**
	 * A missing Pos or Syns key throws JSONException.
	 */
	public SynsByPos(JSONObject aJson) throws JSONException {
		pos = aJson.getString("Pos");
		JSONArray synsArray = aJson.getJSONArray("Syns");
		syns = new String[synsArray.length()];
		for (int i = 0; i < synsArray.length(); ++i) {
			syns[i] = synsArray.getString(i);
		}
	}
}
