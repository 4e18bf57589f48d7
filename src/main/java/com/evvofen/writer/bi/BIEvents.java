/*
 * Builds analytics events as string maps and hands them to BI, with some events also going to
 * GingerAnalytics, AppsFlyerEvents or the user usage data. A typical sender gets a fresh map from
 * createParams, fills fixed keys from its arguments, and calls sendEvent or sendEventImmediately
 * inside a catch of Throwable. A failed event is therefore only logged and never reaches the
 * caller. Static fields carry state between calls: one-shot values that a setter stores and the
 * next send clears, countdowns that report only a fraction of calls, and per-language swipe and
 * writing counters that onKeyboardUsage flushes on hourly, daily and four-hour schedules.
 */
package com.evvofen.writer.bi;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.facebook.FacebookSdk;
import com.evvofen.writer.analytics.AppsFlyerEvents;
import com.evvofen.writer.analytics.GingerAnalytics;
import com.evvofen.writer.billing.PurchasesManager;
import com.evvofen.writer.internal.Definitions;
import com.evvofen.writer.internal.controller.AdvertisingID;
import com.evvofen.writer.internal.controller.AppController;
import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.internal.controller.keyboard.KeyboardController;
import com.evvofen.writer.internal.lib.ws.response.objects.StoreProductEx;
import com.evvofen.writer.internal.utils.NetworkUtils;
import com.evvofen.writer.internal.utils.PackageInstallInfo;
import com.evvofen.writer.internal.utils.Utils;
import com.evvofen.writer.internal.utils.ViewUtils;

