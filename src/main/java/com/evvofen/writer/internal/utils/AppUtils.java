/*
 * Static helpers that build explicit Intents for activities in another application package and
 * start them from any Context. Every launch sets FLAG_ACTIVITY_NEW_TASK, which lets callers pass a
 * non-Activity context such as a service. openUpgradesScreen and openPersonalDictionaryScreen
 * share one timestamp, so a launch from either one blocks both for the next second. The register
 * screen path builds its intent with createIntentWithClassName and launches it through the private
 * startActivity, which turns a missing activity into a toast. The personal dictionary opener sends
 * users who are not signed in to the register screen instead.
 */
package com.evvofen.writer.internal.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.evvofen.writer.bi.BIEvents;
import com.evvofen.writer.internal.Definitions;
import com.evvofen.writer.internal.controller.AppController;
import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.internal.controller.keyboard.KeyboardController;
import com.evvofen.writer.internal.store.GingerStoreManager;

public class AppUtils {

    /**
     * Time of the last accepted launch, in milliseconds. It is shared by the upgrades and personal
     * dictionary openers, and its initial 0 lets the first call through.
     */
    private static long mLastClickOnFabTime = 0;

    public static void openUpgradesScreen(Context aContext, String aSource, boolean aNewTask) {
        // Drops calls within one second of the last accepted launch. For example, with the last
        // launch at 5000 and a call at 5800, 6000 > 5800, so the call is ignored, while a call at
        // 6001 proceeds. The timestamp changes only when a call proceeds, so repeated taps do not
        // stretch the window.
        if (mLastClickOnFabTime + 1000 > System.currentTimeMillis()) return;
        mLastClickOnFabTime = System.currentTimeMillis();

        Intent intent = new Intent();
        intent.setClassName ("com.evvofen.writer.keyboard", "com.evvofen.writer.app.activities.UpgradesActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With aNewTask the screen opens as its own document task, hidden from recents, with any
        // existing instance above it cleared.
        if (aNewTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // The fragment command is recorded before the launch, so it is set even if startActivity
        // throws.
        AppController.getInstance().setLastFragmentCommand(25);
        aContext.startActivity(intent);
    }

    public static boolean openGingerAppWithCommand(Context aContext, int aCommand, String aQuery,
            Integer aSelectionStart, Integer aSelectionEnd, String aLocation) {

        // The usage location is recorded before the launch and stays set even when the target app
        // is missing.
        BIEvents.setAppToolUsageLocation(aLocation);

        String packageName = Definitions.GINGER_APP_PACKAGE_NAME;
        Intent intent = new Intent();
        intent.setClassName(packageName, "com.evvofen.writer.app.activities.MainActivity");

        intent.putExtra("cmd", aCommand);
        intent.putExtra("text", aQuery);
        // Selection bounds are added only when given, so the receiver sees a missing extra rather
        // than a default value.
        if (aSelectionStart != null) {
            intent.putExtra("text-selection-start", aSelectionStart);
        }
        if (aSelectionEnd != null) {
            intent.putExtra("text-selection-end", aSelectionEnd);
        }
        // Source app and editor id are read only when the keyboard controller exists, which keeps
        // getInstance from being called otherwise.
        if (KeyboardController.isCreated()) {
            intent.putExtra("source-app-package",
                    KeyboardController.getInstance().getEditorInfo().getPackageName());
            intent.putExtra("source-editor-id",
                    KeyboardController.getInstance().getEditorInfo().createEditorId());
        }
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        // A missing target activity shows a toast instead of crashing. The method returns true on
        // both paths.
        try {
            aContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastCentered.makeText(aContext,
                    "Ginger App is not installed on this device",
                    Toast.LENGTH_LONG).show();
        }

        return true;

    }

    /**
     * Delegates with request id 0.
     */
    public static void openRegisterScreen(Context aContext, String aSource) {
        AppUtils.openRegisterScreen(aContext, aSource, 0);
    }

    public static void openRegisterScreen(Context aContext, String aSource, int aRequestId) {

        // Picks the tablet or phone styled sign-in activity class from the screen size check.
        Intent intent = createIntentWithClassName(
                aContext,
                Utils.isTabletLarge(aContext) ? "com.evvofen.writer.app.activities.SigninActivityPopupTabletStyle"
                        : "com.evvofen.writer.app.activities.SigninActivityPopupPhoneStyle");
        intent.putExtra("start-with-signin", false);
        intent.putExtra("open-main-on-finish", false);
        intent.putExtra("origion-reg-source", aSource);
        intent.putExtra("requestId", aRequestId);

        startActivity(aContext, intent);
    }

    /**
     * Catches ActivityNotFoundException and shows the exception message in a toast instead of
     * propagating it.
     */
    private static void startActivity(Context aContext, Intent aIntent) {
        try {
            aContext.startActivity(aIntent);
        } catch (ActivityNotFoundException e) {
            ToastCentered
                    .makeText(aContext, "Unable to start activity - " + e.getMessage(),
                            Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * When the calling app is not in the foreground, CLEAR_TASK is added so the launched activity
     * starts a fresh task instead of landing on an old back stack.
     */
    private static Intent createIntentWithClassName(Context aContext, String aClassName) {
        Intent intent = new Intent();
        intent.setClassName(Definitions.GINGER_APP_PACKAGE_NAME, aClassName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        if (!Utils.isAppInForeground(aContext)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        return intent;
    }

    public static void openTouchBeamIAMActivity(Context aContext, String aPayload, String aDataUri, String aCampaignName) {
        // Store data is cleared before the launch, whether or not the launch succeeds.
        GingerStoreManager.getInstance(aContext).clearStoreData(false);

        Intent intent = new Intent();
        intent.setClassName(Definitions.GINGER_APP_PACKAGE_NAME, "com.evvofen.writer.app.activities.TouchBeamIAMActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("payload", aPayload);
        intent.putExtra("dataUri", aDataUri);
        intent.putExtra("campaign_name", aCampaignName);

        // Unlike the private startActivity helper, this call is not wrapped, so
        // ActivityNotFoundException reaches the caller.
        aContext.startActivity(intent);
    }

    public static void openPersonalDictionaryScreen(Context aContext, String aSource, boolean aNewTask) {
        // The sign-in check runs before the debounce, so the redirect to registration is never
        // throttled and does not update the shared timestamp.
        if (!Pref.getPref().isUserSignedIn()) {
            ToastCentered.makeText(aContext, "Please login to access your personal dictionary",
                    Toast.LENGTH_LONG).show();
            AppUtils.openRegisterScreen(aContext, aSource);
            return;
        }

        if (mLastClickOnFabTime + 1000 > System.currentTimeMillis()) return;
        mLastClickOnFabTime = System.currentTimeMillis();

        Intent intent = new Intent();
        intent.setClassName (Definitions.GINGER_APP_PACKAGE_NAME, "com.evvofen.writer.app.activities.PersonalDictionaryActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("url", AppController.getInstance().getPersonalDictionaryUrl());

        if (aNewTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        AppController.getInstance().setLastFragmentCommand(9);

        aContext.startActivity(intent);
    }

    public enum OpenCreateThemeScreenLocation {
        NAVIGATION_DRAWER,

        KB_SPEED_DIAL_LINKS,
        KB_SPEED_DIAL_THEMES,
        KB_QUICK_SETTINGS,

        FLOATING_BUTTON,

        ACTION_BAR_BUTTON,

        WHATS_NEW,
        DEEP_LINK,
        EDIT_BUTTON
    }

    /**
     * Wrapping the intent in a chooser lets the user pick the target app each time instead of
     * reusing a default.
     */
    public static void shareText(Context aContext, String aInfoToShare) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, aInfoToShare);
        sendIntent.setType("text/plain");
        aContext.startActivity(Intent.createChooser(sendIntent, "Share via"));
    }
}
