/*
 * Parses a user-registration reply into a user identifier and an optional list of feature names,
 * and can be passed between Android components as a Parcelable. resultFromJSON checks for server
 * errors through GingerServerException before it reads the required UserIdentifier.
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

public class RegisterUserResult implements Parcelable{
	
	public String getUserID() {
		return userID;
	}

	protected String userID;
	/**
	 * Null when the reply carries no feature list; hasFeatures treats null and empty the same way.
	 */
	protected List<String> features;

	public static RegisterUserResult resultFromJSON(String result) throws JSONException, GingerServerException {

		JSONObject jo  = new JSONObject(result);

		GingerServerException.checkForException(jo);

		JSONObject createUserRoot = jo.getJSONObject("RegisterUserResult");
		RegisterUserResult rur = new RegisterUserResult();
		rur.userID = createUserRoot.getString("UserIdentifier");

		// LicenseInfo, LicensePolicy and Features are each optional, and a missing level leaves
		// features null instead of throwing. Each array element is stored through toString, so
		// numbers become strings.
		JSONObject licenseInfo = createUserRoot.optJSONObject("LicenseInfo");
		if(licenseInfo != null){
			JSONObject licensePolicy = licenseInfo.optJSONObject("LicensePolicy");
			if(licensePolicy != null){
				JSONArray features = licensePolicy.optJSONArray("Features");
				if(features != null){
					rur.features = new ArrayList<String>();
					for (int i=0;i<features.length();i++){
						rur.features.add(features.get(i).toString());
					}
				}
			}
		}


		return rur;
	}


	public RegisterUserResult() {
		// Empty constructor
	}


	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Only userID is written, and the Parcel constructor reads back exactly that one string, so
	 * the two must change together. A copy made from a parcel has features null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.userID);
	}

	public static final Parcelable.Creator<RegisterUserResult> CREATOR = new Parcelable.Creator<RegisterUserResult>() {
		public RegisterUserResult createFromParcel(Parcel in) {
			return new RegisterUserResult(in);
		}

		public RegisterUserResult[] newArray(int size) {
			return new RegisterUserResult[size];
		}
	};

	public RegisterUserResult(Parcel in) {
		this.userID = in.readString();
	}

	public boolean hasFeatures(){
		return this.features != null && this.features.size() > 0;
	}
}
