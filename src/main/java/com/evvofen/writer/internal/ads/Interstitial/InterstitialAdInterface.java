/*
 * Base for provider interstitials; subclasses fire events on the package-visible iListener that
 * setAdListener assigns.
 */
package com.evvofen.writer.internal.ads.Interstitial;

public abstract class InterstitialAdInterface {
    InterstitialAdListener iListener;

    abstract void loadAd();

    abstract boolean isAdLoaded();

    abstract void show();

    abstract void destroy();

    abstract String getProvider();

    void setAdListener(InterstitialAdListener adListener) {
        iListener = adListener;
    }
}
