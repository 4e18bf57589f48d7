/*
 * ServerException subtype thrown for text-too-long types by checkForException; getErrorCode
 * reports 2 instead of the base 0.
 */
package com.evvofen.writer.internal.lib.ws.response.objects.exceptions;

public class ServerTextTooLongException extends ServerException {
	
	public ServerTextTooLongException(String exceptionServerType, String exceptionServerMessage) {
		super(exceptionServerType, exceptionServerMessage);
	}

	public int getErrorCode() {
		return ServerException.ERROR_CODE_TEXT_TOO_LONG;
	}
	
}
