/*
 * Splits one combined store response into three typed results: product information, purchase
 * information and the first banner. Each part is cut out of the raw JSON as its own string and
 * handed to the matching result's string constructor. The error constructor defers to StoreResult
 * and leaves all three parts null.
 */
package com.evvofen.writer.internal.lib.ws.response;

import com.evvofen.writer.internal.lib.ws.response.objects.exceptions.ServerHttpException;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreDataResult extends StoreResult {

	private final String TAG = "StoreDataResult";
	private StoreGetProductsResult getProductResult;
	private StoreGetPurchasesResult getPurchasesResult;
	private StoreGetBannerResult getBannerResult;

	public StoreDataResult(ServerHttpException httpExcp) throws ServerHttpException {
		super(httpExcp);
	}
	
	/**
	 * Parses resultString once per part, in the order products, purchases, banner; any missing key
	 * or parse failure propagates, and no object is returned.
	 */
	public StoreDataResult(String resultString)  throws Throwable {
		super(null);
		
		String productStr = getGetProductsResultJson(resultString);
		getProductResult = new StoreGetProductsResult(productStr);
		
		String purchasesStr = getGetPurchasesJson(resultString);
		getPurchasesResult = new StoreGetPurchasesResult(purchasesStr);
		
		String bannerStr = getGetBannerJson(resultString);
		getBannerResult = new StoreGetBannerResult(bannerStr);
	}

	public String getGetProductsResultJson(String jsonResponse) throws Throwable
	{
		JSONObject jsonObj = new JSONObject(jsonResponse);
		jsonObj = jsonObj.getJSONObject("userProductInformation");
		jsonObj = jsonObj.getJSONObject("productInformation");
		return jsonObj.toString();
	}
	
	public String getGetPurchasesJson(String jsonResponse) throws Throwable
	{
		JSONObject jsonObj = new JSONObject(jsonResponse);
		jsonObj = jsonObj.getJSONObject("userProductInformation");
		jsonObj = jsonObj.getJSONObject("purchaseInformation");
		return jsonObj.toString();
	}
	
	public String getGetBannerJson(String jsonResponse) throws Throwable
	{
		JSONObject jsonObj = new JSONObject(jsonResponse);
		jsonObj = jsonObj.getJSONObject("bannerInformation");
		JSONArray jsonArray = jsonObj.getJSONArray("banners");
		// Only the first banner is kept, and an empty banners array makes getJSONObject(0) throw
		// JSONException.
		jsonObj = jsonArray.getJSONObject(0);
		return jsonObj.toString();
	}
	
	public StoreGetProductsResult getGetProductResult()
	{
		return getProductResult;
	}
	
	public StoreGetPurchasesResult getGetPurchasesResult() 
	{
		return getPurchasesResult;
	}
	
	public StoreGetBannerResult getGetBannerResult()
	{
		return getBannerResult;
	}
	
}
