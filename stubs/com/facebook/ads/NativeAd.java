// Stand-in for Facebook Audience Network's NativeAd: loads fail with "not available", so it has no content.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class NativeAd implements Ad {
    private final String placementId;
    private View.OnTouchListener onTouchListener;
    private final List<View> registeredViews = new ArrayList<>();

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public NativeLoadAdConfig buildLoadAdConfig() {
        return new NativeLoadAdConfig();
    }

    public void loadAd() {
        loadAd(new NativeLoadAdConfig());
    }

    public void loadAd(NativeLoadAdConfig config) {
        AdError.reportNotAvailable(this, config.listener);
    }

    // The ad's texts and images exist only once a load succeeds, which never happens here.
    public String getAdvertiserName() {
        return null;
    }

    public String getAdBodyText() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        this.onTouchListener = onTouchListener;
    }

    public void registerViewForInteraction(View view, MediaView mediaView, List<View> clickableViews) {
        // Only the clickable views get the stored touch listener; view and mediaView are ignored,
        // and no click or impression ever reaches a listener, unlike the SDK, which tracks them on
        // the registered views.
        unregisterView();
        registeredViews.addAll(clickableViews);
        for (View v : registeredViews) {
            v.setOnTouchListener(onTouchListener);
        }
    }

    public void unregisterView() {
        for (View v : registeredViews) {
            v.setOnTouchListener(null);
        }
        registeredViews.clear();
    }

    @Override
    public void destroy() {
        unregisterView();
    }

    public static class Image {
        private final String url;

        public Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class NativeLoadAdConfig {
        NativeAdListener listener;

        public NativeLoadAdConfig withAdListener(NativeAdListener listener) {
            this.listener = listener;
            return this;
        }

        public NativeLoadAdConfig build() {
            return this;
        }
    }
}
