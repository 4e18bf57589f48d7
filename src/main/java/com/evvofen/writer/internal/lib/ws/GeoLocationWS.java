/*
 * Fetches the device's geolocation from a JSON web service on a background thread and hands the
 * parsed result to a callback. The public getLocation(callback) wraps the private getLocation in
 * an anonymous GingerWSTask and starts it. The task runs executeTask on a worker thread and keeps
 * either the returned object or the thrown error. Back on the UI thread it reports onLoad(false)
 * and then onSuccess or onFailure. The private getLocation sends a POST through doPost, which
 * reads a 200 reply with readFully as UTF-8 text; any other status becomes a ServerException,
 * which the task catches.
 */
package com.evvofen.writer.internal.lib.ws;

import android.os.AsyncTask;
import android.util.Log;

import com.evvofen.writer.internal.lib.ws.response.GeoLocationResults;
import com.evvofen.writer.internal.lib.ws.response.objects.exceptions.ServerException;
import com.evvofen.writer.internal.utils.ThreadNamer;
import com.evvofen.writer.internal.utils.Utils;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class GeoLocationWS {

	private final String TAG = GeoLocationWS.class.getSimpleName();
	private final boolean DBG = false;

	/**
	 * Background wrapper whose lifecycle drives the callback: onLoad(true) before the work, then
	 * onLoad(false) plus a result or error afterwards, or onCancelled. iResult and iError are
	 * written on the worker thread and read only in onPostExecute.
	 */
	public abstract class GingerWSTask extends AsyncTask<Void, Void, Void> {

		private Throwable iError;
		private Object iResult;
		private final GingerWSCallback iCallback;
		private final String iCallName;
		
		public GingerWSTask(GingerWSCallback aCallback,String iCallName) {
			iCallback = aCallback;
			this.iCallName = iCallName;
		}

		protected void onPreExecute() {
			if(null != iCallback) {
				iCallback.onLoad(true);
			}
		}

		protected Void doInBackground(final Void... args) {

			ThreadNamer tn = new ThreadNamer(this).start();

			// A task cancelled before it starts skips the network call, so iResult and iError both
			// stay null.
			if (isCancelled()) {
				iCallback.onCancelled();
				tn.finish();
				return null;
			}

			// Every Throwable, errors included, is stored rather than rethrown, so the failure
			// reaches the callback on the UI thread instead of ending the worker thread.
			try {
				this.iResult = executeTask();
			} catch (final Throwable t) {
				Log.w(TAG,"exception during "+iCallName+" !", t);
				iError = t;
			}
			
			tn.finish();
			return null;
		}
		
		protected void onPostExecute(Void aArg) {
			super.onPostExecute(aArg);

			if (null == iCallback) {
				return;
			}

			if (isCancelled()) {
				iCallback.onCancelled();
				return;
			}

			iCallback.onLoad(false);
			// A result takes precedence over an error. If executeTask returns null without
			// throwing, only onLoad(false) is reported.
			if (null != iResult) {
				iCallback.onSuccess(iResult);
			} else if (null != iError) {
				iCallback.onFailure(iError);
			}
		}

		/**
		 * When the task is cancelled, this runs in place of onPostExecute, so the loading state is
		 * cleared here as well.
		 */
		protected void onCancelled() {
			super.onCancelled();
			if (null != iCallback) {
				iCallback.onLoad(false);
				iCallback.onCancelled();
			}
		}
		
		public abstract Object executeTask()throws Throwable;
	}
	
	
	public GeoLocationWS() {		
	}

	private final static	String serviceLocation = "http://freegeoip.net/json";

	private GeoLocationResults getLocation()throws Throwable
	{
		StringBuilder urlBuilder = new StringBuilder(256);
		urlBuilder.append(serviceLocation);
		String geoInfoJson = "";

		String postAddress =  urlBuilder.toString();
		geoInfoJson = doPost(postAddress,geoInfoJson.getBytes("UTF-8"));

		return GeoLocationResults.resultFromString(geoInfoJson);
	}

	public GingerWSTask getLocation(final GingerWSCallback aCallback)
	{
		final GingerWSTask task = new GingerWSTask(aCallback,"GeoLocation") {

			@Override
			public Object executeTask()throws Throwable{
				return getLocation();
			}
		};

		// The returned task lets the caller cancel the lookup while it is still running.
		task.execute(new Void[0]);

		return task;
	}

	/**
	 * Connect and read each time out after 12 seconds. The connection is wrapped with Firebase
	 * Performance instrumentation, so the request is traced. The finally block closes the stream
	 * and disconnects on both the success and the error path.
	 */
	private String doPost(final String serviceUrl, final byte[] data) throws Throwable {
		InputStream is = null;
		HttpURLConnection conn = null;
		int status = 0;

		String str = null;

		try {
			URL url = new URL(serviceUrl);
			URLConnection connection = FirebasePerfUrlConnection.instrument(url.openConnection());
			conn = (HttpURLConnection) connection;
			conn.setConnectTimeout(12000);
			conn.setReadTimeout(12000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("content-length", Integer.toString(data.length));
			conn.setRequestProperty("content-type", "application/json");
			conn.setRequestProperty("X-Reverso-Origin", "ginger.app.android 1.0.16");
			conn.setRequestProperty("User-Agent", "ginger.app.android 1.0.16");
			// The body must be written before getResponseCode, because reading the status is what
			// completes the request.
			OutputStream outputStream = conn.getOutputStream();
			outputStream.write(data);
			outputStream.close();

			status = conn.getResponseCode();

			if (status == 200) {
				is = conn.getInputStream();

				str = readFully(is);
				return str;
			}
			else {
				// A non-200 reply becomes, for example, "Not Found (404)" as the detail of the
				// exception.
				throw new ServerException("Http error", conn.getResponseMessage() + " (" + status + ")");
			}

		} finally {
			if (is != null) {
				Utils.closeStream(is);
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private String readFully(final InputStream is) throws IOException {
		byte[] buffer = new byte[4096];
		ByteArrayOutputStream bytesFromServer = new ByteArrayOutputStream();
		// Reads in chunks of up to 4096 bytes until read returns -1. A 10000-byte body might
		// arrive as 4096, 4096 and 1808 bytes, although read may return fewer bytes per call.
		for (int i = is.read(buffer); i != -1; i = is.read(buffer)) {
			bytesFromServer.write(buffer, 0, i);
		}
		byte[] tmp = bytesFromServer.toByteArray();
		bytesFromServer.close();
		String res = new String(tmp,"UTF-8");

		return res;
	}

}
