/*
 * Loads a batch of Facebook native ads and delivers them together. getAds resets the shared list
 * and starts one NativeAd load per requested ad. Each load callback marks its entry as loaded, and
 * also as failed on error. Once every entry is loaded, onFinishLoadingAds turns the successful
 * ones into FacebookAdProperties, numbers them from the start index, attaches touch listeners, and
 * calls onAdLoaded once. Each getAds call overwrites the listener, request and counter, so a new
 * batch replaces the previous one.
 */
package com.evvofen.writer.internal.ads;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.evvofen.writer.bi.BIEvents;

import java.util.ArrayList;

public class FacebookAdsProvider
{
	private static final String TAG = "FacebookAdsProvider";
	private static final boolean DBG = false;
	public static final String PLACEMENT_ID_THEMES_AND_STORE = "YOUR_FACEBOOK_PLACEMENT_ID_THEMES_AND_STORE";
	public static final String PLACEMENT_ID_FEEDS = "YOUR_FACEBOOK_PLACEMENT_ID_FEEDS";
	public static final String PLACEMENT_ID_GAMES = "YOUR_FACEBOOK_PLACEMENT_ID_GAMES";
	public static final String PLACEMENT_ID_MINI_BROWSER = "YOUR_FACEBOOK_PLACEMENT_ID_MINI_BROWSER";
	public static final String PLACEMENT_ID_GAMES_ON_RESTART = "YOUR_FACEBOOK_PLACEMENT_ID_GAMES_ON_RESTART";
	public static final String PLACEMENT_ID_LINKS_PANEL = "YOUR_FACEBOOK_PLACEMENT_ID_LINKS_PANEL";
	public static final String PLACEMENT_ID_ADS_WINDOW = "YOUR_FACEBOOK_PLACEMENT_ID_ADS_WINDOW";
	public static final String PLACEMENT_ID_KEYBOARD_SETTINGS_PANEL_BANNER = "YOUR_FACEBOOK_PLACEMENT_ID_KEYBOARD_SETTINGS_PANEL_BANNER";
	public static final String PLACEMENT_ID_TRANSLATE_PAGE_BANNER = "YOUR_FACEBOOK_PLACEMENT_ID_TRANSLATE_PAGE_BANNER";
	public static final String PLACEMENT_ID_KEYBOARD_THEMES_PANEL_BANNER = "YOUR_FACEBOOK_PLACEMENT_ID_KEYBOARD_THEMES_PANEL_BANNER";
	public static final String PLACEMENT_ID_INTERSTITAL_THEME_SCREEN = "YOUR_FACEBOOK_PLACEMENT_ID_INTERSTITAL_THEME_SCREEN";
	private final ArrayList<FacebookAd> nativeAdsList = new ArrayList<>();
	private final Context iContext;
	AdsRequestInfo iAdsRequestInfo;
	AdProviderListener iAdProviderListener;
	/**
	 * Next index given to a successful ad; getAds resets it and onFinishLoadingAds advances it.
	 */
	int iAdCountIndex = 1;

	public FacebookAdsProvider(Context context)
	{
		this.iContext = context;
	}

	public void getAds(final AdsRequestInfo adsRequestInfo, final AdProviderListener adProviderListener, int adCountIndex)
	{
		this.iAdProviderListener = adProviderListener;
		this.iAdsRequestInfo = adsRequestInfo;
		// Clearing drops the entries of any earlier batch, so their callbacks match no entry. With
		// numOfAds 0, the list stays empty, no load starts, and the listener is never called.
		nativeAdsList.clear();
		iAdCountIndex = adCountIndex;
		int numOfAds = adsRequestInfo.numOfAds;
		for (int i = 0; i < numOfAds; i++)
		{
			NativeAd nativeAd = getAd(iContext, adsRequestInfo, adProviderListener);
			nativeAdsList.add(new FacebookAd(nativeAd));
		}
	}

	/**
	 * Starts an asynchronous load for the placement mapped from appPart and returns the NativeAd
	 * at once; the result arrives later through the listener built here.
	 */
	public NativeAd getAd(final Context context, final AdsRequestInfo adsRequestInfo, final AdProviderListener adProviderListener)
	{
		final String placementId = getPlacementIdForAppPart(adsRequestInfo.appPart);
		final NativeAd nativeAd = new NativeAd(context, placementId);
		final long startTime = System.currentTimeMillis();
		NativeAdListener nativeAdListener = new NativeAdListener()
		{
			@Override
			public void onMediaDownloaded(Ad ad)
			{

			}

			@Override
			public void onError(Ad ad, AdError adError)
			{
				// An error also marks the entry as finished, so a failed ad does not hold back the
				// batch.
				setAdError(ad);
				checkForAllAdsLoaded();
			}

			@Override
			public void onAdLoaded(Ad ad)
			{
				// Success callbacks for any other ad object are ignored.
				if (ad != nativeAd) return;
				setAdSuccess(ad);
				checkForAllAdsLoaded();
			}

			@Override
			public void onAdClicked(Ad ad)
			{
			}

			@Override
			public void onLoggingImpression(Ad ad)
			{
				// Ad impression logged callback
			}
		};
		nativeAd.loadAd(nativeAd.buildLoadAdConfig().withAdListener(nativeAdListener).build());
		return nativeAd;
	}

