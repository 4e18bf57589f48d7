/*
 * Answers questions about input methods and the app being typed into. One group reads the system's
 * enabled, installed and default input method data to check whether one fixed keyboard service is
 * enabled or default and to find its settings screen. That group also opens or closes the system
 * input method screens. Another group matches the device brand, package name and inputType of an
 * EditorInfo against fixed values, and getEditorType combines those checks, in a fixed order, into
 * one EditorType. The vendor email app version is cached in a static field once a lookup gives a
 * nonzero value.
 */
package com.evvofen.writer.internal.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.evvofen.writer.internal.Definitions;
import com.evvofen.writer.internal.controller.keyboard.EditorInfoEx;

import java.util.List;

public class InputMethodUtils {
    public static final String TAG = InputMethodUtils.class.getName();
    private static final boolean DBG = false;

    /**
     * Request code shared by openInputMethodSettings and closeInputMethodSettings, so the close
     * call can finish the screen that the open call started from an Activity.
     */
    static final int SettingsActivityId = 1234;

    /**
     * Version values use six digits, the same width getEmailSamsungAppVersion truncates to; 0 also
     * matches the cache's "not yet read" value.
     */
    public static final int SamsungEmailVer_unknown=0;
    public static final int SamsungEmailVer20 = 200000;
    public static final int SamsungEmailVer40 = 400000;
    public static final int SamsungEmailVer42 = 420000;
    /**
     * Both package names count as the vendor email app; the second is also the package whose
     * version is read.
     */
    public static final String PACKAGE_NAME_SAMSUNG_EMAIL_APP_COMPOSER = "com.samsung.android.email.composer";
    public static final String PACKAGE_NAME_SAMSUNG_EMAIL_APP_EMAIL = "com.android.email";

