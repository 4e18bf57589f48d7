/*
 * Static helpers that the rest of the app calls directly; apart from constants, the only state is
 * the public LOG_FILENAME field. The methods are mostly independent, with a few small chains.
 * isPhone builds on isPhablet and isTabletLarge, which read the screen size bucket and the
 * physical diagonal. The process checks build on getCurrentProccessName. The share, link and
 * permission helpers start activities through one private startActivity, which adds the new-task
 * flag for non-activity contexts.
 */
package com.evvofen.writer.internal.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.evvofen.writer.bi.BIEvents;
import com.evvofen.writer.internal.R;
import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.internal.view.GingerRateDialog;
import com.evvofen.writer.internal.view.PermissionActivity;
import com.evvofen.writer.internal.view.PermissionResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * General helpers: strings, streams, device and screen facts, keyboard, clipboard, sharing and
 * store links, permissions and processes.
 */
public class Utils {
    /**
     * Recipient used by sendEmailFeedback in its mailto address.
     */
    private static final String SUPPORT_EMAIL = "support@vendor.example";
    /**
     * Uses a 24-hour clock; formatting with Locale.US keeps ASCII digits whatever the device
     * locale is.
     */
    private static final String CLIENT_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /** Screens of this size (inches) and up that are not large tablets count as phablets. */
    private static final double PHABLET_MIN_INCHES = 5.5;

    /**
     * Nothing in this class assigns it, so it stays null until other code does.
     */
    public static String LOG_FILENAME;

    /* ---------- strings and collections ---------- */

    public static boolean isEmpty(CharSequence aText) {
        return aText == null || aText.length() == 0;
    }

    public static boolean isEmpty(Collection<?> aItems) {
        return aItems == null || aItems.isEmpty();
    }

    public static boolean hasContent(CharSequence aText) {
        return !isEmpty(aText);
    }

    public static int length(Object[] aArray) {
        return aArray == null ? 0 : aArray.length;
    }

    public static String[] addAll(String[] aFirst, String[] aSecond) {
        // Arrays.copyOf keeps aFirst and pads with nulls up to the combined length, then arraycopy
        // fills that tail, so ["a","b"] plus ["c"] gives ["a","b","c"]; a null array throws
        // NullPointerException.
        String[] result = Arrays.copyOf(aFirst, aFirst.length + aSecond.length);
        System.arraycopy(aSecond, 0, result, aFirst.length, aSecond.length);
        return result;
    }

    public static boolean isEqual(ArrayList<String> aFirst, ArrayList<String> aSecond) {
        // Null-safe: two nulls are equal, and otherwise ArrayList.equals compares elements
        // pairwise in order.
        return aFirst == null ? aSecond == null : aFirst.equals(aSecond);
    }

    public static boolean checkEmailFormat(String aEmail) {
        return aEmail != null && Patterns.EMAIL_ADDRESS.matcher(aEmail.trim()).matches();
    }

    /** The words of aText (see GingerTextUtils.getWordsFromSentence). */
    public static List<String> getWords(String aText, String aLanguage) {
        // Arrays.asList returns a fixed-size view, so add or remove on the result throws
        // UnsupportedOperationException.
        return Arrays.asList(GingerTextUtils.getWordsFromSentence(aText));
    }

    /** JSONObject.toString escapes '/' as "\/"; this turns it back into '/'. */
    public static String getCleanedJsonString(String aJson) {
        // For example {"u":"a\/b"} becomes {"u":"a/b"}; null passes through.
        return aJson == null ? null : aJson.replace("\\/", "/");
    }

    public static String getClientTime() {
        return getTimeAsClientTime(System.currentTimeMillis());
    }

    public static String getTimeAsClientTime(long aTime) {
        // SimpleDateFormat is not thread-safe, so a new one per call lets any thread use this; the
        // default time zone applies.
        return new SimpleDateFormat(CLIENT_TIME_FORMAT, Locale.US).format(new Date(aTime));
    }

