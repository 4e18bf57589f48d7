/*
 * Gives each app event a static send method that passes a fixed event name to the shared private
 * sendTrackingWithEvent helper. The two download events also pass a dimension name and the value
 * "true". The helper, init, sendStartSession and the purchase methods all have empty bodies, so
 * calling any of these methods has no effect beyond evaluating its arguments. A Context is only
 * ever held through a weak reference, and getContext is the one place that unwraps it.
 */
package com.evvofen.writer.analytics;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.evvofen.writer.billing.BillingProduct;

import java.lang.ref.WeakReference;

public class AppsFlyerEvents {
    private static final String APPS_FLAYER_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
    private static final boolean DBG = false;
    private static final boolean ENABLED = false;
    private static final String TAG = "AppsFlyerEvents";
    /**
     * Held weakly so this class never keeps a Context, or an Activity or Application behind it,
     * alive once nothing else references it.
     */
    private static WeakReference<Context> sContext;

    public static void init(Application application) {
    }

    public static void sendRegister() {
        sendTrackingWithEvent("Register", null, null);
    }

    public static void sendSetAsDefault() {
        sendTrackingWithEvent("SetAsDefault", null, null);
    }

    public static void sendUnsetAsDefault() {
        sendTrackingWithEvent("UnSetAsDefault", null, null);
    }

    public static void sendGamesPlay() {
        sendTrackingWithEvent("GamesPlay", null, null);
    }

    public static void sendCreateTheme() {
        sendTrackingWithEvent("CreateTheme", null, null);
    }

    public static void sendFirststartWriting() {
        sendTrackingWithEvent("FirststartWriting", null, null);
    }

    public static void sendEmojiSelected() {
        sendTrackingWithEvent("EmojiSelected", null, null);
    }

    public static void sendOpenPush() {
        sendTrackingWithEvent("OpenPush", null, null);
    }

    public static void sendBlockEvent() {
        sendTrackingWithEvent("BlockEvent", null, null);
    }

    public static void sendKeyboardKeepAlive() {
        sendTrackingWithEvent("KeyboardKeepAlive", null, null);
    }

    public static void sendAccessThemeStore() {
        sendTrackingWithEvent("AccessThemeStore", null, null);
    }

    public static void sendDidDownloadTheme() {
        // One of only two events that pass a dimension: the pair names the event's extra field and
        // sets it to the string "true".
        sendTrackingWithEvent("DidDownloadTheme", "didDownloadTheme", "true");
    }

    public static void sendDidPurchaseTheme(String theme) {
    }

    public static void sendStartSession() {
    }

    public static void sendDidPurchasePack(String pack) {
    }

    public static void sendDidDownloadPack() {
        sendTrackingWithEvent("DidDownloadPack", "downloadPack", "true");
    }

    public static void sendPurchase(BillingProduct bp, String transactionNumber) {
    }

    private static void sendTrackingWithEvent(String eventName, String dimensionName, String dimensionValue) {
    }

    /**
     * Returns the live Context or null, logging a warning in each null case: either no reference
     * has been stored, or its referent has been garbage-collected. Callers must check for null
     * before using the result.
     */
    private static Context getContext() {
        WeakReference<Context> weakReference = sContext;
        if (weakReference == null) {
            Log.w("TAG", "Unable to send events to AppsFlyer because sContext is null. Did you call init ?");
            return null;
        }
        Context context = weakReference.get();
        if (context == null) {
            Log.w("TAG", "Unable to send events to AppsFlyer because sContext weak reference is released.");
            return null;
        }
        return context;
    }
}
