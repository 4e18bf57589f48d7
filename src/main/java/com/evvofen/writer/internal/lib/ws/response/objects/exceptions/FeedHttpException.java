/*
 * Checked exception carrying an HTTP status code and status message in public mutable fields.
 */
package com.evvofen.writer.internal.lib.ws.response.objects.exceptions;

public class FeedHttpException extends Exception {

	public int httpCode;
	public String httpMessage;

	public FeedHttpException(String message, int httpCode, String httpMessage){
		super(message);
		this.httpCode = httpCode;
		this.httpMessage = httpMessage;
	}
}
