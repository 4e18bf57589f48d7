/*
 * Records user usage events and starts the local campaigns that some of them lead to. Each event
 * holds a category and name and passes itself to its dispatchers. Unit events add up numeric
 * amounts, dispatch once a per-event threshold is reached, and keep their totals in per-user
 * SharedPreferences through load and save. Campaign events go through CampaignToTrigger, which
 * checks the global switch and the one-time flag, then looks up the campaign definition read from
 * a raw JSON resource and queues it as a local push with PushService. Timer events are scheduled
 * through UserUsageAlarm on install or upgrade and come back through onTimer.
 */
package com.evvofen.writer.internal.controller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.evvofen.writer.internal.Definitions;
import com.evvofen.writer.internal.R;
import com.evvofen.writer.internal.push.PushService;
import com.evvofen.writer.internal.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the user usage events and the local campaigns they may trigger.
 */
@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess"})
public class UserUsageData {

    private static final boolean DBG = false;
    private static final String TAG = "UserUsageData";

    // Every event built in this class shares this category.
    private static final String EVENT_CATEGORY = "User Usage";

    // Event names are also the key prefix for stored unit totals and the alarm name for timer
    // events, so renaming a unit event makes its stored values start again from zero.
    private static final String EVENT_NAME_ON_POPUP_BUTTON_CLICK = "Click on popup button";
    private static final String EVENT_NAME_PUSH_RECEIVED = "push_received";
    private static final String EVENT_NAME_INAPP_PURCHASES = "inAppPurchases";
    public static final String EVENT_NAME_ON_PROMO_TEXT_CLICK = "Click on the promo text";
    private static final String EVENT_NAME_NUMBER_OF_EMOJIS = "emoji_used";
    private static final String EVENT_NAME_NUMBER_APPROVALS = "Approval";
    private static final String EVENT_NAME_CURRENT_THEME = "user_current_theme";
    private static final String EVENT_NAME_IS_CORRECTION_PREMIUM = "is_correction_premium";
    private static final String EVENT_NAME_IS_THEME_OR_PACK_PURCHASED = "is_theme_or_pack_purchased";
    private static final String EVENT_NAME_PREMIUM_STATUS = "premium_status";
    private static final String EVENT_NAME_ON_ADD_APP_TO_SMARTBAR = "Add App To SmartBar";
    private static final String EVENT_NAME_ON_REWARD_USE_PACK = "Pack Reward Used";
    private static final String EVENT_NAME_ON_REWARD_USE_THEME = "Theme Reward Used";
    private static final String EVENT_NAME_PREMIUM_PURCHASE = "premium_purchase";
    private static final String EVENT_NAME_CORRECTIONS_BLOCKED = "kb_correction_blocked";
    private static final String EVENT_NAME_THEME_DOWNLOADED = "user_themes_download_list";
    private static final String EVENT_NAME_NUMBER_OF_SAVED_TAPS = "Saved Tap";
    private static final String EVENT_NAME_ON_ACCESS_STORE = "access_store";
    private static final String EVENT_NAME_BUY_THEME_FROM_PACK = "buy_theme_from_pack";
    private static final String EVENT_NAME_SWIPE_DISTANCE = "Swipe Distance";
    private static final String EVENT_NAME_ON_UPGRADE = "Upgrade";
    private static final String EVENT_NAME_CORRECTIONS_PURCHASED = "correction_subscription";
    private static final String EVENT_NAME_CORRECTIONS_PURCHASE_FAILED_OR_CANCELED = "Corrections Purchase Failed or Canceled";
    private static final String EVENT_NAME_APP_UPGRADE = "upgrade";
    private static final String EVENT_NAME_ON_INSTALLATION = "InstallEvent";
    private static final String EVENT_NAME_ON_GAME_SESSION = "Game Session";
    private static final String EVENT_NAME_ON_GAME_SHARE = "Share Game";
    private static final String EVENT_NAME_ON_SHARE_CAMPAIGN = "Share Campaign";
    private static final String EVENT_NAME_ON_GAME_SCORE_SQUASH = "Squash Game Score";
    private static final String EVENT_NAME_ON_GAME_SESSION_SQUASH = "Squash Game Session";
    private static final String EVENT_NAME_ON_GAME_SCORE_SNAKE = "Snake Game Score";
    private static final String EVENT_NAME_ON_GAME_SESSION_SNAKE = "Snake Game Session";
    private static final String EVENT_NAME_ON_GAME_SCORE_2048 = "2048 Game Score";
    private static final String EVENT_NAME_ON_GAME_SESSION_2048 = "2048 Game Session";
    private static final String EVENT_NAME_ON_GAME_SCORE_COPTER = "Copter Game Score";
    private static final String EVENT_NAME_ON_GAME_SESSION_COPTER = "Copter Game Session";
    private static final String EVENT_NAME_ON_SHARE_THEME = "On Share Theme";
    private static final String EVENT_NAME_ON_SHARE_PACK = "On Share Pack";
    private static final String EVENT_NAME_CORRECTIONS_CAPACITY_WARNING_POPUP = "Corrections Capacity Warning Popup";
    private static final String EVENT_NAME_DOWNLOADED_LANGUAGE = "Language Downloaded";
    private static final String EVENT_NAME_THEME_PREDEFINED_USAGE = "Predefined Theme Used";
    private static final String EVENT_NAME_THEME_CREATE_OR_DOWNLOAD = "theme_create_or_download";
    private static final String EVENT_NAME_RATE_US = "Rate Us";
    private static final String EVENT_NAME_THEME_PURCHASED_INCOME = "Theme Purchased Income";
    private static final String EVENT_NAME_THEME_PURCHASED = "Theme Purchased";
    private static final String EVENT_NAME_ON_CUSTOM_THEME_CREATED = "Custom Theme Created";
    private static final String EVENT_NAME_THEME_PROMOTED_SHARED = "Theme Promoted";
    private static final String EVENT_NAME_POD_SHARE = "POD Shared";
    private static final String EVENT_NAME_INVITE_A_FRIEND = "Invite a Friend";
    private static final String EVENT_NAME_LC_PUSH_VISIT_STORE = "lc_push_visit_store";