    public static boolean hasTimePassedInterval(long aSince, int aIntervalMs) {
        // Inclusive at the bound: with aSince 5000 ms ago and an interval of 3000, the result is
        // true. An aSince in the future gives a negative difference and so false.
        return System.currentTimeMillis() - aSince >= aIntervalMs;
    }

    public static String getExceptionStackTrace(Throwable aThrowable) {
        StringWriter sw = new StringWriter();
        // printStackTrace also writes the "Caused by" chain, so the string holds every cause.
        aThrowable.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static JSONObject getExceptionStackTraceInsideJson(Throwable aThrowable, String aKey) {
        JSONObject json = new JSONObject();
        try {
            // If put fails, the failure is only printed and the returned object is empty.
            json.put(aKey, getExceptionStackTrace(aThrowable));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /* ---------- streams and files ---------- */

    public static void closeStream(Closeable aStream) {
        DiskUtils.closeQuietly(aStream);
    }

    public static long copyStream(InputStream aInput, OutputStream aOutput) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int count;
        // read returns -1 at end of stream, and a read may fill only part of the buffer, so
        // exactly count bytes are written each time. Neither stream is closed here; the caller
        // owns both.
        while ((count = aInput.read(buffer)) != -1) {
            aOutput.write(buffer, 0, count);
            // A long total avoids int overflow on streams over 2 GB.
            total += count;
        }
        return total;
    }

    public static byte[] inputStreamToByteArray(InputStream aInput) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Buffers the whole stream in memory, so it suits only bounded input.
        copyStream(aInput, output);
        return output.toByteArray();
    }

    public static String getStringFromInputStream(InputStream aInput) throws IOException {
        return DiskUtils.readFully(aInput);
    }

    /** The text of a raw resource, or null when it cannot be read. */
    public static String getRawResAsString(Context aContext, int aResId) {
        InputStream stream = null;
        // Any exception, including a missing resource, is printed and yields null; the finally
        // block hands the stream to closeStream on both paths.
        try {
            stream = aContext.getResources().openRawResource(aResId);
            return getStringFromInputStream(stream);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            closeStream(stream);
        }
    }

    public static void saveBitmapAsJpg(File aFile, Bitmap aBitmap) throws IOException {
        File dir = aFile.getParentFile();
        // The parent directory is created if missing. If that fails, the FileOutputStream
        // constructor throws FileNotFoundException, an IOException.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        FileOutputStream output = new FileOutputStream(aFile);
        try {
            // Quality 100 is the highest JPEG setting; the stream is closed even if compress
            // throws.
            aBitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
        } finally {
            closeStream(output);
        }
    }

    /** The string resource with this name, or aDefault when there is none. */
    public static String getStringResourceByName(Context aContext, String aName, String aDefault) {
        int id = aContext.getResources().getIdentifier(aName, "string", aContext.getPackageName());
        // getIdentifier returns 0 when no string of that name exists in this package.
        return id == 0 ? aDefault : aContext.getString(id);
    }

    /* ---------- threads ---------- */

    /** Names the current thread after aObject: a String as is, anything else by its class name. */
    public static void setThreadName(Object aObject) {
        if (aObject == null) {
            return;
        }
        String name;
        if (aObject instanceof String) {
            name = (String) aObject;
        } else {
            Class<?> c = aObject.getClass();
            // getSimpleName is empty for anonymous classes, so these fall back to the binary name,
            // such as Outer$1.
            name = isEmpty(c.getSimpleName()) ? c.getName() : c.getSimpleName();
        }
        Thread.currentThread().setName(name);
    }

    public static void runOnMainThread(Runnable aAction) {
        // On the main thread the action runs at once, before this returns; from any other thread
        // it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            aAction.run();
        } else {
            new Handler(Looper.getMainLooper()).post(aAction);
        }
    }

