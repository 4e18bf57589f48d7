/*
 * Queries a GIF search API and a tag-suggestion endpoint over HTTP GET and returns parsed result
 * objects. Results are returned either directly or through a background task that reports to a
 * GiphyWSCallback. Each *Async method wraps its synchronous counterpart in an anonymous
 * GingerWSTask and starts it at once. searchEndpoints and getTrending join the server, a path and
 * a URL-encoded query carrying the API key, and searchForTags uses a separate full URL without a
 * key. All three fetch through doGet, which follows certain redirects and decodes the body as
 * UTF-8.
 */
package com.evvofen.writer.internal.lib.ws;

import android.os.AsyncTask;
import android.util.Log;

import com.evvofen.writer.internal.lib.ws.response.GiphyResults;
import com.evvofen.writer.internal.lib.ws.response.GiphySearchForTagsResult;
import com.evvofen.writer.internal.lib.ws.response.objects.exceptions.ServerException;
import com.evvofen.writer.internal.utils.ThreadNamer;
import com.evvofen.writer.internal.utils.Utils;
import com.evvofen.writer.internal.utils.http.BasicNameValuePair;
import com.evvofen.writer.internal.utils.http.URLEncodedUtils;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

public class GifWS 
{
	private final String TAG = GifWS.class.getSimpleName();
	private final boolean DBG = true;

	/**
	 * Sent as the api_key query parameter. Log lines hide it with a regex that replaces everything
	 * up to the next "&" with "***".
	 */
	private static final String API_KEY = "YOUR_GIPHY_API_KEY";

	private static final String GiphyServer = "http://api.giphy.com";
	private static final String searchByTagCall = "/v1/gifs/search?";
	private static final String trendingCall = "/v1/gifs/trending?";

	//https://giphy.com/ajax/tags/search?q=windows
	private static final String searchForTagsCallUrl = "https://giphy.com/ajax/tags/search?";

	public GifWS() 
	{
	}


	/**
	 * Runs the same lifecycle for GiphyWSCallback: onLoad(true) first, then executeTask on a
	 * worker thread, then onLoad(false) with success or failure, or onCancelled.
	 */
	public abstract class GingerWSTask extends AsyncTask<Void, Void, Void> {

		private Throwable iError;
		private Object iResult;
		private final GiphyWSCallback iCallback;
		private final String iCallName;

		public GingerWSTask(GiphyWSCallback aCallback,String iCallName) {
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

			if (isCancelled()) {
				iCallback.onCancelled();
				tn.finish();
				return null;
			}

			try {
				// A thrown error is kept in iError instead of being propagated, so onPostExecute
				// can hand it to onFailure on the UI thread.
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
			// A null result with no error reports only onLoad(false).
			if (null != iResult) {
				iCallback.onSuccess(iResult);
			} else if (null != iError) {
				iCallback.onFailure(iError);
			}
		}

		protected void onCancelled() {
			super.onCancelled();
			if (null != iCallback) {
				iCallback.onLoad(false);
				iCallback.onCancelled();
			}
		}

		public abstract Object executeTask()throws Throwable;
	}

	/**
	 * The arguments go into the query as given. The call name "stories" appears only in the
	 * warning log when the call fails.
	 */
	public GingerWSTask searchEndpointsAsync(final String aTag,
			final String aRating,
			final String aLimit,
			final String aOffset,
			final GiphyWSCallback aCallback) {
		final GingerWSTask task = new GingerWSTask(aCallback,"stories") {

			@Override
			public Object executeTask()throws Throwable{
				return searchEndpoints(aTag,aRating,aLimit,aOffset);
			}
		};

		task.execute(new Void[0]);

		return task;
	}

	public GiphyResults searchEndpoints(	final String aTag,
			final String aRating,
			final String aLimit,
			final String aOffset) throws Throwable {
		StringBuilder urlBuilder = new StringBuilder(256);
		urlBuilder.append(GiphyServer);
		urlBuilder.append(searchByTagCall);
		// The insertion order of the pairs is the order of the query, for example
		// api_key=…&q=cats&limit=25&offset=0&rating=g appended after "search?".
		List args = new LinkedList<>();
		args.add(new BasicNameValuePair("api_key", API_KEY));
		args.add(new BasicNameValuePair("q", aTag)); //search word

		args.add(new BasicNameValuePair("limit", aLimit));
		args.add(new BasicNameValuePair("offset", aOffset));
		args.add(new BasicNameValuePair("rating", aRating));

		String fmt = URLEncodedUtils.format(args, "UTF-8");
		urlBuilder.append(fmt);
		String getProductsListArgs = urlBuilder.toString();
		// The API key is masked in the log output
		Log.d(TAG, "getProductsListByType args: " + getProductsListArgs.replaceAll("api_key=[^&]*", "api_key=***"));
		// With followRedirects set to false, only 301 and 303 responses are followed.
		String getProductsListEntityJson = doGet(getProductsListArgs, false);

		// The search tag is passed along with the raw JSON.
		return new GiphyResults(getProductsListEntityJson,aTag);
	}