	private void setAdError(Ad ad)
	{
		if (!(ad instanceof NativeAd)) return;
		NativeAd nativeAd = (NativeAd) ad;
		for (FacebookAd facebookAd : nativeAdsList)
		{
			if (facebookAd.nativeAd != nativeAd) continue;
			facebookAd.loaded = true;
			facebookAd.failed = true;
		}
	}

	private void setAdSuccess(Ad ad)
	{
		if (!(ad instanceof NativeAd)) return;
		NativeAd nativeAd = (NativeAd) ad;
		for (FacebookAd facebookAd : nativeAdsList)
		{
			if (facebookAd.nativeAd != nativeAd) continue;
			facebookAd.loaded = true;
		}
	}

	/**
	 * Delivery happens only after every entry has either loaded or failed; the first unfinished
	 * entry ends the check.
	 */
	private void checkForAllAdsLoaded()
	{
		for (FacebookAd facebookAd : nativeAdsList)
		{
			if (facebookAd.loaded == false) return;
		}
		onFinishLoadingAds();
	}

	private void onFinishLoadingAds()
	{
		// If every ad failed, the listener still gets onAdLoaded with an empty list.
		ArrayList<AdProperties> adPropertiesList = new ArrayList<>();
		for (final FacebookAd facebookAd : nativeAdsList)
		{
			if (facebookAd.failed) continue;
			// Indexes run consecutively over successful ads only. With a start index of 3 and the
			// second of three ads failed, the other two get 3 and 4 and the counter ends at 5.
			final int i = iAdCountIndex++;
			setOnClickListener(facebookAd.nativeAd, i);

			String facebookAdTitle = facebookAd.nativeAd.getAdvertiserName();
			String facebookAdBodyText = facebookAd.nativeAd.getAdBodyText();
			String facebookAdCallToActionText = facebookAd.nativeAd.getAdCallToAction();
			// With useBigImage the cover image supplies the image URL; otherwise the icon does.
			NativeAd.Image nativeAdImage = iAdsRequestInfo.useBigImage ? facebookAd.nativeAd.getAdCoverImage() : facebookAd.nativeAd.getAdIcon();
			String facebookAdImageUrl = nativeAdImage.getUrl();
			// No click URL, impression URLs or domain are set, and the provider is "Facebook".
			FacebookAdProperties facebookAdProperties = new FacebookAdProperties(facebookAdTitle, facebookAdImageUrl, "", facebookAdBodyText, facebookAdCallToActionText, new ArrayList<String>(), "Facebook", "", facebookAd.nativeAd);
			adPropertiesList.add(facebookAdProperties);
		}
		iAdProviderListener.onAdLoaded(adPropertiesList);
	}

	/**
	 * Maps an app part name to a placement id; any other name returns null.
	 */
	private static String getPlacementIdForAppPart(String appPartName)
	{
		if (appPartName.equals("FEEDS_LIST"))
		{
			return PLACEMENT_ID_FEEDS;
		}
		else if (appPartName.equals("THEMES_AND_STORE"))
		{
			return PLACEMENT_ID_THEMES_AND_STORE;
		}
		else if (appPartName.equals("GAMES"))
		{
			return PLACEMENT_ID_GAMES;
		}
		else if (appPartName.equals("FEED_MINI_BROWSER"))
		{
			return PLACEMENT_ID_MINI_BROWSER;
		}
		else if (appPartName.equals("GAMES_ON_RESTART"))
		{
			return PLACEMENT_ID_GAMES_ON_RESTART;
		}
		else if (appPartName.equals("LINKS"))
		{
			return PLACEMENT_ID_LINKS_PANEL;
		}
		else if (appPartName.equals("ADS_WINDOW"))
		{
			return PLACEMENT_ID_ADS_WINDOW;
		}
		return null;
	}

	private void setOnClickListener(final NativeAd nativeAd, final int index)
	{
		// Runs for each touch event it receives: it unregisters the view, logs a BI click with the
		// app part and index, and notifies the listener. Returning false leaves the event
		// unconsumed.
		nativeAd.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				nativeAd.unregisterView();
				BIEvents.sendClickOnAd("Facebook", "", "", iAdsRequestInfo.appPart, index);
				iAdProviderListener.onAdClicked(index);
				return false;
			}
		});
	}

	/**
	 * Tracks one load: loaded means it finished either way, and failed marks an error.
	 */
	private class FacebookAd
	{
		NativeAd nativeAd;
		boolean loaded = false;
		boolean failed = false;

		public FacebookAd(NativeAd nativeAd)
		{
			this.nativeAd = nativeAd;
		}
	}
}
