/*
 * Abstract base for event upload services: subclasses implement reportEvents and use the shared
 * doHttpPost for the network call. doHttpPost opens an HttpURLConnection wrapped by Firebase
 * performance monitoring, writes the body, returns the status and always disconnects afterwards.
 */
package com.evvofen.writer.internal.lib.ws;

import com.evvofen.writer.internal.lib.ws.response.objects.ReportEventsResults;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the services that upload a batch of stored events for an EventDispatcher.
 */
public abstract class EventDispatcherWS
{
	public abstract ReportEventsResults reportEvents(String eventsReportsJSON) throws Throwable;

	/**
	 * Posts the JSON body with the given extra headers (may be null) and returns the HTTP status
	 * code, whatever it is. Network failures are thrown.
	 */
	protected int doHttpPost(String url, String body, HashMap<String, String> headers) throws Throwable
	{
		HttpURLConnection urlConnection = null;
		try
		{
			// Encoded before connecting so that Content-Length counts bytes, not chars; for
			// example, "é" takes 2 bytes.
			byte[] bodyBuffer = body.getBytes("UTF-8");
			urlConnection = (HttpURLConnection)FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
			// Connect and read timeouts of 15 seconds; when one runs out, the call throws and
			// doHttpPost passes the exception on.
			urlConnection.setConnectTimeout(15000);
			urlConnection.setReadTimeout(15000);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			urlConnection.setRequestProperty("Content-Length", Integer.toString(bodyBuffer.length));
			if(headers != null)
			{
				for(Map.Entry<String, String> header : headers.entrySet())
				{
					// Set after the defaults, so a caller header with the same name, such as
					// Content-Type, replaces the default.
					urlConnection.setRequestProperty(header.getKey(), header.getValue());
				}
			}

			OutputStream os = urlConnection.getOutputStream();
			os.write(bodyBuffer);
			os.close();

			// getResponseCode returns error statuses such as 500 as numbers rather than throwing.
			return urlConnection.getResponseCode();
		}
		finally
		{
			if(urlConnection != null)
			{
				// Runs after both a return and a throw, releasing the connection.
				urlConnection.disconnect();
			}
		}
	}
}
