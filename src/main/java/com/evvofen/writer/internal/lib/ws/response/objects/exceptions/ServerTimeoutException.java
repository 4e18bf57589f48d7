/*
 * ServerException subtype that checkForException tests for first, on timeout types; getErrorCode
 * gives 1 instead of 0.
 */
package com.evvofen.writer.internal.lib.ws.response.objects.exceptions;

public class ServerTimeoutException extends ServerException {



	public ServerTimeoutException(String exceptionServerType,String exceptionServerMessage) {
		super(exceptionServerType, exceptionServerMessage);
	}

	public int getErrorCode() {
		return ServerException.ERROR_CODE_TIMEOUT;
	}
}
