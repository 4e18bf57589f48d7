// Stand-in for Google Analytics (play-services-analytics): the service isn't available here, so nothing is reported.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public void reportActivityStart(Activity activity) {
        // Not reported: the analytics service is not available.
    }

    public void reportActivityStop(Activity activity) {
        // Not reported: the analytics service is not available.
    }
}
