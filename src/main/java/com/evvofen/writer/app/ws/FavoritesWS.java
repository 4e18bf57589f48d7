/*
 * Client for two HTTP services: dictionary lookups (synonyms and definitions, each either plain or
 * with sentence context) and a per-user favorites store (count, paging, search, add, update,
 * remove and remove all). Each operation has a blocking method that builds a URL, calls an
 * inherited GingerWS request helper (doGet, doPost or doHttpRequest) and parses the JSON reply
 * into a result object. An ...Async twin wraps that method in a GingerWSTask, starts it and
 * returns it, and the outcome goes to the given callback. Dictionary calls send the API key, app
 * version, user ID and language as query parameters, and they report analytics before the request.
 * Favorites calls put the user ID into the path through createUrl.
 */
package com.evvofen.writer.app.ws;

import android.content.Context;
import android.util.Log;

import com.evvofen.writer.analytics.GingerAnalytics;
import com.evvofen.writer.app.ws.result.AddFavoriteResult;
import com.evvofen.writer.app.ws.result.FavoriteCountResult;
import com.evvofen.writer.app.ws.result.FavoriteSuccessResult;
import com.evvofen.writer.app.ws.result.GetDefinitionsResult;
import com.evvofen.writer.app.ws.result.GetFavoritesResult;
import com.evvofen.writer.app.ws.result.GetSynonymsResult;
import com.evvofen.writer.bi.BI;
import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.internal.lib.ws.GingerWS;
import com.evvofen.writer.internal.lib.ws.GingerWSCallback;
import com.evvofen.writer.internal.settings.GingerSettings;
import com.evvofen.writer.internal.utils.http.BasicNameValuePair;
import com.evvofen.writer.internal.utils.http.URLEncodedUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class FavoritesWS extends GingerWS {

	private static final boolean DBG = false;
	private static final String TAG = "FavoritesWS";

    /**
     * Path templates; createUrl fills <userId>, and the calling method replaces any other
     * angle-bracket placeholder with String.replace.
     */
    private static final String AddFavoriteCall = "/fav/add/<userId>/<serviceType>";
    private static final String UpdateFavoriteCall = "/fav/update/<userId>/<favoritesId>";
    private static final String RemoveFavoriteCall = "/fav/remove/<userId>/<favoritesId>";
    private static final String RemoveAllCall = "/fav/removeAll/<userId>";
    private static final String FavoritesCountCall = "/fav/count/<userId>";
    private static final String GetFavoritesCall = "/fav/get/<userId>/<fromIndex>/<toIndex>";
    /**
     * Ends in '?' so the encoded query string can be appended directly.
     */
    private static final String SearchFavoritesCall = "/fav/search/<userId>?";

	/**
	 * Each dictionary endpoint ends in '?' because the formatted parameters follow immediately.
	 */
	private static final String GetSynonymsCall = "/dictionary/jsonSecured/GetSynonyms?";
	private static final String GetContextualSynonymsCall = "/dictionary/jsonSecured/GetContextualSynonyms?";
	private static final String GetDefinitionsCall = "/dictionary/jsonSecured/GetDefinitions?";
	private static final String GetContextualDefinitionsCall = "/dictionary/jsonSecured/GetContextualDefinitions?";

	public FavoritesWS(Context aContext, GingerSettings aSettings) {
		super(aContext, aSettings);
	}

	/**
	 * The anonymous task's executeTask runs the blocking getSynonyms when the task runs. The task
	 * is returned already started, so the caller keeps a handle to it.
	 */
	public GingerWSTask getSynonymsAsync(final String aWord, GingerWSCallback aCallback) {

		GingerWSTask task = new GingerWSTask(aCallback, "getSynonyms") {
			@Override
			public Object executeTask() throws Throwable {
				return getSynonyms(aWord);
			}
		};

		task.execute();
		return task;
	}

	/**
	 * The three extra arguments are captured as finals for the anonymous task and passed unchanged
	 * to getContextualSynonyms.
	 */
	public GingerWSTask getContextualSynonymsAsync(final String aWord, final String aSentence, final int aStartIndex, GingerWSCallback aCallback) {

		GingerWSTask task = new GingerWSTask(aCallback, "getContextualSynonyms") {
			@Override
			public Object executeTask() throws Throwable {
				return getContextualSynonyms(aWord, aSentence, aStartIndex);
			}
		};

		task.execute();
		return task;
	}

	public GingerWSTask getDefinitionsAsync(final String aWord, GingerWSCallback aCallback) {

		GingerWSTask task = new GingerWSTask(aCallback, "getDefinitions") {
			@Override
			public Object executeTask() throws Throwable {
				return getDefinitions(aWord);
			}
		};

		task.execute();
		return task;
	}

	public GingerWSTask getContextualDefinitionsAsync(final String aWord, final String aSentence, final int aStartIndex, GingerWSCallback aCallback) {

		GingerWSTask task = new GingerWSTask(aCallback, "getContextualDefinitions") {
			@Override
			public Object executeTask() throws Throwable {
				return getContextualDefinitions(aWord, aSentence, aStartIndex);
			}
		};

		task.execute();
		return task;
	}

	public GetSynonymsResult getSynonyms(String aWord) throws Throwable {

		// Check settings data
		checkSettings();

		// Tracking happens before the request, so the event is sent even if the request later
		// fails. The plain variants report "NavMenu" and the contextual ones report "contextMenu".
		trackBI_SynonymsRequest("NavMenu");

		StringBuilder sb = new StringBuilder(256).append("https://dictionary-api.example" + GetSynonymsCall);
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("apikey", iSettings.getApiKey()));
		// The version is prefixed with "android_" so the server sees the client platform.
		params.add(new BasicNameValuePair("clientVersion", "android_" + Pref.getPref().getAppVersion()));
		params.add(new BasicNameValuePair("userIdentifier", Pref.getPref().getGingerUserID()));
		params.add(new BasicNameValuePair("lang", iSettings.getLanguageStringCode()));

		params.add(new BasicNameValuePair("word", aWord));

		// URLEncodedUtils.format joins the pairs in list order into a UTF-8 query string after the
		// endpoint's '?'.
		sb.append(URLEncodedUtils.format(params, "UTF-8"));

		String json = doGet(sb.toString(), false);
		// The raw JSON string is handed to the result class, which does all the parsing.
		GetSynonymsResult result = GetSynonymsResult.resultFromJSON(json);
		return result;
	}

	public GetSynonymsResult getContextualSynonyms(String aWord, String aSentence, int aStartIndex) throws Throwable {

		// Check settings data
		checkSettings();

		// Reported as "contextMenu", which separates this variant from getSynonyms in the
		// analytics.
		trackBI_SynonymsRequest("contextMenu");

		StringBuilder sb = new StringBuilder(256).append("https://dictionary-api.example" + GetContextualSynonymsCall);
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("apikey", iSettings.getApiKey()));
		params.add(new BasicNameValuePair("clientVersion", "android_" + Pref.getPref().getAppVersion()));
		params.add(new BasicNameValuePair("userIdentifier", Pref.getPref().getGingerUserID()));
		params.add(new BasicNameValuePair("lang", iSettings.getLanguageStringCode()));

		params.add(new BasicNameValuePair("word", aWord));
		params.add(new BasicNameValuePair("sentence", aSentence));
		// The int is sent as decimal text, so a start index of 5 becomes "startIndex=5".
		params.add(new BasicNameValuePair("startIndex", String.valueOf(aStartIndex)));

		sb.append(URLEncodedUtils.format(params, "UTF-8"));

		String json = doGet(sb.toString(), false);
		GetSynonymsResult result = GetSynonymsResult.resultFromJSON(json);
		return result;
	}

	public GetDefinitionsResult getDefinitions(String aWord) throws Throwable {

		// Check settings data
		checkSettings();

		// Definition lookups use their own tracking method, which sends WordDefinitionRequest
		// rather than SynonymsRequest.
		trackBI_WordDefinitionRequest("NavMenu");

		StringBuilder sb = new StringBuilder(256).append("https://dictionary-api.example" + GetDefinitionsCall);
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("apikey", iSettings.getApiKey()));
		params.add(new BasicNameValuePair("clientVersion", "android_" + Pref.getPref().getAppVersion()));
		params.add(new BasicNameValuePair("userIdentifier", Pref.getPref().getGingerUserID()));
		params.add(new BasicNameValuePair("lang", iSettings.getLanguageStringCode()));

		params.add(new BasicNameValuePair("word", aWord));

		sb.append(URLEncodedUtils.format(params, "UTF-8"));

		String json = doGet(sb.toString(), false);
		GetDefinitionsResult result = GetDefinitionsResult.resultFromJSON(json);
		return result;
	}

	public GetDefinitionsResult getContextualDefinitions(String aWord, String aSentence, int aStartIndex) throws Throwable {

		// Check settings data
		checkSettings();

		trackBI_WordDefinitionRequest("contextMenu");

		StringBuilder sb = new StringBuilder(256).append("https://dictionary-api.example" + GetContextualDefinitionsCall);
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("apikey", iSettings.getApiKey()));
		params.add(new BasicNameValuePair("clientVersion", "android_" + Pref.getPref().getAppVersion()));
		params.add(new BasicNameValuePair("userIdentifier", Pref.getPref().getGingerUserID()));
		params.add(new BasicNameValuePair("lang", iSettings.getLanguageStringCode()));

		params.add(new BasicNameValuePair("word", aWord));
		params.add(new BasicNameValuePair("sentence", aSentence));
		// The same context parameters as getContextualSynonyms; only the endpoint and the result
		// type differ.
		params.add(new BasicNameValuePair("startIndex", String.valueOf(aStartIndex)));

		sb.append(URLEncodedUtils.format(params, "UTF-8"));

		String json = doGet(sb.toString(), false);
		GetDefinitionsResult result = GetDefinitionsResult.resultFromJSON(json);
		return result;
	}

	public GingerWSTask favoriteCountAsync(GingerWSCallback aCallback) {

		GingerWSTask task = new GingerWSTask(aCallback, "favoriteCount") {
			@Override
			public Object executeTask() throws Throwable {
				return favoriteCount();
			}
		};

		task.execute();
		return task;
	}

	/**
	 * Needs no placeholder other than the user ID, so the URL from createUrl is used as it is.
	 */
	public FavoriteCountResult favoriteCount() throws Throwable {

		String call = createUrl("https://favorites-api.example", FavoritesCountCall);

		String json = doGet(call, false);
		FavoriteCountResult result = FavoriteCountResult.resultFromJSON(json);
		return result;
	}

	public GingerWSTask getFavoritesAsync(final int aFromIndex, final int aToIndex, GingerWSCallback aCallback) {

		GingerWSTask task = new GingerWSTask(aCallback, "getFavorites") {
			@Override
			public Object executeTask() throws Throwable {
				return getFavorites(aFromIndex, aToIndex);
			}
		};

		task.execute();
		return task;
	}

	public GetFavoritesResult getFavorites(int aFromIndex, int aToIndex) throws Throwable {

		// createUrl fills the user ID first; the index range then follows. For example, from 0 to
		// 20 gives ".../fav/get/<user>/0/20".
		String call = createUrl("https://favorites-api.example", GetFavoritesCall);
		call = call.replace("<fromIndex>", String.valueOf(aFromIndex));
		call = call.replace("<toIndex>", String.valueOf(aToIndex));

		String json = doGet(call, false);
		GetFavoritesResult result = GetFavoritesResult.resultFromJSON(json);
		return result;
	}

	public GingerWSTask searchFavoritesAsync(final String aKeywords, final int aMaxResults, GingerWSCallback aCallback) {

		GingerWSTask task = new GingerWSTask(aCallback, "searchFavorites") {
			@Override
			public Object executeTask() throws Throwable {
				return searchFavorites(aKeywords, aMaxResults);
			}
		};

		task.execute();
		return task;
	}

	public GetFavoritesResult searchFavorites(String aKeywords, int aMaxResults) throws Throwable {

		// After the user ID is substituted, the template still ends in '?', so the query string
		// goes straight after it.
		String url = createUrl("https://favorites-api.example", SearchFavoritesCall);
		StringBuilder sb = new StringBuilder(url);
		List<BasicNameValuePair> params = new LinkedList<>();
		params.add(new BasicNameValuePair("maxResults", String.valueOf(aMaxResults)));
		// The keywords go into "text" and are URL-encoded along with maxResults.
		params.add(new BasicNameValuePair("text", aKeywords));
		sb.append(URLEncodedUtils.format(params, "UTF-8"));

		String json = doGet(sb.toString(), false);
		GetFavoritesResult result = GetFavoritesResult.resultFromJSON(json);
		return result;
	}

	public GingerWSTask addFavoriteAsync(final String aText, final String aServiceType, GingerWSCallback aCallback) {

		GingerWSTask task = new GingerWSTask(aCallback, "AddFavorite") {
			@Override
			public Object executeTask() throws Throwable {
				return addFavorite(aText, aServiceType);
			}
		};

		task.execute();
		return task;
	}

	/**
	 * The service type goes into the path, and the text travels as a JSON body of the form
	 * {"text": ...}.
	 */
	public AddFavoriteResult addFavorite(String aText, String aServiceType) throws Throwable {

		String url = createUrl("https://favorites-api.example", AddFavoriteCall);
		url = url.replace("<serviceType>", aServiceType);

		JSONObject parameters = new JSONObject();
		parameters.put("text", aText);
		// getBytes() with no argument encodes using the platform's default charset.
		byte[] bytes = parameters.toString().getBytes();

        String json = doPost(url, bytes);
        AddFavoriteResult result = AddFavoriteResult.resultFromJSON(json);
        return result;
	}

	public GingerWSTask updateFavoriteAsync(final String aFavoriteId, final String aText, GingerWSCallback aCallback) {

		GingerWSTask task = new GingerWSTask(aCallback, "updateFavorite") {
			@Override
			public Object executeTask() throws Throwable {
				return updateFavorite(aFavoriteId, aText);
			}
		};

		task.execute();
		return task;
	}

	/**
	 * Like addFavorite, the JSON text body goes through doHttpRequest with PUT, and the favorite's
	 * ID goes into the path.
	 */
	public FavoriteSuccessResult updateFavorite(String aFavoriteId, String aText) throws Throwable {

		String url = createUrl("https://favorites-api.example", UpdateFavoriteCall);
		url = url.replace("<favoritesId>", aFavoriteId);

		JSONObject parameters = new JSONObject();
		parameters.put("text", aText);
		byte[] bytes = parameters.toString().getBytes();

        // A PUT here, where adding a favorite uses doPost.
        String json = doHttpRequest(url, bytes, "PUT");
		FavoriteSuccessResult result = FavoriteSuccessResult.resultFromJSON(json);
        return result;
	}

	public GingerWSTask removeFavoriteAsync(final String aFavoriteId, GingerWSCallback aCallback) {

		GingerWSTask task = new GingerWSTask(aCallback, "removeFavorite") {
			@Override
			public Object executeTask() throws Throwable {
				return removeFavorite(aFavoriteId);
			}
		};

		task.execute();
		return task;
	}

	/**
	 * Sends a DELETE with a null body; the target is given by the favorite's ID in the path.
	 */
	public FavoriteSuccessResult removeFavorite(String aFavoriteId) throws Throwable {

		String url = createUrl("https://favorites-api.example", RemoveFavoriteCall);
		url = url.replace("<favoritesId>", aFavoriteId);

        String json = doHttpRequest(url, null, "DELETE");
        FavoriteSuccessResult result = FavoriteSuccessResult.resultFromJSON(json);
        return result;
	}

	public GingerWSTask removeAllFavoritesAsync(GingerWSCallback aCallback) {

		GingerWSTask task = new GingerWSTask(aCallback, "removeAllFavorites") {
			@Override
			public Object executeTask() throws Throwable {
				return removeAllFavorites();
			}
		};

		task.execute();
		return task;
	}

	/**
	 * Sends a DELETE with no body to a path that holds only the user ID.
	 */
	public  FavoriteSuccessResult removeAllFavorites() throws Throwable {

		String call = createUrl("https://favorites-api.example", RemoveAllCall);

        String json = doHttpRequest(call, null, "DELETE");
        FavoriteSuccessResult result = FavoriteSuccessResult.resultFromJSON(json);
        return result;
	}

	/**
	 * Reads the user ID from Pref on every call, so each URL uses the ID current at that moment.
	 * String.replace substitutes every "<userId>" occurrence and leaves other placeholders for the
	 * caller.
	 */
	private String createUrl(String aWSPath, String aEndPoint) {
		String url = aWSPath + aEndPoint;
		url = url.replace("<userId>", Pref.getPref().getGingerUserID());
		return url;
	}

	/**
	 * Any Throwable from the BI event is logged and swallowed, so a BI failure does not stop the
	 * lookup. The GingerAnalytics call sits outside the try, so only BI failures are absorbed.
	 */
	private void trackBI_WordDefinitionRequest(String aLocation) {

		try {

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("location", aLocation);

			// The event version is sent with every event alongside the "location" parameter.
			String eventVersion = "1.0";

			BI.getInstance().sendEvent("WordDefinitionRequest", eventVersion, params);
		} catch (Throwable th) {
			Log.e(TAG, "Unable to generate BI event for WordDefinitionRequest !", th);
		}

		GingerAnalytics.getInstance().sendEvent("Usage", "SentWordDefinitionQuery", "", null);
	}

	/**
	 * Mirrors trackBI_WordDefinitionRequest but sends SynonymsRequest and SentSynonymQuery.
	 */
	private void trackBI_SynonymsRequest(String aLocation) {

		try {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("location", aLocation);

			String eventVersion = "1.0";

			BI.getInstance().sendEvent("SynonymsRequest", eventVersion, params);
		} catch (Throwable th) {
			Log.e(TAG, "Unable to generate BI event for SynonymsRequest !", th);
		}
		GingerAnalytics.getInstance().sendEvent("Usage", "SentSynonymQuery", "", null);
	}
}
