/*
 * Parses an anonymous-user creation reply into a RestCreateAnonymousUserResult, reading UserName
 * under CreateAnonymousUserResult after GingerServerException.checkForException. Its static
 * resultFromJSON hides the parent's, so the class a caller names picks the format; the declared
 * return type is the parent.
 */
package com.evvofen.writer.internal.lib.ws.response;

import android.os.Parcelable;

import com.evvofen.writer.internal.lib.ws.response.objects.GingerServerException;

import org.json.JSONException;
import org.json.JSONObject;

public class RestCreateAnonymousUserResult extends RestCreateUserResult implements Parcelable {

	public static RestCreateUserResult resultFromJSON(String result) throws JSONException, GingerServerException {

			JSONObject jo  = new JSONObject(result);
			
			GingerServerException.checkForException(jo);
				
			JSONObject createUserRoot = jo.getJSONObject("CreateAnonymousUserResult");			
			RestCreateAnonymousUserResult rcur = new RestCreateAnonymousUserResult();
			rcur.userID = createUserRoot.getString("UserName");
		
			return rcur;
		}
}
