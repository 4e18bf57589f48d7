// Stand-in for Facebook Audience Network's InterstitialAd: loads fail with "not available", so it never shows.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private final String placementId;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public InterstitialLoadAdConfig buildLoadAdConfig() {
        return new InterstitialLoadAdConfig();
    }

    public void loadAd(InterstitialLoadAdConfig config) {
        AdError.reportNotAvailable(this, config.listener);
    }

    public boolean isAdLoaded() {
        // Fixed false in this stub; the SDK returns true once a load has succeeded.
        return false;
    }

    public boolean show() {
        return false;
    }

    @Override
    public void destroy() {
        // Nothing was loaded, so nothing to release.
    }

    public static class InterstitialLoadAdConfig {
        InterstitialAdListener listener;

        public InterstitialLoadAdConfig withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return this;
        }
    }
}
