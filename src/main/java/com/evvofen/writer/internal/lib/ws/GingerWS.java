/*
 * Wraps the app's calls to several HTTPS services (user management, text correction, rephrasing,
 * sign-in and client messages) in blocking methods and in AsyncTask-based asynchronous versions.
 * Each blocking method builds a URL with encoded query parameters or a JSON body and sends it
 * through one of three helpers: doGet for GETs, doHttpRequest for JSON POSTs, or
 * doHttpRequestCorrections for plain-text POSTs. Each helper returns the response body decoded as
 * UTF-8, which a result class then parses. Each *Async method wraps one blocking call in a
 * GingerWSTask, which reports progress and outcome to a GingerWSCallback on the main thread.
 * Shared state is the settings object that supplies the API key, the context used for network
 * checks, and the time the latest GET connection was opened.
 */
package com.evvofen.writer.internal.lib.ws;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.evvofen.writer.bi.BI;
import com.evvofen.writer.google.GooglePlusInfo;
import com.evvofen.writer.internal.controller.AdvertisingID;
import com.evvofen.writer.internal.controller.AppController;
import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.internal.lib.GeneralTrackerListener;
import com.evvofen.writer.internal.lib.ws.response.GetNextMessageResult;
import com.evvofen.writer.internal.lib.ws.response.GingerTheTextResult;
import com.evvofen.writer.internal.lib.ws.response.RegisterUserResult;
import com.evvofen.writer.internal.lib.ws.response.RestCreateAnonymousUserResult;
import com.evvofen.writer.internal.lib.ws.response.RestCreateUserResult;
import com.evvofen.writer.internal.lib.ws.response.SignInResult;
import com.evvofen.writer.internal.lib.ws.response.UserApprovedRephraseResult;
import com.evvofen.writer.internal.lib.ws.response.UserDetailsResult;
import com.evvofen.writer.internal.lib.ws.response.objects.exceptions.ServerException;
import com.evvofen.writer.internal.settings.GingerSettings;
import com.evvofen.writer.internal.settings.GingerSettingsException;
import com.evvofen.writer.internal.utils.NetworkUtils;
import com.evvofen.writer.internal.utils.ThreadNamer;
import com.evvofen.writer.internal.utils.Utils;
import com.evvofen.writer.internal.utils.http.BasicNameValuePair;
import com.evvofen.writer.internal.utils.http.NameValuePair;
import com.evvofen.writer.internal.utils.http.URLEncodedUtils;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @hide
 *
 * Helper class
 */
public class GingerWS {

	private final static boolean DBG = false;

	/**
	 * Paths ending in '?' get URL-encoded query parameters appended after them. The paths without
	 * it are joined directly to the auth host and carry a JSON request body instead.
	 */
	private static final String CreateAnonymousUserCall = "/UM_ApiRest/jsonSecured/CreateAnonymousUser?"; // GET
	private static final String RegisterUserCall        = "/UM_LoginBased/UMOperations/jsonSecured/RegisterUser?"; // GET
	private static final String ForgotPasswordCall        = "/UM_LoginBased/UMOperations/jsonSecured/ForgotPassword?"; // GET
	private static final String SignoutCall        = "/signOut"; // POST
	private static final String SigninCall         = "/signIn"; // POST
	private static final String SignupCall         = "/signUp"; // POST
	private static final String GingerTheTextCall  = "/correction/v1/document?"; // POST
	private static final String GetUserDetails     = "/UM_LoginBased/UMOperations/jsonSecured/GetUserDetails?"; // GET
	private static final String RephraseCall       = "/Rephrase/secured/rephrase?"; // GET
	private static final String AddAuthenticationToUser = "/addAuthentication";

    private final static String TAG = "GingerWS";

	/** Application context. */
	private final Context iContext;

	/** Service settings. */
	protected GingerSettings iSettings;

	/** Platform name sent with the device info. */
	public static String PLATFORM_NAME;
	/** Time at which the most recent GET connection was opened. */
	private long iRecentConnectionOpenedAt;

	/**
	 * Constructor.
	 *
	 * @param aSettings Webservice settings.
	 */
	public GingerWS(Context aContext, GingerSettings aSettings) {
		// The context may be null; doGetUsingUrlConnection then skips its offline check.
		iContext = aContext;
		iSettings = aSettings;
	}

	/**
	 * Only doGetUsingUrlConnection updates this value, so POST requests (corrections, sign-in,
	 * sign-up, sign-out) leave it unchanged. It stays 0 until the first GET is attempted.
	 */
	public long getRecentConnectionTime() {
		return iRecentConnectionOpenedAt;
	}

