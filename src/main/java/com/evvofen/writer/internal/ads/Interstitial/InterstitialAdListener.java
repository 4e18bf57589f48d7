/*
 * Events an interstitial reports: load, error, display, impression, click and dismissal.
 */
package com.evvofen.writer.internal.ads.Interstitial;

public interface InterstitialAdListener{
    void onInterstitialDisplayed();

    void onInterstitialDismissed();

    void onAdClicked();

    void onAdLoaded();

    void onLoggingImpression();

    void onError(String errString);
}