    // Value names and units are only carried by UnitsEvent and returned by its getters for the
    // dispatchers to use.
    private static final String VALUE_NAME_NUMBER_OF_TAPS = "taps count";
    private static final String VALUE_NAME_SCORE = "game over";
    private static final String VALUE_NAME_SHARE_THEME = "share a theme";
    private static final String VALUE_NAME_SHARE_PACK = "share a pack";
    private static final String VALUE_NAME_NUMBER_OF_SAVED_TAPS = "taps saved";
    private static final String VALUE_NAME_NUMBER_APPROVALS = "approvals";
    private static final String VALUE_NAME_APPEAR = "appear count";
    private static final String VALUE_NAME_NUMBER_OF_EMOJIS = "emojis count";
    private static final String VALUE_NAME_SWIPE_DISTANCE = "distance";
    private static final String VALUE_NAME_THEME_PROMOTED_SHARED = "theme promotion";
    private static final String VALUE_NAME_POD_SHARE = "phrase of the day";
    private static final String VALUE_NAME_INVITE_A_FRIEND = "invite a friend";

    private static final String VALUE_UNIT_KEY = "key";
    private static final String VALUE_UNIT_WORD = "word";
    private static final String VALUE_UNIT_APPEARS = "appears";
    private static final String VALUE_UNIT_SCORE = "points";
    private static final String VALUE_UNIT_DISTANCE = "centimeter";
    private static final String VALUE_UNIT_CURRENCY = "none";
    private static final String VALUE_UNIT_SHARE = "share";

    public static final String ATTRIBUTE_CAMPAIGN_ID = "campaign_id";
    // Used for preferences, the raw campaign resource, alarms and PushService; the constructor
    // rejects null.
    private final Context iContext;

    // Campaign definitions keyed by their campaign_name; stays null when parsing throws
    // JSONException, and getCampaign then returns null for every name.
    private HashMap<String, JSONObject> iLocalCampaigns;

    // Always lets a campaign run on every trigger; OneTime lets it run only while its
    // triggeredBefore flag is false.
    enum TriggerOn {Always, OneTime}

    // startTimers matches a timer event whose type equals the caller's type, and All matches both
    // install and upgrade.
    enum UserType {New, Upgrade, All}

    // Must stay above localCampaigns and lcPushVisitStore, because instance fields initialize in
    // textual order and both would otherwise capture null.
    private final CampaignToTrigger iLCOnboardingAccessStore = new CampaignToTrigger("OnboardingAccessStore", TriggerOn.OneTime);

    // load() restores the triggeredBefore flag only for campaigns listed here; any other
    // CampaignToTrigger starts with the flag false after every restart.
    private final CampaignToTrigger localCampaigns[] = new CampaignToTrigger[]{
            iLCOnboardingAccessStore
    };

