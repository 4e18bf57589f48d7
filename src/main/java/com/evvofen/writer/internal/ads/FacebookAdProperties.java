/*
 * Ad properties that also keep the Facebook NativeAd they came from. FacebookAdsProvider builds
 * them with an empty impression URL list, so the base onSendImpression sends no GET requests for
 * them.
 */
package com.evvofen.writer.internal.ads;

import com.facebook.ads.NativeAd;

import java.util.ArrayList;

public class FacebookAdProperties extends AdProperties
{
	NativeAd nativeAd;

	public FacebookAdProperties(String title, String imageUrl, String callToActionUrl, String bodyText, String adCallForActionText, ArrayList<String> impressionUrlList, String providerType, String domain, NativeAd nativeAd)
	{
		super(title, imageUrl, callToActionUrl, bodyText, adCallForActionText, impressionUrlList, providerType, domain);
		this.nativeAd = nativeAd;
	}
}
