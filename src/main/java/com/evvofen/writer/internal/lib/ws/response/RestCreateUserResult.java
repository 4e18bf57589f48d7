/*
 * Holds the user name returned when a user is created and can be passed as a Parcelable.
 * resultFromJSON checks for a server error and then requires CreateUserResult.UserName; parceling
 * writes and reads back only that one string.
 */
package com.evvofen.writer.internal.lib.ws.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvofen.writer.internal.lib.ws.response.objects.GingerServerException;

import org.json.JSONException;
import org.json.JSONObject;

public class RestCreateUserResult implements Parcelable{
	
	public String getUserID() {
		return userID;
	}

	/**
	 * Protected so the anonymous-user subclass can set it from its own parser.
	 */
	protected String userID;

	public static RestCreateUserResult resultFromJSON(String result) throws JSONException, GingerServerException {

			JSONObject jo  = new JSONObject(result);
			
			GingerServerException.checkForException(jo);
				
			JSONObject createUserRoot = jo.getJSONObject("CreateUserResult");			
			RestCreateUserResult rcur = new RestCreateUserResult();
			rcur.userID = createUserRoot.getString("UserName");
		
			return rcur;
		}

	
	public RestCreateUserResult() {
		// Empty constructor
	}

    
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * The write order must match the Parcel constructor, which reads this single string back.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.userID);
	}
	  
	public static final Parcelable.Creator<RestCreateUserResult> CREATOR = new Parcelable.Creator<RestCreateUserResult>() {
		public RestCreateUserResult createFromParcel(Parcel in) {
			return new RestCreateUserResult(in);
		}
	
		public RestCreateUserResult[] newArray(int size) {
			return new RestCreateUserResult[size];
		}
	};

	public RestCreateUserResult(Parcel in) {
		this.userID = in.readString();
	}
}
