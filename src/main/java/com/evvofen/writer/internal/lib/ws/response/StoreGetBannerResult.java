/*
 * Fills a BannerType from a single banner JSON object, or records a server error through
 * StoreResult when built from an exception.
 */
package com.evvofen.writer.internal.lib.ws.response;

import com.evvofen.writer.internal.lib.ws.response.objects.BannerType;
import com.evvofen.writer.internal.lib.ws.response.objects.exceptions.ServerHttpException;

import org.json.JSONObject;

public class StoreGetBannerResult extends StoreResult {

	private final String TAG = "StoreGetBannerResult";
	public BannerType banner = new BannerType();
	
	public StoreGetBannerResult(ServerHttpException httpExcp) throws ServerHttpException {
		super(httpExcp);
	}

	public StoreGetBannerResult(String resultString) throws Throwable {
		super(null);
		
		// All keys read here are required; getString and getBoolean throw JSONException when one
		// is missing.
		JSONObject jsonObj = new JSONObject(resultString);
		banner.bannerText = jsonObj.getString("isDisabled");
		banner.foregroundImageUrl = jsonObj.getString("foregroundImageUrl");
		banner.backgroundImageUrl = jsonObj.getString("backgroundImageUrl");
		banner.isDisabled = jsonObj.getBoolean("isDisabled");
	}

}
