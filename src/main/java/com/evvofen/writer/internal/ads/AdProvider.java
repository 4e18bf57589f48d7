/*
 * Wraps a provider entry read from JSON, keeping only its "name" value; the constructor throws
 * JSONException when that key is missing.
 */
package com.evvofen.writer.internal.ads;

import org.json.JSONException;
import org.json.JSONObject;

public class AdProvider
{
	private final String iName;

	public AdProvider(JSONObject item) throws JSONException
	{
		iName = item.getString("name");
	}

	public String getName()
	{
		return iName;
	}

}
