/*
 * Wraps a view with a bottom banner slot and fills or empties that slot with a Facebook banner.
 * addBannerPlaceholder must run first, because putAd, removeAd and removePlaceholder all find the
 * slot by R.id.adPlaceholder and do nothing without it. putAd forwards load, error and click
 * callbacks to the caller's listener and sends a BI impression only once the banner is actually
 * shown. removeAd destroys the banner, and removePlaceholder also detaches the slot.
 */
package com.evvofen.writer.internal.ads;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.evvofen.writer.bi.BIEvents;
import com.evvofen.writer.internal.Definitions;
import com.evvofen.writer.internal.R;
import com.evvofen.writer.internal.utils.Utils;
import com.evvofen.writer.internal.utils.ViewUtils;

public class AdsUtils
{
    private static final String TAG = "AdsUtils";
    private static final boolean DBG = false;

    public static View addBannerPlaceholder(View view)
    {
        return addBannerPlaceholder(view, Color.WHITE);
    }

    public static View addBannerPlaceholder(View view, int backgroundColor)
    {
        // With ads disabled, the view is returned unwrapped, so the caller must use the return
        // value in either case.
        if (!Definitions.ENABLE_ADS) return view;
        //add ad place holder
        RelativeLayout relativeLayout = new RelativeLayout(view.getContext());
        ViewGroup.LayoutParams relativeLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeLayout.setLayoutParams(relativeLayoutParams);

        final double MIN_BANNER_HIGHT_PIXELS = 50;
        FrameLayout adPlaceholder = new FrameLayout(view.getContext());
        adPlaceholder.setBackgroundColor(backgroundColor);
        adPlaceholder.setId(R.id.adPlaceholder);
        // The height is 50 dp converted to pixels but never less than 50 pixels; where the
        // conversion yields less, 50 is used.
        final int minimumAdHeight = (int) Math.max(MIN_BANNER_HIGHT_PIXELS, Utils.getPixelsFromDps(view.getContext(), (float) MIN_BANNER_HIGHT_PIXELS));
        RelativeLayout.LayoutParams adPlaceholderLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, minimumAdHeight);
        adPlaceholderLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adPlaceholder.setLayoutParams(adPlaceholderLayoutParams);
        relativeLayout.addView(adPlaceholder);

        // The wrapped view keeps its own width and height, or MATCH_PARENT for both when it has no
        // layout params, and it sits above the placeholder.
        int marginFromBottom = view.getLayoutParams() != null ? view.getLayoutParams().width : RelativeLayout.LayoutParams.MATCH_PARENT;
        int height = view.getLayoutParams() != null ? view.getLayoutParams().height : RelativeLayout.LayoutParams.MATCH_PARENT;
        RelativeLayout.LayoutParams wayfinderRLLayoutParams = new RelativeLayout.LayoutParams(marginFromBottom, height);
        wayfinderRLLayoutParams.addRule(RelativeLayout.ABOVE, R.id.adPlaceholder);
        relativeLayout.addView(view, wayfinderRLLayoutParams);
        return relativeLayout;
    }

    public static void putAd(View bannerView, String placementId, final String placementName, final int positionInFeeds, final AdListener adListener)
    {
        ViewGroup g = bannerView.findViewById(R.id.adPlaceholder);
        if (g == null) return;
        // A slot that already holds a child is left as it is, so repeated calls never stack
        // banners.
        if (g.getChildCount() > 0) return;


        final AdView adView = new AdView(bannerView.getContext(), placementId, AdSize.BANNER_HEIGHT_50);
        g.addView(adView);
        adView.loadAd(adView.buildLoadAdConfig().withAdListener(new AdListener()
        {
            @Override
            public void onError(Ad ad, AdError e)
            {
                // A failed load is still logged as an impression event, with the error message
                // added.
                BIEvents.sendAdImpression("Facebook", "Banner", "General", placementName, positionInFeeds, e.getErrorMessage());
                if (adListener != null) adListener.onError(ad, e);
            }

            @Override
            public void onAdLoaded(Ad ad)
            {
                if (adListener != null) adListener.onAdLoaded(ad);
            }

            @Override
            public void onAdClicked(Ad ad)
            {
                if (adListener != null) adListener.onAdClicked(ad);
            }

            @Override
            public void onLoggingImpression(Ad ad)
            {
                // The impression event waits until the banner is visible. If it is not yet shown,
                // a layout listener checks on each layout pass and removes itself after the first
                // report.
                if (adView.isShown())
                {
                    BIEvents.sendAdImpression("Facebook", "Banner", "General", placementName, positionInFeeds);
                }
                else
                {
                    adView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                    {
                        public void onGlobalLayout()
                        {
                            if (adView.isShown())
                            {
                                BIEvents.sendAdImpression("Facebook", "Banner", "General", placementName, positionInFeeds);
                                Utils.removeOnGlobalLayoutListener(adView, this);
                            }
                        }
                    });
                }
            }
        }).build());
    }

    public static void removeAd(View bannerView)
    {
        ViewGroup adPlaceholder = bannerView.findViewById(R.id.adPlaceholder);
        if (adPlaceholder == null) return;
        if (adPlaceholder.getChildCount() < 1) return;

        // The child is cast to AdView, so the slot must hold only what putAd placed there. It is
        // detached before it is destroyed.
        AdView adView = (AdView) adPlaceholder.getChildAt(0);
        adPlaceholder.removeView(adView);
        adView.destroy();
    }

    public static void removePlaceholder(View bannerView)
    {
        if (bannerView == null) return;
        ViewGroup adPlaceholder = bannerView.findViewById(R.id.adPlaceholder);
        if (adPlaceholder == null) return;

        // The banner is destroyed before the slot is taken out of its parent.
        removeAd(bannerView);
        ViewUtils.removeFromParent(adPlaceholder);
    }

}
