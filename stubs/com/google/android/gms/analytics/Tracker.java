// Stand-in for Google Analytics' Tracker: hits are built but dropped, as the analytics service isn't available here.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.d("Tracker", "Not sent (analytics not available): " + trackingId + " screen=" + screenName + " " + hit);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        // No advertising id is collected: nothing is sent.
    }

    public void enableExceptionReporting(boolean enabled) {
        // No exception is reported: nothing is sent.
    }
}