	/**
	 * Starts the task immediately and returns it so the caller can cancel it. AsyncTask.execute
	 * must be called on the main thread, and the same holds for every *Async method below.
	 */
	public GingerWSTask createAnonymousUserAsync(final String aClientVersion,
			GingerWSCallback aCallback) {
		GingerWSTask task = new GingerWSTask(aCallback,
				"createAnonymousUser") {

			@Override
			public Object executeTask() throws Throwable {
				return createAnonymousUser(aClientVersion);
			}
		};

		task.execute();
		return task;
	}

	/**
	 * Unlike gingerTheTextWithTracker, this passes aGenerateSynonyms through to the request
	 * unchanged.
	 */
	public GingerWSTask gingerTheTextAsync(final String aText,
			final boolean aUseForLearning, final boolean aIsOnTheFly,
			final boolean aGenerateSynonyms, final String aClientVersion,
			final String aUserIdentifier, final String aFgApp,
			final String aLang, final boolean aAvoidCapitalization,
			GingerWSCallback aCallback) {

			GingerWSTask task = new GingerWSTask(aCallback,
					"gingerTheText") {
				@Override
				public Object executeTask() throws Throwable {
					return gingerTheText(aText, aUseForLearning, aIsOnTheFly,
							aGenerateSynonyms, aClientVersion, aUserIdentifier,
							aFgApp, aLang, aAvoidCapitalization);
				}
			};

			task.execute();
			return task;
	}

	/**
	 * Reads the user id and affiliate id from shared app state, so the user id must already be
	 * stored. A null value makes String.replace throw before any request is sent.
	 */
	public GetNextMessageResult getNextMessage(String aClientVersion)
			throws Throwable {
		checkSettings();

		String userId = Pref.getPref().getGingerUserID();
		String affiliateId = AppController.getInstance().getAffilateId();

		String GetNextMessage = "https://clientmessages.writer.example/getNextMessage/[userId]/[affiliateId]?";

		StringBuilder sb = new StringBuilder(256);
		// The placeholders in the path template are replaced literally. For example, user id "u1"
		// and affiliate id "a2" turn the segments /[userId]/[affiliateId] into /u1/a2, and
		// clientVersion is added after the '?'.
		sb.append(GetNextMessage.replace("[userId]", userId).replace(
				"[affiliateId]", affiliateId));

		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("clientVersion", aClientVersion));