    // Each event here gets an empty dispatcher array, so as built, dispatchEvent on it reaches no
    // dispatcher.
    public final Event premiumStatus = new Event(EVENT_CATEGORY, EVENT_NAME_PREMIUM_STATUS, new EventDispatchers.EventDispatcher[0]);
    public final Event userCurrentTheme = new Event(EVENT_CATEGORY, EVENT_NAME_CURRENT_THEME, new EventDispatchers.EventDispatcher[0]);
    public final Event onPremiumPurchase = new Event(EVENT_CATEGORY, EVENT_NAME_PREMIUM_PURCHASE, new EventDispatchers.EventDispatcher[0]);
    // Callers set the event label to a pack name before dispatching, so that a matching pack
    // campaign runs too.
    public final Event onBuyThemeFromPack = new BuyAsPackCampaignWithEvent(EVENT_CATEGORY, EVENT_NAME_BUY_THEME_FROM_PACK, new EventDispatchers.EventDispatcher[0]);
    public final Event onAppUpgrade = new Event(EVENT_CATEGORY, EVENT_NAME_APP_UPGRADE, new EventDispatchers.EventDispatcher[0]);
    public final Event onThemeCreateOrDownload = new Event(EVENT_CATEGORY, EVENT_NAME_THEME_CREATE_OR_DOWNLOAD, new EventDispatchers.EventDispatcher[0]);
    public final Event onAccessStore = new Event(EVENT_CATEGORY, EVENT_NAME_ON_ACCESS_STORE, new EventDispatchers.EventDispatcher[0]);
    public final UnitsEvent onCorrectionsBlocked = new UnitsEvent(EVENT_CATEGORY, EVENT_NAME_CORRECTIONS_BLOCKED, VALUE_NAME_APPEAR, VALUE_UNIT_APPEARS, 0, new EventDispatchers.EventDispatcher[0]);
    public final Event downloadedThemes = new Event(EVENT_CATEGORY, EVENT_NAME_THEME_DOWNLOADED, new EventDispatchers.EventDispatcher[0]);
    public final Event pushReceived = new Event(EVENT_CATEGORY, EVENT_NAME_PUSH_RECEIVED, new EventDispatchers.EventDispatcher[0]);
    public final Event inAppPurchasesTag = new Event(EVENT_CATEGORY, EVENT_NAME_INAPP_PURCHASES, new EventDispatchers.EventDispatcher[0]);

    // Fires one hour after a new install.
    public final TimerInstallEventWithCampaign lcPushVisitStore = new TimerInstallEventWithCampaign(EVENT_CATEGORY,
            EVENT_NAME_LC_PUSH_VISIT_STORE, new EventDispatchers.EventDispatcher[0], iLCOnboardingAccessStore,
            3600000, UserType.New);

    // The fifth argument is the aggregation threshold: onSavedTaps dispatches once 100 taps have
    // built up since its last dispatch, onSwipeDistance at 50, and onEmojiUse and onApprovalUse at
    // 5.
    public final UnitsEvent onSavedTaps = new UnitsEvent(EVENT_CATEGORY, EVENT_NAME_NUMBER_OF_SAVED_TAPS, VALUE_NAME_NUMBER_OF_SAVED_TAPS, VALUE_UNIT_KEY, 100, new EventDispatchers.EventDispatcher[0]);
    public final UnitsEvent onSwipeDistance = new UnitsEvent(EVENT_CATEGORY, EVENT_NAME_SWIPE_DISTANCE, VALUE_NAME_SWIPE_DISTANCE, VALUE_UNIT_DISTANCE, 50, new EventDispatchers.EventDispatcher[0]);
    public final UnitsEvent onEmojiUse = new UnitsEvent(EVENT_CATEGORY, EVENT_NAME_NUMBER_OF_EMOJIS, VALUE_NAME_NUMBER_OF_EMOJIS, VALUE_UNIT_KEY, 5, new EventDispatchers.EventDispatcher[0]);
    public final UnitsEvent onApprovalUse = new UnitsEvent(EVENT_CATEGORY, EVENT_NAME_NUMBER_APPROVALS, VALUE_NAME_NUMBER_APPROVALS, VALUE_UNIT_WORD, 5, new EventDispatchers.EventDispatcher[0]);

    // With a threshold of 1, each append(1) reaches the threshold at once and dispatches
    // immediately.
    public final UnitsEvent onThemePromotedShared = new UnitsEvent(EVENT_CATEGORY, EVENT_NAME_THEME_PROMOTED_SHARED, VALUE_NAME_THEME_PROMOTED_SHARED, VALUE_UNIT_SHARE, 1, new EventDispatchers.EventDispatcher[0]);
    public final UnitsEvent onPODShare = new UnitsEvent(EVENT_CATEGORY, EVENT_NAME_POD_SHARE, VALUE_NAME_POD_SHARE, VALUE_UNIT_SHARE, 1, new EventDispatchers.EventDispatcher[0]);
    public final UnitsEvent onInviteAFriend = new UnitsEvent(EVENT_CATEGORY, EVENT_NAME_INVITE_A_FRIEND, VALUE_NAME_INVITE_A_FRIEND, VALUE_UNIT_SHARE, 1, new EventDispatchers.EventDispatcher[0]);
    public final UnitsEvent onShareTheme = new UnitsEvent(EVENT_CATEGORY, EVENT_NAME_ON_SHARE_THEME, VALUE_NAME_SHARE_THEME, VALUE_UNIT_SHARE, 1, new EventDispatchers.EventDispatcher[0]);
    public final UnitsEvent onSharePack = new UnitsEvent(EVENT_CATEGORY, EVENT_NAME_ON_SHARE_PACK, VALUE_NAME_SHARE_PACK, VALUE_UNIT_SHARE, 1, new EventDispatchers.EventDispatcher[0]);