    /**
     * True only if an enabled input method matches both the fixed package and the fixed service
     * class; one that is installed but disabled gives false.
     */
    public static boolean isEnabled(Context c) {
        InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> inputMethods = imm.getEnabledInputMethodList();
        for (InputMethodInfo imi : inputMethods) {
            if ("com.evvofen.writer.keyboard".equals(imi.getPackageName())
                    && imi.getServiceName().equals("com.evvofen.writer.keyboard.GingerLatinIMEAdapter")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the default input method against the same package and class pair as isEnabled; a
     * missing or unparsable setting gives false.
     */
    public static boolean isDefault(Context c) {
        ComponentName name = getDefaultKeyboardComponentName(c);
        if (name == null) {
            return false;
        } else if (!"com.evvofen.writer.keyboard".equals(name.getPackageName())) {
            return false;
        }
        return name.getClassName().equals("com.evvofen.writer.keyboard.GingerLatinIMEAdapter");
    }

    public static ComponentName getDefaultKeyboardComponentName(Context c) {
        // The secure setting holds the default input method flattened as "package/class";
        // unflattenFromString returns null when the string has no "/".
        String defaultInputMethod = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        if (defaultInputMethod != null) {
            return ComponentName.unflattenFromString(defaultInputMethod);
        }

        return null;
    }

    public static String getDefaultKeyboardPackageName(Context c) {
        ComponentName name = getDefaultKeyboardComponentName(c);
        // Returns "unknown" when no default can be read.
        return name != null ? name.getPackageName() : "unknown";
    }

    /**
     * Searches all installed input methods, enabled or not, by service class alone and takes the
     * first match. The result is null when nothing matches or the match declares no settings
     * activity.
     */
    public static String getSettingsActivity(Context c) {
        InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        String settingsActivity = null;
        List<InputMethodInfo> list = imm.getInputMethodList();
        for (InputMethodInfo m : list) {
            if (m.getServiceName().equals("com.evvofen.writer.keyboard.GingerLatinIMEAdapter")) {
                settingsActivity = m.getSettingsActivity();
                break;
            }
        }
        return settingsActivity;
    }

    public static void openInputMethodSettings(Context c) {
        Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);

        // From an Activity the screen is started for a result under SettingsActivityId, so
        // closeInputMethodSettings can finish it; from any other context it is started plainly and
        // cannot be closed that way.
        if (c instanceof android.app.Activity) {
            android.app.Activity activity = (android.app.Activity) c;
            activity.startActivityForResult(intent, SettingsActivityId);
        } else {
            c.startActivity(intent);
        }
    }

    public static void closeInputMethodSettings(android.app.Activity activity) {
        activity.finishActivity(SettingsActivityId);
    }

    public static void openInputMethodPicker(Context c) {
        InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showInputMethodPicker();
    }

    public static boolean isInSepcialEditorApp(String brand, String packageName){
        return isInsideEmailSamsungApp(brand, packageName) || isInsideEmailHTCApp(brand, packageName);
    }

    public static boolean isInsideEmailSamsungApp(String brand, String packageName){
        if (brand == null || packageName == null){
            return false;
        }

        // The brand comparison is exact and case-sensitive, so only the lowercase brand string
        // matches.
        if (brand.equals("samsung") &&
                (packageName.equals(PACKAGE_NAME_SAMSUNG_EMAIL_APP_EMAIL) ||
                        packageName.equals(PACKAGE_NAME_SAMSUNG_EMAIL_APP_COMPOSER))){
            return true;
        }

        return false;
    }

    /**
     * True only for a multi-line text editor inside the vendor email app.
     */
    public static boolean isInsideEmailSamsungEditor(String brand, String packageName, EditorInfo editor){
        if (isInsideEmailSamsungApp(brand, packageName))
            return isEditorMultiline(editor);

        return false;
    }

    public static boolean isEditorMultiline(EditorInfo editor) {
        if (editor == null)
            return false;

        // text class with the multi-line flag set
        int multilineText = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        // Both bits must be set: TYPE_CLASS_TEXT alone (1) fails, while TYPE_CLASS_TEXT with
        // TYPE_TEXT_FLAG_MULTI_LINE (0x20001) passes.
        return ((editor.inputType & multilineText) == multilineText);
    }

    public static boolean isInsideEmailHTCApp(String brand, String packageName){
        if (brand == null || packageName == null){
            return false;
        }

        if (brand.equals("htc")) {
            if (packageName.equals("com.htc.android.mail"))
                return true;
        }

        return false;
    }

    public static boolean isInsideEmailLGApp(String brand, String packageName){
        if (brand == null || packageName == null){
            return false;
        }

        if (brand.equals("lge")) {
            if (packageName.equals("com.lge.email"))
                return true;
        }

        return false;
    }

    public static boolean isInsideGingerPage(Context context, String packageName){
        if (packageName == null)
            return false;

        if (packageName.equals(Definitions.GINGER_APP_PACKAGE_NAME))
            return true;
        return false;
    }

    public static boolean isInsideSnapchat(String packageName) {
        if (packageName == null)
            return false;
        return packageName.equals("com.snapchat.android");
    }

    public static boolean isInsideNineApp(String packageName) {
        if (packageName == null)
            return false;
        return packageName.equals("com.ninefolders.hd3");
    }

    public static boolean isInsideOneNoteApp(String packageName) {
        if (packageName == null)
            return false;
        return packageName.equals("com.microsoft.office.onenote");
    }

    public static boolean isOnVoiceSearch(Context context) {
        ComponentName defaultKeyboardComponentName = getDefaultKeyboardComponentName(context);
        if (defaultKeyboardComponentName != null) {
            // ComponentName.toString gives "ComponentInfo{package/class}", so the substring may
            // match in either the package or the class.
            String value = defaultKeyboardComponentName.toString();
            if (value.contains("voicesearch"))
                return true;
        }
        return false;
    }
    
    /**
     * returns the type of the editor the user is currently writing on
     */

    public static EditorInfoEx.EditorType getEditorType(EditorInfo editor) {
        // editor must not be null, since its packageName is read directly. Branches are tested in
        // order and the first match wins, so an editor that fits two checks gets the earlier type.
        boolean multiline = isEditorMultiline(editor);
        if (isInsideEmailSamsungEditor(Build.BRAND, editor.packageName, editor)) {

            return EditorInfoEx.EditorType.SAMSUNG_EMAIL;
        } else if (isInsideEmailHTCApp(Build.BRAND, editor.packageName) && multiline) {

            return EditorInfoEx.EditorType.HTC_EMAIL;
        } else if (isInsideEmailLGApp(Build.BRAND, editor.packageName)) {

            // Only this exact inputType value selects LG_G3_EMAIL; every other inputType in that
            // app, even one differing by a single flag, gives LG_G2_EMAIL.
            if (editor.inputType == 180385) {

                return EditorInfoEx.EditorType.LG_G3_EMAIL;
            } else {

                return EditorInfoEx.EditorType.LG_G2_EMAIL;
            }
        } else if (isInsideSnapchat(editor.packageName)) {

            return EditorInfoEx.EditorType.SNAPCHAT_APP;
        } else if (isInsideNineApp(editor.packageName)) {

            return EditorInfoEx.EditorType.NINE_APP;
        } else if (isInsideOneNoteApp(editor.packageName)) {

            return EditorInfoEx.EditorType.ONE_NOTE_APP;
        }

        return EditorInfoEx.EditorType.REGULAR;
    }

    /**
     * Version cache; 0 means not yet read, and a failed lookup leaves it at 0, so later calls try
     * again.
     */
    static int iSamsungEmailVer = 0;
    public static int getEmailSamsungAppVersion(Context context) {

        if (iSamsungEmailVer == 0) {
            try {
                PackageInfo pinfo = context.getPackageManager().getPackageInfo(PACKAGE_NAME_SAMSUNG_EMAIL_APP_EMAIL, 0);
                iSamsungEmailVer = pinfo.versionCode;

                // keep only the first six digits of the version code
                String sVer = iSamsungEmailVer + "";
                // Version codes longer than six digits keep their leading six: 4201234 becomes
                // "4201234", then "420123", then 420123. Shorter codes are kept whole.
                if (sVer.length() > 6) {
                    iSamsungEmailVer = Integer.parseInt(sVer.substring(0, 6));
                }
            } catch (Throwable t) {
                Log.w(TAG, "Unable to get Samsung Email Version via package " +
                        PACKAGE_NAME_SAMSUNG_EMAIL_APP_EMAIL + " !", t);
            }
        }

        return iSamsungEmailVer;
    }

    /**
     * Identical references, including two nulls, count as the same editor; otherwise field id,
     * inputType and package name must all be equal.
     */
    public static boolean isSameEditor(EditorInfo editorInfo1, EditorInfo editorInfo2) {
        if (editorInfo1 == editorInfo2)
            return true;

        if (editorInfo1 == null || editorInfo2 == null)
            return false;

        return (editorInfo1.fieldId == editorInfo2.fieldId &&
                editorInfo1.inputType == editorInfo2.inputType &&
                editorInfo1.packageName.equals(editorInfo2.packageName));
    }
}
