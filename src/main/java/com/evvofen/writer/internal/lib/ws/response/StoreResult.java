/*
 * Base for store responses that turns a ServerHttpException into an error state. A null exception
 * means success, with hasError false and errorCode 0; otherwise the HTTP code and message text are
 * mapped to a numeric errorCode. Codes or messages that are not recognised are rethrown from the
 * constructor, so no result object is created for them.
 */
package com.evvofen.writer.internal.lib.ws.response;

import com.evvofen.writer.internal.lib.ws.response.objects.exceptions.ServerHttpException;

public class StoreResult {

	public boolean hasError = false;
	public ServerHttpException httpException;
	public String serverErrorMessage;
	public int errorCode;

	public StoreResult(ServerHttpException httpExcp) throws ServerHttpException{
		if (httpExcp == null)
			return;
		
		hasError = true;
		httpException = httpExcp;
		
		serverErrorMessage = httpException.getHttpErrorMessage();
		int httpErrorCode = httpException.getHttpErrorCode();
		// Within 404 and 403 the substring checks run in order and the first match wins; for
		// example, a 403 whose message contains "invalidToken" sets errorCode 104, while any 500
		// maps to 102 whatever its message.
		switch (httpErrorCode)
		{
			case 404: // packageNameNotFound/productNotPurchased/productIDNotFound
				if (serverErrorMessage.contains("packageNameNotFound"))
					errorCode = 101;
				else if (serverErrorMessage.contains("productIDNotFound"))
					errorCode = 106;
				else if (serverErrorMessage.contains("productNotPurchased"))
					errorCode = 107;
				else
					// Unknown error message: rethrow to the caller.
					throw httpExcp;
				break;
				
			case 403: // apiVersionNotSupported/invalidToken/productAlreadyPurchasedByUser
				if (serverErrorMessage.contains("apiVersionNotSupported"))
					errorCode = 100;
				else if (serverErrorMessage.contains("invalidToken"))
					errorCode = 104;
				else if (serverErrorMessage.contains("productAlreadyPurchasedByUser"))
					errorCode = 105;
				else
					// Unknown error message: rethrow to the caller.
					throw httpExcp;
				break;
				
			case 500:
				errorCode = 102;
				break;

			default:
				throw httpExcp;
		}

	}
	
	@Override
	public String toString() {
		if (!hasError)
			return "success";
		
		return "errorCode=" + errorCode + ", serverErrorMessage=" + serverErrorMessage;
		
	}
}
