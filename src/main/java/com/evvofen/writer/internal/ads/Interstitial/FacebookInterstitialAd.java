/*
 * Adapts the Facebook ads SDK interstitial to InterstitialAdInterface. The SDK ad and its load
 * configuration are built once in the constructor, with this object registered as the SDK
 * listener. Lifecycle calls pass straight to the SDK ad. SDK callbacks are forwarded without their
 * Ad argument to the listener set through setAdListener.
 */
package com.evvofen.writer.internal.ads.Interstitial;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;

class FacebookInterstitialAd extends InterstitialAdInterface implements com.facebook.ads.InterstitialAdListener {
    public static final String PROVIDER = "Facebook";
    private final InterstitialAd iFacebookAd;
    /**
     * Built once and reused by every loadAd, so each load reports back to this object.
     */
    private final InterstitialAd.InterstitialLoadAdConfig config;
    private final Context context;

    public FacebookInterstitialAd(Context context, String facebookAdUnitId) {

        this.context = context;
        iFacebookAd = new InterstitialAd(context, facebookAdUnitId);
        config = iFacebookAd.buildLoadAdConfig()
                .withAdListener(this)
                .build();
    }

    @Override
    public void loadAd() {
        iFacebookAd.loadAd(config);
    }

    @Override
    public boolean isAdLoaded() {
        return iFacebookAd.isAdLoaded();
    }

    @Override
    public void show() {
        iFacebookAd.show();
    }

    @Override
    public void destroy() {
        iFacebookAd.destroy();
    }

    @Override
    public String getProvider() {
        return PROVIDER;
    }


    /**
     * Callbacks that arrive before setAdListener is called are dropped.
     */
    @Override
    public void onInterstitialDisplayed(Ad ad) {
        if (iListener != null)
            iListener.onInterstitialDisplayed();
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        if (iListener != null)
            iListener.onInterstitialDismissed();
    }

    /**
     * Only the SDK error's message text is forwarded.
     */
    @Override
    public void onError(Ad ad, AdError error) {
        if (iListener != null)
            iListener.onError(error.getErrorMessage());
    }

    @Override
    public void onAdLoaded(Ad ad) {
        if (iListener != null)
            iListener.onAdLoaded();
    }

    @Override
    public void onAdClicked(Ad ad) {
        if (iListener != null)
            iListener.onAdClicked();
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        if (iListener != null)
            iListener.onLoggingImpression();
    }
}