import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BIEvents {

	private static final boolean DBG = false;

	/**
	 * These are the values a countdown is reset to after a report. A counter that holds 1 reports
	 * the current call. The next 9 calls (or 4) each decrement it until it is back at 1, and the
	 * call after them reports again.
	 */
	private static final int DROP_RATIO_10 = 10; // report one event out of 10
	private static final int DROP_RATIO_5 = 5; // report one event out of 5

	/**
	 * Millisecond durations held as long. INVERVAL_1_HOUR is 3,600,000 and INVERVAL_24_HOURS is
	 * 86,400,000; these two are the gates onKeyboardUsage compares against.
	 */
	private static final long INVERVAL_30_SECONDS = 1000l * 30;
	private static final long INVERVAL_5_SECONDS = 1000l * 5;
	private static final long INVERVAL_1_HOUR = 1000l * 60 * 60;
	private static final long INVERVAL_24_HOURS = 1000l * 60 * 60 * 24;
	protected static final String TAG = "BIEvents";

	/**
	 * The constant's name, obtained through toString, is sent as the Provider parameter of the
	 * push events. Renaming a constant therefore changes the reported value.
	 */
	public enum PushProvider {batch, local}

	/**
	 * These countdowns drive the sampled events. Starting at 1 means the first such call in a
	 * process is always reported.
	 */
	private static int counterAutoReplaceCancellation = 1;
	private static int counterEmojiSelected = 1;
	private static int counterPredictedWordChoice = 1;
	/**
	 * Set to false after the first launchFirstKeyboardOpenEvent pass that completes, so the Pref
	 * lookup runs once per process.
	 */
	private static boolean firstKeyboardOpen = true;

    /**
     * The feature we entered the Access
     * Store from.
     */
    public static final String enteredFromHub = "KeyboardMenu";
    /**
     * Location values for AccessThemeStore. NavMenu is also the default that
     * launchAccessThemeStore restores after each use.
     */
    public static final String enteredFromNav = "NavMenu";
    public static final String enteredFromPush = "PushNotification";
    /**
     * Marker that addCampaignInfo looks for inside an AppToolsUsage source. When found, it also
     * replaces that whole source.
     */
    private static final String promotedThemeString = "PromotedTheme";
    /**
     * Pending origin for the no-argument launchAccessThemeStore. setAccessStoreFrom sets it, and
     * it is reset to NavMenu after each report.
     */
    private static String iEnteredFrom = enteredFromNav;

    //location of the tool click. used for the TextCopy event
    private static String mClickLocation = "unknown";
    /**
     * Pending tool for the no-argument sendCopyEvent. It starts empty, so a copy reported before
     * any setCopyTool goes out with an empty Tool. After a report it is null, and further calls
     * send nothing until it is set again.
     */
    private static String mCopyTool = "";

    /**
     * Only stores the location; nothing is sent until sendCopyEvent() runs.
     */
    public static void setClickLocation(String clickLocation){
        mClickLocation = clickLocation;
    }

    public static void setCopyTool(String tool){
        mCopyTool = tool;
    }

    /**
     * Reports a copy using the pending location and tool, then clears both, so each setCopyTool
     * yields at most one TextCopy event. A null tool means nothing is pending and nothing is sent.
     * A null location falls back to contextMenu, which is what every report after the first uses
     * unless setClickLocation is called again.
     */
    public static void sendCopyEvent(){
        if(mCopyTool == null){
            return;
        }
        if(mClickLocation == null){
            //if location is unknown
            mClickLocation = "contextMenu";
        }
        sendCopyEvent(mClickLocation, mCopyTool);
        mClickLocation = null;
        mCopyTool = null;
    }

	/**
	 * Each call gets its own map from createParams. Any Throwable from building or sending is
	 * logged and swallowed.
	 */
	public static void sendCopyEvent(String location, String tool) {
		try {
			ArrayMap<String, String> params = createParams();
            params.put("location", location);
            params.put("Tool", tool);
			BI.getInstance().sendEvent("TextCopy", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for TextCopy !", e);
		}
	}

    /**
     * Same keys as TextCopy plus the receiving app, sent under the QuickReplace event name.
     */
    public static void sendQuickReplace(String location, String tool, String destinationApp) {
        try {
            ArrayMap<String, String> params = createParams();
            params.put("location", location);
            params.put("Tool", tool);
            params.put("DestinationApp", destinationApp);
            BI.getInstance().sendEvent("QuickReplace", "1.0", params);
        } catch (Throwable e) {
            Log.e(TAG, "Unable to generate BI event for TextCopy !", e);
        }
    }

    /**
     * The caller chooses the event name. The GingerAnalytics call sits outside the try, so it runs
     * even when the BI event fails, and an exception from it reaches the caller.
     */
    public static void sendAppTextExport(String application, String eventName) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("application", application);
			BI.getInstance().sendEvent(eventName, "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for " + eventName + "!", e);
		}

        GingerAnalytics.getInstance().sendEvent("Usage", "AppShareText", "", null);
	}

	/**
	 * trigger is the feature usage count with Actions appended, so a count of 12 reads 12Actions.
	 * counter is the stored popup counter converted to text.
	 */
	public static void sendTellAFriendPopup(String userClicked) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("trigger",Pref.getPref().getFeatureUsageCount()+ "Actions");
			params.put("userClicked", userClicked);
			params.put("counter", Pref.getPref().getTellAFriendPopupCounter() + "");
			BI.getInstance().sendEvent("TellAFriendPopup", "2.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for TellAFriendPopup !", e);
		}
	}

	public static void sendTellAFriendRequest(String destinationApp, boolean fromPopup, String location) {
		// Forwards with a null campaign id, so no CampaignId key is sent.
		sendTellAFriendRequest(destinationApp, fromPopup, location, null);
	}

	/**
	 * Only popup-driven requests carry location and trigger. CampaignId is added only when it is
	 * non-empty.
	 */
	public static void sendTellAFriendRequest(String destinationApp, boolean fromPopup, String location, String campaignId) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("DestinationApp", destinationApp);
			if (fromPopup) {
				params.put("location", location);
				params.put("trigger", Pref.getPref().getFeatureUsageCount()+ "Actions");
			}
			if (!Utils.isEmpty(campaignId))
				params.put("CampaignId", campaignId);
			BI.getInstance().sendEvent("TellAFriendRequest", "2.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for TellAFriendRequest !", e);
		}
	}
	public static void sendTellAFriendRequest(String destinationApp, boolean fromPopup) {
		// The fixed location TellAFriendPopup reaches the event only when fromPopup is true,
		// because the four-argument method drops location otherwise.
		sendTellAFriendRequest(destinationApp, fromPopup, "TellAFriendPopup");
	}

	/**
	 * GingerAnalytics is notified after the BI attempt and independently of it, outside the try.
	 */
	public static void sendAddToFavorite(String location) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("type", "AddToFavorite");
			params.put("location", location);
			BI.getInstance().sendEvent("AddToFavorite", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for AddToFavorite !", e);
		}
        GingerAnalytics.getInstance().sendEvent("Usage", "AddedToFavourite", "", null);
	}

    /**
     * One-shot override for the next AppToolsUsage location. sendAppToolsUsage reads it and clears
     * it.
     */
    private static String mAppToolUsageLocation;


    /**
     * Resolves the location in two steps. First addCampaignInfo normalises source and may add a
     * campaign key; then a pending mAppToolUsageLocation replaces the result and is cleared.
     * Example: source PromotedTheme+Spring with no override sends campaign Spring and location
     * PromotedTheme. With the override set to Editor, campaign is still Spring but location
     * becomes Editor. A null source throws inside addCampaignInfo, the event is dropped, and the
     * override stays set.
     */
    public static void sendAppToolsUsage(String tool, String source) {
		try {
			ArrayMap<String, String> params = createParams();
            params.put("tool", tool);
            String fixedSource = addCampaignInfo(params, source);
            if(mAppToolUsageLocation != null){
                fixedSource = mAppToolUsageLocation;
                mAppToolUsageLocation = null;
            }
            if (fixedSource != null)
                params.put("location", fixedSource);
            BI.getInstance().sendEvent("AppToolsUsage", "1.0", params);
		} catch (Throwable e) {
            Log.e(TAG, "Unable to generate BI event for AppToolsUsage Editor !", e);
		}
	}

    /**
     * Writes into params in place and splits on a literal plus sign. Only an exact two-part split
     * yields a campaign, so PromotedTheme alone or A+PromotedTheme+B adds none. Any source
     * containing the marker is still returned as just PromotedTheme, while other sources pass
     * through unchanged.
     */
    private static String addCampaignInfo(Map<String, String> params, String source) {
        if(source.contains(promotedThemeString)){
            String[] split = source.split("\\+");
            if(split.length == 2){
                params.put("campaign", split[1]);
            }
			source = promotedThemeString;
        }
        return source;
    }

    public static String getAppToolUsageLocation() {
        return mAppToolUsageLocation;
    }

    /**
     * Sets the override that the next sendAppToolsUsage reads once. The getter above only reads it
     * and does not clear it.
     */
    public static void setAppToolUsageLocation(String appToolUsageLocation) {
        mAppToolUsageLocation = appToolUsageLocation;
    }

    public static void sendOpenLandscapeMenu() {
		try {
			// Sends a null parameter map instead of one from createParams.
			BI.getInstance().sendEvent("OpenLandscapeMenu", "1.0", null);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for sendOpenLandscapeMenu !", e);
		}
	}

	/**
	 * The open and close events for the upgrade popup use the same msg_id and msg_type values.
	 * Only the close, sent as MessageCloseEvent, adds a trigger.
	 */
	public static void sendShowUpgradePopup() {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("msg_id", "UpgradePopup");
			params.put("msg_type", "UpgradePopup");
			BI.getInstance().sendEvent("MessageOpenEvent", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for sendShowUpgradePopup !", e);
		}
	}

    public static void sendCloseUpgradePopupWithTrigger(String trigger) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("msg_id", "UpgradePopup");
			params.put("msg_type", "UpgradePopup");
			params.put("trigger", trigger);
			BI.getInstance().sendEvent("MessageCloseEvent", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for sendShowUpgradePopup !", e);
		}
	}

	public static void sendAppClose() {
		try {
			ArrayMap<String, String> params = createParams();
			// Both values come from BI's own state. A null usage time makes toString throw, which
			// is caught and drops the event.
			params.put("previousTool", BI.getInstance().getiRecentAppToolUsed());
			params.put("PreviousToolUsageTime", BI.getInstance().getiPreviousToolUsageTime().toString());
			BI.getInstance().sendEvent("AppCloseEvent", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for AppCloseEvent !", e);
		}
	}

	public static void sendTextToSpeech(String location) {
 		   try {
			   ArrayMap<String, String> params = createParams();
			   params.put("location", location);
			   BI.getInstance().sendEvent("TextToSpeech", "1.0", params);
		   } catch (Throwable e) {
			   Log.e(TAG, "Unable to generate BI event for TextToSpeech !", e);
		   }
        GingerAnalytics.getInstance().sendEvent("Usage", "ClickedTextToSpeech", "", null);
	}

	public static void sendWordPredictionSettings(String button, boolean selected) {
		try {
			ArrayMap<String, String> params = createParams();
			// selected becomes On or Off under State.
			params.put("State", selected ? "On" : "Off");
			params.put("button", button);
			BI.getInstance().sendEvent("WordPredictionSettings", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for WordPredictionSettings !", e);
		}
	}

	public static void sendRateUsPopup(String userClicked) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("trigger",Pref.getPref().getFeatureUsageCount()+ "Actions");
			params.put("userClicked", userClicked);
			BI.getInstance().sendEvent("RateUsPopup", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for RateUsPopup !", e);
		}
	}
	/**
	 * Unlike the other overload, this one omits trigger and sends the rating as decimal text under
	 * InternalRating.
	 */
	public static void sendRateUsPopup(String userClicked,int rating) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("userClicked", userClicked);
			params.put("InternalRating", String.valueOf(rating));
			BI.getInstance().sendEvent("RateUsPopup", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for RateUsPopup !", e);
		}
	}

	public static void sendAccessGrammarCorrections(int errorNum, String resource) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("errorNum", (errorNum + ""));
			params.put("location", resource);
			BI.getInstance().sendEvent("AccessGrammarCorrections", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for accessGrammarCorrections", e);
		}
	}

	//
	// Push Notification Events
	//
	public static void sendOpenPushNotification(PushProvider provider, String url, String campaignName) {
		// A null url becomes an empty string. NotificationType and CampaignId are always sent
		// empty here. A null provider throws on toString and drops the event.
		try {
            if(url == null){
                url = "";
            }
			ArrayMap<String, String> params = createParams();
			params.put("NotificationType", "");
			params.put("Provider", provider.toString());
			params.put("CampaignId", "");
			params.put("CampaignName", campaignName);
			params.put("Url", url);

			BI.getInstance().sendEvent("OpenPushNotification", "1.0", params);
		} catch (Throwable e) {
            Log.e("", "Unable to generate BI event for OpenPushNotification !", e);
		}
	}

	public static void sendPushReceived(PushProvider provider, String campaignName) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("NotificationType", "");
			params.put("Provider", provider.toString());
			params.put("CampaignId", "");
			params.put("CampaignName", campaignName);

			BI.getInstance().sendEvent("PushReceived", "1.0", params);
		} catch (Throwable e) {
            Log.e("", "Unable to generate BI event for PushReceived !", e);
		}

		// This runs outside the try and after the BI attempt, so the usage-data dispatch happens
		// even when BI fails, and its own exceptions reach the caller.
		AppController.getInstance().getUserUsageData().pushReceived.addTag(campaignName).dispatchEvent();
	}

	/**
	 * Sampled one in ten through counterPredictedWordChoice; calls that do not report only
	 * decrement the counter, and their details are not kept. The Prediction text is sent only when
	 * the word came from the personal vocabulary and has content, otherwise as an empty string. If
	 * sending throws, the counter stays at 1 and the next call tries again.
	 */
	public static void sendPredictedWordChoice(String app, String keyboardType, int wordLength, int chosenWordLength, int chosenWordRank,
			boolean onTheFly, String suggestionType, boolean autoReplaced, String prediction, boolean isPersonalVocabulary, boolean isEmoji) {
		if (counterPredictedWordChoice == 1) {
			try {
				ArrayMap<String, String> params = createParams();
				params.put("originalWordLength", wordLength + "");
				params.put("chosenWordLength", chosenWordLength + "");
				params.put("chosenWordRank", chosenWordRank + "");
				params.put("onTheFly", onTheFly + "");
				params.put("KeyboardType", keyboardType);
				params.put("Application", app);
				params.put("SuggestionType", suggestionType);
				params.put("AutoReplaced", autoReplaced + "");
				params.put("FromPersonalVocabulary", isPersonalVocabulary + "");
				params.put("IsEmoji", String.valueOf(isEmoji));
				params.put("Prediction", (!isPersonalVocabulary || !Utils.hasContent(prediction)) ? "" : prediction);

				BI.getInstance().sendEvent("PredictedWordChoice", "1.0", params);
				counterPredictedWordChoice = DROP_RATIO_10;
			} catch (Throwable e) {
				Log.e(TAG, "Unable to generate BI event for predictedWordChoice", e);
			}
		} else {
			counterPredictedWordChoice--;
		}
	}
	
	/**
	 * Use this method before launching the Access
	 * Store so the correct origin is set.
	 * @param from the origin to report
	 */
	public static void setAccessStoreFrom(final String from) {
		iEnteredFrom = from;
	}

    public static void launchAccessThemeStore() {
        // Consumes the pending origin, falling back to NavMenu when it is null. After reporting,
        // the origin is reset to NavMenu, so a later launch without setAccessStoreFrom reports
        // NavMenu.
        if (iEnteredFrom == null)
            iEnteredFrom = enteredFromNav;
        launchAccessThemeStore(iEnteredFrom);
        iEnteredFrom = enteredFromNav;
    }
    
    public static void launchAccessThemeStore(String from) {
		try {

			ArrayMap<String, String> params = createParams();
			params.put("location", from);
			BI.getInstance().sendEvent("AccessThemeStore", "1.0", params);
			// AppsFlyerEvents is called only when the BI send returns without throwing.
			AppsFlyerEvents.sendAccessThemeStore();
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for AccessThemeStore", e);
		}
	}
    
    public static void launchThemeDownloadInitiated(StoreProductEx storeProduct) {
		try {
			
			ArrayMap<String, String> params = createParams();
			params.put("ThemeID", storeProduct.productId);
			params.put("ThemeName", storeProduct.productTitle);
			// ThemeType is chosen in order. A hidden reward reports Reward; otherwise
			// unlockOnShareApp reports Promoted; otherwise isFree picks Free or Premium. A free
			// theme that unlocks on share is therefore Promoted, and a null product throws and
			// drops the event.
			String themetype = storeProduct.isFree ? "Free" : "Premium";
			String genericType = storeProduct.unlockOnShareApp ? "Promoted" : themetype;
			params.put("ThemeType", storeProduct.isHiddenReward() ? "Reward" : genericType);
			String packType = storeProduct.isPack() ? "Pack" : "Theme";
			params.put("SingleThemeOrPack", packType);
			BI.getInstance().sendEvent("ThemeDownloadInitiated", "1.0", params);
			
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for ThemeDownloadInitiated", e);
		}
	}
    
    public static void launchSetTheme(String themeName, String themeId) {
    	// Uses Ginger as the theme source.
    	launchSetTheme(themeName, themeId, "Ginger");
	}
	public static void launchSetTheme(String themeName, String themeId, String themeSource) {
		try {

			ArrayMap<String, String> params = createParams();
			params.put("ThemeID", themeId);
			params.put("ThemeName", themeName);
			params.put("ThemeSource", themeSource);
			BI.getInstance().sendEvent("SetTheme", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for SetTheme", e);
		}
	}
	public static void sendSetThemeFailure(String themeSource, String themeName, Context context) {

		try {

			ArrayMap<String, String> params = createParams();
			params.put("ThemeSource", themeSource);
			params.put("ThemeName", themeName);
			// Goes through BI.getInstance(context) rather than the no-argument getInstance that
			// most senders here use.
			BI.getInstance(context).sendEvent("SetThemeFailure ", "1.0", params);
			
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for SetThemeFailure ", e);
		}
	}
	public static void sendExternalThemeRequest(String themeSource, boolean isGingerInstalled, Context context) {

		try {
			ArrayMap<String, String> params = createParams();
			params.put("ThemeSource", themeSource);
			// The flag becomes Installed or NotInstalled under GingerState.
			params.put("GingerState", isGingerInstalled ? "Installed" : "NotInstalled");
			BI.getInstance(context).sendEvent("ExternalThemeRequest", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for ExternalThemeRequest ", e);
		}
	}

	public static void sendSkipRegistration(boolean isSkipSuccess) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("SkipSuccess", String.valueOf(isSkipSuccess));
			// SkipSuccess is sent as true or false text through sendEventImmediately.
			BI.getInstance().sendEventImmediately("SkipRegistration", "1.0", params);

		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for SkipRegistration", e);
		}
	}

	/**
	 * Uses the same one-in-ten countdown as sendPredictedWordChoice, on its own counter. A failed
	 * send leaves the counter at 1, so the next cancellation is tried again.
	 */
	public static void autoReplaceCancellation(String OriginalWord, String takenWord, String suggestionType, String keyboardType, boolean isPersonal) {
		if (counterAutoReplaceCancellation == 1) {
			try {
				ArrayMap<String, String> params = createParams();
				params.put("OriginalWord", OriginalWord);
				params.put("CancelledReplacementWord", takenWord);
				params.put("SuggestionType", suggestionType);
				params.put("KeyboardType", keyboardType);
				params.put("FromPersonalVocabulary", String.valueOf(isPersonal));
				
				BI.getInstance().sendEvent("AutoReplaceCancellation", "1.0", params);
				counterAutoReplaceCancellation = DROP_RATIO_10;
			} catch (Throwable e) {
				Log.e(TAG, "Unable to generate BI event for AutoReplaceCancellation", e);
			}
		} else {
			counterAutoReplaceCancellation--;
		}
	}

	public static void sendShareThemeReport(String themeName, String themeId, String packageName, String tabName, String packType, boolean fromInAppEditor) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("ThemeName", themeName);
			params.put("ThemeID", themeId);
			params.put("DestinationApp", packageName);
			params.put("location", tabName);
			params.put("SingleThemeOrPack", packType);
			// DoesThemeExist carries the fromInAppEditor flag as true or false text.
			params.put("DoesThemeExist", fromInAppEditor + "");
			BI.getInstance().sendEvent("ThemeShare", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for ThemeShare", e);
		}
	}

	/**
	 * Only the destination app and tab are sent; themeName and themeId are not put into the map.
	 */
	public static void sendShareCustomThemeReport(String themeName, String themeId, String packageName, String tabName) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("DestinationApp", packageName);
			params.put("location", tabName);
			BI.getInstance().sendEvent("CustomThemeShare", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for CustomThemeShare", e);
		}
	}

	public static void KeytapVibrationDuration(int milliseconds) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("Duration", String.valueOf(milliseconds));
			BI.getInstance().sendEvent("KeytapVibrationDuration", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for KeytapVibrationDuration", e);
		}
	}
	
	/**
	 * The Pref check runs on the first call per process only, whatever it returns. The event is
	 * sent only when Pref reports a first keyboard open. There is no try/catch here, so an
	 * exception reaches the caller of onKeyboardUsage and leaves firstKeyboardOpen true for the
	 * next call.
	 */
	private static void launchFirstKeyboardOpenEvent(Context context) {
		if (firstKeyboardOpen) {
			if (Pref.getPref().isFirstKeyboardOpen(context)) {
				ArrayMap<String, String> params = createParams();
				params.put("AdvertiserId", AdvertisingID.getInstance().getAdId());
				// Send event immediately
				BI.getInstance().sendEventImmediately("FirstKeyboardOpen", "1.0", params);
			}
			firstKeyboardOpen = false;
		}
	}

	public static void sendSmartBarUsage(String action, String packageName, String hostingApplication) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("Action", action);
			params.put("PackageName", packageName);
			params.put("HostingApplication", hostingApplication);
			BI.getInstance().sendEvent("SmartBarUsage", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for SmartBarUsage", e);
		}
	}

	public static void sendSmartBarModification(String modification, String packageType, String genericPackageReplaced) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("modification", modification);
			params.put("PackageType", packageType);
			params.put("GenericPackageReplaced", genericPackageReplaced);
			BI.getInstance().sendEvent("SmartBarModification", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for SmartBarModification", e);
		}
	}

	public static void sendGooglePlusOneButton(String button) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("Button", button);
			BI.getInstance().sendEvent("GooglePlusOneButton", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for GooglePlusOneButton", e);
		}
	}

	public static void sendTutorialScreenImageView() {
		try {
			ArrayMap<String, String> params = createParams();
			BI.getInstance().sendEvent("TutorialScreenImageView", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for TutorialScreenImageView", e);
		}
	}

	public static void sendFinishViewFTUE() {
		try {
			ArrayMap<String, String> params = createParams();
			BI.getInstance().sendEventImmediately("FinishViewFTUE", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for FinishViewFTUE", e);
		}
	}

	public static void sendGiphySelected(String tab, String category, String hostingApp) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("Tab", tab);
			params.put("Category", category);
			params.put("HostingApp", hostingApp);
			BI.getInstance().sendEvent("GiphySelected", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for GiphySelected", e);
		}
	}
	
	/**
	 * Emoji clicks per tab id, accumulated between EmojiSelected reports and cleared after each
	 * successful one.
	 */
	private static final Map<String, Integer> emojiPerTab = new ArrayMap<String, Integer>();
	/**
	 * Every call counts the click, but only one call in five reports. After a report, four calls
	 * bring counterEmojiSelected from 5 down to 1, and the fifth sends all five clicks, for
	 * example tab a with 3 and tab b with 2. These go as a JSON array of tabName and
	 * numOfEmojisClicked objects under EmojiPerTab. A failed send keeps the counts and leaves the
	 * counter at 1, so the next call retries with them included.
	 */
	public static void sendEmojiSelected(String hostingApplication, String emojiArtTabId) {

		Integer counter = emojiPerTab.get(emojiArtTabId);
		if (counter == null) {
			counter = 0;
		}
		emojiPerTab.put(emojiArtTabId, ++counter);
		
		if (counterEmojiSelected == 1) {
			try {
				ArrayMap<String, String> params = createParams();
				params.put("HostingApp", hostingApplication);
				
				JSONArray json = new JSONArray();
				for (Map.Entry<String, Integer> entry : emojiPerTab.entrySet()) {
					JSONObject jObj = new JSONObject();
					jObj.put("tabName", entry.getKey());
					jObj.put("numOfEmojisClicked", entry.getValue());
					json.put(jObj);
				}
				
				params.put("EmojiPerTab", json.toString());
				BI.getInstance().sendEvent("EmojiSelected", "1.0", params);
				AppsFlyerEvents.sendEmojiSelected();

				counterEmojiSelected = DROP_RATIO_5;
                emojiPerTab.clear();
			} catch (Throwable e) {
				Log.e(TAG, "Unable to generate BI event for GiphySelected", e);
			}
		} else {
			counterEmojiSelected--;
		}
	}
	
	public static void sendEmojiSearchSelected(String hostingApplication, String searchTerm, int position,
			String code, String mSessionId, String language) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("HostingApp", hostingApplication);
			params.put("SearchQuery", searchTerm);
			params.put("EmojiPosition", String.valueOf(position));
			params.put("Emoji", code);
			params.put("SessionId", mSessionId);
			params.put("KeyboardLanguage", language);
			BI.getInstance().sendEvent("EmojiSearchSelected", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for EmojiSearchSelected", e);
		}
	}
	
	public static void sendEmojiSessionComplete(String hostingApplication, boolean lastActionWasEmoji, String sessionId, 
			boolean didStartWriting, int numberOfEmojiSelected, String language, String combinedQuery) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("HostingApp", hostingApplication);
			params.put("LastActionWasEmoji", String.valueOf(lastActionWasEmoji));
			params.put("SessionId", sessionId);
			params.put("DidStartWriting", String.valueOf(didStartWriting));
			params.put("NumOfEmojiSelected", String.valueOf(numberOfEmojiSelected));
			params.put("KeyboardLanguage", language);
			params.put("FullQueryKey", combinedQuery);
			BI.getInstance().sendEvent("EmojiSessionComplete", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for EmojiSessionComplete", e);
		}
	}

	public static void sendEmojiArtSelected(String categoryName, String hostingApplication) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("Name", categoryName);
			params.put("HostingApp", hostingApplication);
			BI.getInstance().sendEvent("EmojiArtSelected", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for EmojiArtSelected", e);
		}
	}


	public static void sendStickerSelected(String categoryName) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("Category", categoryName);
			BI.getInstance().sendEvent("StickerSelected", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for StickerSelected", e);
		}
	}

	public static void sendFeedContentCategorySelection(String category) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("Category", category);
			BI.getInstance().sendEvent("FeedContentCategorySelection", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for FeedContentCategorySelection", e);
		}
	}

	public static void sendSelectArticleFromFeed(String hostingApplication) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("HostingApp", hostingApplication);
			BI.getInstance().sendEvent("SelectArticleFromFeed", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for SelectArticleFromFeed", e);
		}
	}

	public static void sendFeedContentShare(String hostingApplication) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("HostingApp", hostingApplication);
			BI.getInstance().sendEvent("FeedContentShare", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for FeedContentShare", e);
		}
	}

	public static void sendOpenPackPreviewFromTheme(String themeId, String packId) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("ThemeId", themeId);
			params.put("PackId", packId);
			BI.getInstance().sendEvent("OpenPackPreviewFromTheme", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for OpenPackPreviewFromTheme", e);
		}
	}

	public static void sendOpenSpeedDial(String hostingApplication) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("HostingApp", hostingApplication);
			BI.getInstance().sendEvent("OpenSpeedDial", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for OpenSpeedDial", e);
		}
	}

	public static void sendWelcomeScreenSelection(String button) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("Button", button);
			BI.getInstance().sendEvent("WelcomeScreenSelection", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for WelcomeScreenSelection", e);
		}
	}

	public static void sendSmartBarSettings(boolean newSmartBarValue) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("State", newSmartBarValue ? "On" : "Off");
			params.put("Button", "ShowSmartBar");
			BI.getInstance().sendEvent("SmartBarSettings", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for SmartBarSettings", e);
		}
	}

	public static void sendOpenCampaign(String campaignId, String campaignSource) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("CampaignId", campaignId);
			params.put("CampaignSource", campaignSource);
			BI.getInstance().sendEvent("OpenCampaign", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for OpenCampaign", e);
		}
	}

	/**
	 * Booleans are sent as true or false text, and duration as a decimal number in whatever unit
	 * the caller passes.
	 */
	public static void sendFeedContentSummary(long duration, boolean categoryWasChanged, boolean didScroll, boolean articleWasOpened, boolean articleWasShared) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("Scroll", String.valueOf(didScroll));
			params.put("CategoryChange", String.valueOf(categoryWasChanged));
			params.put("Share", String.valueOf(articleWasShared));
			params.put("OpenArticle", String.valueOf(articleWasOpened));
			params.put("Duration", String.valueOf(duration));
			BI.getInstance().sendEvent("FeedContentSummary", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for FeedContentSummary", e);
		}
	}

	public static void sendResizeKeyboard(String screenOrientation, int keyborardScale) {
		try {
			ArrayMap<String, String> params = createParams();
			// The orientation string goes under DeviceSize and the scale under Height.
			params.put("DeviceSize", String.valueOf(screenOrientation));
			params.put("Height", String.valueOf(keyborardScale));
			BI.getInstance().sendEvent("ResizeKeyboard", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for ResizeKeyboard", e);
		}
	}

	/**
	 * The target version string doubles as the event version instead of 1.0. Install and update
	 * times are formatted by Utils.getTimeAsClientTime, device fields come from setDeviceProps,
	 * and the event goes through sendEventImmediately.
	 */
	public static void sendUpgradeEvent(Context context, String fromVersionString, String toVersionString, boolean isFirstAppActivation, PackageInstallInfo packageInstallInfo){
		try {
			ArrayMap<String, String> params = createParams();
			params.put("FromVersion", fromVersionString);
			params.put("ToVersion", toVersionString);
			params.put("IsFirstAppActivation", String.valueOf(isFirstAppActivation));
			params.put("GoogleInstallDateEstimation", Utils.getTimeAsClientTime(packageInstallInfo.getFirstInstallTime()));
			params.put("GoogleLastUpdateTime", Utils.getTimeAsClientTime(packageInstallInfo.getLastUpdateTime()));
			params.put("FacebookSdkVersion", FacebookSdk.getSdkVersion());
			setDeviceProps(context, params);
			BI.getInstance().sendEventImmediately("UpgradeEvent", toVersionString, params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for UpgradeEvent", e);
		}
	}

	/**
	 * Has the same payload shape as UpgradeEvent, but CurrentVersionCode replaces the two version
	 * keys and the event version is 1.0.
	 */
	public static void sendInstallationEvent(Context context, String currentVersionString, boolean isFirstAppActivation,
											 PackageInstallInfo packageInstallInfo){
		try {
			ArrayMap<String, String> params = createParams();
			params.put("CurrentVersionCode", currentVersionString);
			params.put("IsFirstAppActivation", String.valueOf(isFirstAppActivation));
			params.put("GoogleInstallDateEstimation", Utils.getTimeAsClientTime(packageInstallInfo.getFirstInstallTime()));
			params.put("GoogleLastUpdateTime", Utils.getTimeAsClientTime(packageInstallInfo.getLastUpdateTime()));
			params.put("FacebookSdkVersion", FacebookSdk.getSdkVersion());
			setDeviceProps(context, params);
			BI.getInstance().sendEventImmediately("InstallEvent", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for InstallationEvent", e);
		}
	}

	/**
	 * Adds device description keys to params in place. The size class is checked from largest
	 * down: a large tablet wins even if it also qualifies as a phablet, and anything else is
	 * Phone. StorageType stays the literal string null when the package lookup throws
	 * NameNotFoundException. Other exceptions propagate to the caller's catch.
	 */
	private static void setDeviceProps(Context context, Map<String, String> params) {
		params.put("DeviceModel", android.os.Build.MODEL);
		params.put("DeviceBrand", android.os.Build.BRAND);
		params.put("ServiceProvider", NetworkUtils.getNetworkOperatorName(context));
		String deviceSize;
		if(Utils.isTabletLarge(context)) {
			deviceSize = "Tablet";
		} else if(Utils.isPhablet(context)) {
			deviceSize = "Phablet";
		} else {
			deviceSize = "Phone";
		}
		params.put("TabletOrPhone", deviceSize);
		params.put("ScreenSizeInch", Double.toString(Utils.getScreenInches(context)));
		params.put("DeviceLocale", Locale.getDefault().toString());

		// Width by height in pixels, for example 1080x1920.
		params.put("ScreenResolution", String.format("%dx%d", ViewUtils.getScreenWidth(context), ViewUtils.getScreenHeight(context)));
		params.put("ProcessorArchitecture", System.getProperty("os.arch"));
		String appLocation = "null";
		try {
			appLocation = Utils.isAppInstalledOnExternalStorage(context) ? "external" : "internal";
		} catch (PackageManager.NameNotFoundException e) {}
		params.put("StorageType", appLocation);
	}

	public static void sendLocalPushNotificationReceived(String notificationType, String trigger) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("NotificationType", notificationType);
			params.put("Trigger", trigger);
			BI.getInstance().sendEvent("LocalPushNotificationReceived", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for LocalPushNotificationReceived", e);
		}
	}

	public static void sendAdvertiserIdReceived(String advertiserId, Context context, boolean immediate) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("AdvertiserId", advertiserId);
			// immediate picks sendEventImmediately over sendEvent; both paths use the
			// context-taking getInstance.
			if (immediate)
				BI.getInstance(context).sendEventImmediately("AdvertiserIdReceived", "1.0", params);
			else
				BI.getInstance(context).sendEvent("AdvertiserIdReceived", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for AdvertiserIdReceived ", e);
		}
	}

	public static void sendCampaignReceived(String campaignSource, String campaignId, String campaignName, Context context) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("CampaignId", campaignId);
			params.put("CampaignSource", campaignSource);
			params.put("CampaignName", campaignName);
			BI.getInstance(context).sendEvent("CampaignReceived", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for CampaignReceived ", e);
		}
	}

	public static void sendLongTapOnPredictedWord(Context context, String predictionLongTapped, String additionalPredictionChosen, boolean choseFromAdditional) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("PredictionLongTapped", predictionLongTapped);
			params.put("AdditionalPredictionChosen", additionalPredictionChosen);
			params.put("ChoseFromAdditional", String.valueOf(choseFromAdditional));
			BI.getInstance(context).sendEvent("LongTapOnPredictedWord", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for LongTapOnPredictedWord ", e);
		}
	}

	/**
	 * Timestamps of the last hourly and daily
	 * keyboard usage reports.
	 */
	private static long iLastTimelaunchedHourly = 0;
	/**
	 * Both timestamps start at 0, so for any current time the first onKeyboardUsage call in a
	 * process sends the hourly and daily events together.
	 */
	private static long iLastTimelaunchedDaily = 0;

	/**
	 * Check if its time to launch any of the
	 * events related to keyboard usage.
	 */
	public static void onKeyboardUsage(final long now, final Context context) {
		
		// Swipe usage
		if (now > (iLastTimelaunchedHourly + INVERVAL_1_HOUR)) {
			// Fires at most once per hour of calls. The check uses the caller's now, but the new
			// start is read from the system clock.
			launchSwipeUsage();
			iLastTimelaunchedHourly = System.currentTimeMillis();
		}
		
		// Personal vocabulary bi
		if (now > iLastTimelaunchedDaily + INVERVAL_24_HOURS) {
			// Daily branch. The timestamp moves only after the AppsFlyer keep-alive returns, so an
			// exception from it leaves the day open for the next call.
			setPersonalVocabularyInfoToBi();
			// KBKeepAlive
			sendKBKeepAlive(context);
			AppsFlyerEvents.sendKeyboardKeepAlive();
			iLastTimelaunchedDaily = System.currentTimeMillis();
		}

		// User writing stats
		BIEvents.checkToSendUserWritingStats();
		// Runs on every call, independent of the hourly and daily gates, after the writing-stats
		// check.
		BIEvents.launchFirstKeyboardOpenEvent(context);
	}

    
    private static Map<String, String> entriesHash;
    public static void setPersonalVocabularyInfoToBi() {
    }
    
    /**
     * Emits one PersonalVocabularyInfo event per language in entriesHash. Each value is a comma
     * list read in order as total, effective, expired and below-threshold entry counts, so
     * 120,100,15,5 gives EntriesNum 120 and EffectiveEntriesNum 100. A value with fewer than four
     * parts throws, and the single catch around the loop stops the remaining languages as well.
     */
    private static void launchPersonalVocabularyInfoToBi() {
		if (entriesHash != null) {
			try {
				for (String lang : entriesHash.keySet()) {
					
					String[] stats = entriesHash.get(lang).split(",");
					String entriesNum = stats[0];
					String effectiveEntriesNum = stats[1];
					String expiredEntriesNum = stats[2];
					String frequencyUnderThresholdEntriesNum = stats[3];
					
					ArrayMap<String, String> params = createParams();
					params.put("Language", lang);
					params.put("EntriesNum", entriesNum);
					params.put("EffectiveEntriesNum", effectiveEntriesNum);
					params.put("ExpiredEntriesNum", expiredEntriesNum);
					params.put("FrequencyUnderThresholdEntriesNum", frequencyUnderThresholdEntriesNum);
					BI.getInstance().sendEvent("PersonalVocabularyInfo", "1.0", params);
				}
			} catch (Throwable e) {
				Log.e(TAG, "Unable to generate BI event for predictedWordChoice", e);
			}
		}
    }
    
    
    /*
     * Keyboard opened - check the number of
     * keyboard openings and report every 10 openings
     */
    public static void sendKeyboardOpenEvent() {

		// Pre-increment means the tenth call sends NumOfKeyboardOpen 10 and resets the count to 0.
		// If the send throws, the count is not reset, and each following open tries again with 11,
		// 12 and so on.
		if (++sNumOfKeyboardOpen >= 10) {
			try {
				ArrayMap<String, String> params = createParams();
				params.put("NumOfKeyboardOpen", String.valueOf(sNumOfKeyboardOpen));
				BI.getInstance().sendEvent("Keyboardopen", "1.0", params);
				sNumOfKeyboardOpen = 0;
			} catch (Throwable e) {
				Log.e(TAG, "Unable to generate BI event for Keyboardopen", e);
			}
		}
	}
	
	/**
	 * Number of times keyboard was opened
	 */
	private static int sNumOfKeyboardOpen = 0;
    
    /**
     * Sends one SwipeUsage event per language with at least one swipe, each in its own try, so a
     * failure skips only that language. The map is then cleared, so every report covers the swipes
     * since the previous hourly run.
     */
    private static void launchSwipeUsage() {
		
		if (swipeDetails != null) {
			
			for (String lang : swipeDetails.keySet()) {
				if (swipeDetails.get(lang).swipeCount > 0) {
					try {
						ArrayMap<String, String> params = createParams();
						params.put("SwipeNum", String.valueOf(swipeDetails.get(lang).swipeCount));
						params.put("CharsNum", String.valueOf(swipeDetails.get(lang).charCount));
						params.put("NoSuggestionSwipes", String.valueOf(swipeDetails.get(lang).numOfUnidentified));
						
						params.put("SwipeCancellationNum", String.valueOf(swipeDetails.get(lang).numOfCancellations));
						params.put("KeyboardType", lang);
						BI.getInstance().sendEvent("SwipeUsage", "1.0", params);
					} catch (Throwable e) {
						Log.e(TAG, "Unable to generate BI event for SwipeUsage", e);
					}
				}
			}
			
			swipeDetails.clear();
		}
    }
	
	/**
	 * Mutable per-language totals, updated in place through the swipeDetails map.
	 */
	private static class SwipeDetails {
		private int swipeCount;
		private int charCount;
		private int numOfUnidentified;
		private int numOfCancellations;

		public SwipeDetails(int swipeCount, int charCount, int numOfUnidentified, int numOfCancellations) {
			this.swipeCount = swipeCount;
			this.charCount = charCount;
			this.numOfUnidentified = numOfUnidentified;
			this.numOfCancellations = numOfCancellations;
		}
	}
	
	/**
	 * Created lazily by addSwipeUsageData and emptied by launchSwipeUsage, so it is null until the
	 * first swipe in the process.
	 */
	private static Map<String, SwipeDetails> swipeDetails;
	
	/**
	 * @param language The name of the keyboard language
	 * @param charsNum The word length
	 */
	public static void addSwipeUsageData(final int charsNum, String language) {

		if (swipeDetails == null)
			swipeDetails = new ArrayMap<String, SwipeDetails>();
		
		// A new language starts at one swipe with charsNum characters, and later swipes add to
		// both totals. Words of 4 and then 6 letters give swipeCount 2 and charCount 10.
		final SwipeDetails details = swipeDetails.get(language);
		
		if (details != null) {
			details.swipeCount++;
			details.charCount += charsNum;
		} else {
			SwipeDetails details2 = new SwipeDetails(1, charsNum, 0, 0);
			swipeDetails.put(language, details2);
		}
	}
	
	/**
	 * Counts only for a language that already has a swipe entry since the last report; otherwise
	 * the call has no effect. addSwipeCancellation below follows the same rule.
	 */
	public static void addSwipeUnidentified(String language) {

		if (swipeDetails != null) {

			final SwipeDetails details = swipeDetails.get(language);
			if (details != null) {
				details.numOfUnidentified++;
			}
		}
	}
	
	public static void addSwipeCancellation(String language) {

		if (swipeDetails != null) {

			final SwipeDetails details = swipeDetails.get(language);
			if (details != null) {
				details.numOfCancellations++;
			}
		}
	}
	
	public static void sendClearPredictionPersonalDictionary(String language, String num) {

		try {
			ArrayMap<String, String> params = createParams();
			params.put("RemovalCandidates", num);
			params.put("KeyboardType", language);
			BI.getInstance().sendEvent("ClearPredictionPersonalDictionary", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for ClearPredictionPersonalDictionary", e);
		}
	}

	public static void sendGamesSessionSummary(String gameName, int score, boolean isHighScore, String selectedLevel) {

		try {
			ArrayMap<String, String> params = createParams();
			params.put("Game", gameName);
			params.put("GameScore", String.valueOf(score));
			params.put("HighScore", String.valueOf(isHighScore));
			// Level is included only when it is non-null; this event uses version 2.0.
			if(selectedLevel != null){
				params.put("Level", selectedLevel);
			}
			BI.getInstance().sendEvent("GamesSessionSummary", "2.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for sendGamesSessionSummary", e);
		}
	}

	public static void sendShareRequest(String action, String destinationApp, String productId) {
		// Sends empty strings for location and ThemeOrPack.
		sendShareRequest(action, destinationApp, productId, "", "");
	}

	public static void sendShareRequest(String action, String destinationApp, String productId, String location, String packType) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("tool", action);
			params.put("DestinationApp", destinationApp);
			params.put("ProductId", productId);
			params.put("location", location);
			params.put("ThemeOrPack", packType);
			BI.getInstance().sendEvent("ShareRequest", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for sendShareRequest", e);
		}
	}

	public static void sendInstantShare(String action, String destinationApp, String productId) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("tool", action);
			params.put("DestinationApp", destinationApp);
			params.put("ProductId", productId);
			BI.getInstance().sendEvent("InstantShare","1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for sendInstantShare", e);
		}
	}

	public static void sendBannerView(String location, String bannerType) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("location", location);
			params.put("BannerType", bannerType);
			BI.getInstance().sendEvent("BannerView", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for BannerView", e);
		}
	}

	public static void sendBannerClick(String location, String bannerType) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("location", location);
			params.put("BannerType", bannerType);
			BI.getInstance().sendEvent("BannerClick", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for BannerClick", e);
		}
	}

    /**
     * Uses the same device keys as setDeviceProps, except that ServiceProvider is spelled
     * Serviceprovider and ScreenResolution is absent. Sent through sendEventImmediately.
     */
    public static void sendKBKeepAlive(Context context) {
        try {
            ArrayMap<String, String> params = createParams();
            params.put("DeviceModel", android.os.Build.MODEL);
            params.put("DeviceBrand", android.os.Build.BRAND);
            params.put("Serviceprovider", NetworkUtils.getNetworkOperatorName(context));
            params.put("TabletOrPhone", Utils.isTabletLarge(context) ? "Tablet" : (Utils.isPhablet(context)? "Phablet" : "Phone"));
            params.put("ScreenSizeInch", Double.toString(Utils.getScreenInches(context)));
            params.put("DeviceLocale", Locale.getDefault().toString());
            params.put("ProcessorArchitecture", System.getProperty("os.arch"));
            String appLocation = "null";
            try {
                appLocation = Utils.isAppInstalledOnExternalStorage(context) ? "external" : "internal";
            } catch (PackageManager.NameNotFoundException e) {}
            params.put("StorageType", appLocation);
            BI.getInstance().sendEventImmediately("KBKeepAlive", "1.0", params);
        } catch (Throwable e) {
            Log.e(TAG, "Unable to generate BI event for KBKeepAlive !", e);
        }
    }

	/**
	 * The context must be an Activity, because screen resolution is read from its window's display
	 * metrics. Any other context throws a ClassCastException, which is caught and drops the whole
	 * event. The event also carries the advertising id and the first-run and after-upgrade flags
	 * from Pref.
	 */
	public static void appLaunchEvent(Context context, String launchPage) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("IsFirstLaunch", String.valueOf(Pref.getPref().isFirstRun()));
			params.put("IsFirstLaunchAfterUpgrade", String.valueOf(Pref.getPref().isAfterUpgrade()));
			params.put("Serviceprovider", NetworkUtils.getNetworkOperatorName(context));
			params.put("DeviceModel", android.os.Build.MODEL);
			params.put("DeviceBrand", android.os.Build.BRAND);
			params.put("LaunchPage", launchPage);
			params.put("TabletOrPhone", Utils.isTabletLarge(context) ? "Tablet" : (Utils.isPhablet(context)? "Phablet" : "Phone"));
			params.put("ScreenSizeInch", Double.toString(Utils.getScreenInches(context)));
			params.put("DeviceLocale", Locale.getDefault().toString());
			DisplayMetrics displayMetrics = new DisplayMetrics();
			((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			params.put("ScreenResolution", String.format("%dx%d", displayMetrics.widthPixels, displayMetrics.heightPixels));
			params.put("AdvertiserId", AdvertisingID.getInstance().getAdId());
			params.put("ProcessorArchitecture", System.getProperty("os.arch"));
			String appLocation = "null";
			try {
				appLocation = Utils.isAppInstalledOnExternalStorage(context) ? "external" : "internal";
			} catch (PackageManager.NameNotFoundException e) {}
			params.put("StorageType", appLocation);
			BI.getInstance().sendEventImmediately("AppLaunchEvent", "1.0", params);
		} catch(Throwable e){
			Log.e(TAG, "Unable to generate BI event for Applaunchevent !", e);
		}
    }

	public static void sendDeepLinkLaunch(String url,String term) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("Url", url);
			params.put("Term", term);
			BI.getInstance().sendEvent("DeepLinkLaunch", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for DeepLinkLaunch", e);
		}
	}

	public static void sendLaunchDiscover(String searchQuery) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("location", searchQuery);
			BI.getInstance().sendEvent("DiscoverAppLaunch", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for sendLaunchDiscover", e);
		}
	}

	/**
	 * granted becomes granted or denied under preference. current is sent under location and link
	 * under application.
	 */
	public static void sendPermissionPreference(String permissionType, String current, String link, boolean granted) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("PermissionType", permissionType);
			params.put("location", current);
			params.put("application", link);
			params.put("preference", granted ? "granted" : "denied");
			BI.getInstance().sendEvent("PermissionPreference", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for sendLaunchDiscover", e);
		}
	}

	public static void sendShareSearchResult(String destinationApp, String linkType) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("SearchEngine", destinationApp);
			params.put("LinkType", linkType);
			BI.getInstance().sendEvent("ShareSearchResult", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for sendLaunchDiscover", e);
		}
	}

	public static void sendAdImpression(String adsLocationMethod, String adType, String adSource, String adLocation, int adPosition) {
		// Passes no failure reason, so Failure is false and FailureReason is empty.
		sendAdImpression(adsLocationMethod, adType, adSource, adLocation, adPosition, null);
	}

	/**
	 * Failure is true exactly when failureReason has content, and only then is the reason itself
	 * sent; otherwise FailureReason is an empty string.
	 */
	public static void sendAdImpression(String adsLocationMethod, String adType, String adSource, String adLocation, int adPosition, String failureReason) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("Provider", adsLocationMethod);
			params.put("AdType", adType);
			params.put("InterestDomain", adSource);
			params.put("AdLocation", adLocation);
			params.put("Position", String.valueOf(adPosition));
			params.put("Failure", String.valueOf(Utils.hasContent(failureReason)));
			params.put("FailureReason", Utils.hasContent(failureReason) ? failureReason : "");
			BI.getInstance().sendEvent("AdImpression", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for AdImpression", e);
		}
	}

	public static void sendClickOnAd(String adsLocationMethod, String adType, String adSource, String adLocation, int adPosition) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("Provider", adsLocationMethod);
			params.put("AdType", adType);
			params.put("InterestDomain", adSource);
			params.put("AdLocation", adLocation);
			params.put("Position", String.valueOf(adPosition));
			BI.getInstance().sendEvent("ClickOnAd", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for ClickOnAd", e);
		}
	}

	public static void sendStartWriting(String application, String language, boolean immediate) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("Application", application);
			params.put("KeyboardType", language);
			// immediate chooses sendEventImmediately; both paths use the no-argument getInstance.
			if (immediate)
				BI.getInstance().sendEventImmediately("startWriting", "1.0", params);
			else
				BI.getInstance().sendEvent("startWriting", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for startWriting", e);
		}
	}

	public static void sendAccessCreateThemePage(String location) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("location", location);
			BI.getInstance().sendEvent("AccessCreateThemePage", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for AccessCreateThemePage", e);
		}
	}

	public static void sendCustomThemeCreated(String backgroundType, String productId) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("BackgroundType", backgroundType);
			params.put("ThemeID", productId);
			BI.getInstance().sendEvent("CustomThemeCreated", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for CustomThemeCreated", e);
		}
	}

	/**
	 * The third argument is reported as ToLanguage.
	 */
	public static void sendSwitchLanguageEvent(String method, String fromLanguage, String oldLanguage) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("Method", method);
			params.put("FromLanguage", fromLanguage);
			params.put("ToLanguage", oldLanguage);
			BI.getInstance().sendEvent("SwitchLanguageEvent", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for SwitchLanguageEvent", e);
		}

	}

	public static void sendDictionaryModification(String action, String word, String language, String dictionaryType) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("Action", action);
			params.put("Word", word);
			params.put("Language", language);
			params.put("DictionaryType", dictionaryType);
			BI.getInstance().sendEvent("DictionaryModification", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for DictionaryModification", e);
		}

	}

	/**
	 * Sends the caller's map as it is, without createParams, so every key comes from the caller.
	 */
	public static void sendSettingsSnapshot(String eventName, Map<String, String> map) {
		try {
			BI.getInstance().sendEvent(eventName, "1.0", map);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for DictionaryModification", e);
		}
	}
	
	/**
	 * Per-language counters summed between UserWritingStats reports. All start at zero, and a
	 * report replaces them with fresh instances on next use.
	 */
	public static class UserWritingStats {
		private int numOfAutoCorrect = 0;
		private int numOfAutoCorrectCancellation = 0;
		private int numOfSwipe = 0;
		private int numOfSwipeCancellation = 0;
		private int numOfSwipePredictionBarChoices = 0;
		private int numOfRegularPredictionBarChoices = 0;
		private int numOfCorrectionApproved = 0;
		private int numOfClicksOnApprove = 0;
		private int numOfCorrections = 0;
	}
	
	/**
	 * Keyed by input language, and replaced with a new empty map after each report rather than
	 * cleared.
	 */
	private static Map<String, UserWritingStats> userWritingStats = new ArrayMap<String, BIEvents.UserWritingStats>();
	
	/**
	 * Each counter method returns early when Definitions.HAS_KEYBOARD is false. Otherwise it bumps
	 * its counter for the current input language and then checks whether the four-hour report is
	 * due.
	 */
	public static void userWritingStatsAddAutoCorrect() {
		if (!Definitions.HAS_KEYBOARD)
			return;
		
		getOrCreateWritingStatsPerCurrentLang().numOfAutoCorrect++;
		checkToSendUserWritingStats();
	}
	
	public static void userWritingStatsAddAutoCorrectCancellation() {
		if (!Definitions.HAS_KEYBOARD)
			return;

		getOrCreateWritingStatsPerCurrentLang().numOfAutoCorrectCancellation++;
		checkToSendUserWritingStats();
	}
	
	public static void userWritingStatsAddSwipe() {
		if (!Definitions.HAS_KEYBOARD)
			return;

		getOrCreateWritingStatsPerCurrentLang().numOfSwipe++;
		checkToSendUserWritingStats();
	}
	
	public static void userWritingStatsAddSwipeCancellation() {
		if (!Definitions.HAS_KEYBOARD)
			return;

		getOrCreateWritingStatsPerCurrentLang().numOfSwipeCancellation++;
		checkToSendUserWritingStats();
	}
	
	public static void userWritingStatsAddSwipePrediction() {
		if (!Definitions.HAS_KEYBOARD)
			return;

		getOrCreateWritingStatsPerCurrentLang().numOfSwipePredictionBarChoices++;
		checkToSendUserWritingStats();
	}
	
	public static void userWritingStatsAddNormalPrediction() {
		if (!Definitions.HAS_KEYBOARD)
			return;

		getOrCreateWritingStatsPerCurrentLang().numOfRegularPredictionBarChoices++;
		checkToSendUserWritingStats();
	}
	
	/**
	 * Adds num rather than 1, so a negative num lowers the total.
	 */
	public static void userWritingStatsAddCorrectionApproved(int num) {
		if (!Definitions.HAS_KEYBOARD)
			return;

		getOrCreateWritingStatsPerCurrentLang().numOfCorrectionApproved += num;
		checkToSendUserWritingStats();
	}
	
	public static void userWritingStatsAddClicksOnApprove() {
		if (!Definitions.HAS_KEYBOARD)
			return;

		getOrCreateWritingStatsPerCurrentLang().numOfClicksOnApprove++;
		checkToSendUserWritingStats();
	}
	
	/**
	 * Unlike the other counter methods, wraps everything in a catch that silently drops any
	 * Exception, including one from reading the current input language.
	 */
	public static void userWritingStatsAddNumOfCorrections(int num) {
		
		try {

			if (!Definitions.HAS_KEYBOARD)
				return;

			getOrCreateWritingStatsPerCurrentLang().numOfCorrections += num;
			checkToSendUserWritingStats();
			
		} catch (Exception e) {
			
			// ignored

		}
	}
	
	/**
	 * Reads the current input language from KeyboardController and creates its entry on first use,
	 * so the map gains one key per language written in.
	 */
	private static UserWritingStats getOrCreateWritingStatsPerCurrentLang() {
		String writingLangauge = KeyboardController.getInstance().getInputLanguageParams().getInputLanguage();
		UserWritingStats stats = userWritingStats.get(writingLangauge);
		if (stats == null) {
			stats = new UserWritingStats();
			userWritingStats.put(writingLangauge, stats);
		}
		return stats;
	}
	
	/**
	 * 0 means no four-hour window has started yet.
	 */
	private static long iLastSendWritingStats = 0;
	/**
	 * Only languages with a non-zero counter are considered. The first time one is seen, the time
	 * is recorded and nothing is sent. After that, a call more than 14,400,000 ms (4 hours) past
	 * the mark sends every language and starts a new window with an empty map. If activity is
	 * first seen at T, checks until T plus 4 hours do nothing, and the first check after that
	 * reports all counts gathered so far. The loop keeps walking the old map after the swap, and
	 * the fresh mark stops it from sending again.
	 */
	private static void checkToSendUserWritingStats() {
		if (userWritingStats != null && userWritingStats.size() != 0) {
			long now = System.currentTimeMillis();
			for (Map.Entry<String, UserWritingStats> entry : userWritingStats.entrySet()) {
				
				UserWritingStats stats = entry.getValue();
				if (stats.numOfAutoCorrect != 0 || stats.numOfAutoCorrectCancellation != 0 ||
					stats.numOfSwipe != 0 || stats.numOfSwipeCancellation != 0 || stats.numOfSwipePredictionBarChoices != 0 ||
					stats.numOfRegularPredictionBarChoices != 0 || stats.numOfCorrectionApproved != 0 || stats.numOfClicksOnApprove != 0 || stats.numOfCorrections != 0) {
					
					if (iLastSendWritingStats == 0) {
						iLastSendWritingStats = now;
						return;
					}
					if (now > iLastSendWritingStats + 4 * 60 * 60 * 1000L) {
						sendUserWritingStats();
						iLastSendWritingStats = System.currentTimeMillis();
						userWritingStats = new ArrayMap<String, BIEvents.UserWritingStats>();
					}
				}
			}
		}
	}

	/**
	 * Sends one event per language from the current map, each in its own try so one failure does
	 * not block the others.
	 */
	private static void sendUserWritingStats() {
		for (Map.Entry<String, UserWritingStats> entry : userWritingStats.entrySet()) {
			UserWritingStats stats = entry.getValue();
			try {
				ArrayMap<String, String> params = createParams();
				params.put("NumOfAutoCorrect", String.valueOf(stats.numOfAutoCorrect));
				params.put("NumOfAutoCorrectCancellation", String.valueOf(stats.numOfAutoCorrectCancellation));
				params.put("NumOfSwipe", String.valueOf(stats.numOfSwipe));
				params.put("NumOfSwipeCancellation", String.valueOf(stats.numOfSwipeCancellation));
				params.put("NumOfSwipePredictionBarChoice", String.valueOf(stats.numOfSwipePredictionBarChoices));
				params.put("NumOfPredictionBarChoice", String.valueOf(stats.numOfRegularPredictionBarChoices));
				params.put("NumOfCorrectionApproved", String.valueOf(stats.numOfCorrectionApproved));
				params.put("NumOfClicksOnApprove", String.valueOf(stats.numOfClicksOnApprove));
				params.put("NumOfCorrection", String.valueOf(stats.numOfCorrections));
				params.put("WritingLanguage", entry.getKey());
				BI.getInstance().sendEvent("UserWritingStats", "1.0", params);
			} catch (Throwable e) {
				Log.e(TAG, "Unable to generate BI event for UserWritingStats", e);
			}

		}
	}

	public static void sendArrowKeysUsage() {
		try {
			ArrayMap<String, String> params = createParams();
			BI.getInstance().sendEvent("ArrowKeysUsage", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for sendArrowKeysUsage", e);
		}
	}

	/**
	 * Fields are copied from PurchasesManager.BIParams, with the numeric ones sent as decimal
	 * text.
	 */
	public static void sendBlockEvent(PurchasesManager.BIParams biParam) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("productName", biParam.productName);
			params.put("failureReason", biParam.failureReason);
			params.put("numOfApprovals", String.valueOf(biParam.numOfApprovals));
			params.put("numOfCorrection", String.valueOf(biParam.numOfCorrection));
			params.put("hoursFromBeginCounting", String.valueOf(biParam.hoursFromBeginCounting));
			params.put("location", biParam.location);
			params.put("trigger", biParam.trigger);
			BI.getInstance().sendEvent("BlockEvent", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for BlockEvent", e);
		}
	}

	public static void sendPurchasePopup(PurchasesManager.BIParams biParam) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("action", biParam.action);
			params.put("productType", biParam.productType);
			params.put("productId", biParam.productId);
			params.put("productName", biParam.productName);
			params.put("failureReason", biParam.failureReason);
			params.put("numOfApprovals", String.valueOf(biParam.numOfApprovals));
			params.put("numOfCorrection", String.valueOf(biParam.numOfCorrection));
			params.put("hoursFromBeginCounting", String.valueOf(biParam.hoursFromBeginCounting));
			params.put("location", biParam.location);
			params.put("trigger", biParam.trigger);
			BI.getInstance().sendEvent("PurchasePopup", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for PurchasePopup", e);
		}
	}

	/**
	 * Sends a subset of PurchasePopup's keys, leaving out the approval, correction and hours
	 * counts.
	 */
	public static void sendBillingPopup(PurchasesManager.BIParams biParam) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("action", biParam.action);
			params.put("productType", biParam.productType);
			params.put("productId", biParam.productId);
			params.put("productName", biParam.productName);
			params.put("failureReason", biParam.failureReason);
			params.put("location", biParam.location);
			params.put("trigger", biParam.trigger);
			BI.getInstance().sendEvent("BillingPopup", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for BillingPopup", e);
		}
	}

	public static void sendInAppTransaction(String transactionType, PurchasesManager.BIParams biParam) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("TransactionType", transactionType);
			params.put("productType", biParam.productType);
			params.put("productId", biParam.productId);
			params.put("productName", biParam.productName);
			params.put("location", biParam.location);
			params.put("trigger", biParam.trigger);
			BI.getInstance().sendEvent("InAppTransaction", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for InAppTransaction", e);
		}
	}

	/**
	 * Action is chosen in order. Any non-empty failureReason gives Error, even if button 1 was
	 * pressed; otherwise button 1 gives Continue, and anything else gives Cancel. FailureReason is
	 * sent exactly as passed.
	 */
	public static void sendClosePopupEvent(String popupType, boolean isButton1, String failureReason) {
		try {
			ArrayMap<String, String> params = createParams();
			String action = "Cancel";
			if (!TextUtils.isEmpty(failureReason)) {
				action = "Error";
			} else if (isButton1) {
				action = "Continue";
			}
			params.put("PopupType", popupType);
			params.put("Action", action);
			params.put("FailureReason", failureReason);
			BI.getInstance().sendEvent("ClosePopupEvent", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for ClosePopupEvent", e);
		}
	}

	/**
	 * The trigger argument is sent under FailureReason and messageId under CampaignName.
	 */
	public static void sendOpenInAppMessage(String title, String action, String trigger, String messageId) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("Title", title);
			params.put("Action", action);
			params.put("FailureReason", trigger);
			params.put("CampaignName", messageId);
			BI.getInstance().sendEvent("OpenInAppMessage", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for OpenInAppMessage", e);
		}
	}

	public static void sendSettingsSnapshotWindowAds(boolean adsOn) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("Status", adsOn ? "On" : "Off");
			BI.getInstance().sendEvent("SettingsSnapshotWindowAds", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for SettingsSnapshotWindowAds", e);
		}
	}

	public static void sendOpenAdsWindow(long adDuration, String action) {
		try {
			ArrayMap<String, String> params = createParams();
			// The duration is sent as decimal text in the caller's unit.
			params.put("DisplayDuration", String.valueOf(adDuration));
			params.put("Action", action);
			BI.getInstance().sendEvent("OpenAdsWindow", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for OpenAdsWindow", e);
		}
	}

	public static void sendAccessWebsiteStore(String hostingApplication) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("location", hostingApplication);
			BI.getInstance().sendEvent("AccessWebsiteStore", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for AccessWebsiteStore", e);
		}
	}

	public static void sendGiphySearch(String hostingApp, String searchTerm, String language, String tab) {
		try {
			ArrayMap<String, String> params = createParams();
			params.put("HostingApp", hostingApp);
			params.put("SearchQuery", searchTerm);
			params.put("KeyboardLanguage", language);
			params.put("Location", tab);
			BI.getInstance().sendEvent("GiphySearch", "1.0", params);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for GiphySearch", e);
		}
	}


	/**
	 * Adds Wasenabled=true into the caller's own map, so the caller sees that key afterwards. A
	 * null or unmodifiable map throws, and the event is dropped.
	 */
	public static void sendButtonEnabledGinger(Map extraParams) {
		try {
			extraParams.put("Wasenabled", String.valueOf(true));
			BI.getInstance().sendEvent("ButtonEnabledGinger", "1.0", extraParams);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for ButtonEnabledGinger", e);
		}
	}

	public static void sendButtonSetAsDefault(Map extraParams) {
		try {
			// Adds Wasdefault to the caller's map in the same way.
			extraParams.put("Wasdefault", String.valueOf(true));
			BI.getInstance().sendEvent("ButtonSetAsDefault", "1.0", extraParams);
		} catch (Throwable e) {
			Log.e(TAG, "Unable to generate BI event for ButtonSetAsDefault", e);
		}
	}

	/**
	 * Returns a new empty map on each call, so events never share a parameter map.
	 */
	public static ArrayMap<String, String> createParams() {
		return new ArrayMap<String, String>();
	}
}
