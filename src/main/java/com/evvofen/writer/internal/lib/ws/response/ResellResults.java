/*
 * Parses a resell reply. SuccessInfo is required, and success means it equals "Success", ignoring
 * case. FailReasons is read only on failure and only when the array is non-empty; otherwise
 * failReasons stays the zero-length array, never null.
 */
package com.evvofen.writer.internal.lib.ws.response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResellResults {

	public boolean success 		= false;
	public String successInfo 	= "";
	public String[] failReasons = new String[0];


	public static ResellResults resultFromString(String result) throws JSONException  {
		
		ResellResults resellResults = new ResellResults();		
		
		JSONObject jo = new JSONObject(result);
		
		resellResults.successInfo = jo.getString("SuccessInfo");
		resellResults.success = resellResults.successInfo.equalsIgnoreCase("Success");
		
		if(!resellResults.success && jo.has("FailReasons")){
			JSONArray failReasonArr = jo.getJSONArray("FailReasons");
			if(failReasonArr.length() > 0){
				resellResults.failReasons = new String[failReasonArr.length()];
				for(int i=0; i<resellResults.failReasons.length; i++){
					resellResults.failReasons[i] = failReasonArr.getString(i);
				}
			}
		}
		
		return resellResults;
	}
}