    // With a threshold of 0, any append of a non-negative amount satisfies the greater-or-equal
    // check, so each score is dispatched on its own.
    public final UnitsEvent onGameScoreSquash = new UnitsEvent(EVENT_CATEGORY, EVENT_NAME_ON_GAME_SCORE_SQUASH, VALUE_NAME_SCORE, VALUE_UNIT_SCORE, 0, new EventDispatchers.EventDispatcher[0]);
    public final UnitsEvent onGameScore2048 = new UnitsEvent(EVENT_CATEGORY, EVENT_NAME_ON_GAME_SCORE_2048, VALUE_NAME_SCORE, VALUE_UNIT_SCORE, 0, new EventDispatchers.EventDispatcher[0]);
    public final UnitsEvent onGameScoreSnake = new UnitsEvent(EVENT_CATEGORY, EVENT_NAME_ON_GAME_SCORE_SNAKE, VALUE_NAME_SCORE, VALUE_UNIT_SCORE, 0, new EventDispatchers.EventDispatcher[0]);
    public final UnitsEvent onGameScoreCopter = new UnitsEvent(EVENT_CATEGORY, EVENT_NAME_ON_GAME_SCORE_COPTER, VALUE_NAME_SCORE, VALUE_UNIT_SCORE, 0, new EventDispatchers.EventDispatcher[0]);

    // Declared after lcPushVisitStore for the same initialization-order reason; startTimers and
    // onTimer only see the events listed here.
    private final TimerInstallEventWithCampaign timerEvents[] = new TimerInstallEventWithCampaign[]{
            lcPushVisitStore,
    };

    // load, save and flushAllEvents only cover the events listed here, so a UnitsEvent left out
    // loses its totals on restart and is never flushed; the array must follow every field it
    // names.
    public final UnitsEvent unitsEventsList[] = new UnitsEvent[]{
            onCorrectionsBlocked,
            onSavedTaps,
            onSwipeDistance,
            onEmojiUse,
            onApprovalUse,
            onThemePromotedShared,
            onPODShare,
            onInviteAFriend,
            onShareTheme,
            onSharePack,

            onGameScore2048,
            onGameScoreCopter,
            onGameScoreSnake,
            onGameScoreSquash,

    };

    public final Event onLanguageSelected = new Event(EVENT_CATEGORY, EVENT_NAME_DOWNLOADED_LANGUAGE, new EventDispatchers.EventDispatcher[0]);
    public final Event onThemePredefinedUsage = new Event(EVENT_CATEGORY, EVENT_NAME_THEME_PREDEFINED_USAGE, new EventDispatchers.EventDispatcher[0]);
    public final Event onRateUs = new Event(EVENT_CATEGORY, EVENT_NAME_RATE_US, new EventDispatchers.EventDispatcher[0]);
    public final Event onShareCampaign = new Event(EVENT_CATEGORY, EVENT_NAME_ON_SHARE_CAMPAIGN, new EventDispatchers.EventDispatcher[0]);
    public final Event onInstallation = new Event(EVENT_CATEGORY, EVENT_NAME_ON_INSTALLATION, new EventDispatchers.EventDispatcher[0]);
    public final Event onPopupBottonClick = new Event(EVENT_CATEGORY, EVENT_NAME_ON_POPUP_BUTTON_CLICK, new EventDispatchers.EventDispatcher[0]);
    public final Event onGameSession = new Event(EVENT_CATEGORY, EVENT_NAME_ON_GAME_SESSION, new EventDispatchers.EventDispatcher[0]);
    public final Event onGameSessionSnake = new Event(EVENT_CATEGORY, EVENT_NAME_ON_GAME_SESSION_SNAKE, new EventDispatchers.EventDispatcher[0]);
    public final Event onGameSessionSquash = new Event(EVENT_CATEGORY, EVENT_NAME_ON_GAME_SESSION_SQUASH, new EventDispatchers.EventDispatcher[0]);
    public final Event onGameSession2048 = new Event(EVENT_CATEGORY, EVENT_NAME_ON_GAME_SESSION_2048, new EventDispatchers.EventDispatcher[0]);
    public final Event onGameSessionCopter = new Event(EVENT_CATEGORY, EVENT_NAME_ON_GAME_SESSION_COPTER, new EventDispatchers.EventDispatcher[0]);
    public final Event onGameShare = new Event(EVENT_CATEGORY, EVENT_NAME_ON_GAME_SHARE, new EventDispatchers.EventDispatcher[0]);
    public final Event OnAddAppToSmartBar = new Event(EVENT_CATEGORY, EVENT_NAME_ON_ADD_APP_TO_SMARTBAR, new EventDispatchers.EventDispatcher[0]);
    public final Event OnUpgrade = new Event(EVENT_CATEGORY, EVENT_NAME_ON_UPGRADE, new EventDispatchers.EventDispatcher[0]);
    public final Event OnCustomeThemeCreated = new Event(EVENT_CATEGORY, EVENT_NAME_ON_CUSTOM_THEME_CREATED, new EventDispatchers.EventDispatcher[0]);
    public final Event onThemePurchased = new Event(EVENT_CATEGORY, EVENT_NAME_THEME_PURCHASED, new EventDispatchers.EventDispatcher[0]);
    public final Event onThemeRewardsUse = new Event(EVENT_CATEGORY, EVENT_NAME_ON_REWARD_USE_THEME, new EventDispatchers.EventDispatcher[0]);
    public final Event onPacksRewardsUse = new Event(EVENT_CATEGORY, EVENT_NAME_ON_REWARD_USE_PACK, new EventDispatchers.EventDispatcher[0]);
    public final Event onCorrectionsCapacityWarningPopup = new Event(EVENT_CATEGORY, EVENT_NAME_CORRECTIONS_CAPACITY_WARNING_POPUP, new EventDispatchers.EventDispatcher[0]);
    public final Event onCorrectionsPurchaseFailedOrCanceled = new Event(EVENT_CATEGORY, EVENT_NAME_CORRECTIONS_PURCHASE_FAILED_OR_CANCELED, new EventDispatchers.EventDispatcher[0]);

