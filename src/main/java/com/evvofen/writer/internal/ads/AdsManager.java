/*
 * Chooses ad providers for each part of the app, requests ads from them in order, and binds the
 * results into the caller's views. For each app part, a provider list is built, either from a
 * fixed list or from a comma-separated preference string with an offline entry added. The private
 * getAd walks that list: a provider's listener fills the leading views and passes the leftover
 * views to the next provider, and views still unfilled after the last provider get onError.
 * buildViewFromProperties and getOfflineAd fill the views and wire clicks and impressions, sharing
 * the adCountIndex position counter, and DataReporter collects per-request counts for a
 * SplunkAlert report. onStartUsing should run before ads are shown, since it sets up Fresco and
 * the drawable list that the image loader writes to.
 */
package com.evvofen.writer.internal.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.evvofen.writer.analytics.SplunkAlert;
import com.evvofen.writer.bi.BIEvents;
import com.evvofen.writer.internal.R;
import com.evvofen.writer.internal.controller.AdvertisingID;
import com.evvofen.writer.internal.controller.AppController;
import com.evvofen.writer.internal.lib.ui.SingleLineTextView;
import com.evvofen.writer.internal.utils.ContextForStartActivity;
import com.evvofen.writer.internal.utils.DataLoader;
import com.evvofen.writer.internal.utils.FrescoUtils;
import com.evvofen.writer.internal.utils.Utils;
import com.evvofen.writer.internal.utils.ViewUtils;
import com.evvofen.writer.internal.view.GingerShareTextDialogListener;
import com.evvofen.writer.internal.view.ShareUsingBottomSheet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;

public class AdsManager {

    private static final boolean DBG = false;

    /**
     * Log tag, used when a Facebook ad view has no button to register for clicks.
     */
    private static final String TAG = AdsManager.class
            .getSimpleName();

    // AppParts
    public static final String APP_PART_FEEDS_LIST = "FEEDS_LIST";
    /**
     * These part keys are appended to preference keys ("ads-providers-list-for-",
     * "recent-check-for-", "countOf_") and also select the offline layout in getOfflineAd, so
     * renaming one abandons its stored values.
     */
    public static final String APP_PART_THEMES_AND_STORE = "THEMES_AND_STORE";
    public static final String APP_PART_GAMES = "GAMES";
    public static final String APP_PART_MINI_BROWSER = "FEED_MINI_BROWSER";
    public static final String APP_PART_GAMES_ON_RESTART = "GAMES_ON_RESTART";
    public static final String APP_PART_LINKS_PANEL = "LINKS";
    public static final String APP_PART_ADS_WINDOW = "ADS_WINDOW";

    /**
     * Provider names are matched with equals against the entries of a provider list, so stored
     * preference strings must use exactly these spellings; a name matching none of the four
     * branches in getAd starts no request.
     */
    public static final String AD_PROVIDER_APPNEXT = "Appnext";
    public static final String AD_PROVIDER_FACEBOOK = "Facebook";
    public static final String AD_PROVIDER_OFFLINE = "Offline";
    public static final String AD_PROVIDER_GINGER = "Ginger";

    /**
     * Offline ad types; they are also set as the tag of the clicked view and compared in the
     * offline click listener.
     */
    static final int GINGER_AD_INVITE_A_FRIEND = 1;
    static final int GINGER_AD_RATE_US = 2;

    /**
     * Upper bound for the random offline pick: nextInt(2) + 1 yields 1 or 2, which are the two
     * types above.
     */
    static final int NUM_OF_OFFLINE_ADS = 2;

    /**
     * Three hours in milliseconds: 3 * 60 * 60 * 1000 = 10,800,000.
     */
    private static final long AD_PROVIDERS_CHECK_INTERVAL = 3 * 60 * 60 * 1000;
    /**
     * When true, an Offline entry is appended to preference-based provider lists that are not
     * empty.
     */
    private static final boolean ENABLE_OFFLINE_ADS = true;

    /**
     * Context used for preferences, layout inflation, resources and dialogs.
     */
    private final Context iContext;
    /**
     * Loader for plain ImageView ad images; caching is turned off in the constructor.
     */
    private final DataLoader iImageLoader;
    /**
     * Set by onStartUsing and cleared by onStopUsing; only read back through isUsing.
     */
    private boolean iIsInitUsing = false;

    /**
     * App parts whose preference-based provider list gets no Offline entry appended.
     */
    private final static Set<String> excludeFromOfflineAds;

    /**
     * Running ad position within one request: set to 1 by the public getAd and post-incremented by
     * every view built in buildViewFromProperties or getOfflineAd, so each ad's click and
     * impression events carry its own position.
     */
    private int adCountIndex = 1;

    static {
        // these are the parts where offline ads are not allowed
        excludeFromOfflineAds = new HashSet<>(
                Arrays.asList(APP_PART_GAMES_ON_RESTART));
    }

    /**
     * Refreshed from dimension resources on each buildViewFromProperties call and read later
     * inside the image load callback.
     */
    private int iAdImageHeight;
    private int iAdImageMaxWidth;

    /**
     * Bitmaps handed to managed ImageViews; they stay null until the first releaseImageResources
     * call, and onStartUsing makes that call.
     */
    private ArrayList<BitmapDrawable> iImageViewDrawables;

    /**
     * Replaced by the public getAd for each request; callbacks read the field when they fire, so
     * they write into whichever reporter is current at that moment.
     */
    private DataReporter iDataReporter = null;

