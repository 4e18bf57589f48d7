/*
 * Extracts the productId of each object in the "purchases" array into productsIds, in array order,
 * keeping duplicates. Both constructors create the list, so callers never see it null; on the
 * error path it stays empty and StoreResult holds the error.
 */
package com.evvofen.writer.internal.lib.ws.response;

import com.evvofen.writer.internal.lib.ws.response.objects.exceptions.ServerHttpException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreGetPurchasesResult extends StoreResult {

	public List<String> productsIds;
	
	public StoreGetPurchasesResult(ServerHttpException httpExcp) throws ServerHttpException {
		super(httpExcp);
		
		productsIds = new ArrayList<String>();
	}
	
	public StoreGetPurchasesResult(String resultString)  throws Throwable {
		super(null);
		
		productsIds = new ArrayList<String>();
		JSONObject jsonObj = new JSONObject(resultString);
		JSONArray jsonArray = jsonObj.getJSONArray("purchases");

		for (int i = 0; i < jsonArray.length(); i++)
		{
			JSONObject productObj = jsonArray.getJSONObject(i);
			String productId = productObj.getString("productId");
			productsIds.add(productId);
		}
	}
}
