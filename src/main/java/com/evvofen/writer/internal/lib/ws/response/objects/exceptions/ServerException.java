/*
 * Maps error objects in server JSON responses onto a small exception hierarchy with numeric error
 * codes. checkForException inspects a response and throws the matching subtype, each of which
 * overrides getErrorCode, while the base type reports the unknown code.
 */
package com.evvofen.writer.internal.lib.ws.response.objects.exceptions;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerException extends Exception {

	private static final String TYPE_TEXT_TOO_LONG = "TextTooLongException";
	private static final String TYPE_TIMEOUT = "TimeoutException";
	private static final String TYPE_USR_DOES_NOT_EXIST = "UserDoesNotExistException";
	private static final String TYPE_AUTHENTICATION = "AuthenticationException";
	
	/**
	 * Codes returned by getErrorCode: 0 from this base type, 1 to 4 from the subtypes.
	 */
	public static final int ERROR_CODE_UKNOWN = 0;
	public static final int ERROR_CODE_AUTHENTICATION = 4;
	public static final int ERROR_CODE_USR_DOES_NOT_EXIST = 3;
	public static final int ERROR_CODE_TIMEOUT = 1;
	public static final int ERROR_CODE_TEXT_TOO_LONG = 2;


	private String iExceptionServerType = "none";
	private String iExceptionServerMessage = "none";
	
	public ServerException(String exceptionServerType,String exceptionServerMessage){
		// The message puts both values on two lines, as "Type: ..." and then "Message: ...".
		super("Type: "+exceptionServerType+"\nMessage: "+exceptionServerMessage);
		this.iExceptionServerType = exceptionServerType;
		this.iExceptionServerMessage = exceptionServerMessage;
	}

	/**
	 * Returns normally when the response is null or has no ExceptionType key; otherwise it always
	 * throws, using "none" when Message is absent.
	 */
	public static void checkForException(JSONObject jsonResponse) throws ServerException, JSONException {
		if(jsonResponse != null && jsonResponse.has("ExceptionType")){
			String serverExceptionType = jsonResponse.getString("ExceptionType");
			String serverMessage = jsonResponse.has("Message")?jsonResponse.getString("Message") : "none";
			if(serverExceptionType!=null){

				// Substring checks run in fixed order and the first match wins, so a type such as
				// "x.TimeoutException" yields ServerTimeoutException with code 1; types matching
				// none of the four fall through to the base exception.
				if (serverExceptionType.contains(TYPE_TIMEOUT)){
					throw new ServerTimeoutException(serverExceptionType, serverMessage);
				}else if (serverExceptionType.contains(TYPE_TEXT_TOO_LONG)){
					throw new ServerTextTooLongException(serverExceptionType, serverMessage);
				}else if (serverExceptionType.contains(TYPE_USR_DOES_NOT_EXIST)){
					throw new ServerUserDoesNotExistException(serverExceptionType, serverMessage);
				}  else if (serverExceptionType.contains(TYPE_AUTHENTICATION)){
					throw new ServerAuthenticationException(serverExceptionType, serverMessage);
				} 

			}
			throw new ServerException(serverExceptionType, serverMessage);
		}
	}

	public String getExceptionServerType(){
		return iExceptionServerType;
	}

	public String getExceptionServerMessage(){
		return iExceptionServerMessage;
	}

	public int getErrorCode() {
		return ServerException.ERROR_CODE_UKNOWN;
	}
}
