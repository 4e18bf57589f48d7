/*
 * Groups store products by product type: each key of the "applicationProductsByType" object maps
 * to a list of StoreProductEx built from that type's "applicationProducts" array. The error
 * constructor leaves the table empty but non-null, and printProductHash writes each type, its
 * product count and its product IDs to the debug log.
 */
package com.evvofen.writer.internal.lib.ws.response;

import android.util.Log;

import com.evvofen.writer.internal.lib.ws.response.objects.StoreProductEx;
import com.evvofen.writer.internal.lib.ws.response.objects.exceptions.ServerHttpException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreGetProductsResult extends StoreResult {
	
	private final String TAG = "StoreGetProductsResult";

	// Key: store product type => Value: list of StoreProductEx
	public Hashtable<String, List<StoreProductEx>> productsHashtable;
	public StoreGetProductsResult(ServerHttpException httpExcp) throws ServerHttpException {
		super(httpExcp);
		
		productsHashtable = new Hashtable<String, List<StoreProductEx>>();
	}
	
	public StoreGetProductsResult(String resultString)  throws Throwable {
		super(null);
		
		productsHashtable = new Hashtable<String, List<StoreProductEx>>();

		JSONObject jsonObj = new JSONObject(resultString);
		JSONObject productsList = jsonObj.getJSONObject("applicationProductsByType");
		
		// Keys come from a JSON object and are stored in a Hashtable, so neither the parse nor the
		// table keeps any order of types.
		Iterator<String> itKeys = productsList.keys();
		while (itKeys.hasNext()) 
		{
			String key = itKeys.next();
			JSONObject productObj = productsList.getJSONObject(key);
			JSONArray applicationProducts = productObj.getJSONArray("applicationProducts");
			
			// Types with an empty product array are skipped, so every key in the table maps to at
			// least one product.
			if (applicationProducts == null || applicationProducts.length() == 0) 
			{
				continue;
			}
			
			List<StoreProductEx> storeProductItemArray = new ArrayList<StoreProductEx>();
			
			for (int i = 0; i < applicationProducts.length(); i++)
			{
				JSONObject appProduct = applicationProducts.getJSONObject(i);
				// Each product object is parsed by StoreProductEx, and any exception it raises
				// propagates out of this constructor, discarding the partial table.
				StoreProductEx product = new StoreProductEx(appProduct);
				storeProductItemArray.add(product);
			}
			
			productsHashtable.put(key, storeProductItemArray);
		}
		
	}
	
	private void printProductHash() 
	{
		Log.d(TAG, "---------Received Product Hashtable:--------- ");
		Iterator<Map.Entry<String, List<StoreProductEx>>> it = productsHashtable.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, List<StoreProductEx>> thisEntry = it.next();
			Log.d(TAG, "- type: " + thisEntry.getKey());
			Log.d(TAG, "- number of products inside: " + thisEntry.getValue().size());
			for (int i = 0; i < thisEntry.getValue().size(); i++)
			{
				Log.d(TAG, "    -products id: " + thisEntry.getValue().get(i).productId);
			}
				
		}
		
	}
	
	
}
