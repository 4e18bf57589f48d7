package com.evvofen.writer.internal.lib.ws.response;

import com.evvofen.writer.internal.lib.ws.response.objects.GingerServerException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in outcome parsed from a server JSON response. On success only userID and tokenID are set;
 * on failure only the error fields.
 */
public class SignInResult {
	/**
	 * Authentication success / failure
	 */
	protected boolean success;
	/**
	 * Valid user ID, if success is true, null otherwise.
	 */
	protected String userID;
	/**
	 * Valid token id, if success is true, null otherwise.
	 */
	protected String tokenID;
	/**
	 * Error type.
	 */
	protected String errorType;
	/**
	 * Error description.
	 */
	protected String errorDescription;
	/**
	 * A JSON array of already existing authentication providers, if the server returned one on failure.
	 */
	protected String existingAuthenticationProviders;

	/**
	 * @return true if sign in succeeded, false otherwise
	 */
	public boolean success() {
		return success;
	}
	
	/**
	 * @return the user ID 
	 */
	public String getUserID() {
		return userID;
	}
	
	/**
	 * @return the token ID to assign with the requests 
	 */
	public String getTokenID() {
		return tokenID;
	}
	
	/**
	 * @return the error type if authentication failed, null otherwise
	 */
	public String getErrorType() {
		return errorType;
	}

	/**
	 * @return the error description if authentication failed, null otherwise
	 */
	public String getErrorDescription() {
		return errorDescription;
	}
	
	/**
	 * @return a JSON array with the names of the authentication providers of an already existing account.
	 */
	public String getExistingAuthenticationProviders() {
		return existingAuthenticationProviders;
	}
	
	public SignInResult() { }
	
	/**
	 * @param responseString a JSON string that was returned from the server.
	 * @return a SignIn result object parsed from the response string.
	 * @throws JSONException
	 * @throws GingerServerException
	 */
	public static SignInResult resultFromJSON(final String responseString) throws JSONException, GingerServerException {
		JSONObject json = new JSONObject(responseString);
		SignInResult result = new SignInResult();
		
		// A missing or non-boolean "success" key throws JSONException before any other field is
		// read.
		result.success = json.getBoolean("success");

		if (result.success) {
			// success
			result.tokenID = json.getString("token");
			JSONObject userInfo = json.getJSONObject("userInfo");

			// the user data may be nested under 'AuthenticateResult'
			if (userInfo.has("AuthenticateResult"))
				userInfo = userInfo.getJSONObject("AuthenticateResult");
			// UserIdentifier is required, either directly in userInfo or inside
			// AuthenticateResult; if it is absent, JSONException is thrown.
			result.userID = userInfo.getString("UserIdentifier");
		}
		else {
			// error
			result.errorType = json.optString("errorType", "");
			result.errorDescription = json.optString("errorDescription", "");
			
			// The providers array is optional. When it is absent or not an array, the exception is
			// swallowed and the field stays null, so a failure response still yields a result.
			try {
				JSONArray jExistingAuthProviders = json.getJSONArray("existingAuthenticationProviders");
				result.existingAuthenticationProviders = jExistingAuthProviders.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
}
