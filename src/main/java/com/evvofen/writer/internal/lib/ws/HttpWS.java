/*
 * Runs blocking HTTP form-POST and GET requests through HttpURLConnection instrumented by Firebase
 * Performance, builds a JSON description of the device, and supplies an AsyncTask base that runs a
 * subclass's blocking call off the main thread and reports the outcome to an InterestWSCallback.
 * doPost and doGet treat only 200 and 204 as success and throw ServerHttpException for any other
 * code. Both read the body as UTF-8 through readFully, and both close the stream and disconnect in
 * finally. GingerWSTask stores its result and error in fields written on the worker thread and
 * read later in onPostExecute, which relies on AsyncTask running those steps in order.
 */
package com.evvofen.writer.internal.lib.ws;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evvofen.writer.internal.lib.ws.response.objects.exceptions.ServerHttpException;
import com.evvofen.writer.internal.utils.NetworkUtils;
import com.evvofen.writer.internal.utils.ThreadNamer;
import com.evvofen.writer.internal.utils.Utils;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpWS
{
	private static final String TAG = "HttpWS";
	private static final boolean DBG = false;


	/**
	 * Sends params as the request body, so the caller must pass text that is already form-encoded
	 * to match the Content-Type header; timeouts are 15 s for connect and 15 s for read.
	 */
	protected String doPost(String url, String params) throws Throwable
	{
		InputStream is = null;
		HttpURLConnection urlConnection = null;
		try
		{
			// Content-Length must count bytes, not chars, so it is taken from the encoded buffer;
			// getBytes() uses the platform default charset.
			byte[] paramsBuffer = params.getBytes();
			URL callUrl = null;
			callUrl = new URL(url);
			urlConnection = (HttpURLConnection)FirebasePerfUrlConnection.instrument(callUrl.openConnection());
			urlConnection.setConnectTimeout(15000);
			urlConnection.setReadTimeout(15000);
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			urlConnection.setRequestProperty("X-Reverso-Origin", "ginger.app.android 1.0.16");
			urlConnection.setRequestProperty("User-Agent", "ginger.app.android 1.0.16");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Length", Integer.toString(paramsBuffer.length));
			urlConnection.setUseCaches(false);

			// The body is written and closed before getResponseCode, because getResponseCode
			// completes the exchange.
			OutputStream wr = urlConnection.getOutputStream();
			wr.write(paramsBuffer);
			wr.close();

			// For codes of 400 and above getInputStream throws, so the error stream is read
			// instead; getErrorStream can return null, which is why the body may stay null.
			int responseCode = urlConnection.getResponseCode();
			String msg = urlConnection.getResponseMessage();

			is = responseCode >= HttpURLConnection.HTTP_BAD_REQUEST ? urlConnection.getErrorStream() : urlConnection.getInputStream();
			String response = null;
			if(is != null)
			{
				response = readFully(is);
			}
			// Only 200 and 204 return the body; for example 201 or 404 throws ServerHttpException
			// carrying the url, code, message and whatever body was read, which can be null.
			if(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT)
			{
				return response;
			}
			else
			{
				throw new ServerHttpException(url, responseCode, msg, response);
			}
		}
		finally
		{
			// Runs on both the return path and the throw path, so the stream and the connection
			// are released either way.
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
	 * Uses 12 s timeouts and an Accept: application/json header; a non-success code throws before
	 * any body is read, so the exception carries an empty body.
	 */
	protected String doGet(String url) throws Throwable
	{
		InputStream is = null;
		HttpURLConnection urlConnection = null;
		try
		{
			URL callUrl = new URL(url);
			urlConnection = (HttpURLConnection)FirebasePerfUrlConnection.instrument(callUrl.openConnection());
			urlConnection.setRequestMethod("GET");
			urlConnection.setConnectTimeout(12000);
			urlConnection.setReadTimeout(12000);
			urlConnection.setRequestProperty("Accept", "application/json");
			urlConnection.connect();

			int responseCode = urlConnection.getResponseCode();
			String msg = urlConnection.getResponseMessage();
			if(responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_NO_CONTENT)
			{
				throw new ServerHttpException(url, responseCode, msg, "");
			}
			else
			{
				is = urlConnection.getInputStream();
				return readFully(is);
			}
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
	 * Copies the stream in 4096-byte chunks until read returns -1 and decodes the bytes only once
	 * at the end, so a multi-byte UTF-8 character split across two chunks is still decoded
	 * correctly; an empty stream gives an empty string, and the stream is left open for the caller
	 * to close.
	 */
	private String readFully(InputStream is) throws IOException
	{
		final byte[] bytes = new byte[4096];

		ByteArrayOutputStream resultBuffer = null;
		resultBuffer = new ByteArrayOutputStream();
		int read = -1;
		while((read = is.read(bytes)) != -1) {
			resultBuffer.write(bytes, 0, read);
		}
		byte[] json = resultBuffer.toByteArray();
		resultBuffer.close();
		resultBuffer = null;

		String responseStr = new String(json, "UTF-8");
		return responseStr;
	}

	/**
	 * When there is no telephony service, isp stays null, and org.json's put with a null value
	 * removes the key, so "isp" is then absent; deviceType is 1 for a large tablet and 0
	 * otherwise; a JSONException is swallowed and the object is returned with the keys put so far.
	 */
	private JSONObject getDeviceInfo(final Context ctx)
	{
		final JSONObject result = new JSONObject();
		// Get the Telephony Manager
		final TelephonyManager telephonyManager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String isp = null;
		if(telephonyManager != null)
		{
			isp = telephonyManager.getSimOperator();
		}

		try
		{
			// adding device info to the JSON
			result.put("manufacturer", Build.MANUFACTURER);
			result.put("model", Build.MODEL);
			result.put("deviceVersion", Build.VERSION.RELEASE);
			result.put("deviceType", Utils.isTabletLarge(ctx) ? 1 : 0);
			result.put("locale", ctx.getResources().getConfiguration().locale.toString());
			result.put("isp", isp);
			result.put("networkTxt", NetworkUtils.getCellularNetworkType(ctx));
			result.put("connectedToWifi", NetworkUtils.isConnectedToWiFi(ctx));
		}
		catch(final JSONException ignore)
		{
		}
		return result;
	}

	/**
	 * A non-static inner class, so it needs an enclosing HttpWS instance; onPreExecute runs on the
	 * main thread and tells the callback that loading has started.
	 */
	public abstract class GingerWSTask extends AsyncTask<Void, Void, Void>
	{
		private final InterestWSCallback iCallback;
		private final String iCallName;
		private Object iResult;
		private Throwable iError;

		public GingerWSTask(InterestWSCallback callback_, String callName)
		{
			iCallback = callback_;
			iCallName = callName;
		}

		@Override
		protected void onPreExecute()
		{
			if(iCallback != null)
				iCallback.onLoad(true);
		}

		/**
		 * Runs on the worker thread. A non-null return reports onSuccess; a null return with no
		 * exception reports neither onSuccess nor onFailure, only onLoad(false).
		 */
		public abstract Object executeTask() throws Throwable;

		@Override
		protected Void doInBackground(Void... params)
		{
			// Catching Throwable means every failure is stored in iError, so tn.finish() is
			// reached on both paths.
			ThreadNamer tn = new ThreadNamer(this).start();
			try
			{
				iResult = executeTask();
			}
			catch(Throwable e)
			{
				Log.w(TAG, "exception during " + iCallName + " !", e);
				iError = e;
			}
			tn.finish();
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			if(iCallback == null)
			{
				return;
			}
			if(isCancelled())
			{
				iCallback.onCancelled();
				return;
			}

			// Loading is cleared before the outcome is delivered, so the success or failure
			// handler already sees loading set to false.
			iCallback.onLoad(false);
			if(iResult != null)
			{
				// success
				iCallback.onSuccess(iResult);
			}
			else if(iError != null)
			{
				// failure
				iCallback.onFailure(iError);
			}
		}

		@Override
		protected void onCancelled()
		{
			// Ends the loading state before reporting the cancellation, in the same order as
			// onPostExecute.
			super.onCancelled();
			if(iCallback != null)
			{
				iCallback.onLoad(false);
				iCallback.onCancelled();
			}
		}
	}
}
