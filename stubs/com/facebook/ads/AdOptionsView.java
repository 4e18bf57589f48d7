// Stand-in for Facebook Audience Network's AdOptionsView: the (empty) ad-choices strip of a native ad.
package com.facebook.ads;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class AdOptionsView extends LinearLayout {
    public AdOptionsView(Context context, NativeAd nativeAd, ViewGroup nativeAdLayout) {
        // Both ad arguments are ignored and nothing is added, whereas the SDK's view shows the
        // ad's AdChoices icon.
        super(context);
    }
}