    // Field initializers have already run when this body starts, so load() sees complete arrays. A
    // JSON error in the campaign resource is logged and leaves iLocalCampaigns null. A null
    // resource string throws NullPointerException, which this catch does not cover.
    UserUsageData(Context aContext) {
        this.iContext = aContext;
        // Checked before load() and loadLocalCampagins, which both need the context.
        if (this.iContext == null) {
            throw new NullPointerException("aContext can not be null!");
        }
        load();
        try {
            iLocalCampaigns = loadLocalCampagins();
        } catch (JSONException aEx) {
            Log.e(TAG, "Unable to load the local campaigns!", aEx);
        }
    }

    // Keys are the event name plus a suffix, for example "Saved Tap_totalValue". Missing keys give
    // 0 and false, so a fresh user starts with empty totals and no campaign marked as triggered.
    private void load() {
        SharedPreferences preferences = getUserPreferences();
        for (UnitsEvent unitsEvent : this.unitsEventsList) {
            unitsEvent.setTotalValue(preferences.getFloat(unitsEvent.getEventName() + "_totalValue", 0));
            unitsEvent.setAggregatedValue(preferences.getFloat(unitsEvent.getEventName() + "_aggregatedValue", 0));
        }
        // Only restores the flags; CampaignToTrigger.trigger writes them, because save() does not.
        for (CampaignToTrigger campaignToTrigger : this.localCampaigns) {
            campaignToTrigger.triggeredBefore = preferences.getBoolean(campaignToTrigger.campaignName + "_triggeredBefore", false);
        }
    }

    // Writes only the unit totals. apply updates the in-memory preferences at once and writes to
    // disk in the background, so callers decide when to persist by calling this.
    void save() {
        SharedPreferences.Editor preferences = getUserPreferences().edit();
        for (UnitsEvent unitsEvent : this.unitsEventsList) {
            preferences.putFloat(unitsEvent.getEventName() + "_totalValue", unitsEvent.getTotalValue());
            preferences.putFloat(unitsEvent.getEventName() + "_aggregatedValue", unitsEvent.getAggregatedValue());
        }
        preferences.apply();
    }

    // Sends the partial amounts that have not yet reached their thresholds. For example,
    // onSavedTaps holding 40 of 100 dispatches with 40, and its dispatchEvent then resets the
    // aggregate to 0. Events holding 0 are skipped.
    public void flushAllEvents() {
        for (UnitsEvent unitsEvent : this.unitsEventsList) {
            if (unitsEvent.getAggregatedValue() > 0) {
                unitsEvent.dispatchEvent();
            }
        }
    }

    // The file name includes the user ID and is built on every call, so a different ID reads a
    // separate file that starts at the defaults.
    private SharedPreferences getUserPreferences() {
        return iContext.getSharedPreferences("pref-UserUsageStatus-" + Pref.getPref().getGingerUserID(), Context.MODE_PRIVATE);
    }

    // Inner and non-static, so it uses the enclosing instance's preferences and
    // executeLocalCampaign.
    private class CampaignToTrigger {

        TriggerOn triggerOn;
        String campaignName;
        boolean triggeredBefore;

        CampaignToTrigger(String aCampaignName, TriggerOn aTriggerOn) {
            this.triggerOn = aTriggerOn;
            this.campaignName = aCampaignName;
        }

        /**
         * For OneTime, the first call runs the campaign, sets the flag and stores it, and later
         * calls do nothing. For Always, every call runs it and the flag is stored only once. The
         * flag is set even when executeLocalCampaign finds no definition and returns early.
         */
        public void trigger() {
            if (shouldTrigger()) {
                executeLocalCampaign(this.campaignName);
                if (!this.triggeredBefore) {
                    this.triggeredBefore = true;
                    // Stored right away, since save() never writes campaign flags.
                    getUserPreferences().edit().putBoolean(this.campaignName + "_triggeredBefore", triggeredBefore).apply();
                }
            }
        }

