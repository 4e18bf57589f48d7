/*
 * Builds a user's details from a server response. The user ID is required, and the feature list is
 * read only when the optional LicenseInfo, LicensePolicy and Features path is fully present. The
 * object is Parcelable so it can be passed in a Parcel.
 */
package com.evvofen.writer.internal.lib.ws.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvofen.writer.internal.lib.ws.response.objects.GingerServerException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailsResult implements Parcelable {

	/**
	 * User's details.
	 */
	protected String userID;
	protected List<String> features;

	
	/**
	 * @return User ID
	 */
	public String getUserID() {
		return userID;
	}
	
	public UserDetailsResult() { }
	
	/**
	 * @param responseString a JSON string that was returned from the server.
	 * @return a UserDetails result object parsed from the response string.
	 * @throws JSONException
	 * @throws GingerServerException
	 */
	public static UserDetailsResult resultFromJSON(final String responseString) throws JSONException, GingerServerException {
		JSONObject json = new JSONObject(responseString);
		
		// Runs before any field is read, so the server-error check comes first.
		GingerServerException.checkForException(json);
		
		JSONObject jsonResult = json.getJSONObject("GetUserDetailsResult");
		UserDetailsResult result = new UserDetailsResult();
		
		result.userID = jsonResult.getString("UserIdentifier");
		
		JSONObject jsonLicenseInfo = jsonResult.optJSONObject("LicenseInfo");
		// Each link of the license chain is optional; if any is absent, features stays null rather
		// than empty, and hasFeatures treats null the same as an empty list.
		if (jsonLicenseInfo != null) {
			JSONObject jsonLicensePolicy = jsonLicenseInfo.optJSONObject("LicensePolicy");
			if (jsonLicensePolicy != null) {
				JSONArray jsonFeatures = jsonLicensePolicy.optJSONArray("Features");
				
				if (jsonFeatures != null) {
					result.features = new ArrayList<String>();
					
					// Elements are converted with toString, so non-string entries such as numbers
					// are stored as their text form.
					for (int i = 0; i < jsonFeatures.length(); i++)
						result.features.add(jsonFeatures.get(i).toString());
					
				}
			}
		}
		
		return result;
	}
	
	/**
	 * @return true if the user has features
	 */
	public boolean hasFeatures() {
		return (features != null && features.size() > 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * userID is the only value parceled; the Parcel constructor reads it back in the same order,
	 * so the two must change together.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(userID);
	}

	public static final Parcelable.Creator<UserDetailsResult> CREATOR
	= new Parcelable.Creator<UserDetailsResult>() {
		public UserDetailsResult createFromParcel(Parcel in) {
			return new UserDetailsResult(in);
		}

		public UserDetailsResult[] newArray(int size) {
			return new UserDetailsResult[size];
		}
	};

	public UserDetailsResult(Parcel in) {
		userID = in.readString();
	}
		
}
