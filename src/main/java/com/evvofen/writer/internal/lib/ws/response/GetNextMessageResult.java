/*
 * Parses a next-message reply into either an error with an optional message or up to four optional
 * string fields. Input without content, as judged by Utils.hasContent, skips parsing and returns
 * error false with every field null.
 */
package com.evvofen.writer.internal.lib.ws.response;

import com.evvofen.writer.internal.lib.ws.response.objects.exceptions.ServerException;
import com.evvofen.writer.internal.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class GetNextMessageResult extends Response {

	public boolean error = false;
	public String errorMessage = null;
	public String id;
	public String url;
	public String width;
	public String height;

	public static GetNextMessageResult resultFromJSON(String result) throws JSONException, ServerException {

		GetNextMessageResult nextMessageResult = new GetNextMessageResult();

		if (Utils.hasContent(result)) {
			JSONObject jo = new JSONObject(result);

			// A missing success key counts as success, so only an explicit false sets error.
			nextMessageResult.error = !jo.optBoolean("success", true);

			if (nextMessageResult.error) {
				if (jo.has("message")) {
					nextMessageResult.errorMessage = jo.getString("message");
				}
			} else {
				// isNull is true both for an absent key and for a JSON null, so either case leaves
				// the field null.
				if (!jo.isNull("id")) {
					nextMessageResult.id = jo.getString("id");
				}

				if (!jo.isNull("url")) {
					nextMessageResult.url = jo.getString("url");
				}

				if (!jo.isNull("width")) {
					nextMessageResult.width = jo.getString("width");
				}

				if (!jo.isNull("height")) {
					nextMessageResult.height = jo.getString("height");
				}
			}
		}

		return nextMessageResult;
	}
}
