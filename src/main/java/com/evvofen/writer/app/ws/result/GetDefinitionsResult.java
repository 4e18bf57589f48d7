/*
 * Parses a definitions reply: OrigWord and PosInContext become strings, and each element of the
 * DefsByWord array becomes one DefsByWord in the same order.
 */
package com.evvofen.writer.app.ws.result;

import com.evvofen.writer.app.object.DefsByWord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDefinitionsResult {	
	public String origWord = "";
	public String posInContext = "";
	public DefsByWord[] defsByWord = new DefsByWord[0];

	public static GetDefinitionsResult resultFromJSON(String jsonString) throws JSONException {

		JSONObject str = new JSONObject(jsonString);

		GetDefinitionsResult res = new GetDefinitionsResult();
		res.origWord = str.getString("OrigWord");
		res.posInContext = str.getString("PosInContext");

		JSONArray defsByWordArray = str.getJSONArray("DefsByWord");
		res.defsByWord = new DefsByWord[defsByWordArray.length()];
		for (int i=0; i < defsByWordArray.length(); ++i) {
			// Each element must be a JSON object or the cast throws ClassCastException; an empty
			// array yields a zero-length result, never null.
			JSONObject jsonDefsByWord = (JSONObject)defsByWordArray.get(i);
			res.defsByWord[i] = new DefsByWord(jsonDefsByWord);
		}
		
		return res;
	}
}