    /**
     * Guards Fresco init and release so each happens once per start/stop cycle of this instance.
     */
    private boolean iFrescoInitiated = false;

    /**
     * Reading the provider list for every app part makes the non-predefined parts run
     * considerUpdateAdProviders, which stores a check time for them.
     */
    public AdsManager(Context aContext) {
        this.iContext = aContext;

        iImageLoader = new DataLoader(iContext);
        iImageLoader.setEnableCaching(false);


        // initiate the ad providers from preferences
        for (String appPart : APP_PARTS_WITH_ADS)
            getAdProvidersForAppPart(appPart);

    }

    /**
     * Fresco is set up first, and releaseImageResources either creates the drawable list on the
     * first call or recycles the previous session's bitmaps.
     */
    public void onStartUsing() {
        initFresco();
        releaseImageResources();
        iIsInitUsing = true;
    }

    /**
     * Tears down in reverse: Fresco is released, tracked bitmaps are recycled and the list is
     * cleared.
     */
    public void onStopUsing() {
        releaseFresco();
        releaseImageResources();
        iIsInitUsing = false;
        finishProviders();
    }

    /**
     * Releases Fresco if this instance still holds it when it is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        releaseFresco();
        finishProviders();
    }

    public boolean isUsing() {
        return iIsInitUsing;
    }

    public void finishProviders() {
    }

    /**
     * The first call only creates the list. Later calls recycle every tracked bitmap that is not
     * already recycled and then clear the list, so no ImageView may still draw those bitmaps
     * afterwards.
     */
    public void releaseImageResources() {

        if (iImageViewDrawables == null) {
            iImageViewDrawables = new ArrayList<>();
            return;
        }

        for (BitmapDrawable i : iImageViewDrawables) {
            if (i != null && i.getBitmap() != null && !i.getBitmap().isRecycled()) {
                i.getBitmap().recycle();
            }
        }
        iImageViewDrawables.clear();
    }

    public void updateAdProviders(String aAppPart) {
        return;
    }

    /**
     * Uses count index 0 for calls that do not come from an ad request, such as the constructor
     * and the availability check.
     */
    private List<String> getAdProvidersForAppPart(String aAppPart) {
        return getAdProvidersForAppPart(aAppPart, 0);
    }

    /**
     * Example: a stored "Facebook,Ginger," for FEEDS_LIST with the advertising ID opted out splits
     * to Facebook and Ginger, drops Ginger, and appends Offline, giving [Facebook, Offline].
     */
    private List<String> getAdProvidersForAppPart(String aAppPart, int aAdCountIndex) {

        // A fixed list is returned as is, so these parts never read preferences or trigger the
        // timed update check.
        List<String> hasPredefinedProviders = hasPredefineProviders(aAppPart, aAdCountIndex);
        if (hasPredefinedProviders != null) return hasPredefinedProviders;

        List<String> providerArray;

        // if needed - update ad providers
        considerUpdateAdProviders(aAppPart);

        // fill ad providers
        String prefProviders = getSharedPref()
                .getString("ads-providers-list-for-" + aAppPart, null);
        // The shared static empty list is returned here, so callers must not add to the result.
        if (Utils.isEmpty(prefProviders)) {
            return EMTPY_LIST;
        } else {
            // setAdProviders writes a trailing comma; String.split drops trailing empty strings,
            // so no empty provider name is produced.
            String[] providers = prefProviders.split(",");
            providerArray = new ArrayList<String>();
            for (int i = 0; i < providers.length; i++) {
                String provider = providers[i];
                if (provider.equals(AD_PROVIDER_GINGER)) {
                    // Ginger entries are dropped while the user has opted out of the advertising
                    // ID; the other providers are kept in their stored order.
                    if (AdvertisingID.getInstance().isOptOut()) {
                        // skip Ginger ads when the advertising id is opted out
                        continue;
                    }
                }
                providerArray.add(provider);
            }

        }

        // add offline provider if scheme allows
        if (ENABLE_OFFLINE_ADS && providerArray.size() > 0) {
            // if part is allowed  to be included - add offline ads
            if (!excludeFromOfflineAds.contains(aAppPart)) {
                // Offline goes last, so it is used only after the remote providers; a list emptied
                // by the opt-out filter stays empty and gets no Offline entry.
                providerArray.add(AD_PROVIDER_OFFLINE);
            }
        }

        return providerArray;
    }

    /**
     * Every app part, read once in the constructor to load or refresh each part's provider list.
     */
    private static final String[] APP_PARTS_WITH_ADS = {APP_PART_FEEDS_LIST,
            APP_PART_THEMES_AND_STORE, APP_PART_GAMES,
            APP_PART_MINI_BROWSER, APP_PART_GAMES_ON_RESTART,
            APP_PART_LINKS_PANEL, APP_PART_ADS_WINDOW};
    /**
     * Shared empty result for parts with no stored providers.
     */
    private static final List<String> EMTPY_LIST = new ArrayList<String>();

    /**
     * returns a fixed provider list for some app parts (links panel and games:
     * appnext + offline, games on restart: appnext, ads window: facebook);
     * null means the providers are taken from preferences
     */
    private List<String> hasPredefineProviders(String aAppPart, int aAdCountIndex) {

        // At most one of the independent checks below can match a given part; any other part
        // returns null and falls back to preferences.
        List<String> preds = null;

        if (aAppPart.equals(APP_PART_LINKS_PANEL)) {
            preds = Arrays.asList(AD_PROVIDER_APPNEXT,
                    AD_PROVIDER_OFFLINE);
        }

        if (aAppPart.equals(APP_PART_GAMES)) {
            preds = Arrays.asList(AD_PROVIDER_APPNEXT,
                    AD_PROVIDER_OFFLINE);
        }

        if (aAppPart.equals(APP_PART_GAMES_ON_RESTART)) {
            preds = Arrays.asList(AD_PROVIDER_APPNEXT);
        }

        if (aAppPart.equals(APP_PART_ADS_WINDOW)) {
            preds = Arrays.asList(AD_PROVIDER_FACEBOOK);
        }

        return preds;
    }

