/*
 * Wraps a provider interstitial in a small state machine: it loads once, shows once (either
 * immediately or as soon as loading finishes) and destroys once. It receives the provider's
 * events, reports impressions, errors and clicks to BIEvents tagged with the app part, and
 * forwards every event to an optional listener. The provider ad is destroyed after an error or a
 * dismissal.
 */
package com.evvofen.writer.internal.ads.Interstitial;

import android.content.Context;
import android.widget.Toast;

import com.evvofen.writer.bi.BIEvents;
import com.evvofen.writer.internal.utils.ToastCentered;

public class AppInterstitialAd implements InterstitialAdListener {
    private static final String TAG = "AppInterstitialAd";
    private static final boolean DBG = false;
    private final InterstitialAdInterface iAd;
    private final BI iBI;
    private InterstitialAdListener iAdListener;

    private boolean iStarted;
    private boolean iShowWhenLoaded;
    private boolean iShown;
    private boolean iDestroyed;

    public enum AppPart {
        ThemeScreen,
        SpeedDialLinks
    }

    public static final String AD_TYPE = "Interstitial";

    /**
     * Starts the load, asks for the ad to show once it is ready, then shows a centered
     * "Loading..." toast. The caller keeps the returned object so it can destroy it later.
     */
    public static AppInterstitialAd loadAndShow(Context context, AppPart appPart) {
        AppInterstitialAd ad = new AppInterstitialAd(context, appPart);
        ad.loadAd();
        ad.show(true);
        ToastCentered.makeText(context, "Loading...", Toast.LENGTH_LONG).show();
        return ad;
    }


    public AppInterstitialAd(Context context, AppPart appPart) {
        iAd = createProviderAdType(context, appPart);
        iBI = new BI(appPart.name());
        iAd.setAdListener(this);
    }

    /**
     * appPart is not consulted; every part gets the same provider placement.
     */
    private InterstitialAdInterface createProviderAdType(Context context, AppPart appPart) {
        return new FacebookInterstitialAd(context, "YOUR_FACEBOOK_PLACEMENT_ID");
    }

    public void loadAd() {
        if (iStarted) {
            return;
        }
        iAd.loadAd();
        iStarted = true;
    }

    /**
     * If the ad is not loaded yet, whenLoaded is remembered and onAdLoaded calls back here;
     * passing false clears an earlier request. Calls are ignored after destroy or after the ad has
     * been shown.
     */
    public void show(boolean whenLoaded) {
        if (iDestroyed) {
            return;
        }
        if (iShown) {
            return;
        }

        if (!iAd.isAdLoaded()) {
            iShowWhenLoaded = whenLoaded;
            return;
        }

        iAd.show();
        iShown = true;
    }

    public void destroy() {
        if (iDestroyed) {
            return;
        }
        iAd.destroy();
        iDestroyed = true;
    }

    /**
     * True from loadAd until destroy; an ad that never started loading counts as inactive.
     */
    public boolean isInActive() {
        return iStarted && !iDestroyed;
    }


    @Override
    public void onLoggingImpression() {
        BIEvents.sendAdImpression(iAd.getProvider(),
                AD_TYPE, "", iBI.adLocation, 0);
        if (null != iAdListener) iAdListener.onLoggingImpression();
    }

    /**
     * The error message goes out with the impression event. The ad is then destroyed, so a pending
     * show-when-loaded request can no longer display it.
     */
    @Override
    public void onError(String message) {
        BIEvents.sendAdImpression(iAd.getProvider(),
                AD_TYPE, "", iBI.adLocation,
                0, message);
        if (null != iAdListener) iAdListener.onError(message);
        destroy();
    }

    @Override
    public void onAdClicked() {
        BIEvents.sendClickOnAd(iAd.getProvider(),
                AD_TYPE, "", iBI.adLocation, 0);
        if (null != iAdListener) iAdListener.onAdClicked();
    }

    @Override
    public void onInterstitialDisplayed() {
        if (null != iAdListener) iAdListener.onInterstitialDisplayed();
    }

    @Override
    public void onInterstitialDismissed() {
        if (null != iAdListener) iAdListener.onInterstitialDismissed();
        destroy();
    }

    @Override
    public void onAdLoaded() {
        if (null != iAdListener)
            iAdListener.onAdLoaded();

        if (iShowWhenLoaded) {
            show(true);
        }
    }

    public static class BI {
        private final String adLocation;

        public BI(String adLocation) {
            this.adLocation = adLocation;
        }
    }
}
