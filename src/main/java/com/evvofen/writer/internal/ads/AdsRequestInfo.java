/*
 * Parameters for an ad request; FacebookAdsProvider reads appPart to pick a placement, numOfAds as
 * the load count, and useBigImage to choose cover versus icon.
 */
package com.evvofen.writer.internal.ads;

public class AdsRequestInfo
{
	String appPart;
	String imageSize;
	boolean useBigImage;
	int numOfAds;

	public AdsRequestInfo(String appPart, String imageSize, boolean useBigImage, int numOfAds)
	{
		this.appPart = appPart;
		this.imageSize = imageSize;
		this.useBigImage = useBigImage;
		this.numOfAds = numOfAds;
	}
}