    public static void sleep(long aMillis) {
        try {
            Thread.sleep(aMillis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared, so callers can still see it;
            // the sleep may have ended early.
            Thread.currentThread().interrupt();
        }
    }

    /* ---------- device, screen and versions ---------- */

    public static boolean isOnLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isAndroidOreoAndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isKindleDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static int getPixelsFromDps(Context aContext, float aDps) {
        return StyledDialogBuilder.getPixelsFromDps(aContext, aDps);
    }

    public static float getDpsFromPixels(Context aContext, float aPixels) {
        // For example, 300 px at density 2.0 is 150 dp.
        return aPixels / aContext.getResources().getDisplayMetrics().density;
    }

    public static boolean isLandsacpeMode(Context aContext) {
        return aContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private static int getScreenSize(Context aContext) {
        // The masked value is one of the ordered SCREENLAYOUT_SIZE constants (small < normal <
        // large < xlarge), which makes the >= checks below include every bigger bucket.
        return aContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public static boolean isTabletLarge(Context aContext) {
        // True for xlarge screens as well.
        return getScreenSize(aContext) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isTabletXLarge(Context aContext) {
        return getScreenSize(aContext) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static boolean isPhablet(Context aContext) {
        // For example, a normal-bucket screen of about 5.5 inches or more counts as a phablet,
        // while any large screen does not.
        return !isTabletLarge(aContext) && getScreenInches(aContext) >= PHABLET_MIN_INCHES;
    }

    public static boolean isPhone(Context aContext) {
        // True only when the screen is neither large nor a phablet, so each screen falls into
        // exactly one of tablet, phablet or phone.
        return !isTabletLarge(aContext) && !isPhablet(aContext);
    }

    /** The screen diagonal in inches. */
    public static double getScreenInches(Context aContext) {
        DisplayMetrics dm = aContext.getResources().getDisplayMetrics();
        // Turns pixels into physical inches per axis using the real dpi, then takes the diagonal.
        // For example, 1080 px at 400 dpi is 2.7 in and 1920 px at 400 dpi is 4.8 in, so sqrt(7.29
        // + 23.04) is about 5.51.
        double x = dm.widthPixels / (double) dm.xdpi;
        double y = dm.heightPixels / (double) dm.ydpi;
        return Math.sqrt(x * x + y * y);
    }

    public static int getStatusbarHeight(Activity aActivity) {
        // The platform's own dimen resource is preferred. When it is missing, the top of the
        // window's visible frame is used instead.
        int id = aActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            return aActivity.getResources().getDimensionPixelSize(id);
        }
        Rect frame = new Rect();
        aActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        return frame.top;
    }

    public static void removeOnGlobalLayoutListener(View aView, ViewTreeObserver.OnGlobalLayoutListener aListener) {
        aView.getViewTreeObserver().removeOnGlobalLayoutListener(aListener);
    }

    /** Clears the state list animator, so presses no longer animate the elevation. */
    public static void fixLollipopButtons(View aButton) {
        // setStateListAnimator exists only from API 21, so call this only where isOnLollipop is
        // true.
        aButton.setStateListAnimator(null);
    }

    public static boolean isFinishingOrDestroyed(Activity aActivity) {
        return aActivity.isFinishing() || aActivity.isDestroyed();
    }

    /** The SIM's country code in upper case, or null without a SIM or code. */
    public static String getUserCountryFromSIM(Context aContext) {
        TelephonyManager tm = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
        // The TelephonyManager null check covers a missing telephony service.
        String code = tm == null ? null : tm.getSimCountryIso();
        // Locale.US keeps the upper-casing stable under locales with special case rules, so "us"
        // always becomes "US".
        return isEmpty(code) ? null : code.toUpperCase(Locale.US);
    }

    public static boolean isNetworkConnected(Context aContext) {
        return NetworkUtils.isConnected(aContext);
    }

    /** The id of the selected system spell checker, or null when none is selected. */
    public static String getCurrentSpellCheckerId(Context aContext) {
        // An empty setting is treated like an unset one.
        String id = Settings.Secure.getString(aContext.getContentResolver(), "selected_spell_checker");
        return isEmpty(id) ? null : id;
    }

    /* ---------- keyboard ---------- */

    public static void showKeyboard(Context aContext, View aEditText, boolean aRequestFocus) {
        if (aRequestFocus) {
            // showSoftInput acts on the view that has input focus, so without aRequestFocus the
            // caller must have focused aEditText already.
            aEditText.requestFocus();
        }
        InputMethodManager imm = (InputMethodManager) aContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(aEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Context aContext, View aView) {
        if (aView == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) aContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard of whatever window aView is in, using its window token; flags 0 means
        // no hide restrictions.
        imm.hideSoftInputFromWindow(aView.getWindowToken(), 0);
    }

    /* ---------- clipboard, sharing, links ---------- */

    /** Copies aText; with aShowToast shows aToastMessage, or a default message when it is empty. */
    public static void copyTextIntoClipboard(Context aContext, String aText, boolean aShowToast, String aToastMessage) {
        ClipboardManager clipboard = (ClipboardManager) aContext.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", aText));
        if (aShowToast) {
            // An empty or null aToastMessage falls back to the default text.
            ToastCentered.makeText(aContext, hasContent(aToastMessage) ? aToastMessage : "Copied to clipboard",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /** Copies aText and reports the copy (location and tool) to BI. */
    public static void copyTextIntoClipboard(Context aContext, String aText, boolean aShowToast, String aLocation, String aTool) {
        // Passes no message, so the toast, when shown, always uses the default text; the BI event
        // is sent either way.
        copyTextIntoClipboard(aContext, aText, aShowToast, (String) null);
        BIEvents.sendCopyEvent(aLocation, aTool);
    }

    private static void startActivity(Context aContext, Intent aIntent) {
        // Starting an activity from a non-activity context without FLAG_ACTIVITY_NEW_TASK throws,
        // so the flag is added for services, application contexts and the like.
        if (!(aContext instanceof Activity)) {
            aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        aContext.startActivity(aIntent);
    }

    public static void shareText(Context aContext, String aText, String aSubject) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, aText);
        if (aSubject != null) {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, aSubject);
        }
        // The chooser always asks the user to pick an app, even if one is set as default.
        startActivity(aContext, Intent.createChooser(sendIntent, "Share via"));
    }

    /** Opens aUrl in a browser; throws ActivityNotFoundException when nothing can open it. */
    public static void openWebUrl(Context aContext, String aUrl) {
        startActivity(aContext, new Intent(Intent.ACTION_VIEW, Uri.parse(aUrl)));
    }

    /** Opens this app's page in Google Play. */
    public static void openGooglePlayAppPage(Context aContext) {
        openWebUrl(aContext, aContext.getString(R.string.ginger_market_link));
    }

    /** Opens the Google Play app, or its web site when the app is missing. */
    public static void openGooglePlay(Context aContext) {
        // The launch intent for the Play Store package is null when that app is absent or
        // disabled, so the web store is opened instead.
        Intent intent = aContext.getPackageManager().getLaunchIntentForPackage("com.android.vending");
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store"));
        }
        startActivity(aContext, intent);
    }

    public static void showRateUsDialog(Context aContext) {
        new GingerRateDialog(aContext).show();
    }

    /** Opens an e-mail to support with aSubject and the device details. */
    public static void sendEmailFeedback(Activity aActivity, String aSubject) {
        // ACTION_SENDTO with a mailto URI limits the choice to e-mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SUPPORT_EMAIL));
        intent.putExtra(Intent.EXTRA_SUBJECT, aSubject);
        // The body starts with blank lines and a divider so the user types above the device
        // details.
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n----------" +
                "\nDevice Info: " + Build.MODEL +
                "\nDevice Locale: " + Locale.getDefault() +
                "\nAndroid Version: " + Build.VERSION.RELEASE +
                "\nApp Version: " + Pref.getPref().getAppVersion());
        try {
            aActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastCentered.makeText(aActivity, R.string.toast_email_app_does_not_found, Toast.LENGTH_LONG).show();
        }
    }

    public static void launchFacebookAppInvite(Activity aActivity) {
        FacebookUtils.sendAppInvite(aActivity);
    }

    /** An intent action in this app's name space: the package name followed by aSuffix. */
    public static String addPackagePrefix(Context aContext, String aSuffix) {
        // For example, the package name "a.b" and the suffix ".SYNC" give "a.b.SYNC".
        return aContext.getPackageName() + aSuffix;
    }

    /* ---------- permissions ---------- */

    public static boolean checkForPermission(Context aContext, String aPermission) {
        return ContextCompat.checkSelfPermission(aContext, aPermission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for aPermission through PermissionActivity; aListener gets the answer. aEditorId names
     * the editor the request came from.
     */
    public static void askForPermission(Context aContext, String aPermission, String aEditorId, PermissionResult aListener) {
        // The request goes to PermissionActivity through static fields, which must be set before
        // it starts. A second request made before the first is answered replaces both fields, so
        // the first listener never hears back.
        PermissionActivity.iPermission = aPermission;
        PermissionActivity.permissionResultListener = aListener;
        Intent intent = new Intent(aContext, PermissionActivity.class);
        startActivity(aContext, intent);
    }

    /* ---------- packages and processes ---------- */

    public static boolean isAppInstalled(Context aContext, String aPackageName) {
        try {
            aContext.getPackageManager().getPackageInfo(aPackageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAppInstalledOnExternalStorage(Context aContext) throws PackageManager.NameNotFoundException {
        ApplicationInfo info = aContext.getPackageManager().getApplicationInfo(aContext.getPackageName(), 0);
        // Tests the FLAG_EXTERNAL_STORAGE bit; it throws only if this app's own package cannot be
        // found.
        return (info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
    }

    /** The version code of this app, or null when it cannot be read. */
    public static Integer getApplicationVersionCode(Context aContext) {
        try {
            // The result is boxed to Integer so that the failure case can return null.
            return aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getCurrentProccessName(Context aContext) {
        // From API 28 the process name comes straight from the platform. Otherwise the code looks
        // for this pid among the running processes, and the package name, which is the main
        // process's name, is the last resort.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && hasContent(Application.getProcessName())) {
            return Application.getProcessName();
        }
        ActivityManager am = (ActivityManager) aContext.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses may return null, which falls through to the package name.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == Process.myPid()) {
                    return process.processName;
                }
            }
        }
        return aContext.getPackageName();
    }

    /** True for the main process, whose name is the package name. */
    public static boolean isExecutingInAppProcess(Context aContext, String aProcessName) {
        // Secondary processes are named with a suffix after the package name, so only the main
        // process is equal to it.
        return aContext.getPackageName().equals(aProcessName);
    }

    /** True in the word-prediction service process (":wp_service_process"). */
    public static boolean isOnWpService(Context aContext) {
        // A substring match, so any process whose name contains "wp_service_process" counts.
        return getCurrentProccessName(aContext).contains("wp_service_process");
    }

    public static boolean isAppInForeground(Context aContext) {
        ActivityManager am = (ActivityManager) aContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only the process whose name equals the package name is checked, so a foreground
                // secondary process of this app does not count.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && aContext.getPackageName().equals(process.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The class name of the activity on top of this app's task, or "" when unknown. */
    public static String getTopActivity(Context aContext) {
        ActivityManager am = (ActivityManager) aContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks only for the top task. Newer platform versions return just this app's own tasks, so
        // the result names this app's top activity at most.
        List<ActivityManager.RunningTaskInfo> tasks = am == null ? null : am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return "";
        }
        return tasks.get(0).topActivity.getClassName();
    }
}