    /**
     * An update is due when more than three hours have passed since the stored time. The stored
     * default of 0 makes the first check due, and the time is rewritten after each due update.
     */
    public void considerUpdateAdProviders(String aAppPart) {
        long now = System.currentTimeMillis();
        long prevCheckTime = getLastAdProvidersCheckTime(aAppPart);
        if ((prevCheckTime + AD_PROVIDERS_CHECK_INTERVAL) < now) {
            updateAdProviders(aAppPart);
            setLastAdProvidersCheckTime(aAppPart, now);
        }
    }

    /**
     * Stores the names as "A,B," with a trailing comma, the format read back in
     * getAdProvidersForAppPart.
     */
    private void setAdProviders(String aAppPart, List<AdProvider> aProviders) {
        StringBuilder providersStringBuilder = new StringBuilder();
        for (AdProvider adProvider : aProviders)
            providersStringBuilder.append(adProvider.getName()).append(",");

        getSharedPref().edit()
                .putString("ads-providers-list-for-" + aAppPart,
                        providersStringBuilder.toString()).apply();
    }

    /**
     * Writes to the same "ads-manager-pref" file that getSharedPref reads, under a per-part key.
     */
    private void setLastAdProvidersCheckTime(String aAppPart, long aLastCheckTime) {

        SharedPreferences.Editor editor = iContext.getSharedPreferences("ads-manager-pref",
                Context.MODE_PRIVATE).edit();

        editor.putLong("recent-check-for-" + aAppPart, aLastCheckTime);

        editor.apply();

    }

    /**
     * A default of 0 means a part that has never been checked is due immediately.
     */
    private long getLastAdProvidersCheckTime(String aAppPart) {
        return getSharedPref().getLong("recent-check-for-" + aAppPart, 0);
    }

    /**
     * Every key this class stores lives in the private "ads-manager-pref" file.
     */
    private SharedPreferences getSharedPref() {
        return iContext.getSharedPreferences(
                "ads-manager-pref", Context.MODE_PRIVATE);
    }

    /**
     * True for the four parts with fixed lists, since those lists are never empty; for the other
     * parts it depends on the stored string and the opt-out filter.
     */
    public boolean isAdsAvailableForAppPart(String aAppPart) {
        return getAdProvidersForAppPart(aAppPart).size() > 0;
    }

    /**
     * get ads for the given views
     *
     * @param aAppPart
     * @param views
     * @param aAdsUIContainerWidth
     */
    public void getAd(String aAppPart, final List<AdsRequestObject> views, int aAdsUIContainerWidth,
                      boolean unmanagedBitmap) {

        if ((views == null) || (views.size() == 0)) {
            for (AdsRequestObject adsRequestObject : views) {
                adsRequestObject.adListener.onError(adsRequestObject.view, "no views - array size 0");
            }
        }

        // init splunk report instrumentation
        iDataReporter = new DataReporter();
        // Requested count is the full view count, so the report compares this with the ads
        // received from every provider in the chain.
        iDataReporter.numOfRequestedAds = views.size();

        // Restarts ad positions at 1 for the views filled by this request.
        adCountIndex = 1;

        // per app part request counter
        String key = "countOf_" + aAppPart;

        SharedPreferences prefs = getSharedPref();
        // This local per-part counter comes from preferences, defaulting to 1, and is separate
        // from the field of the same name; a first request uses 1 and stores 2.
        int adCountIndex = prefs.getInt(key, 1);

        List<String> aProviders = getAdProvidersForAppPart(aAppPart, adCountIndex);

        // The provider chain starts at index 0, and the big-image flag is the caller's
        // unmanagedBitmap value.
        getAd(aProviders, aAppPart, views, 0, aAdsUIContainerWidth,
                unmanagedBitmap);

        // The counter is saved right after dispatch, without waiting for the asynchronous provider
        // results.
        prefs.edit().putInt(key, adCountIndex + 1).apply();
    }

