/*
 * Each of the three public calls starts an AsyncTask. The task builds a GET URL from a base path
 * and URL-encoded query pairs, which always include userIdentifier, apiKey and clientVersion from
 * Pref, then calls doGet on the worker thread and parses the JSON reply. The outcome goes to a
 * listener in onPostExecute on the main thread. doGet accepts 200 and 500 and reads a 500 body
 * from the error stream, so server error payloads reach the JSON parsing. Successful language
 * lists are also stored through Translator.setLanguagesForTranslation.
 */
package com.evvofen.writer.internal.lib.ws;

import android.os.AsyncTask;

import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.internal.lib.ws.response.objects.exceptions.ServerException;
import com.evvofen.writer.internal.utils.ThreadNamer;
import com.evvofen.writer.internal.utils.Utils;
import com.evvofen.writer.internal.utils.http.BasicNameValuePair;
import com.evvofen.writer.internal.utils.http.URLEncodedUtils;
import com.evvofen.writer.translation.GetLanguagesListener;
import com.evvofen.writer.translation.Language;
import com.evvofen.writer.translation.TranslationListener;
import com.evvofen.writer.translation.Translator;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TranslatorWS
{
	/*******************************************************************************************************************
	 * Constants & Definitions
	 ******************************************************************************************************************/

	private final String TAG = "TranslatorWS";

	@SuppressWarnings("unused")
    private final boolean DBG = false;

	private static final String GetSupportedLanguageList = "/GetSupportedLanguageList?";
	private static final String TranslateText = "/TranslateText?";
	private static final String DetectLanguage = "/DetectLanguage?";

	/*******************************************************************************************************************
	 * Public Interface
	 ******************************************************************************************************************/

	public void requestLanguageCodesForTranslation(GetLanguagesListener getLanguagesListener)
	{
		requestLanguageCodesForTranslationTask task = new requestLanguageCodesForTranslationTask(getLanguagesListener);
		task.execute();
	}

	public void translateText(String fromLang, String toLang, TranslationListener translationListener, String sentence)
	{
		translateTextTask task = new translateTextTask(fromLang, toLang, translationListener, sentence);
		task.execute();
	}

	/**
	 * The task constructor takes the text first and the listener second, the reverse of this
	 * method's parameter order.
	 */
	public void detectLanguage(TranslationListener translationListener, String textToTranslate)
	{
		detectLanguageTask task = new detectLanguageTask(textToTranslate, translationListener);
		task.execute();
	}

	/**
	 * A 500 reply is read from the error stream and returned like a normal body; any code other
	 * than 200 or 500 throws ServerException with a message such as "Not Found (404)".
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
	 * Buffers the whole body before decoding it as UTF-8, so a character split across 4096-byte
	 * reads is still decoded correctly.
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

	/**
	 * doInBackground sets returnList and error on the worker thread, and onPostExecute reads them
	 * after it, picking the listener method from the returned flag.
	 */
	private class requestLanguageCodesForTranslationTask extends AsyncTask<String, Void, Boolean>
	{
		GetLanguagesListener getLanguagesListener;
		List<Language> returnList = null;
		Throwable error = null;

		public requestLanguageCodesForTranslationTask(GetLanguagesListener getLanguagesListener)
		{
			this.getLanguagesListener = getLanguagesListener;
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			ThreadNamer tn = new ThreadNamer(this).start();

			Boolean success = false;
			try
			{
				// Build the request URL
				StringBuilder sb = new StringBuilder(256);
				sb.append("https://translate-api.example/Translation/jsonSecured" + GetSupportedLanguageList);

				// The path constant ends in '?', so the encoded pairs form the query string, for
				// example
				// GetSupportedLanguageList?userIdentifier=...&apiKey=AndroidApp&clientVersion=android_
				// followed by the app version.
				List nvp = new LinkedList();
				nvp.add(new BasicNameValuePair("userIdentifier", Pref.getPref().getGingerUserID()));
				nvp.add(new BasicNameValuePair("apiKey", "AndroidApp"));
				nvp.add(new BasicNameValuePair("clientVersion", "android_"
						+ Pref.getPref().getAppVersion()));

				sb.append(URLEncodedUtils.format(nvp, "UTF-8"));

				String response = doGet(sb.toString());
				JSONArray jsonarray;
				// The reply must be a JSON array of objects with languageCode and languageName; a
				// 500 error object or a missing key throws JSONException, which is caught below
				// and reported as an error even if returnList was partly filled.
				jsonarray = new JSONArray(response);
				returnList = new ArrayList<Language>();
				for(int i = 0; i < jsonarray.length(); i++)
				{
					JSONObject obj = jsonarray.getJSONObject(i);
					String code = obj.getString("languageCode");
					String name = obj.getString("languageName");
					Language newLanguage = new Language(code, name);
					returnList.add(newLanguage);
				}

				// The list is stored globally before success is set, so if storing throws, the
				// listener gets the error and not the list.
				Translator.setLanguagesForTranslation(returnList);
				success = true;
			}
			catch(Throwable e)
			{
				error = e;
			}
			tn.finish();
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			// success starts as false and is set only at the end of the try, so it is never null
			// when unboxed here.
			if(success)
				getLanguagesListener.onGetLanguagesSuccess(returnList);
			else
				getLanguagesListener.onGetLanguagesError(error);
		}
	}

	/**
	 * Any failure in doInBackground is discarded and leaves detectedLanguage null; onPostExecute
	 * maps both null and "Undefined" to onDetectionError("Undefined").
	 */
	private class detectLanguageTask extends AsyncTask<String, Void, String>
	{

		TranslationListener translationListener = null;
		String textToDetect = null;

		public detectLanguageTask(String textToDetect, TranslationListener translationListener)
		{
			this.translationListener = translationListener;
			this.textToDetect = textToDetect;
		}

		@Override
		protected String doInBackground(String... params)
		{
			ThreadNamer tn = new ThreadNamer(this).start();

			String detectedLanguage = null;

			try
			{
				// Build the request URL
				StringBuilder sb = new StringBuilder(256);
				sb.append("https://translate-api.example/Translation/jsonSecured" + DetectLanguage);

				List nvp = new LinkedList();
				nvp.add(new BasicNameValuePair("text", textToDetect));
				nvp.add(new BasicNameValuePair("userIdentifier", Pref.getPref().getGingerUserID()));
				nvp.add(new BasicNameValuePair("apiKey", "AndroidApp"));
				nvp.add(new BasicNameValuePair("clientVersion", "android_"
						+ Pref.getPref().getAppVersion()));

				sb.append(URLEncodedUtils.format(nvp, "UTF-8"));

				String response = doGet(sb.toString());

				JSONObject obj = new JSONObject(response);
				// A reply without detectedLanguageCode, such as a 500 error object, throws here
				// and ends as a detection error.
				detectedLanguage = obj.getString("detectedLanguageCode");
			}
			catch(Throwable e)
			{
			}
			tn.finish();
			return detectedLanguage;
		}

		@Override
		protected void onPostExecute(String detectedLanguage)
		{
			if(detectedLanguage == null || detectedLanguage.equals("Undefined"))
			{
				translationListener.onDetectionError("Undefined");
			}
			else
			{
				translationListener.onDetectionSuccess(detectedLanguage);
			}
		}
	}

	/**
	 * Fields such as detectedFromLang, translateService and Message are written on the worker
	 * thread and read in onPostExecute.
	 */
	private class translateTextTask extends AsyncTask<String, Void, String>
	{

		String iFromLang, iToLang;
		TranslationListener translationListener = null;
		String sentenceToTranslate;
		String detectedFromLang = null;
		String translateService = null;
		String ExceptionType = null;
		String Message = null;

		public translateTextTask(String fromLang, String toLang, TranslationListener translationListener,
				String sentenceToTranslate)
		{
			super();
			this.iFromLang = fromLang;
			this.iToLang = toLang;
			this.translationListener = translationListener;
			this.sentenceToTranslate = sentenceToTranslate;
		}

		@Override
		protected String doInBackground(String... params)
		{
			@SuppressWarnings("unused")
			ThreadNamer tn = new ThreadNamer(this).start();
			String translatedText = null;
			try
			{
				// Build the request URL
				StringBuilder sb = new StringBuilder(256);
				sb.append("https://translate-api.example/Translation/jsonSecured" + TranslateText);

				List nvp = new LinkedList();
				nvp.add(new BasicNameValuePair("fromLanguage", iFromLang));
				nvp.add(new BasicNameValuePair("toLanguage", iToLang));
				nvp.add(new BasicNameValuePair("textToTranslate", sentenceToTranslate));
				nvp.add(new BasicNameValuePair("userIdentifier", Pref.getPref().getGingerUserID()));
				nvp.add(new BasicNameValuePair("apiKey", "AndroidApp"));
				nvp.add(new BasicNameValuePair("clientVersion", "android_"
						+ Pref.getPref().getAppVersion()));

				sb.append(URLEncodedUtils.format(nvp, "UTF-8"));

				String response = doGet(sb.toString());

				JSONObject obj = new JSONObject(response);

				// A server error payload carries ExceptionType and Message; when ExceptionType is
				// present, translatedText stays null and the listener receives Message.
				if(obj.has("ExceptionType"))
					ExceptionType = obj.getString("ExceptionType");
				if(obj.has("Message"))
					Message = obj.getString("Message");
				if(ExceptionType == null)
				{
					String text = obj.getString("translatedText");
					String fromLangByTheWebService = obj.getString("fromLanguage");
					// When the service reports "Undefined", detectedFromLang stays null, so the
					// listener is given no source language.
					if(!fromLangByTheWebService.equals("Undefined"))
					{
						detectedFromLang = obj.getString("fromLanguage");
					}
					// translatedText is assigned only after every key has been read, so a missing
					// translatedText, fromLanguage or translationEngine key throws first and the
					// error path runs.
					translateService = obj.getString("translationEngine");
					translatedText = text;
				}
			}
			catch(Throwable ignored)
			{
			}
			return translatedText;
		}

		@Override
		protected void onPostExecute(String translatedText)
		{
			// After a parse or network failure Message can still be null, so onTranslationError
			// may receive null.
			if(translatedText != null)
			{
				translationListener.onTranslationSuccess(translatedText, detectedFromLang, translateService);
			}
			else
			{
				translationListener.onTranslationError(Message);
			}
		}
	}

}
