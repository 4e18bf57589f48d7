/*
 * Sends a batch to the fixed BI endpoint through doHttpPost with no extra headers and reports the
 * status as a ReportEventsResults; network failures are thrown to the caller.
 */
package com.evvofen.writer.internal.lib.ws;

import com.evvofen.writer.internal.lib.ws.response.objects.ReportEventsResults;

import java.net.HttpURLConnection;

/**
 * Uploads a batch of BI events (a JSON array of event JSON strings) to the BI server.
 */
public class BIWS extends EventDispatcherWS
{
	private static final String BI_URL = "https://bi.writer.example/bi/v1/events";

	/**
	 * Succeeds on 200 or 204; any other status is a failure carrying the code, so the events are
	 * kept for the next dispatch.
	 */
	@Override
	public ReportEventsResults reportEvents(String eventsReportsJSON) throws Throwable
	{
		final int responseCode = doHttpPost(BI_URL, eventsReportsJSON, null);
		// For example, a 202 counts as a failure and is reported with the text "HTTP 202".
		final boolean success = responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT;
		return ReportEventsResults.resultFromString(success, "HTTP " + responseCode);
	}
}