    /**
     * get ads for the given number of views
     *
     * @param aProviders           - list of registered ad providers
     * @param aAppPart             - the app part (listed in the class)
     * @param aViewList            - the list of views to be displayed
     * @param aProviderIndex       - the index of the current provider within aProviders
     * @param aAdsUIContainerWidth
     */
    private void getAd(final List<String> aProviders, final String aAppPart,
                       final List<AdsRequestObject> aViewList, final int aProviderIndex, int aAdsUIContainerWidth, boolean aRequestBigImage) {

        // go over the ad providers
        if (aProviders.size() == 0 || aProviderIndex >= aProviders.size()) {
            // no providers - provide fallback
            for (AdsRequestObject adsRequestObject : aViewList) {
                // Reached with an empty provider list or an index past its end; every remaining
                // view gets an error, and nothing is reported to Splunk from this branch.
                adsRequestObject.adListener.onError(adsRequestObject.view, "No Providers to be found...");
            }
            return;
        }

        // The ad size is derived from the container width and sent with the part, the big-image
        // flag and the number of views still to fill.
        String adSizeFromWidthForGinger = AdProperties
                .getAdSizeFromWidthForGinger(aAdsUIContainerWidth);

        final AdsRequestInfo adsRequestInfo = new AdsRequestInfo(aAppPart,
                adSizeFromWidthForGinger, aRequestBigImage, aViewList.size());
        // Captured for the listener below, which reuses the list and index to move on to the next
        // provider.
        final String currAdProvider = aProviders.get(aProviderIndex);

        // set up the ad provider listener
        AdProviderListener o = new AdProviderListener() {

            @Override
            public void onAdLoaded(List<AdProperties> aAdPropertiesList) {

                // The listener can be called asynchronously by the provider; it fills views in
                // order and forwards the rest.
                int adListSize = aAdPropertiesList.size();

                // Received counts add up across every provider that answers within the same
                // request, and each provider's own count is recorded by name.
                iDataReporter.numOfReceivedAds += adListSize;
                iDataReporter.providerAdsCount.put(aProviders.get(aProviderIndex), adListSize);

                //Send splunk alert if ad list size is larger than view size
                if (aAdPropertiesList.size() > aViewList.size()) {
                    // Example: 5 ads for 3 views sends an overflow alert and keeps only the first
                    // 3 ads, so the fill loop never indexes past the view list.
                    String message = "returned adPropertiesList contains  " + aAdPropertiesList.size() +
                            " entries while the amout of views is " + aViewList.size();
                    HashMap<String, String> alertParams = new HashMap<>();
                    alertParams.put("message", message);
                    alertParams.put("adProvider", currAdProvider);
                    alertParams.put("appPart", aAppPart);
                    SplunkAlert.getInstance().sendAlert("adsAmountOverflow", alertParams);
                    // use sublist to prevent crashes
                    aAdPropertiesList = aAdPropertiesList.subList(0, aViewList.size());
                }

                // loop the ad properties. some ads will get in place, but others
                // will be skipped hence the next if statement
                for (int i = 0; i < aAdPropertiesList.size(); i++) {

                    // Ad i goes into view i, so the views filled are always the leading ones.
                    AdsRequestObject adsRequestObject = aViewList.get(i);
                    View view = buildViewFromProperties(iContext, aAdPropertiesList.get(i),
                            adsRequestObject, aAppPart);
                    // The view passed to onSuccess is the caller's own view, filled in place by
                    // buildViewFromProperties.
                    adsRequestObject.adListener.onSuccess(view, aAdPropertiesList.get(i));
                }
                if (aAdPropertiesList.size() < aViewList.size()) {

                    // get subset of the views for which ads were not found
                    ArrayList<AdsRequestObject> remainViews = new ArrayList<>();
                    // Example: 5 views and 2 ads forwards views 2, 3 and 4, which is 3 views, to
                    // the next provider.
                    for (int i = aAdPropertiesList.size(); i < aViewList.size(); i++) {
                        remainViews.add(aViewList.get(i));
                    }

                    // we have a gap - try next provider
                    if (aProviderIndex + 1 < aProviders.size()) {
                        // Another provider remains, so the leftover views are passed on to it.
                        getAd(aProviders, aAppPart, remainViews, aProviderIndex + 1,
                                aAdsUIContainerWidth, aRequestBigImage);
                    } else {
                        // This was the last provider: the leftover views get an error and the
                        // report is sent.
                        for (AdsRequestObject adsRequestObject : remainViews) {
                            adsRequestObject.adListener.onError(adsRequestObject.view, "No Providers to be found...");
                        }
                        iDataReporter.reportToSplunk();
                    }

                } else {
                    // Every view in this step was filled, so the report is sent from here.
                    iDataReporter.reportToSplunk();
                }

            }

            @Override
            public void onAdError(String aMessage) {
                // On error, the whole current view list is passed on unchanged to the next
                // provider.
                if (aProviderIndex + 1 < aProviders.size()) {
                    // go to next provider
                    getAd(aProviders, aAppPart, aViewList, aProviderIndex + 1,
                            aAdsUIContainerWidth, aRequestBigImage);

                } else {

                    // The last provider failed, so each remaining view gets an error and a report
                    // is sent.
                    for (AdsRequestObject adsRequestObject : aViewList) {
                        adsRequestObject.adListener.onError(adsRequestObject.view, "Could not load offline ad");
                        iDataReporter.reportToSplunk();
                    }
                }
            }

            @Override
            public void onAdClicked(int pos) {
                // Click positions arrive 1-based; position 1 maps to view 0, and positions beyond
                // the list are ignored.
                int adPos = pos - 1;

                if (adPos < aViewList.size()) {

                    AdsRequestObject adsRequestObject = aViewList.get(adPos);
                    AdsListener adsListener = adsRequestObject.adListener;
                    if (adsListener instanceof AdsListenerEx) {
                        ((AdsListenerEx) adsListener).onAdClicked(adsRequestObject.view, null);
                    }
                }
            }
        };

        // delegate the flow to the needed provider
        if (currAdProvider.equals(AD_PROVIDER_GINGER)) {
            // Each branch hands the shared listener to one provider; the Ginger, Facebook and
            // Appnext paths answer through that listener.
            getAdFromGinger(adsRequestInfo, o);
        } else if (currAdProvider.equals(AD_PROVIDER_FACEBOOK)) {
            getAdFromFacebook(adsRequestInfo, o);
        } else if (currAdProvider.equals(AD_PROVIDER_APPNEXT)) {
            getAdFromAppnext(adsRequestInfo, o);
        } else if (currAdProvider.equals(AD_PROVIDER_OFFLINE)) {
            // Offline ads are placed synchronously and the report is sent right away; placing them
            // does not go through onAdLoaded, so they are not added to the received count.
            getAdOffline(aViewList, adsRequestInfo, o);
            iDataReporter.reportToSplunk();
        }
    }

