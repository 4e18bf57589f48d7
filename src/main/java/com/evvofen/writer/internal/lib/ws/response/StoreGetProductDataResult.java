/*
 * Reads the two required fields productDataUrl and productDataString from a response object; when
 * built from an exception both stay null and the error details live in StoreResult.
 */
package com.evvofen.writer.internal.lib.ws.response;

import com.evvofen.writer.internal.lib.ws.response.objects.exceptions.ServerHttpException;

import org.json.JSONObject;

public class StoreGetProductDataResult extends StoreResult {

	
	public String productDataUrl;
	
	public String productDataString;
	
	public StoreGetProductDataResult(ServerHttpException httpExcp) throws ServerHttpException {
		super(httpExcp);
	}
	
	public StoreGetProductDataResult(String resultString) throws Throwable {
		super(null);
		
		JSONObject jsonObj = new JSONObject(resultString);
		
		productDataUrl = jsonObj.getString("productDataUrl");
		productDataString = jsonObj.getString("productDataString");
	}

}
