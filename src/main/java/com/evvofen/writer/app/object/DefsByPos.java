/*
 * Parses one part-of-speech entry of a definitions answer with org.json. DefsByWord builds these,
 * and DictionaryFragment numbers the defs in array order.
 */
package com.evvofen.writer.app.object;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The definitions of a word for one part of speech: {"Pos": "noun", "Defs": [{"Def": "..."}, ...]}.
 */
public class DefsByPos {
	public String pos = "";
	public Def[] defs = new Def[0];

	public static class Def {
		public String def;
	}

	/**
	 * A missing key or a non-object element throws JSONException, so no partly filled entry is
	 * returned.
	 */
	public DefsByPos(JSONObject aJson) throws JSONException {
		pos = aJson.getString("Pos");
		JSONArray defsArray = aJson.getJSONArray("Defs");
		defs = new Def[defsArray.length()];
		for (int i = 0; i < defsArray.length(); ++i) {
			defs[i] = new Def();
			defs[i].def = defsArray.getJSONObject(i).getString("Def");
		}
	}
}
