/*
 * Builds a reseller-operation URL by substituting the reseller id and an operation id into a path
 * template, POSTs a JSON body listing one email, and parses the reply with
 * ResellResults.resultFromString. doPost accepts only 200; any other code throws ServerException
 * before the body is read. The stream and connection are released in finally whatever the outcome.
 */
package com.evvofen.writer.internal.lib.ws;

import com.evvofen.writer.internal.lib.ws.response.ResellResults;
import com.evvofen.writer.internal.lib.ws.response.objects.exceptions.ServerException;
import com.evvofen.writer.internal.utils.Utils;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResellerWS
{
	/*******************************************************************************************************************
	 * Constants & Definitions
	 ******************************************************************************************************************/

	private final String TAG = "ResellerWS";

	@SuppressWarnings("unused")
    private final boolean DBG = false;

	private static final String ResellerId = "YOUR_RESELLER_ID";
	/**
	 * String.replace substitutes every literal occurrence of each placeholder, and operationId
	 * goes in as given, so it must already be valid inside a URL path.
	 */
	private static final String ResellersCall = "/ResellersAPI/jsonSecured/v1/Resellers/<ResellerId>/Operations/<OperationId>/Perform";
	public static final String PACKAGE_ID_PREMIUM_ONE_TIME = "a74d257b-000e-4517-89bf-a21300cbbba8";

	/*******************************************************************************************************************
	 * Public Interface
	 ******************************************************************************************************************/
	/**
	 * Send registered email to reseller web service, in order to resell new package to user. Write email as parameter
	 * myEmail
	 * 
	 * @throws Throwable
	 */
	public ResellResults resell(String myEmail, String operationId) throws Throwable
	{
		StringBuilder sb = new StringBuilder(256);
		sb.append("https://accounts.example" + ResellersCall);

		String url = sb.toString().replace("<ResellerId>", ResellerId).replace("<OperationId>", operationId);

		// put(0, ...) fills the first slot of the empty array, giving a body of the form
		// {"emails":[<email>]}.
		JSONArray array = new JSONArray();
		array.put(0, myEmail);
		JSONObject obj = new JSONObject();
		obj.put("emails", array);

		// The JSON text goes through Utils.getCleanedJsonString before UTF-8 encoding, so the byte
		// count sent as content-length matches the cleaned bytes.
		return ResellResults.resultFromString(doPost(url, Utils.getCleanedJsonString(obj.toString()).getBytes("UTF-8")));
	}

	/**
	 * Sets content-length from the byte array and writes the body before getResponseCode, which
	 * completes the request; the timeouts are 12 s.
	 */
	private String doPost(String url, byte[] content) throws Throwable
	{
		InputStream is = null;
		HttpURLConnection urlConnection = null;

		int responseCode = 0;
		try
		{
			URL callUrl = new URL(url);
			urlConnection = (HttpURLConnection)FirebasePerfUrlConnection.instrument(callUrl.openConnection());
			urlConnection.setConnectTimeout(12000);
			urlConnection.setReadTimeout(12000);
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("content-length", Integer.toString(content.length));
			urlConnection.setRequestProperty("content-type", "application/json");
			urlConnection.setRequestProperty("X-Reverso-Origin", "ginger.app.android 1.0.16");
			urlConnection.setRequestProperty("User-Agent", "ginger.app.android 1.0.16");

			OutputStream wr = urlConnection.getOutputStream();
			wr.write(content);
			wr.close();
			responseCode = urlConnection.getResponseCode();
			// A 201 or 204 also lands here and throws, with a message such as "Created (201)".
			if(responseCode != HttpURLConnection.HTTP_OK)
			{
				throw new ServerException("Http error", urlConnection.getResponseMessage() + " (" + responseCode + ")");
			}

			is = urlConnection.getInputStream();
			return readFully(is);
		}
		finally
		{
			if(is != null)
			{
				Utils.closeStream(is);
				is = null;
			}
			if(urlConnection != null)
			{
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * Decodes the accumulated bytes as UTF-8 after the stream ends, so chunk boundaries cannot
	 * split a character.
	 */
	private String readFully(InputStream is) throws IOException
	{
		final byte[] bytes = new byte[4096];

		ByteArrayOutputStream resultBuffer = null;
		resultBuffer = new ByteArrayOutputStream();
		int read = -1;
		while((read = is.read(bytes)) != -1)
		{
			resultBuffer.write(bytes, 0, read);
		}
		byte[] json = resultBuffer.toByteArray();
		resultBuffer.close();
		resultBuffer = null;

		String responseStr = new String(json, "UTF-8");
		return responseStr;
	}

}