    /**
     * get ad from ginger ad server
     *
     * @param aAdsRequestInfo
     * @param aAdProviderListener
     */
    private void getAdFromGinger(AdsRequestInfo aAdsRequestInfo, AdProviderListener aAdProviderListener) {
        // A new web service client is created for each request.
        GingerAdsWS gingerAdsWS = new GingerAdsWS(iContext);
        gingerAdsWS.postAdRequestAsync(aAdsRequestInfo, aAdProviderListener);

    }

    private void getAdFromStartApp(AdsRequestInfo aAdsRequestInfo, AdProviderListener aAdProviderListener) {
    }

    /**
     * get ad from facebook
     *
     * @param aAdsRequestInfo
     * @param aAdProviderListener
     */
    private void getAdFromFacebook(AdsRequestInfo aAdsRequestInfo, AdProviderListener aAdProviderListener) {
        // A new Facebook provider is created per request and is given the current ad position.
        FacebookAdsProvider fb = new FacebookAdsProvider(iContext);
        fb.getAds(aAdsRequestInfo, aAdProviderListener, adCountIndex);
    }

    /**
     * get ad from appnext ad server
     *
     * @param aAdsRequestInfo
     * @param aAdProviderListener
     */
    private void getAdFromAppnext(AdsRequestInfo aAdsRequestInfo, AdProviderListener aAdProviderListener) {
    }

    private void getAdOffline(List<AdsRequestObject> aViewList,
                              AdsRequestInfo aAdsRequestInfo,
                              AdProviderListener aAdProviderListener) {
        // Each view is handled on its own, so each one draws its own random offline type.
        for (AdsRequestObject adsRequestObject : aViewList) {
            getAdOffline(adsRequestObject.view,
                    aAdsRequestInfo,
                    aAdProviderListener,
                    adsRequestObject.adListener);
        }
    }

    private void getAdOffline(View aView,
                              AdsRequestInfo aAdsRequestInfo,
                              AdProviderListener aAdProviderListener,
                              AdsListener aAdListener) {

        // Yields 1 or 2, which map to invite-a-friend and rate-us.
        int index = new Random().nextInt(NUM_OF_OFFLINE_ADS) + 1;

        View adView = getOfflineAd(index, aAdsRequestInfo.appPart, aAdListener);
        // Without an ad view the provider listener's error path runs, which moves the current
        // request on to the next provider or ends it.
        if (adView == null) {
            aAdProviderListener.onAdError("could not find add");
            return;
        }

        // remove loading view
        View loadingView = aView.findViewById(R.id.adLoadView);
        // The loading indicator is hidden before the offline ad is attached.
        if (loadingView != null) {
            loadingView.setVisibility(View.INVISIBLE);
        }

        // check if there a view to attach the offline ad to
        ViewGroup adOfflineView = (ViewGroup) aView.findViewById(R.id.adOfflineView);
        // The caller's view must contain an adOfflineView container; the ad is added there and
        // onSuccess is called with null properties, since offline ads have no AdProperties.
        if (adOfflineView != null) {
            adOfflineView.addView(adView);
            adOfflineView.setVisibility(View.VISIBLE);
            aAdListener.onSuccess(aView, null);
            return;
        } else {
            aAdListener.onError(aView, "cannot place offline ad in view");
        }
    }

    /**
     * Maps the offline type to the label sent with BI events; any other value becomes the literal
     * "null".
     */
    private String getStringForOfflineAdType(int offlineAdType) {
        String adType;
        switch (offlineAdType) {
            case GINGER_AD_RATE_US:
                adType = "RateUs";
                break;
            case GINGER_AD_INVITE_A_FRIEND:
                adType = "TellAFriend";
                break;
            default:
                adType = "null";
                break;
        }
        return adType;
    }

