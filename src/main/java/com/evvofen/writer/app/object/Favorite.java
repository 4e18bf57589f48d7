/*
 * Holds one saved text. It is built from the favorites service's JSON or restored from a Parcel,
 * so it can be passed between Android components. writeToParcel and the Parcel constructor must
 * handle the fields in the same order. Unlike the JSON, the parcel also carries isOnSecondLayout,
 * so a restored row keeps its layout state.
 */
package com.evvofen.writer.app.object;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One saved text, as the favorites service returns it: {"id": "...", "text": "...", "createdAt": <ms since epoch>}.
 * isOnSecondLayout is list state only (the row shows its action layout); it is not part of the JSON.
 */
public class Favorite implements Parcelable {
	private String id;
	private String text;
	private long createdAt;
	private boolean isOnSecondLayout;

	/**
	 * A missing id, text or createdAt throws JSONException. isOnSecondLayout always starts false
	 * here.
	 */
	public Favorite(JSONObject aJson) throws JSONException {
		id = aJson.getString("id");
		text = aJson.getString("text");
		createdAt = aJson.getLong("createdAt");
	}

	protected Favorite(Parcel in) {
		id = in.readString();
		text = in.readString();
		createdAt = in.readLong();
		// The boolean travels as a byte, 1 or 0, because writeToParcel writes it that way.
		isOnSecondLayout = in.readByte() != 0;
	}

	public static final Creator<Favorite> CREATOR = new Creator<Favorite>() {
		@Override
		public Favorite createFromParcel(Parcel in) {
			return new Favorite(in);
		}

		@Override
		public Favorite[] newArray(int size) {
			return new Favorite[size];
		}
	};

	@Override
	public int describeContents() {
		// 0 means the contents hold no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(text);
		dest.writeLong(createdAt);
		dest.writeByte((byte) (isOnSecondLayout ? 1 : 0));
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public boolean getIsOnSecondLayout() {
		return isOnSecondLayout;
	}

	public void setIsOnSecondLayout(boolean anIsOnSecondLayout) {
		isOnSecondLayout = anIsOnSecondLayout;
	}
}
