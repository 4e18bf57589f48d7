// Stand-in for the Facebook SDK's CallbackManager implementation: keeps one callback per request code.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class CallbackManagerImpl implements CallbackManager {
    public static final int REQUEST_LOGIN = 0xface;
    public static final int REQUEST_SHARE = 0xface + 1;

    private final Map<Integer, FacebookCallback<?>> callbacks = new HashMap<>();

    public void registerCallback(int requestCode, FacebookCallback<?> callback) {
        callbacks.put(requestCode, callback);
    }

    /**
     * No Facebook app or login screen is here, so a request ends as if the user backed out: a
     * cancelled result reaches this manager on the main thread, as it would from the activity.
     */
    public static void finishCancelled(final CallbackManager manager, final int requestCode) {
        if (manager == null) return;
        // The cancel is posted to the main looper rather than delivered at once, so it only
        // reaches the callback when a test idles that looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                manager.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            }
        });
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Unlike the SDK's manager, which passes resultCode and data on to the registered handler,
        // this ignores both, so even RESULT_OK ends in onCancel.
        FacebookCallback<?> callback = callbacks.get(requestCode);
        if (callback == null) return false;
        // Without the SDK no result can carry a session or a post id, so every result is a cancel.
        callback.onCancel();
        return true;
    }
}
