/*
 * Collects up to tagsLimit tag names from result.objects, after checking that the top-level status
 * is 200.
 */
package com.evvofen.writer.internal.lib.ws.response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiphySearchForTagsResult {

	public boolean success = false;
	public String msg = "";
	public List<String> tags = new ArrayList<String>();

	public GiphySearchForTagsResult(String result, int tagsLimit) throws JSONException {

		JSONObject jo  = new JSONObject(result);

		int code = jo.getInt("status");

		if(code != 200){
			this.success = false;
			this.msg = jo.optString("msg");

			return;			
		}

		// Set true before parsing. The catch below reverts it only when no tag was read, so a
		// failure after two tags keeps success true with those two. A tagsLimit of zero or less
		// gives an empty list with success true.
		this.success = true;

		try {
			JSONObject resultObj = jo.getJSONObject("result");
			JSONArray tagsArray = resultObj.getJSONArray("objects");
			for(int i=0; i<tagsArray.length() && i<tagsLimit; i++){
				JSONObject tag = tagsArray.getJSONObject(i);
				String strTag = tag.getString("name");
				this.tags.add(strTag);
			}
		}
		catch (Throwable t){
			if (this.tags.isEmpty()){
				this.success = false;
				this.msg = "unable to parse the incoming tags data\nError is: " + t.toString();
			}
		}
	}
}
