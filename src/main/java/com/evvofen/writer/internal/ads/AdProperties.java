/*
 * Holds the display fields of one ad and reports its impression and click. Ginger ads are parsed
 * from a JSON array by getAdPropertiesFromJsonForGinger, which fills each instance's impression
 * URL list. sendImpression sends a BI event once per instance and then calls onSendImpression,
 * which issues an asynchronous GET for each non-empty impression URL. sendClick sends a BI click
 * on every call and then calls onSendClick. Subclasses can override beenFinished to block both
 * reports, and override the on-hooks to change what follows them.
 */
package com.evvofen.writer.internal.ads;

import android.content.Context;
import android.util.Log;

import com.evvofen.writer.analytics.SplunkAlert;
import com.evvofen.writer.bi.BIEvents;
import com.evvofen.writer.internal.utils.NetworkUtils;
import com.evvofen.writer.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdProperties
{
	private static final String TAG = "AdProperties";
	private static final boolean DBG = false;
	/**
	 * Timeout in milliseconds passed to NetworkUtils.doGetAsync for each impression URL request.
	 */
	private static final int IMPESSION_CALL_TIMEOUT = 5000; //in millis
	/**
	 * Widths must stay in decreasing order, because getAdSizeFromWidthForGinger compares each
	 * width with the one before it by position.
	 */
	static final int[] adImageSizesForGinger = {320, 160, 120};
	public String title;
	public String imageUrl;
	public String callToActionUrl;
	public String bodyText;
	public ArrayList<String> impressionUrlList;
	public String providerType;
	public String domain;
	public String BIadType;
	public String adCallForActionText;
	/**
	 * Set once sendImpression has reported, so later calls return at once.
	 */
	public boolean adImpressionSent;

	{
		// This instance initializer runs before either constructor body. The no-argument
		// constructor relies on it for these defaults and leaves impressionUrlList unset.
		title = "";
		imageUrl = "";
		callToActionUrl = "";
		bodyText = "";
		providerType = "";
		domain = "";
		BIadType = "";
		adCallForActionText = "";
		adImpressionSent = false;
	}

	public AdProperties()
	{
	}

	public AdProperties(String iTitle, String iImageUrl, String iCallToActionUrl, String iBodyText,
						String iAdCallForActionText, ArrayList<String> iImpressionUrlList, String iProviderType, String iDomain)
	{
		title = iTitle;
		imageUrl = iImageUrl;
		callToActionUrl = iCallToActionUrl;
		bodyText = iBodyText;
		impressionUrlList = iImpressionUrlList;
		providerType = iProviderType;
		domain = iDomain;
		adCallForActionText = iAdCallForActionText;
	}

	/**
	 * Parses a JSON array string into one AdProperties per element, each tagged with provider
	 * "Ginger" and BI type "UserIntrest". An empty array gives an empty list. A missing
	 * adCallForActionText key throws JSONException through getString, while other missing keys
	 * become empty strings.
	 */
	public static List<AdProperties> getAdPropertiesFromJsonForGinger(String responseString) throws JSONException
	{
		List<AdProperties> adPropertiesList = new ArrayList<AdProperties>();
		JSONArray jsonAdsArray = new JSONArray(responseString);
		for (int i = 0; i < jsonAdsArray.length(); i++)
		{
			JSONObject jsonObject = jsonAdsArray.getJSONObject(i);
			String adTitle = jsonObject.optString("adTitle", "");
			String adImageUrl = jsonObject.optString("adIcon", "");
			String adCallForActionUrl = jsonObject.optString("adCallForAction", "");
			String adBodyText = jsonObject.optString("adBody", "");
			String adImpressionServerUrl = jsonObject.optString("adImpressionURL");
			String callForActionText = jsonObject.getString("adCallForActionText");
			String impressionUrl = jsonObject.optString("impressionURL");
			// The list always has two entries, the ad server URL and then the impression URL, and
			// either may be empty; onSendImpression skips entries without content.
			ArrayList<String> impressionLinksList = new ArrayList<>();
			impressionLinksList.add(adImpressionServerUrl);
			impressionLinksList.add(impressionUrl);
			String domain = jsonObject.optString("domain", "");
			AdProperties adProperties = new AdProperties(adTitle, adImageUrl, adCallForActionUrl, adBodyText, callForActionText, impressionLinksList, "Ginger", domain);
			adProperties.BIadType = "UserIntrest";
			adPropertiesList.add(adProperties);
		}
		return adPropertiesList;
	}

	/**
	 * Returns "<width>x0" for the smallest listed width that is at least as large as the display
	 * width, capped at the largest. For example, 100 gives "120x0", 150 gives "160x0", and both
	 * 200 and 400 give "320x0".
	 */
	public static String getAdSizeFromWidthForGinger(int phoneDisplayWidth)
	{
		int adWidthSelectedForRequest = adImageSizesForGinger[0];
		int smallestAdSizeFitForPhoneWidth;
		for (int i = 0; i < adImageSizesForGinger.length; i++)
		{
			if (i == 0) //adImageSizesForGinger is in monotonically decreasing
			{
				smallestAdSizeFitForPhoneWidth = adImageSizesForGinger[i];
				if (phoneDisplayWidth > smallestAdSizeFitForPhoneWidth)
				{
					adWidthSelectedForRequest = smallestAdSizeFitForPhoneWidth;
					break;
				}
			}
			if ((i > 0) && (i < adImageSizesForGinger.length))
			{
				smallestAdSizeFitForPhoneWidth = adImageSizesForGinger[i];
				if (phoneDisplayWidth > smallestAdSizeFitForPhoneWidth)
				{
					// The display is wider than this size but not wider than the one before it, so
					// the previous, larger size is chosen.
					adWidthSelectedForRequest = adImageSizesForGinger[i - 1];
					break;
				}
			}
			if (i == adImageSizesForGinger.length - 1)
			{
				smallestAdSizeFitForPhoneWidth = adImageSizesForGinger[i];
				if (phoneDisplayWidth < smallestAdSizeFitForPhoneWidth)
				{
					adWidthSelectedForRequest = smallestAdSizeFitForPhoneWidth;
					break;
				}
			}
		}
		String size = adWidthSelectedForRequest + "x0";
		return size;
	}

	/**
	 * Reports at most once per instance, because the flag is set before the BI event and the URL
	 * calls. A finished ad is logged and reported as a warning and is not marked as sent.
	 */
	public final void sendImpression(String placementName, int positionInFeeds)
	{
		if (adImpressionSent) return;

		if (beenFinished())
		{
			Exception e = new Exception("Warning! Note that sendImpression is triggered for ad that been finished");
			String tag = TAG;
			Log.w(tag, "Warning for Ad type: " + getClass().getSimpleName(), e);
			SplunkAlert.getInstance().reportCaughtException(e, "Just a warning we need to measure. Should not happen a lot.");
			return;
		}

		adImpressionSent = true;
		BIEvents.sendAdImpression(providerType, BIadType, domain, placementName, positionInFeeds);
		onSendImpression();
	}

	/**
	 * Default hook: sends a GET with IMPESSION_CALL_TIMEOUT for each impression URL that has
	 * content. An empty list sends nothing.
	 */
	protected void onSendImpression()
	{
		for (String impressionUrl : impressionUrlList)
		{
			if (Utils.hasContent(impressionUrl))
			{
				NetworkUtils.doGetAsync(impressionUrl, IMPESSION_CALL_TIMEOUT);
			}
		}
	}

	/**
	 * Unlike sendImpression, there is no once-only flag, so every call sends a BI click unless the
	 * ad is finished.
	 */
	public final void sendClick(Context context, String placementName, int positionInFeeds)
	{
		if (beenFinished())
		{
			Exception e = new Exception("Warning! Note that sendClick is triggered for ad that been finished");
			String tag = TAG;
			Log.w(tag, "Warning for Ad type: " + getClass().getSimpleName(), e);
			SplunkAlert.getInstance().reportCaughtException(e, "Just a warning we need to measure. Should not happen a lot.");
			return;
		}

		BIEvents.sendClickOnAd(providerType, BIadType, domain, placementName, positionInFeeds);
		onSendClick();
	}

	protected void onSendClick()
	{

	}

	/**
	 * Always false here; subclasses override it to stop impression and click reports.
	 */
	protected boolean beenFinished()
	{
		return false;
	}

}