        /**
         * Returns false for every campaign while the global campaign switch is off, whatever the
         * flag says.
         */
        public boolean shouldTrigger() {

            if (!Definitions.ENABLE_CAMPAIGNS) {
                return false;
            }

            return (this.triggerOn == TriggerOn.Always || (this.triggerOn == TriggerOn.OneTime && !triggeredBefore));
        }
    }

    // Expects the raw resource to be a JSON array of objects, each with a campaign_name. A later
    // object with the same name replaces an earlier one in the map. An element with no name, or
    // one that is not an object, throws JSONException, which drops the whole map.
    private HashMap<String, JSONObject> loadLocalCampagins() throws JSONException {
        String localCamps = Utils.getRawResAsString(this.iContext, R.raw.local_camp);
        if (localCamps == null) {
            throw new NullPointerException("Unable to getRawResAsString");
        }

        HashMap<String, JSONObject> campaigns = new HashMap<String, JSONObject>();
        JSONArray arr = new JSONArray(localCamps);
        for (int index = 0; index < arr.length(); index++) {

            final JSONObject campaign = arr.getJSONObject(index);
            campaigns.put(campaign.getString("campaign_name"), campaign);
        }

        return campaigns;
    }

    // Null either when loading failed or when no definition has that name.
    private JSONObject getCampaign(final String aName) {
        if (iLocalCampaigns == null) {
            return null;
        }
        return iLocalCampaigns.get(aName);
    }

    // Null or empty names return without logging, while an unknown name logs a warning. Otherwise
    // the whole definition is sent as a JSON string in the intent, with the push type set to
    // local, for PushService to read.
    private void executeLocalCampaign(String aCampaignName) {

        if (aCampaignName == null) {
            return;
        }
        if (aCampaignName.isEmpty()) {
            return;
        }

        JSONObject obj = getCampaign(aCampaignName);
        if (obj == null) {
            Log.w(TAG, "Unable to trigger campagin! " + aCampaignName + " is not defined.");
            return;
        }

        final Intent intent = new Intent();
        intent.putExtra("push-type", Definitions.PushType.local);
        intent.putExtra("local-campagin-data", obj.toString());

        PushService.enqueueWork(iContext, intent);
    }

    // Schedules the timer events meant for new installs, such as lcPushVisitStore.
    public void onAppInstall() {

        startTimers(UserType.New);
    }

    // lcPushVisitStore is for New users only, so with the current timerEvents this schedules
    // nothing.
    public void onAppUpgeade() {
        startTimers(UserType.Upgrade);
    }

    // For example, onAppInstall with lcPushVisitStore passes every check while
    // OnboardingAccessStore has not triggered, and sets an alarm named "lc_push_visit_store" after
    // its interval. After that campaign has run once, later installs skip it.
    private void startTimers(final UserType aType) {

        for (TimerInstallEventWithCampaign e : timerEvents) {

            // An interval of zero marks an event with no timer.
            if (e.intervalFromInstall == 0) {
                continue;
            }

            if (e.forUserType != UserType.All && e.forUserType != aType) {
                continue;
            }

            // Skips scheduling when no attached campaign would run, for example a OneTime campaign
            // already triggered or campaigns switched off.
            if (!e.shouldTriggerCampaigns()) {
                continue;
            }

            // Any alarm already set under this event name is cancelled before a new one is set.
            UserUsageAlarm.cancelAlarm(iContext, e.getEventName());
            UserUsageAlarm.setAlarm(iContext, e.intervalFromInstall, e.getEventName());
        }
    }

    // Expects the event name used when the alarm was set. Null is ignored, and an unknown name
    // matches nothing. Every matching timer event dispatches, which runs its dispatchers and then
    // its campaigns.
    public void onTimer(String anEventName) {

        if (anEventName == null) {
            return;
        }

        for (TimerInstallEventWithCampaign e : timerEvents) {

            if (e.getEventName().equals(anEventName)) {
                e.dispatchEvent();
            }
        }
    }

    // Carries an optional label, attributes and tags that callers fill in through the chaining
    // setters before calling dispatchEvent.
    public class Event {

        private final String iEventCategory;
        private final String iEventName;
        /**
         * Protected and not final, so subclasses iterate it directly; UnitsEvent does this to call
         * dispatchUnitsEvent.
         */
        protected EventDispatchers.EventDispatcher[] iEventDispatchers;

        /**
         * The label, attributes and both tag lists start null, and their getters return null until
         * something is set or added.
         */
        private String iEventLabel;
        private HashMap<String, Object> iEventAttributes;
        private List<String> iEventTags;
        private List<String> iEventTagsToRemove;

