/*
 * Parses a GIF search reply into GiphyObject entries. Both constructors run init, and the tagged
 * one stores tag first. init reads meta.status and parses data only when the status is 200.
 */
package com.evvofen.writer.internal.lib.ws.response;

import com.evvofen.writer.internal.lib.ws.response.objects.GiphyObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiphyResults {

	public boolean success = false;
	public String msg = "";
	public String tag = "";
	public ArrayList<GiphyObject> giphyList = new ArrayList<GiphyObject>();

	public GiphyResults(String result) throws JSONException {
		super();

		init(result);

	}

	public GiphyResults(String result, String tag) throws JSONException {
		super();

		this.tag = tag;
		init(result);
	}

	private void init(String result) throws JSONException {

		JSONObject jo  = new JSONObject(result);

		JSONObject metaObj = (JSONObject)jo.getJSONObject("meta");

		int code = metaObj.getInt("status");

		// On any other status, the message prefers a top-level msg, then meta.msg, then "".
		if(code != 200){
			this.success = false;
			this.msg = jo.optString("msg", metaObj.optString("msg", ""));

			return;
		}


		JSONArray giphyDataArray = jo.getJSONArray("data");

		for(int i=0; i<giphyDataArray.length(); i++){
			GiphyObject giph = new GiphyObject(giphyDataArray.getJSONObject(i));
			this.giphyList.add(giph);
		}

		// Set last, so an exception while building any GiphyObject propagates and leaves success
		// false.
		this.success = true; 

	}
}