    private View getOfflineAd(int offlineAdType,
                              final String aBannerPosition,
                              final AdsListener aAdListener) {
        // The layout inflater is obtained from the manager's context.
        LayoutInflater vi = (LayoutInflater) iContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final String adType = getStringForOfflineAdType(offlineAdType);
        // The position is captured once so the click and impression events of this ad report the
        // same index.
        final int adIndex = adCountIndex++;

        View.OnClickListener clicker = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The tag set below is the int type boxed as an Integer, and equals with an int
                // literal boxes it the same way, so the comparison matches.
                if (v.getTag().equals(GINGER_AD_INVITE_A_FRIEND)) {
                    shareApp();
                    // An invite-a-friend click also adds one entry to the user's usage data.
                    AppController.getInstance().getUserUsageData().onInviteAFriend.append(1f);
                } else if (v.getTag().equals(GINGER_AD_RATE_US)) {
                    Utils.showRateUsDialog(iContext);
                }

                // A click event is sent for both offline types with an empty third field.
                BIEvents.sendClickOnAd(
                        AD_PROVIDER_OFFLINE,
                        adType,
                        "",
                        aBannerPosition,
                        adIndex);

                // Only extended listeners are told about the click, and they get no ad properties.
                if (aAdListener instanceof AdsListenerEx) {
                    ((AdsListenerEx) aAdListener).onAdClicked(v, null);
                }
            }
        };

        // Stays 0 when no layout matches; GAMES_ON_RESTART and ADS_WINDOW never have Offline in
        // their provider lists, so they do not reach this method.
        int id = 0;

        if (offlineAdType == GINGER_AD_INVITE_A_FRIEND) {
            if (aBannerPosition.equals(APP_PART_FEEDS_LIST))
                id = R.layout.ad_feed_invite_a_friend_layout;
            else if (aBannerPosition.equals(APP_PART_THEMES_AND_STORE))
                id = R.layout.ad_store_invite_a_friend;
            else if (aBannerPosition.equals(APP_PART_GAMES))
                id = R.layout.ad_game_view_invite_a_friend;
            else if (aBannerPosition.equals(APP_PART_LINKS_PANEL))
                id = R.layout.ad_links_view_invite_a_friend;
            else if (aBannerPosition.equals(APP_PART_MINI_BROWSER))
                id = R.layout.ad_feed_invite_a_friend_layout;
        } else if (offlineAdType == GINGER_AD_RATE_US) {
            // Mini-browser ads reuse the feed layouts in both type branches.
            if (aBannerPosition.equals(APP_PART_FEEDS_LIST))
                id = R.layout.ad_feed_rate_us_layout;
            else if (aBannerPosition.equals(APP_PART_THEMES_AND_STORE))
                id = R.layout.ad_store_rate_us;
            else if (aBannerPosition.equals(APP_PART_GAMES))
                id = R.layout.ad_game_view_rate_us;
            else if (aBannerPosition.equals(APP_PART_LINKS_PANEL))
                id = R.layout.ad_links_view_rate_us;
            else if (aBannerPosition.equals(APP_PART_MINI_BROWSER))
                id = R.layout.ad_feed_rate_us_layout;
        }

        // Inflated without a parent, so the root's layout attributes take effect only once it is
        // added to adOfflineView.
        View rowView = vi.inflate(id, null);

        // Only the viewParent element carries the type tag and click listener; the title may
        // shrink down to 4dp and is cut with an ellipsis at the end.
        View ad_view = rowView.findViewById(R.id.viewParent);
        if (ad_view != null) {
            ad_view.setTag(offlineAdType);
            ad_view.setOnClickListener(clicker);
            SingleLineTextView adTitle = (SingleLineTextView) rowView.findViewById(R.id.lblAdTitle);
            if (adTitle != null) {
                adTitle.setMinFontSizeDP(4f);
                adTitle.setTruncateAt(TextUtils.TruncateAt.END);
            }
        }

        // Used only as a holder for the impression-sent flag shared with the runnable below.
        final AdProperties adProperties = new AdProperties();
        if (rowView != null) {
            ViewUtils.notifyWhenViewIsGoingToBeDrawn(rowView, new Runnable() {
                @Override
                public void run() {
                    // The flag limits the offline impression event to once per inflated view, even
                    // if the draw callback fires again.
                    if (adProperties.adImpressionSent) return;
                    BIEvents.sendAdImpression(
                            AD_PROVIDER_OFFLINE,
                            adType,
                            "",
                            aBannerPosition,
                            adIndex);

                    adProperties.adImpressionSent = true;
                }
            });
        }

        return rowView;
    }

    /**
     * attach an ad properties object to a view
     *
     * @param adProperties        the ad object
     * @param aAdsRequestObject   the view to which the ad object belongs
     * @param aAppPart            the app part where the view was placed
     * @param context
     * @return the given view - with the updated ad objects
     */
    public View buildViewFromProperties(final Context context, final AdProperties adProperties,
                                        final AdsRequestObject aAdsRequestObject, final String aAppPart) {
        // Dimensions are re-read on every call and kept in fields for the image callback.
        iAdImageHeight = (int) context.getResources().getDimension(R.dimen.feeds_ad_height);
        iAdImageMaxWidth = (int) context.getResources().getDimension(R.dimen.feeds_ad_max_width);

        // Takes this ad's position and advances the shared counter for the next ad in the request.
        final int adIndex = adCountIndex++;
        final View aView = aAdsRequestObject.view;

        // fill ad text properties
        TextView adTitle = (TextView) aView.findViewById(R.id.adTitle);
        // Text is set only when both the view and the value exist; otherwise the view keeps its
        // previous text, which matters for recycled views.
        if (adTitle != null && (!Utils.isEmpty(adProperties.title))) {
            adTitle.setText(adProperties.title);
        }

        TextView lblTitleDescription = (TextView) aView
                .findViewById(R.id.adBody);
        if (lblTitleDescription != null
                && (!Utils.isEmpty(adProperties.bodyText))) {
            lblTitleDescription.setText(adProperties.bodyText);
        }

        TextView lblDownloadNow = (TextView) aView
                .findViewById(R.id.adButtonText);
        if (lblDownloadNow != null
                && (!Utils.isEmpty(adProperties.adCallForActionText))) {
            // The call-to-action text is upper-cased with the default locale.
            lblDownloadNow.setText(adProperties.adCallForActionText
                    .toUpperCase());
        }

        // if a button defined turn the button also clickable along with the entire
        // view
        final View adButton = aView.findViewById(R.id.adButton);

        // get image view of the image from properties and check object type (if not,
        // just use default)
        final View adImageView = aView.findViewById(R.id.adImage);
        // Images load only when there is both a URL and an adImage view; Fresco views and plain
        // ImageViews take different paths.
        if (!Utils.isEmpty(adProperties.imageUrl)
                && adImageView != null) {
            if (adImageView instanceof SimpleDraweeView) {
                SimpleDraweeView frescoImageView = (SimpleDraweeView) adImageView;
                // prefetch only when the view is not attached to the window yet
                if (aAdsRequestObject.prefetchAdImageBeforeViewAttachToWindow && !frescoImageView.isAttachedToWindow()) {
                    FrescoUtils
                            .prefetchFrescoImageFromUrl(iContext,
                                    adProperties.imageUrl);
                }
                // Fresco loads the image into the view itself.
                FrescoUtils.loadFrescoImageFromUrl(adProperties.imageUrl,
                        frescoImageView);
            } else if (adImageView instanceof ImageView) {
                final ImageView imageView = (ImageView) adImageView;
                // Plain ImageViews are loaded asynchronously by the non-caching loader, and load
                // failures are ignored.
                iImageLoader.load(adProperties.imageUrl, new DataLoader.ImageLoaderListener() {
                    @Override
                    public void onDataLoadCancel(String url) {
                    }

                    @Override
                    public void onDataLoadFailure(String url, Throwable error) {
                    }

                    @Override
                    public void onImageLoaded(String url, BitmapDrawable bitmapDrawable) {
                        // Unmanaged bitmaps are shown as is: they are not resized and not tracked,
                        // so releaseImageResources never recycles them.
                        if (aAdsRequestObject.unmanagedBitmap) {
                            imageView.setImageDrawable(bitmapDrawable);
                            return;
                        }

                        // Width follows the bitmap's aspect ratio at the fixed height, capped at
                        // the maximum width; for example a 300x150 bitmap at height 100 gets width
                        // 200, and capping changes the ratio.
                        int h, w;
                        h = iAdImageHeight;
                        // keep the bitmap's aspect ratio for the given height
                        w = (int) ((float) bitmapDrawable.getBitmap().getWidth()
                                / bitmapDrawable.getBitmap().getHeight() * h);
                        if (w > iAdImageMaxWidth) {
                            w = iAdImageMaxWidth;
                        }
                        imageView.setImageDrawable(bitmapDrawable);

                        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
                                w, h);
                        imageView.setLayoutParams(rllp);

                        // Managed bitmaps are tracked so releaseImageResources can recycle them
                        // later.
                        iImageViewDrawables.add(bitmapDrawable);
                    }
                });

            }
        }

        // Special case for Facebook .
        if (adProperties instanceof FacebookAdProperties) {
            // Facebook cannot register the click listener in the normal way. This is
            // their approach
            final FacebookAdProperties fbAdProperties = (FacebookAdProperties) adProperties;

            // Without a native ad the view keeps only its text and image, with no click handling
            // or impression.
            if (fbAdProperties.nativeAd == null) {
                return aView;
            }

            List<View> clickableViews = new ArrayList<View>();
            // In case we have an explicit button defined, use it alone as the
            // clickable part.
            if (adButton != null) {
                // Only the button is registered as clickable; the rest of the Facebook view does
                // not respond to clicks.
                clickableViews.add(adButton);
            } else {
                // without a button the ad is not clickable
                Log.e(TAG, "adButton was not defined for the Facebook "
                        + "ad view so the ad is currently not clickable!!! "
                        + "The placement id is: "
                        + fbAdProperties.nativeAd.getPlacementId());
            }

            MediaView adMedia = (MediaView) aView.findViewById(R.id.media_view);
            // Facebook's SDK handles clicks and tracking for the registered views and the media
            // view.
            fbAdProperties.nativeAd.registerViewForInteraction(aView, adMedia,
                    clickableViews);

            ViewGroup adChoicesContainer = (ViewGroup) aView.findViewById(R.id.adChoicesContainer);
            // With no dedicated container the root view is cast to ViewGroup and receives the
            // options view.
            if (adChoicesContainer == null) adChoicesContainer = (ViewGroup) aView;
            // on-the-fly add AdOptionsView in code. This is the Facebook logo that allows users to give feedback to the ad.
            adChoicesContainer.addView(new AdOptionsView(new ContextForStartActivity(iContext), fbAdProperties.nativeAd, null));

            // The impression is sent through the ad properties when the view is about to be drawn.
            ViewUtils.notifyWhenViewIsGoingToBeDrawn(aView, new Runnable() {
                @Override
                public void run() {
                    adProperties.sendImpression(aAppPart, adIndex);
                }
            });

            return aView;
        }

        // add to click listener

        View.OnClickListener onClickListener = new View.OnClickListener() {
            // The last click time is kept per listener, so each bound ad debounces on its own.
            long lastCilckedTime = 0;

            @Override
            public void onClick(View v) {
                try {
                    // Example: clicks at t and t+300ms trigger only once, and a click at t+600ms
                    // triggers again.
                    if (System.currentTimeMillis() > lastCilckedTime + 500) { // prevent double click
                        lastCilckedTime = System.currentTimeMillis();
                        // The click is reported first, then the URL is opened when it has content,
                        // then any extended listener is told.
                        adProperties.sendClick(context, aAppPart, adIndex);

                        // open url
                        if (Utils.hasContent(adProperties.callToActionUrl)) {
                            Utils.openWebUrl(context,
                                    adProperties.callToActionUrl);
                        }

                        if (aAdsRequestObject.adListener instanceof AdsListenerEx) {
                            ((AdsListenerEx) aAdsRequestObject.adListener).onAdClicked(aView, adProperties);
                        }
                    }
                } catch (Throwable e) {
                    // click failures are ignored
                }
            }
        };
        // A button, if present, is the only click target; otherwise the whole ad view is.
        if (adButton != null) {
            adButton.setOnClickListener(onClickListener);
        } else {
            aView.setOnClickListener(onClickListener);
        }

        // Non-Facebook ads report their impression through the ad properties when the view is
        // about to be drawn.
        ViewUtils.notifyWhenViewIsGoingToBeDrawn(aView, new Runnable() {
            @Override
            public void run() {
                adProperties.sendImpression(aAppPart, adIndex);
            }
        });

        return aView;
    }

    /**
     * Shows or hides the itemVisibilityBlock placeholder; a null view or missing block is ignored.
     */
    public static void setViewPlaceholder(View convertView, boolean placeHolder) {
        // get container with the visibility block
        if (convertView != null) {
            View adsVisibilityPlaceHolder = convertView
                    .findViewById(R.id.itemVisibilityBlock);
            if (adsVisibilityPlaceHolder != null) {
                adsVisibilityPlaceHolder
                        .setVisibility(placeHolder ? View.VISIBLE : View.GONE);
            }

        }

    }

    /**
     * Both branches write the given width and height into the image's existing layout params, so
     * the view must already have layout params.
     */
    public static void setImageSize(View convertView, Context context, int height,
                                    int width) {
        // get the ad image view
        View adImageView = convertView.findViewById(R.id.adImage);
        if (adImageView != null) {

            if (adImageView instanceof SimpleDraweeView) {
                SimpleDraweeView dv = ((SimpleDraweeView) adImageView);
                ViewGroup.LayoutParams layoutParams = dv.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = height;
                dv.setLayoutParams(layoutParams);
            } else if (adImageView instanceof ImageView) {
                ImageView dv = (ImageView) adImageView;
                ViewGroup.LayoutParams layoutParams = dv.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = height;
                dv.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Sets the placeholder height only when the block is a RelativeLayout.
     */
    public static void setPlaceHolderHeight(View convertView,
                                            int placeHolderHeight) {
        // get container with the visibility block
        View adsVisibilityPlaceHolder = convertView
                .findViewById(R.id.itemVisibilityBlock);
        if (adsVisibilityPlaceHolder != null
                && adsVisibilityPlaceHolder instanceof RelativeLayout) {
            RelativeLayout vvv = ((RelativeLayout) adsVisibilityPlaceHolder);
            ViewGroup.LayoutParams layoutParams = vvv.getLayoutParams();
            layoutParams.height = placeHolderHeight;
            vvv.setLayoutParams(layoutParams);        }

    }


    /**
     * Opens a share sheet with the app's share message, subject and URL, and logs a tell-a-friend
     * request when text is shared through an app.
     */
    private void shareApp() {

        GingerShareTextDialogListener shareTextDialogListener = new GingerShareTextDialogListener() {
            @Override
            public void TextSharedViaApp(String app, String subject) {
                BIEvents.sendTellAFriendRequest(app, false);
            }

            @Override
            public void TextSharedViaAppLater() {

            }
        };

        String shareAppMeassege = iContext.getString(R.string.share_app_meassege);
        String shareAppSubject = iContext.getString(R.string.share_app_subject);
        String shareAppUrl = iContext.getString(R.string.share_app_url);

        ShareUsingBottomSheet dialog = new ShareUsingBottomSheet.Builder(iContext)
                .setGingerShareTextDialogListener(shareTextDialogListener)
                .setText(shareAppMeassege)
                .setSubject(shareAppSubject)
                .setThemeUrl(shareAppUrl)
                .setShareJustLinkToFacebook(true)
                .setInShareAppMode(true)
                .create();

        dialog.show();
    }

    /**
     * Uses the application context so Fresco does not hold the manager's context.
     */
    private void initFresco() {
        if (!iFrescoInitiated) {
            FrescoUtils.initInstance(iContext.getApplicationContext());
            iFrescoInitiated = true;
        }
    }

    /**
     * Releases Fresco only if this instance set it up.
     */
    private void releaseFresco() {
        if (iFrescoInitiated) {
            FrescoUtils.releaseInstance();
            iFrescoInitiated = false;
        }
    }

    /**
     * Per-request counters for the Splunk ads report; providerAdsCount maps each provider name to
     * the number of ads it returned.
     */
    private class DataReporter {
        int numOfRequestedAds = 0;
        int numOfReceivedAds = 0;
        boolean receivedAllAds = false;

        HashMap<String, Integer> providerAdsCount = new HashMap<String, Integer>();


        /**
         * receivedAllAds is true only when the received count exactly equals the requested count;
         * for example, 3 requested and 2 received reports false.
         */
        public void reportToSplunk() {
            if (numOfReceivedAds == numOfRequestedAds)
                receivedAllAds = true;
            else
                receivedAllAds = false;

            HashMap<String, String> splunkReport = new HashMap<>();
            splunkReport.put("numOfRequestedAds", String.valueOf(numOfRequestedAds));
            splunkReport.put("numOfReceivedAds", String.valueOf(numOfReceivedAds));
            splunkReport.put("receivedAllAds", String.valueOf(receivedAllAds));

            JSONArray providerAdsCountJsonArray = new JSONArray();
            // Entries are removed as they are written, so a later report in the same request lists
            // only providers added since; the totals above are not reset.
            for (Iterator<Map.Entry<String, Integer>> iterator = providerAdsCount.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, Integer> entry = iterator.next();
                providerAdsCountJsonArray.put(entry.getKey() + " : " + entry.getValue());
                iterator.remove();
            }
            splunkReport.put("providerAdsCount", providerAdsCountJsonArray.toString());
            SplunkAlert.getInstance().sendAlert("adsReport", splunkReport);
        }
    }
}
