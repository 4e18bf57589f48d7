/*
 * Parses a favorites reply into a success flag and, when success is true, one Favorite per element
 * of the favorites array, kept in order.
 */
package com.evvofen.writer.app.ws.result;

import com.evvofen.writer.app.object.Favorite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFavoritesResult {
	public Favorite[] favorites = new Favorite[0];
	public boolean success;

	public static GetFavoritesResult resultFromJSON(String jsonString) throws JSONException {

		JSONObject str = new JSONObject(jsonString);

		GetFavoritesResult res = new GetFavoritesResult();
		res.success = str.getBoolean("success");
		
		// When success is false the favorites key is not read at all, and the field stays a
		// zero-length array rather than null.
		if (res.success) {
			JSONArray favoritesArray = str.getJSONArray("favorites");
			res.favorites = new Favorite[favoritesArray.length()];
			for (int i=0; i < favoritesArray.length(); ++i) {
				JSONObject jsonFavorite = (JSONObject)favoritesArray.get(i);
				res.favorites[i] = new Favorite(jsonFavorite);
			}
		}
		
		return res;
	}
}