	public GingerWSTask searchForTagsAsync(final String aSearchWord,
			final int aMaxCount,
			final GiphyWSCallback aCallback) {
		final GingerWSTask task = new GingerWSTask(aCallback,"searchForTags") {

			@Override
			public Object executeTask()throws Throwable{
				return searchForTags(aSearchWord,aMaxCount);
			}
		};

		task.execute(new Void[0]);

		return task;
	}
	/**
	 * This endpoint takes no api_key, so the full URL is logged unmasked.
	 */
	public GiphySearchForTagsResult 		searchForTags(final String aSearchWord,
			final int aMaxCount) throws Throwable 
	{
		StringBuilder urlBuilder = new StringBuilder(256);
		urlBuilder.append(searchForTagsCallUrl);				
		List args = new LinkedList<>();
		args.add(new BasicNameValuePair("q", aSearchWord)); //search word

		String fmt = URLEncodedUtils.format(args, "UTF-8");
		urlBuilder.append(fmt);
		String getProductsListArgs = urlBuilder.toString();
		Log.d(TAG, "searchForTags args: " + urlBuilder);
		String getProductsListEntityJson = doGet(getProductsListArgs, false);

		// aMaxCount is handed to the result object together with the raw JSON.
		return new GiphySearchForTagsResult(getProductsListEntityJson,aMaxCount);
	}
	
	
	public GingerWSTask getTrendingAsync(final String aRating,final String aLimit,final GiphyWSCallback aCallback) {
		final GingerWSTask task = new GingerWSTask(aCallback,"stories") {

			@Override
			public Object executeTask()throws Throwable{
				return getTrending(aRating,aLimit);
			}
		};

		task.execute(new Void[0]);

		return task;
	}

	
	/**
	 * Unlike a search, this call sends no q or offset, and the result is built without a tag.
	 */
	public GiphyResults 		getTrending(final String aRating,final String aLimit) throws Throwable {
		StringBuilder urlBuilder = new StringBuilder(256);
		urlBuilder.append(GiphyServer);
		urlBuilder.append(trendingCall);
		List args = new LinkedList<>();
		args.add(new BasicNameValuePair("api_key", API_KEY));
		args.add(new BasicNameValuePair("limit", aLimit));
		args.add(new BasicNameValuePair("rating", aRating));

		String fmt = URLEncodedUtils.format(args, "UTF-8");
		urlBuilder.append(fmt);
		String getProductsListArgs = urlBuilder.toString();
		// The API key is masked in the log output
		Log.d(TAG, "getProductsListByType args: " + getProductsListArgs.replaceAll("api_key=[^&]*", "api_key=***"));
		String getProductsListEntityJson = doGet(getProductsListArgs, false);

		return new GiphyResults(getProductsListEntityJson);
	}
	/**
	 * Sends a GET that asks for JSON, with 10-second connect and read timeouts. A 200 body is
	 * returned as text. Any other status either follows a redirect or throws a ServerException
	 * carrying the status message and code.
	 */
	protected String doGet(final String serviceUrl, final boolean followRedirects) throws Throwable {
		HttpURLConnection conn = null;
		InputStream is = null;
		int status = 0;
		try {
			// The API key is masked in the log output
			Log.i(TAG, "doGet from url: " + serviceUrl.replaceAll("api_key=[^&]*", "api_key=***"));
			URL url = new URL(serviceUrl);

			URLConnection connection = FirebasePerfUrlConnection.instrument(url.openConnection());
			conn = (HttpURLConnection) connection;
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestMethod("GET");
			conn.setRequestProperty("X-Reverso-Origin", "ginger.app.android 1.0.16");
			conn.setRequestProperty("User-Agent", "ginger.app.android 1.0.16");
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);

			conn.connect();
			status = conn.getResponseCode();

			if (status == 200) {
				is = conn.getInputStream();

				String str = readFully(is);
				// Provide human log, since connection log only shows headers
				Log.i(TAG, "Recv:");
				// Logs the entire response body at info level.
				Log.i(TAG, str);

				return str;
			}
			else {
				// 301 and 303 are followed regardless of followRedirects; 302 only when it is set
				if (followRedirects && status == 302 || status == 301 || status == 303) {
					// The redirect is fetched recursively with followRedirects set to false, so a
					// 302 on the next hop is not followed, while further 301 or 303 hops still
					// are. A redirect without a Location header falls through to the exception.
					String newUrl = conn.getHeaderField("Location");
					if (newUrl != null) {
						// This connection's finally block still runs after the nested call
						// returns, so the first connection is disconnected.
						return doGet(newUrl, false);
					}
				}				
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
	
	/**
	 * Collects 4096-byte chunks until end of stream. Using StandardCharsets.UTF_8 avoids the
	 * checked encoding exception that a charset name would raise.
	 */
	private String readFully(final InputStream is) throws IOException {
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream bytesFromServer = new ByteArrayOutputStream();
        for (int i = is.read(buffer); i != -1; i = is.read(buffer)) {
            bytesFromServer.write(buffer, 0, i);
        }
        byte[] tmp = bytesFromServer.toByteArray();
        bytesFromServer.close();
        return new String(tmp, StandardCharsets.UTF_8);
    }


}
