/*
 * Routes requests, often from notifications, to screens of MainActivity. Except openMain, which
 * does nothing when the activity is already running, each open method checks whether MainActivity
 * exists and is running; if so it asks its main fragment to show the screen directly. Otherwise it
 * starts MainActivity with an intent whose "cmd" extra picks the screen (0 main, 5 store, 7 phrase
 * of the day, 12 web page, 23 spelling book). The intent also carries that screen's own extras and
 * a FromNotification flag.
 */
package com.evvofen.writer.app;

import android.content.Context;
import android.content.Intent;

import com.evvofen.writer.app.activities.MainActivity;
import com.evvofen.writer.bi.BIEvents;
import com.evvofen.writer.internal.store.GingerStoreManager;
import com.evvofen.writer.internal.utils.Utils;

public class LaunchUtils {

    public static void openMain(Context context, String text, boolean isFromNotification) {
        // When MainActivity is already running the text is not delivered anywhere; it only travels
        // with a fresh launch.
        if (MainActivity.getInstance() != null && MainActivity.getInstance().isRunning()) {
            return;
        }
        Intent intent = createLaunchIntent(context, 0,isFromNotification);
        intent.putExtra("text", text);
        context.startActivity(intent);
    }


    public static void openStore(Context context, String section, String previewProductId, boolean isFromNotification, String accessLocation) {
        // Defaults clearStackTask to true, so the launch intent also gets EXCLUDE_FROM_RECENTS.
        openStore(context, section, previewProductId, isFromNotification, accessLocation, true);
    }

    public static void openStore(Context context, String section, String previewProductId, boolean isFromNotification,
                                 String accessLocation, boolean clearStackTask) {
        // Store data is cleared and the BI access location recorded before routing, so both the
        // running and the launch path see them.
        GingerStoreManager.getInstance(context).clearStoreData(false);

        BIEvents.setAccessStoreFrom(accessLocation);

        if (MainActivity.getInstance() != null && MainActivity.getInstance().isRunning()) {
            MainActivity.getInstance().getMainFragment().openGingerStoreFragment(section,previewProductId);
            return;
        }

        Intent intent = createLaunchIntent(context, 5,isFromNotification,clearStackTask);

        // setFlags replaces the flags set in createLaunchIntent, so this intent carries only
        // NEW_TASK and REORDER_TO_FRONT.
        if (MainActivity.getInstance() != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }

        intent.putExtra("storeSection", section);
        intent.putExtra("previewProductId", previewProductId);

        context.startActivity(intent);
    }

    public static void openWebPage(Context context, String url, boolean isFromNotification) {
        if (url != null && !url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }

        if (MainActivity.getInstance() != null && MainActivity.getInstance().isRunning()) {
            MainActivity.getInstance().getMainFragment().openWebPage(url);
            return;
        }
        Intent intent = createLaunchIntent(context, 12,isFromNotification);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }


    public static void openPhraseOfTheDay(Context context, String url, boolean isFromNotification) {
        // The url may come without a scheme, so add "http://" before opening it.
        if (Utils.hasContent(url) && !url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }

        if (MainActivity.getInstance() != null && MainActivity.getInstance().isRunning()) {
            MainActivity.getInstance().getMainFragment().openPhraseOfTheDayFragment(url);
            return;
        }

        // Unlike the running-activity path, only a fresh launch records "PushNotification" as the
        // BI usage location.
        BIEvents.setAppToolUsageLocation("PushNotification");
        Intent intent = createLaunchIntent(context, 7,isFromNotification);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    public static void openSpellingBook(Context context,String word,boolean isFromNotification, boolean enableKeyboard) {
        if (MainActivity.getInstance() != null && MainActivity.getInstance().isRunning()) {
            MainActivity.getInstance().getMainFragment().openSpellingBookInActivity(word);
            return;
        }
        Intent intent = createLaunchIntent(context, 23,isFromNotification);
        // The word travels in the "url" extra; enableKeyboard is sent only on the launch path,
        // under "ignore-onboarding-and-enable-keyboard".
        intent.putExtra("url", word);
        intent.putExtra("ignore-onboarding-and-enable-keyboard", enableKeyboard);
        context.startActivity(intent);
    }

    private static Intent createLaunchIntent(Context context, int cmd, boolean isFromNotification) {
        return createLaunchIntent(context, cmd,isFromNotification,true);
    }

    /**
     * Always sets NEW_TASK, which starting an activity from a non-activity context requires, plus
     * CLEAR_TOP; clearStackTask adds EXCLUDE_FROM_RECENTS, and the three-argument form passes
     * true.
     */
    private static Intent createLaunchIntent(Context context, int cmd, boolean isFromNotification, boolean clearStackTask) {
        Intent intent = new Intent(context, MainActivity.class);
        if(clearStackTask) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        intent.putExtra("cmd", cmd);
        intent.putExtra("FromNotification", isFromNotification);
        return intent;
    }

}