        public Event(String aEventCategory, String aEventName, EventDispatchers.EventDispatcher[] aEventDispatchers) {
            iEventCategory = aEventCategory;
            iEventName = aEventName;
            iEventDispatchers = aEventDispatchers;
        }

        public String getEventCategory() {
            return iEventCategory;
        }

        public String getEventName() {
            return iEventName;
        }

        public String getEventLabel() {
            return iEventLabel;
        }

        /**
         * Returns the same event so calls can be chained.
         */
        public Event setEventLabel(String aEventLabel) {
            iEventLabel = aEventLabel;
            return this;
        }

        /**
         * Adds an event attribute only if the name is not empty and the value is not null; previous attributes are kept.
         * @param aName   Attribute name.
         * @param aValue  Attribute value.
         * @return Itself so we can do chaining.
         */
        public Event addAttribute(String aName, Object aValue) {

            if (!Utils.isEmpty(aName) && aValue != null) {

                if (iEventAttributes == null) {
                    iEventAttributes = new HashMap<String, Object>();
                }

                // A second call with the same name replaces the earlier value.
                iEventAttributes.put(aName, aValue);
            }

            return this;
        }

        public Map<String, Object> getEventAttributes() {
            return iEventAttributes;
        }

        /**
         * Keeps iEventTags free of duplicates and takes the tag out of the removal list, so the
         * two lists never share a tag. For example, removeTag("a") then addTag("a") leaves "a"
         * only in the tags.
         */
        public Event addTag(String aTag) {

            if (TextUtils.isEmpty(aTag)) {
                return this;
            }

            if (iEventTags == null) {
                iEventTags = new ArrayList<>();
            }

            if (!iEventTags.contains(aTag)) {
                iEventTags.add(aTag);
            }

            if (iEventTagsToRemove != null) {
                iEventTagsToRemove.remove(aTag);
            }

            return this;
        }

        /**
         * The mirror of addTag: the tag moves to the removal list and leaves the tags, so the
         * later of the two calls wins.
         */
        public Event removeTag(String aTag) {

            if (TextUtils.isEmpty(aTag)) {
                return this;
            }

            if (iEventTagsToRemove == null) {
                iEventTagsToRemove = new ArrayList<>();
            }

            if (!iEventTagsToRemove.contains(aTag)) {
                iEventTagsToRemove.add(aTag);
            }

            if (iEventTags != null) {
                iEventTags.remove(aTag);
            }

            return this;
        }

        public List<String> getEventTags() {
            return iEventTags;
        }

        public List<String> getEventTagsToRemove() {
            return iEventTagsToRemove;
        }

        /**
         * Each dispatcher receives this same object, so anything set on it before the call is
         * visible to all of them.
         */
        public void dispatchEvent() {

            for (EventDispatchers.EventDispatcher dispatcher : iEventDispatchers) {
                dispatcher.dispatchEvent(this);
            }
        }
    }

    // An Event that also triggers its campaigns each time it is dispatched, and can tell whether
    // any of them would run.
    public class EventWithCampaign extends Event {

        private final CampaignToTrigger[] iCampaignsToTrigger;

        public EventWithCampaign(String aEventCategory, String aEventName, EventDispatchers.EventDispatcher[] aEventDispatchers, CampaignToTrigger aCampaignToTrigger) {
            this(aEventCategory, aEventName, aEventDispatchers, new CampaignToTrigger[]{aCampaignToTrigger});
        }

        public EventWithCampaign(String aEventCategory, String aEventName, EventDispatchers.EventDispatcher[] aEventDispatchers, CampaignToTrigger[] aCampaignsToTrigger) {
            super(aEventCategory, aEventName, aEventDispatchers);
            this.iCampaignsToTrigger = aCampaignsToTrigger;
        }

        /**
         * Dispatchers run first, then each campaign in array order, and each campaign applies its
         * own switch and one-time check.
         */
        @Override
        public void dispatchEvent() {
            super.dispatchEvent();

            if (iCampaignsToTrigger == null) {
                return;
            }

            for (CampaignToTrigger campaignToTrigger : iCampaignsToTrigger) {
                campaignToTrigger.trigger();
            }
        }

        /**
         * True as soon as one campaign would run. With a null array or none ready, startTimers
         * sets no alarm for the event.
         */
        public boolean shouldTriggerCampaigns() {

            if (iCampaignsToTrigger == null) {
                return false;
            }

            for (CampaignToTrigger campaignToTrigger : iCampaignsToTrigger) {

                if (campaignToTrigger.shouldTrigger()) {
                    return true;
                }
            }

            return false;
        }
    }

    // Runs a pack-specific campaign chosen by the event label. It calls executeLocalCampaign
    // directly, so neither the campaign switch nor any one-time flag applies.
    public class BuyAsPackCampaignWithEvent extends Event {

