/*
 * ServerException subtype thrown by checkForException for authentication types, checked last;
 * getErrorCode reports 4 instead of 0.
 */
package com.evvofen.writer.internal.lib.ws.response.objects.exceptions;

public class ServerAuthenticationException extends ServerException {
	
	public ServerAuthenticationException(String exceptionServerType, String exceptionServerMessage) {
		super(exceptionServerType, exceptionServerMessage);
	}

	public int getErrorCode() {
		return ServerException.ERROR_CODE_AUTHENTICATION;
	}
}
