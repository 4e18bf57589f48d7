/*
 * Checked exception for a failed HTTP request that keeps the URL, status code, status message and
 * response body in final fields exposed through getters.
 */
package com.evvofen.writer.internal.lib.ws.response.objects.exceptions;

public class ServerHttpException extends Exception {

	private final String httpUrl;
	private final int httpErrorCode;
	private final String httpErrorMessage;
	private final String serverData;
	
	public ServerHttpException(String httpUrl, int httpErrorCode, String httpErrorMessage, String serverData) {
		// The message joins all four values, so the body text appears wherever this message is
		// logged or printed.
		super("Request to URL "+ httpUrl+" returned with the following HTTP error: "+httpErrorMessage+" - "+httpErrorCode+". ServerData: "+serverData);
		this.httpUrl = httpUrl;
		this.httpErrorCode = httpErrorCode;
		this.httpErrorMessage = httpErrorMessage;
		this.serverData = serverData;
	}
	
	public String getHttpUrl(){
		return httpUrl;
	}

	public int getHttpErrorCode(){
		return httpErrorCode;
	}

	public String getHttpErrorMessage(){
		return httpErrorMessage;
	}

	public String getServerData(){
		return serverData;
	}
}
