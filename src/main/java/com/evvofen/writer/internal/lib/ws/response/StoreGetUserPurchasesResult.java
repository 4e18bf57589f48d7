/*
 * Reads "purchasedProductIds", a flat JSON array of IDs, into productsIds in array order. Both
 * constructors create the list, so an error result carries an empty, non-null list alongside the
 * StoreResult error fields.
 */
package com.evvofen.writer.internal.lib.ws.response;

import com.evvofen.writer.internal.lib.ws.response.objects.exceptions.ServerHttpException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreGetUserPurchasesResult extends StoreResult {

	public List<String> productsIds;
	
	public StoreGetUserPurchasesResult(ServerHttpException httpExcp) throws ServerHttpException {
		super(httpExcp);
		
		productsIds = new ArrayList<String>();
	}
	
	public StoreGetUserPurchasesResult(String resultString)  throws Throwable {
		super(null);
		
		productsIds = new ArrayList<String>();
		JSONObject jsonObj = new JSONObject(resultString);
		// A missing "purchasedProductIds" key throws JSONException, and an empty array yields an
		// empty list.
		JSONArray jsonArray = jsonObj.getJSONArray("purchasedProductIds");

		for (int i = 0; i < jsonArray.length(); i++)
		{
			String productId = jsonArray.getString(i);
			productsIds.add(productId);
		}
	}

}