        /**
         * Maps pack labels to campaign names; a label not listed here runs no campaign.
         */
        HashMap<String, String> iPack2Campaign = new HashMap<String, String>() {{
            put("mood", "BuyAsPackMood");
            put("materialdesign", "BuyAsPackMaterial");
            put("cities", "BuyAsPackCities");
            put("cosmic", "BuyAsPackCosmic");
            put("fantasy", "BuyAsPackFantasy");
            put("conceptual", "BuyAsPackConceptual");
            put("texture", "BuyAsPackTexture");
        }};

        public BuyAsPackCampaignWithEvent(String aEventCategory, String aEventName, EventDispatchers.EventDispatcher[] aEventDispatchers) {
            super(aEventCategory, aEventName, aEventDispatchers);
        }

        /**
         * For example, label "cosmic" dispatches and then runs "BuyAsPackCosmic", while a null or
         * unknown label only dispatches.
         */
        @Override
        public void dispatchEvent() {
            super.dispatchEvent();

            String pack = getEventLabel();
            if (pack == null) {
                return;
            }

            pack = iPack2Campaign.get(pack);
            if (pack == null) {
                return;
            }

            executeLocalCampaign(pack);
        }
    }

    // A campaign event that startTimers schedules once after install or upgrade, and that onTimer
    // dispatches when its alarm fires.
    public class TimerInstallEventWithCampaign extends EventWithCampaign {

        /**
         * Passed unchanged to UserUsageAlarm.setAlarm; zero means no alarm is scheduled.
         */
        private final long intervalFromInstall;
        private final UserType forUserType;

        public TimerInstallEventWithCampaign(String aEventCategory, String aEventName, EventDispatchers.EventDispatcher[] aEventDispatchers, CampaignToTrigger aCampaignToTrigger, long anIntervalFromInstall, UserType aForUserType) {
            super(aEventCategory, aEventName, aEventDispatchers, aCampaignToTrigger);

            this.intervalFromInstall = anIntervalFromInstall;
            this.forUserType = aForUserType;
        }

        public TimerInstallEventWithCampaign(String aEventCategory, String aEventName, EventDispatchers.EventDispatcher[] aEventDispatchers, CampaignToTrigger[] aCampaignsToTrigger, long anIntervalFromInstall, UserType aForUserType) {
            super(aEventCategory, aEventName, aEventDispatchers, aCampaignsToTrigger);

            this.intervalFromInstall = anIntervalFromInstall;
            this.forUserType = aForUserType;
        }
    }

    // Adds up numeric amounts and dispatches through dispatchUnitsEvent once the amount built up
    // since the last dispatch reaches a threshold.
    public class UnitsEvent extends Event {

        /**
         * Running sum of every appended amount; it is never reset here and persists through load
         * and save.
         */
        protected float iTotalValue;

        /**
         * Amount built up since the last dispatch; each dispatch sets it back to 0.
         */
        protected float iAggregatedValue;
        private String iValueUnit;

        private final String iValueName;
        /**
         * The threshold that append compares against; 0 makes every non-negative append dispatch.
         */
        private final float iValueToAggregate;

        public UnitsEvent(String aEventCategory, String aEventName, String aValueName, String aValueUnit, float aValueToAggregate, EventDispatchers.EventDispatcher[] aEventDispatchers) {
            super(aEventCategory, aEventName, aEventDispatchers);

            iValueName = aValueName;
            iValueUnit = aValueUnit;
            iValueToAggregate = aValueToAggregate;
        }

        public void setValueUnit(String aValueUnit) {
            iValueUnit = aValueUnit;
        }

        public String getValueUnit() {
            return iValueUnit;
        }

        public String getValueName() {
            return iValueName;
        }

        public float getAggregatedValue() {
            return iAggregatedValue;
        }

        /**
         * Private, but the enclosing class can still reach it; load() uses this and the next
         * setter to restore stored values.
         */
        private void setTotalValue(float aValue) {
            iTotalValue = aValue;
        }

        private void setAggregatedValue(float aValue) {
            iAggregatedValue = aValue;
        }

        public float getTotalValue() {
            return iTotalValue;
        }

        /**
         * Both sums grow by the same amount. For example, onEmojiUse with a threshold of 5 after
         * five append(1) calls has aggregate 5, so 5 >= 5 dispatches and the aggregate returns to
         * 0 while the total stays 5.
         */
        public void append(float aUnitValue) {
            iTotalValue += aUnitValue;

            iAggregatedValue += aUnitValue;

            if (iAggregatedValue >= iValueToAggregate) {
                dispatchEvent();
            }
        }

        /**
         * Does not call super, so dispatchers get dispatchUnitsEvent instead of dispatchEvent. The
         * aggregate is cleared only after every dispatcher has read it, which holds for both
         * threshold dispatches and flushAllEvents.
         */
        @Override
        public void dispatchEvent() {

            for (EventDispatchers.EventDispatcher dispatcher : iEventDispatchers) {
                dispatcher.dispatchUnitsEvent(this);
            }
            iAggregatedValue = 0;
        }
    }
}
