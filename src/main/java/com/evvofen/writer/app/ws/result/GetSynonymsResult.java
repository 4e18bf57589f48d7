/*
 * Parses a synonyms reply: OrigWord becomes a string and each element of the SynsByPos array
 * becomes one SynsByPos, in the same order.
 */
package com.evvofen.writer.app.ws.result;

import com.evvofen.writer.app.object.SynsByPos;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSynonymsResult { 
	public String origWord = "";
	public SynsByPos[] synsByPos = new SynsByPos[0];

	public static GetSynonymsResult resultFromJSON(String jsonString) throws JSONException {

		JSONObject str = new JSONObject(jsonString);

		GetSynonymsResult res = new GetSynonymsResult();
		res.origWord = str.getString("OrigWord");

		// Both keys are required; a missing one throws JSONException, so the empty field defaults
		// never come back from this method.
		JSONArray synsByPosArray = str.getJSONArray("SynsByPos");
		res.synsByPos = new SynsByPos[synsByPosArray.length()];
		for (int i=0; i < synsByPosArray.length(); ++i) {
			JSONObject jsonSynsByPos = (JSONObject)synsByPosArray.get(i);
			res.synsByPos[i] = new SynsByPos(jsonSynsByPos);
		}
		
		return res;
	}
}
