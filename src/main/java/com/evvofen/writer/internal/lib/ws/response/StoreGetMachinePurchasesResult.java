/*
 * Collects product IDs from the "purchases" array of a response. Both constructors start with an
 * empty list, so an error result still has a non-null, empty productsIds.
 */
package com.evvofen.writer.internal.lib.ws.response;

import com.evvofen.writer.internal.lib.ws.response.objects.exceptions.ServerHttpException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreGetMachinePurchasesResult extends StoreResult {

	public List<String> productsIds;
	public StoreGetMachinePurchasesResult(ServerHttpException httpExcp) throws ServerHttpException {
		super(httpExcp);
		productsIds = new ArrayList<String>();
	}
	
	public StoreGetMachinePurchasesResult(String resultString)  throws Throwable {
		super(null);
		productsIds = new ArrayList<String>();
		JSONObject jsonObj = new JSONObject(resultString);
		JSONArray jsonArray = jsonObj.getJSONArray("purchases");

		// Each element must be an object with a productId string; IDs keep the array order and
		// duplicates are kept.
		for (int i = 0; i < jsonArray.length(); i++)
		{
			JSONObject productObj = jsonArray.getJSONObject(i);
			String productId = productObj.getString("productId");
			productsIds.add(productId);
		}
	}
}
