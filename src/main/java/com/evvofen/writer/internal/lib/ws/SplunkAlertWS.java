/*
 * POSTs a JSON events report to the URL given at construction, with an Authorization header from
 * SplunkAlert.getB64Auth, then passes the returned status and the alert taken from the report to
 * the SplunkAlert singleton.
 */
package com.evvofen.writer.internal.lib.ws;

import com.evvofen.writer.analytics.SplunkAlert;
import com.evvofen.writer.internal.lib.ws.response.objects.ReportEventsResults;

import java.util.HashMap;

public class SplunkAlertWS extends EventDispatcherWS
{
	private final String TAG = "SplunkAlertWS";

	private final boolean DBG = false;

	private final String iURL;

	public SplunkAlertWS(final String pURL)
	{
		iURL = pURL;
	}

	@Override
	public ReportEventsResults reportEvents(String eventsReportsJSON) throws Throwable
	{
		final HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", SplunkAlert.getB64Auth("YOUR_USERNAME", "YOUR_PASSWORD"));
		// The status code is handed on rather than checked; this method fails only if doHttpPost
		// throws.
		final int result = doHttpPost(iURL, eventsReportsJSON, headers);
		String alert = SplunkAlert.getAlertFromString(eventsReportsJSON);
		SplunkAlert.getInstance().onAlertSent(alert, result);

		return ReportEventsResults.resultFromString(true, "");
	}

}
