// Stand-in for Facebook Audience Network's AdError: here every load fails with "not available".
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

public class AdError {
    private final String errorMessage;

    public AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Audience Network isn't reachable here, so a load ends in onError, later on the main thread
     * as the SDK would answer.
     */
    static void reportNotAvailable(final Ad ad, final AdListener listener) {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(ad, new AdError("Audience Network ads are not available (placement "
                    + ad.getPlacementId() + ")"));
            }
        });
    }
}