		String json = doGet(sb.append(URLEncodedUtils.format(params, "UTF-8"))
				.toString(), false);
		return GetNextMessageResult.resultFromJSON(json);
	}

	/**
	 * Creates an anonymous user.
	 *
	 * @return The server result.
	 * @throws Throwable Exception
	 */
	public RestCreateUserResult createAnonymousUser(String aClientVersion)
			throws Throwable {
		// The clientVersion parameter sent here is read from BI rather than taken from
		// aClientVersion.
		checkSettings();

		StringBuilder sb = new StringBuilder(256);
		sb.append("https://umservices.writer.example" + CreateAnonymousUserCall);

		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("apikey", iSettings.getApiKey()));
		params.add(new BasicNameValuePair("clientVersion", BI.getInstance()
				.getClientVersion()));
		String json = doGet(sb.append(URLEncodedUtils.format(params, "UTF-8"))
				.toString(), false);
		return RestCreateAnonymousUserResult.resultFromJSON(json);
	}

	/**
	 * aEmail must be non-null, because indexOf is called on it before anything else. The full
	 * address is sent as both email and username.
	 */
	public RegisterUserResult registerUser(String aEmail, String aBISrc, String userRegistrationType)
			throws Throwable {
		String name;
		if (aEmail.indexOf('@') != -1)
			name = aEmail.substring(0, aEmail.indexOf('@'));
		else
			name = aEmail;

		checkSettings();

		StringBuilder sb = new StringBuilder(256);
		sb.append("https://umservices.writer.example" + RegisterUserCall);

		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("apikey", iSettings.getApiKey()));
		params.add(new BasicNameValuePair("authenticationProvider",
				"GingerUser"));
		params.add(new BasicNameValuePair("email", aEmail));
		params.add(new BasicNameValuePair("username", aEmail));
		// only the part before the "@" is sent as the name
		params.add(new BasicNameValuePair("name", name));
		params.add(new BasicNameValuePair("referrerId", "0"));
		params.add(new BasicNameValuePair("source", aBISrc));
		params.add(new BasicNameValuePair("clientSettings", ""));
		params.add(new BasicNameValuePair("additionalData", "{\"AllowEmailComm\":true}"));

		// A null registration type is sent as "Unknown", so the mobileUserType parameter is always
		// present.
		if (userRegistrationType == null){
			userRegistrationType = "Unknown";
		}
		params.add(new BasicNameValuePair("mobileUserType", userRegistrationType));
		String json = doGet(sb.append(URLEncodedUtils.format(params, "UTF-8"))
				.toString(), false);
		return RegisterUserResult.resultFromJSON(json);
	}

	public GingerWSTask getUserDetailsAsync(GingerWSCallback aCallback) {
		GingerWSTask task = new GingerWSTask(aCallback,
				"getUserDetails") {
			@Override
			public Object executeTask() throws Throwable {
				return getUserDetails();
			}
		};
		task.execute();
		return task;
	}

	public UserDetailsResult getUserDetails() throws Throwable {
		checkSettings();

		StringBuilder sb = new StringBuilder(256);
		sb.append("https://umservices.writer.example" + GetUserDetails);

		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("apikey", iSettings.getApiKey()));
		// Identifies the user by the id stored in preferences, not by any argument.
		params.add(new BasicNameValuePair("userIdentifier", Pref.getPref().getGingerUserID()));

		String json = doGet(sb.append(URLEncodedUtils.format(params, "UTF-8"))
				.toString(), false);
		return UserDetailsResult.resultFromJSON(json);
	}

	/**
	 * Sends nothing to the server. The result comes from UserApprovedRephraseResult.resultFromJSON
	 * alone, and the same holds for getRephraseApprovalCount below.
	 */
	public UserApprovedRephraseResult userApprovedRephrase(
			String aUserIdentifier, int aAppID) throws Throwable {
		return UserApprovedRephraseResult.resultFromJSON("");
	}

	public UserApprovedRephraseResult getRephraseApprovalCount(
			String aUserIdentifier) throws Throwable {
		return UserApprovedRephraseResult.resultFromJSON("");
	}

	/**
	 * Always asks for no synonyms. When a tracker is present, it records a tracking event for the
	 * two connection failures below and then rethrows them unchanged, so callers still see the
	 * original exception.
	 */
	public GingerTheTextResult gingerTheTextWithTracker(GeneralTrackerListener aTracker, String aText,
			boolean aUseForLearning, boolean aIsOnTheFly,
			String aClientVersion, String aUserIdentifier, String aFgApp,
			String aLang, boolean aAvoidCapitalization) throws Throwable {

		if(aTracker == null) {
			Log.w(TAG, "Warnning: gingerTheTextWithTracker got aTracker == null !");
			// A null tracker only logs a warning; the request itself still runs untracked.
			return gingerTheText(aText, aUseForLearning, aIsOnTheFly, false, aClientVersion,
					aUserIdentifier, aFgApp, aLang, aAvoidCapitalization);
		}

		try {
			return gingerTheText(aText, aUseForLearning, aIsOnTheFly, false,
					aClientVersion, aUserIdentifier, aFgApp, aLang, aAvoidCapitalization);
		} catch(NetworkErrorException e) {
			aTracker.trackEvent("ErrorNoConnection", "NoInternet", null);
			throw e;
		} catch(SocketTimeoutException e) {
			aTracker.trackEvent("ErrorNoConnection", "NoServerConnection", null);
			throw e;
		}
	}

	/**
	 * The settings are checked before anything else. The options and the auth token travel as
	 * query parameters, and the text itself is the POST body.
	 */
	public GingerTheTextResult gingerTheText(String aText,
											 boolean aUseForLearning, boolean aIsOnTheFly, boolean aGenerateSynonyms,
											 String aClientVersion, String aUserIdentifier, String aFgApp,
											 String aLang, boolean aAvoidCapitalization)
			throws Throwable {
		checkSettings();

		StringBuilder sb = new StringBuilder(256);
		sb.append("https://api-spell-mobile.writer.example");
		sb.append(GingerTheTextCall);

		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("apiKey", iSettings.getApiKey()));
		params.add(new BasicNameValuePair("lang", aLang));
		params.add(new BasicNameValuePair("useForLearning", String.valueOf(aUseForLearning)));
		params.add(new BasicNameValuePair("isOntheFly", String.valueOf(aIsOnTheFly)));
		params.add(new BasicNameValuePair("generateSynonyms", String.valueOf(aGenerateSynonyms)));
		params.add(new BasicNameValuePair("userIdentifier", aUserIdentifier));
		params.add(new BasicNameValuePair("clientVersion", aClientVersion));
		params.add(new BasicNameValuePair("fgApp", aFgApp));
		params.add(new BasicNameValuePair("avoidCapitalization", String.valueOf(aAvoidCapitalization)));
		// The advertising id is read from its singleton at call time on each request.
		params.add(new BasicNameValuePair("adid", AdvertisingID.getInstance().getAdId()));

		// Must run before the URL is formatted, because the token is taken from the parameter list
		// at that point.
		appendUserToken(params);
		String requestData = sb.append(URLEncodedUtils.format(params, "UTF-8")).toString();

		// The measured duration covers only the network round trip and parsing of nothing;
		// building the URL and parsing the response fall outside it.
		long processTime = System.currentTimeMillis();

		// String.getBytes uses the platform default charset, which is UTF-8 on Android, and the
		// body is sent as text/plain.
		String gingerAsJSon = doPostCorrections(requestData, aText.getBytes());

		processTime = System.currentTimeMillis() - processTime;
		boolean isWiFi = NetworkUtils.isConnectedToWiFi(iContext);
		// The cellular network type is looked up only off Wi-Fi; on Wi-Fi it is recorded as 0.
		int cellularNetworkType = isWiFi ? 0 : NetworkUtils.getCellularNetworkType(iContext);

		GingerTheTextResult ret = GingerTheTextResult.resultCorrectionsFromJSON(gingerAsJSon, aText);
        ret.setRequestDurationMs(processTime);
        // Request size counts only the URL string's bytes, not the text body. Response size
        // re-encodes the decoded reply.
        ret.setRequestSize(requestData.getBytes().length);
        ret.setResponseSize(gingerAsJSon.getBytes().length);
        ret.setConnectionType(isWiFi, cellularNetworkType);

		return ret;
	}

	/**
	 * Builds its single query parameter by hand with no API key, auth token or settings check, and
	 * parses the reply with rephraseV2ResultFromJSON.
	 */
	public GingerTheTextResult rephraseV2(String aText) throws Throwable {
		StringBuilder sb = new StringBuilder(256);
		sb.append("https://rephrasesrv.writer.example");
		sb.append(RephraseCall);

		String requestData = sb.toString();
        // URLEncoder applies form encoding, so "a b&c" is sent as "a+b%26c".
        requestData += "sentence" + "=" + (aText != null ? URLEncoder.encode(aText, "UTF-8") : aText);

		long requestDuration = System.currentTimeMillis();

		String gingerAsJSon = doGet(requestData, false);

        requestDuration = System.currentTimeMillis() - requestDuration;
        boolean isWiFi = NetworkUtils.isConnectedToWiFi(iContext);
        int cellularNetworkType = isWiFi ? 0 : NetworkUtils.getCellularNetworkType(iContext);

        GingerTheTextResult ret = GingerTheTextResult.rephraseV2ResultFromJSON(gingerAsJSon, aText);
        ret.setRequestDurationMs(requestDuration);
        ret.setRequestSize(requestData.getBytes().length);
        ret.setResponseSize(gingerAsJSon.getBytes().length);
        ret.setConnectionType(isWiFi, cellularNetworkType);

		return ret;
	}

	/**
	 * Sends the text as parameter "s" together with the client version and the auth token, then
	 * parses the reply with rephraseResultFromJSON. The timing and size fields are filled the same
	 * way as in gingerTheText.
	 */
	public GingerTheTextResult rephrase(String aText, String aClientVersion) throws Throwable {
		StringBuilder sb = new StringBuilder(256);
		sb.append("https://rephrasesrv.writer.example");
		sb.append(RephraseCall);

		List<NameValuePair> params = new LinkedList<>();
		params.add(new BasicNameValuePair("s", aText));
		params.add(new BasicNameValuePair("clientVersion", aClientVersion));

		appendUserToken(params);

		String requestData = sb.append(URLEncodedUtils.format(params, "UTF-8")).toString();

		long requestDuration = System.currentTimeMillis();

		String gingerAsJSon = doGet(requestData, false);

		requestDuration = System.currentTimeMillis() - requestDuration;
		boolean isWiFi = NetworkUtils.isConnectedToWiFi(iContext);
		int cellularNetworkType = isWiFi ? 0 : NetworkUtils.getCellularNetworkType(iContext);

		GingerTheTextResult ret = GingerTheTextResult.rephraseResultFromJSON(gingerAsJSon, aText);
		ret.setRequestDurationMs(requestDuration);
		ret.setRequestSize(requestData.getBytes().length);
		ret.setResponseSize(gingerAsJSon.getBytes().length);
		ret.setConnectionType(isWiFi, cellularNetworkType);

		return ret;
	}

	/**
	 * Execute get request.
	 *
	 * @param aUrl           Url to make request.
	 * @param aLongFirstTime false: the time out is 12 seconds. True and cellular: 24 seconds. Wifi: 12 seconds.
     * @return String with answer.
	 * @throws Throwable Exception
	 */
	protected String doGet(String aUrl, boolean aLongFirstTime) throws Throwable {
        // Every call in this class passes false here, so all of these GETs use the 12-second
        // timeout.
        return  doGetUsingUrlConnection(aUrl, aLongFirstTime);
	}


	/**
	 * Execute get request.
	 *
	 * @param aUrl           Url to make request.
	 * @param aLongFirstTime false: the time out is 12 seconds. True and cellular: 24 seconds. Wifi: 12 seconds.
     * @return String with answer.
	 * @throws Throwable Exception
	 */
	protected String doGetUsingUrlConnection(final String aUrl, boolean aLongFirstTime) throws Throwable {
		InputStream in = null;
        HttpURLConnection conn = null;
		try {
			if(iContext != null) {
				if(!NetworkUtils.isOnline(iContext))
					throw new NetworkErrorException("The device is offline");
			}
			// The timestamp is taken after the offline check and before the connection is opened,
			// so it is also recorded for attempts that later fail.
			iRecentConnectionOpenedAt = System.currentTimeMillis();
            // Example: with aLongFirstTime true on a cellular connection, both the connect and
            // read timeouts are 24000 ms; on Wi-Fi, or with false, they are 12000 ms.
            final int timeout = (aLongFirstTime && !NetworkUtils.isConnectedToWiFi(iContext)) ? 24000 : 12000;

            URL url = new URL(aUrl);
            // FirebasePerfUrlConnection.instrument wraps the connection so Firebase Performance
            // records its network metrics, and it returns a connection usable as before.
            conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestMethod("GET");
            conn.setRequestProperty("X-Reverso-Origin", "ginger.app.android 1.0.16");
            conn.setRequestProperty("User-Agent", "ginger.app.android 1.0.16"); // TODO: set useragent value according to version.
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.connect();

            // getResponseCode sends the request and blocks until a reply arrives or the read
            // timeout expires. A timeout surfaces as SocketTimeoutException.
            int status = conn.getResponseCode();

            if (status != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 becomes a ServerException whose message holds the
                // reason and code, for example "Not Found (404)". No response body is read in that
                // case.
                throw new ServerException("Http error", conn.getResponseMessage() + " (" + status + ")");
            }

            in = conn.getInputStream();
            return readFully(in);
        } finally {
			// The stream is null whenever an exception was thrown before the body was opened, so
			// in that case only the connection is released.
			if(in != null) Utils.closeStream(in);
            if(conn != null ) conn.disconnect();
		}
	}

    private String readFully(InputStream aInputStream) throws IOException{
        // The whole body is collected in 4096-byte chunks and decoded only once at the end, so a
        // multi-byte UTF-8 character split across two chunks is still decoded correctly.
        byte[] data = new byte[4096];
        ByteArrayOutputStream ms = new ByteArrayOutputStream();
        int count;

        while((count = aInputStream.read(data)) != -1) {
            ms.write(data, 0, count);
        }

        byte[] content = ms.toByteArray();
        ms.close();
        return new String(content, "UTF-8");
    }

	/**
	 * Make sure {@link GingerSettings} are set correctly.
	 *
	 * @throws GingerSettingsException Settings are not set correctly.
	 */
	protected void checkSettings() throws GingerSettingsException {
        // Rejects a missing settings object or a missing API key before any URL is built. Only the
        // methods that call this fail early in that case.
        if( iSettings == null )
            throw new GingerSettingsException("GingerSettings is null !");

        if( iSettings.getApiKey() == null )
            throw new GingerSettingsException("GingerSettings.getApiKey() is null ! Did you forget to call GingerSettings.setApiKey() ?");
	}

	/**
	 * Sends one JSON object to the sign-up endpoint and parses the reply as a SignInResult, the
	 * same result type that signIn returns.
	 */
	public SignInResult signUp(final String mobileUserType, String aUserName, String aEmail, String aPassword, String aFirstName, String aLastName,
			String aFacebookExtraInfo, GooglePlusInfo aGooglePlusInfo) throws Throwable {

		final boolean fb = Utils.hasContent(aFacebookExtraInfo);

		final boolean google = aGooglePlusInfo != null ;

		// Facebook takes priority over Google. If both kinds of extra info are given, the provider
		// is "Facebook", yet both fbExtraInfo and googlePlusExtraInfo are still added below.
		final String authenticationProvider = fb ? "Facebook" : (google ? "GooglePlus" : "GingerUser");
		final String apiKey = iSettings.getApiKey();

		JSONObject j = new JSONObject();
		j.put("userName", aUserName);
		j.put("email", aEmail);
		j.put("firstName", aFirstName);
		j.put("lasttName", aLastName);
		j.put("authenticationProvider", authenticationProvider);
		j.put("apiKey", apiKey);
		j.put("password", aPassword);
		j.put("referrerId", "0");
		j.put("clientSettings", "");
		j.put("additionalData", "{\"AllowEmailComm\":true}");
		j.put("mobileUserType", mobileUserType);
		j.put("source", "mobile");
		// Adds clientVersion, machineId and platform, the same fields that signIn sends.
		addClientVersion(j);
		addDeviceInfo(j);

		if (fb)
			j.put("fbExtraInfo", aFacebookExtraInfo);

		if (google)
			j.put("googlePlusExtraInfo", aGooglePlusInfo.extraInfo);

		String serverAnswer = doPost("https://auth.writer.example" + SignupCall, j.toString().getBytes());
		return SignInResult.resultFromJSON(serverAnswer);
	}

	/**
	 * The sign-in payload is a subset of the sign-up fields, and the provider is chosen by the
	 * same rule.
	 */
	public SignInResult signIn(String aUserName, String aPassword, String aFacebookExtraInfo, GooglePlusInfo aGooglePlusInfo) throws Throwable {
		final boolean fb = Utils.hasContent(aFacebookExtraInfo);

		final boolean google = aGooglePlusInfo != null ;

		final String authenticationProvider = fb ? "Facebook" : (google ? "GooglePlus" : "GingerUser");
		final String apiKey = iSettings.getApiKey();

		JSONObject j = new JSONObject();
		j.put("userName", aUserName);
		j.put("authenticationProvider", authenticationProvider);
		j.put("apiKey", apiKey);
		j.put("password", aPassword);
		j.put("source", "mobile");
		addClientVersion(j);
		addDeviceInfo(j);

		if (fb)
			j.put("fbExtraInfo", aFacebookExtraInfo);

		if (google)
			j.put("googlePlusExtraInfo", aGooglePlusInfo.extraInfo);

		String serverAnswer = doPost("https://auth.writer.example" + SigninCall, j.toString().getBytes());
		return SignInResult.resultFromJSON(serverAnswer);
	}


	/**
	 * The token is appended as a path segment, and no body is sent. The method returns true
	 * whenever the server answers 200; any other status throws a ServerException instead.
	 */
	public Boolean signOut(String aToken) throws Throwable {

		doPost("https://auth.writer.example" + SignoutCall + "/" + aToken, null);

		return true;
	}

	/**
	 * The same password is placed in both the existing and the new authentication object. The raw
	 * reply string is returned without parsing.
	 */
	public String addAuthenticationToUser(String id, String newUsername, String password, String oldAuthenticationProvider, String newAuthenticationProvider) throws Throwable {
		final String apiKey = iSettings.getApiKey();

		JSONObject j = new JSONObject();
		j.put("apiKey", apiKey);

		JSONObject existingUserAuthentication = new JSONObject();
		existingUserAuthentication.put("username", id);
		existingUserAuthentication.put("password", password);
		existingUserAuthentication.put("authenticationProvider", oldAuthenticationProvider);

		JSONObject newAuthentication = new JSONObject();
		newAuthentication.put("username", newUsername);
		newAuthentication.put("password", password);
		newAuthentication.put("authenticationProvider", newAuthenticationProvider);

		j.put("existingUserAuthentication", existingUserAuthentication);
		j.put("newAuthentication", newAuthentication);

		String serverAnswer = doPost("https://auth.writer.example" + AddAuthenticationToUser, j.toString().getBytes());

		return serverAnswer;
	}

	/**
	 * The reply must be a JSON object, otherwise the JSONObject constructor throws JSONException.
	 * An "ExceptionType" key yields false, and any other object yields true.
	 */
	public Boolean forgotPassword(String aUsername) throws Throwable {
		StringBuilder sb = new StringBuilder(256);
		sb.append("https://umservices.writer.example" + ForgotPasswordCall);

		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("apiKey", iSettings.getApiKey()));
		params.add(new BasicNameValuePair("username", aUsername));

		String json = doGet(sb.append(URLEncodedUtils.format(params, "UTF-8"))
				.toString(), false);
		
		JSONObject jo = new JSONObject(json);
		if(jo.has("ExceptionType"))
			return false;
		
		return true;
	}

	public GingerWSTask signUpAsync(final String mobileUserType, final String userName, final String email, final String password,
			final String firstName, final String lastName, final String aFacebookExtraInfo, final GooglePlusInfo aGooglePlusInfo, GingerWSCallback aCallback) {
		GingerWSTask task = new GingerWSTask(aCallback, "signUp") {
			@Override
			public Object executeTask() throws Throwable {
				return signUp(mobileUserType, userName, email, password, firstName, lastName, aFacebookExtraInfo, aGooglePlusInfo);
			}
		};

		task.execute();
		return task;
	}

	public GingerWSTask signInAsync(final String email, final String password, final String aFacebookExtraInfo,
			final GooglePlusInfo aGooglePlusInfo, GingerWSCallback aCallback) {
		GingerWSTask task = new GingerWSTask(aCallback, "signIn") {
			@Override
			public Object executeTask() throws Throwable {
				return signIn(email, password, aFacebookExtraInfo, aGooglePlusInfo);
			}
		};

		task.execute();
		return task;
	}

	public GingerWSTask signOutAsync(final String aToken, GingerWSCallback aCallback) {
		GingerWSTask task = new GingerWSTask(aCallback, "signOut") {
			@Override
			public Object executeTask() throws Throwable {
				return signOut(aToken);
			}
		};

		task.execute();
		return task;
	}

	public GingerWSTask addAuthenticationToUser(final String id, final String username, final String password,
												final String oldAuthenticationProvider, final String newAuthenticationProvider, GingerWSCallback aCallback) {
		GingerWSTask task = new GingerWSTask(aCallback, "signIn") {
			@Override
			public Object executeTask() throws Throwable {
				return addAuthenticationToUser(id, username, password, oldAuthenticationProvider, newAuthenticationProvider);
			}
		};

		task.execute();
		return task;
	}

	public GingerWSTask forgotPasswordAsync(final String aUsername, GingerWSCallback aCallback) {
		GingerWSTask task = new GingerWSTask(aCallback, "forgotPassword") {
			@Override
			public Object executeTask() throws Throwable {
				return forgotPassword(aUsername);
			}
		};

		task.execute();
		return task;
	}

	/**
	 * The payload is expected to be UTF-8 JSON bytes, because doHttpRequest declares that content
	 * type.
	 */
	protected String doPost(String aUrl, byte[] aPayload) throws Throwable {

			return doHttpRequest(aUrl, aPayload, "POST");
	}
	
	protected String doPostCorrections(String aUrl, byte[] aPayload) throws Throwable {

			return doHttpRequestCorrections(aUrl, aPayload, "POST");
	}

	/**
	 * Unlike doGetUsingUrlConnection, this does not check whether the device is online and does
	 * not update iRecentConnectionOpenedAt. Both the connect and read timeouts are fixed at 15
	 * seconds.
	 */
	protected String doHttpRequestCorrections(String aUrl, byte[] aPayload, String method) throws Throwable {

		HttpURLConnection conn = null;
		InputStream in = null;
		try {

			URL u = new URL(aUrl);
			conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(u.openConnection());

			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);

			conn.setRequestMethod(method);
			// Output mode and Content-Length are set only when there is a body; a null payload
			// sends a bare request.
			if (aPayload != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Length", Integer.toString(aPayload.length));
			}
			conn.setRequestProperty("User-Agent", "ginger.app.android 1.0.16");
			conn.setRequestProperty("X-Reverso-Origin", "ginger.app.android 1.0.16");
			conn.setRequestProperty("Content-Type", "text/plain");
			conn.setRequestProperty("Accept", "text/plain");
			conn.setUseCaches(false);

			// The body has to be written before getResponseCode, because that call sends the
			// request and the output stream can no longer be obtained afterwards.
			if (aPayload != null) {
				OutputStream wr = conn.getOutputStream();
				wr.write(aPayload);
				wr.close();
			}

			int code = conn.getResponseCode();

			if (code != HttpURLConnection.HTTP_OK) {
				throw new ServerException("Http error", conn.getResponseMessage() + " (" + code + ")");
			}

			in = conn.getInputStream();
			return readFully(in);

		} finally {

			if (in != null) Utils.closeStream(in);

			if (conn != null) conn.disconnect();
		}
	}

	/**
	 * Same flow as doHttpRequestCorrections, except that the request is declared as UTF-8 JSON and
	 * JSON is asked for in reply.
	 */
	protected String doHttpRequest(String aUrl, byte[] aPayload, String method) throws Throwable {

		HttpURLConnection conn = null;
		InputStream in = null;
		try {

			URL u = new URL(aUrl);
			conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(u.openConnection());

			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);

			conn.setRequestMethod(method);
			if (aPayload != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Length", Integer.toString(aPayload.length));
			}
			conn.setRequestProperty("X-Reverso-Origin", "ginger.app.android 1.0.16");
			conn.setRequestProperty("User-Agent", "ginger.app.android 1.0.16");
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			conn.setRequestProperty("Accept", "application/json");
			conn.setUseCaches(false);

			if (aPayload != null) {
				OutputStream wr = conn.getOutputStream();
				wr.write(aPayload);
				wr.close();
			}

			int code = conn.getResponseCode();

			if (code != HttpURLConnection.HTTP_OK) {
				throw new ServerException("Http error", conn.getResponseMessage() + " (" + code + ")");
			}

			in = conn.getInputStream();
			return readFully(in);

		} finally {

			if (in != null) Utils.closeStream(in);

			if (conn != null) conn.disconnect();
		}
	}

	/**
	 * The authToken parameter is always added: it holds the stored token when the user is signed
	 * in, and is an empty value otherwise.
	 */
	private void appendUserToken(List<NameValuePair> params){
		if (Pref.getPref().isUserSignedIn())
			params.add(new BasicNameValuePair("authToken", Pref.getPref().getUserToken()));
		else
			params.add(new BasicNameValuePair("authToken", ""));
	}

	private void addClientVersion(JSONObject j) throws JSONException {
		// Concatenating with "" stores the version as a string; a null version becomes the text
		// "null".
		j.put("clientVersion", "" + BI.getInstance().getClientVersion());
	}

	private void addDeviceInfo(JSONObject j) throws JSONException {
		j.put("machineId", Pref.getPref().getUUID());
		// org.json removes a key when it is put with a null value, so while PLATFORM_NAME is unset
		// no platform field is sent.
		j.put("platform", PLATFORM_NAME);
	}

	/**
	 * General task to run calls to GingerWS asynchronically.
	 */
	public abstract class GingerWSTask extends AsyncTask<Void, Void, Void> {
		/**
		 * A null callback is allowed; every callback invocation below checks for it.
		 */
		private final GingerWSCallback iCallback;
		private final String iCallName; // Name of the called method, for logging
		/**
		 * iResult and iError are written on the background thread and read in onPostExecute on the
		 * main thread. AsyncTask makes those writes visible there.
		 */
		private Object iResult;
		private Throwable iError;

		public GingerWSTask(GingerWSCallback aCallback, String aCallName) {
			iCallback = aCallback;
			iCallName = aCallName;
		}
		
		/**
		 * To be overriden. Figures out arguments and call the relevant GingerWS
		 * method
		 * 
		 * @return The result of the operation. The result is later passed to
		 *         {@link GingerWSCallback#onSuccess(Object)} so {@link GingerWSCallback#onSuccess(Object)}
		 *         will have to cast the object to its expected type.
		 * @throws Throwable
		 */
		public abstract Object executeTask() throws Throwable;

		@Override
		protected void onPreExecute() {
			if (iCallback != null)
				iCallback.onLoad(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			// Name the thread 
			ThreadNamer tn = new ThreadNamer(this).start();

			// Every Throwable is caught and stored, so a failure never escapes the worker thread
			// and is reported through onFailure instead.
			try {
				iResult = executeTask();
			} catch (Throwable e) {
				Log.w(TAG, "exception during " + iCallName + " !", e);
				iError = e;
			}
			
			// Restore the default name of the thread
			tn.finish();
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// When the task was not cancelled, onLoad(false) is always sent before the outcome.
			super.onPostExecute(result);

			if (iCallback == null)
				return;

			if (isCancelled()) {
				iCallback.onCancelled();
			} else {

				iCallback.onLoad(false);

				// A result takes precedence over an error. For example, forgotPassword returning
				// false still counts as a non-null result and goes to onSuccess. If executeTask
				// returns null without throwing, only onLoad(false) is delivered.
				if (iResult != null)
					iCallback.onSuccess(iResult);

				else if (iError != null)
					iCallback.onFailure(iError);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			if (iCallback != null) {
				iCallback.onLoad(false);
				iCallback.onCancelled();
			}
		}
	}
}
