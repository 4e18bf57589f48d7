/*
 * Defines CorrectionEntry, a mutable record of a corrected fragment and its range that serializes
 * to JSON, together with private helpers that GET a URL and return its body as UTF-8 text. doGet
 * accepts 200 and 500 and hands the body of either to readFully. Any other code becomes a
 * ServerException, and the stream and connection are released in finally.
 */
package com.evvofen.writer.internal.lib.ws;

import com.evvofen.writer.internal.lib.ws.response.objects.exceptions.ServerException;
import com.evvofen.writer.internal.utils.Utils;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class LearnsinkWS
{

	/*******************************************************************************************************************
	 * Constants & Definitions
	 ******************************************************************************************************************/

	private final String TAG = "LearnsinkWS";

	private final boolean DBG = false;

	/**
	 * The fields default to empty strings and 0, so toJSONObject never writes null unless a caller
	 * assigns it; nothing checks that from is at most to.
	 */
	public static class CorrectionEntry
	{
		public CorrectionEntry()
		{
			correctWord = "";
			incorrectWord = "";
			from = 0;
			to = 0;
		}

		public String correctWord;
		public String incorrectWord;
		public int from;
		public int to;

		/**
		 * Renames the fields on output, correctWord to "correction" and incorrectWord to
		 * "fragment"; for example correctWord "their", incorrectWord "there", from 4, to 9 gives
		 * {"correction":"their","fragment":"there","from":4,"to":9}.
		 */
		JSONObject toJSONObject() throws JSONException
		{
			JSONObject res = new JSONObject();
			res.put("correction", correctWord);
			res.put("fragment", incorrectWord);
			res.put("from", from);
			res.put("to", to);
			return res;
		}
	}

	private static final String UserRegister = "/user_register?";
	private static final String UpdateApproveStats = "/update_approve_stats?";

	/*******************************************************************************************************************
	 * Public Interface
	 ******************************************************************************************************************/

	public void userRegister() throws Throwable
	{
	}

	public void updateApproveStats(CorrectionEntry in[])
	{
	}

	/**
	 * A 500 reply is returned like a normal body, read from the error stream, so the caller must
	 * recognise a server error payload in the text.
	 */
	private String doGet(String url) throws Throwable
	{
		InputStream is = null;
		HttpURLConnection urlConnection = null;
		int responseCode = 0;
		try
		{
			URL callUrl = new URL(url);
			urlConnection = (HttpURLConnection)FirebasePerfUrlConnection.instrument(callUrl.openConnection());
			urlConnection.setRequestProperty("Accept", "application/json");
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("X-Reverso-Origin", "ginger.app.android 1.0.16");
			urlConnection.setRequestProperty("User-Agent", "ginger.app.android 1.0.16");
			urlConnection.setConnectTimeout(12000);
			urlConnection.setReadTimeout(12000);
			urlConnection.connect();
			responseCode = urlConnection.getResponseCode();
			// Any other code throws, with a message such as "Not Found (404)" built from the
			// status text and the code.
			if(responseCode != HttpURLConnection.HTTP_OK && responseCode != 500)
				throw new ServerException("Http error", urlConnection.getResponseMessage() + " (" + responseCode + ")");
			is = responseCode == 500 ? urlConnection.getErrorStream() : urlConnection.getInputStream();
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
	 * Collects 4096-byte chunks and decodes them as UTF-8 only once the whole body is in, so
	 * multi-byte characters that straddle chunks survive; the stream is not closed here.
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
