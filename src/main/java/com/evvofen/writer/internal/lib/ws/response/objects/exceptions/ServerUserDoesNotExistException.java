/*
 * ServerException subtype thrown by checkForException for user-does-not-exist types; getErrorCode
 * reports 3 instead of the base 0.
 */
package com.evvofen.writer.internal.lib.ws.response.objects.exceptions;

public class ServerUserDoesNotExistException extends ServerException {


	public ServerUserDoesNotExistException(String exceptionServerType,String exceptionServerMessage) {
		super(exceptionServerType, exceptionServerMessage);
	}

	public int getErrorCode() {
		return ServerException.ERROR_CODE_USR_DOES_NOT_EXIST;
	}
}
