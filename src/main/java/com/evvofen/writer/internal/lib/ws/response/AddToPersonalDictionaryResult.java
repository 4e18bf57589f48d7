/*
 * Parses the server's reply to an add-to-personal-dictionary request into one status code, which
 * callers compare with the constants below. resultFromJSON lets ServerException.checkForException
 * inspect the reply before it reads DictionaryStatus from the nested result object.
 */
package com.evvofen.writer.internal.lib.ws.response;

import com.evvofen.writer.internal.lib.ws.response.objects.exceptions.ServerException;

import org.json.JSONException;
import org.json.JSONObject;

public class AddToPersonalDictionaryResult extends Response {

	public static final int ExistsInPersonalDictionary = 1;
	public static final int ExistsInDictionary = 0;
	public static final int AddedToPersonalDictionary = 2;
	public static final int AddingToPersonalDictionaryFailed = 3;
	public static final int Unknown = -1;

	/**
	 * Stays Unknown only when nothing was parsed. Any integer the server sends is stored as is,
	 * even one that matches none of the constants.
	 */
	private int responseCode = Unknown;

	public static AddToPersonalDictionaryResult resultFromJSON(String result) throws JSONException, ServerException {
		AddToPersonalDictionaryResult addResults = new AddToPersonalDictionaryResult();

		JSONObject jo = new JSONObject(result);
		// Runs before any field is read, so an error reported by the server surfaces as
		// ServerException rather than as a missing-key JSONException.
		ServerException.checkForException(jo);

		JSONObject addResult = jo.getJSONObject("AddToPersonalDictionaryResult");
		addResults.responseCode = addResult.getInt("DictionaryStatus");

		return addResults;
	}

	public int getResponseCode() {
		return this.responseCode;
	}
}
