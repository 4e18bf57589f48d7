/*
 * Reads a country code from a geolocation JSON reply. success is true only when country_code is
 * present and Utils.isEmpty reports it as not empty; otherwise countryCode keeps its "" default.
 * Input that is not valid JSON throws JSONException.
 */
package com.evvofen.writer.internal.lib.ws.response;

import com.evvofen.writer.internal.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoLocationResults {

	public boolean success 		= false;
	public String countryCode 	= "";

	public static GeoLocationResults resultFromString(String result) throws JSONException  {
		
		GeoLocationResults geoLocationResults = new GeoLocationResults();		
		
		JSONObject jo = new JSONObject(result);
		
		geoLocationResults.success = jo.has("country_code") && !Utils.isEmpty(jo.getString("country_code"));
		
		if(geoLocationResults.success){
			geoLocationResults.countryCode = jo.getString("country_code");
		}
		
		return geoLocationResults;
	}
}
