/*
 * Holds the outcome of a content-feed request. The defaults describe success, and the two-argument
 * constructor sets success only when the code equals HTTP_OK (200), so 404 gives false.
 */
package com.evvofen.writer.internal.lib.ws.response;

import java.net.HttpURLConnection;

public class ContentFeedResult {

	public boolean success = true;
	public int httpErrorCode = HttpURLConnection.HTTP_OK;
	public String httpErrorMessage = "OK";

	public ContentFeedResult() {
	}

	public ContentFeedResult(int httpErrorCode, String httpErrorMessage) {
		this.success = (httpErrorCode == HttpURLConnection.HTTP_OK);
		this.httpErrorCode = httpErrorCode;
		this.httpErrorMessage = httpErrorMessage;
	}
}
