/*
 * Wraps an Android EditorInfo for the focused field and answers the questions the keyboard needs
 * about it. The constructor splits imeOptions and inputType into action, class, variation and flag
 * parts once. It also asks InputMethodUtils for the editor type and the multiline state, so most
 * is* queries only compare stored values. The *AsString methods and getInfoAsJson turn those parts
 * back into constant names for logging. EMPTY_INFO represents having no editor: it holds a null
 * EditorInfo, so methods that read that object need a real instance, and package info is looked up
 * lazily and cached.
 */
package com.evvofen.writer.internal.controller.keyboard;

import android.content.ClipDescription;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.InputType;
import android.util.StringBuilderPrinter;
import android.view.inputmethod.EditorInfo;

import androidx.core.view.inputmethod.EditorInfoCompat;

import com.evvofen.writer.internal.utils.InputMethodUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EditorInfoEx {
    private static final String TAG = EditorInfoEx.class.getSimpleName();
    private static final boolean DBG = false;

    /**
     * Shared instance for the no-editor case. Its iEditorInfo is null, so getInfoAsJson(true),
     * isInsideWebForm and createEditorId throw NullPointerException on it, while
     * isContentTypeSupported returns false.
     */
    protected static final EditorInfoEx EMPTY_INFO = new EditorInfoEx();
    private final String iPackageName;
    private final EditorInfo iEditorInfo;
    /**
     * Filled by the first getPackageInfo call that succeeds and null until then.
     */
    private PackageInfo iPackageInfo;
    private final EditorType iEditorType;

    /**
     * imeOptions masked to the action bits plus IME_FLAG_NO_ENTER_ACTION, with the other IME flags
     * dropped; when the no-enter flag is set, the value matches none of the plain action
     * constants.
     */
    private final int iEnterImeAction;
    /**
     * The three masks split inputType into disjoint parts; for example, a multi-line email field
     * splits into TYPE_CLASS_TEXT, TYPE_TEXT_VARIATION_EMAIL_ADDRESS and
     * TYPE_TEXT_FLAG_MULTI_LINE.
     */
    private final int iClassType;
    private final int iVariation;
    private final int iFlags;

    private final boolean iIsPassword;

    private final int iImeOptions;

    /**
     * Left at its default of false in EMPTY_INFO, because the private constructor does not assign
     * it.
     */
    private boolean iIsMultiline;

    /**
     * Kinds of host editor that get special handling; the value comes from
     * InputMethodUtils.getEditorType, and each isInside* query compares against one or two of
     * these values.
     */
    public enum EditorType {
        REGULAR,
        SAMSUNG_EMAIL,
        HTC_EMAIL,
        LG_G2_EMAIL,
        LG_G3_EMAIL,
        SNAPCHAT_APP,
        NINE_APP,
        ONE_NOTE_APP
    }


    /**
     * Builds the EMPTY_INFO placeholder with zero for every int part, an empty package name, no
     * password and the REGULAR type.
     */
    private EditorInfoEx() {
        iEditorInfo = null;
        iEditorType = EditorType.REGULAR;
        iEnterImeAction = 0;
        iClassType = 0;
        iVariation = 0;
        iFlags = 0;
        iPackageName = "";
        iIsPassword = false;
        iImeOptions = 0;
    }

     /**
      * Rejects null up front because every derived field below reads from the EditorInfo. The
      * parts are copied once, so later changes to the EditorInfo's imeOptions or inputType are not
      * seen by them, though isInsideWebForm and createEditorId read the object live.
      */
     protected EditorInfoEx(EditorInfo aEditorInfo) {

        if (aEditorInfo == null) {
            throw new NullPointerException("aEditorInfo can't be null!");
        }

        iEditorInfo = aEditorInfo;

        iEditorType = InputMethodUtils.getEditorType(iEditorInfo);

        //Find the editor type by its action
        iImeOptions = iEditorInfo.imeOptions;
        iEnterImeAction = iEditorInfo.imeOptions & (EditorInfo.IME_MASK_ACTION |
                EditorInfo.IME_FLAG_NO_ENTER_ACTION);

        //Find the editor by its class and variation
        iClassType = iEditorInfo.inputType & EditorInfo.TYPE_MASK_CLASS;
        iVariation = iEditorInfo.inputType & EditorInfo.TYPE_MASK_VARIATION;
        iFlags = iEditorInfo.inputType & EditorInfo.TYPE_MASK_FLAGS;
        iPackageName = iEditorInfo.packageName;
        iIsMultiline = InputMethodUtils.isEditorMultiline(iEditorInfo);
        //Try to find password field
        iIsPassword = checkIsPasswordField(iEditorInfo);
    }

    /**
     * Each value pairs the raw number with its constant name, for example "3 IME_ACTION_SEARCH"
     * for a search field. With includeDump, the EditorInfo's own dump text is added, which needs a
     * non-null EditorInfo. A JSONException is printed, and the fields put so far are still
     * returned.
     */
    public JSONObject getInfoAsJson(boolean includeDump) {
        JSONObject json = new JSONObject();
        try {
            json.put("PackageName", iPackageName);
            json.put("imeOptions.EnterImeAction", iEnterImeAction+ " " + getEnterImeActionAsString());
            json.put("inputType.ClassType",       iClassType+ " "  +  getClassTypeAsString());
            json.put("inputType.Variation",       iVariation+ " "  +  getVariationTypeAsString());
            json.put("inputType.Flags",           iFlags+ " " + getFlagsTypeAsString());

            if (includeDump) {
                final StringBuilder aEditorInfoDump = new StringBuilder();
                final StringBuilderPrinter writer = new StringBuilderPrinter(aEditorInfoDump);
                iEditorInfo.dump(writer, " ");
                json.put("EditorInfoDump", aEditorInfoDump.toString());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }


    /**
     * The first clause accepts any of the three text password variations when the class is text,
     * whatever flags are set. The exact-value clauses add the number password type, which counts
     * only with no flags, so TYPE_CLASS_NUMBER | TYPE_NUMBER_VARIATION_PASSWORD |
     * TYPE_NUMBER_FLAG_SIGNED gives false. A null argument throws NullPointerException.
     */
    public static boolean checkIsPasswordField(EditorInfo aEditorInfo) {
        //A text password variation inside the text class, or one of the exact password input types

        final int variation = aEditorInfo.inputType & InputType.TYPE_MASK_VARIATION;

        return (
                ((variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                  variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                  variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) &&
                  ((aEditorInfo.inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT))
                  |
                  (aEditorInfo.inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD))
                  |
                  (aEditorInfo.inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD))
                  |
                  (aEditorInfo.inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD))
                  |
                  (aEditorInfo.inputType == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD))
        );
    }

    public EditorInfo getInfo() {
        return iEditorInfo;
    }

    public String getPackageName() {
        return iPackageName;
    }

    public EditorType getEditorType() {
        return iEditorType;
    }

    /**
     * True only when the masked action equals IME_ACTION_SEARCH exactly, so a search action that
     * carries IME_FLAG_NO_ENTER_ACTION does not count.
     */
    public boolean isSearchField() {
        return iEnterImeAction == EditorInfo.IME_ACTION_SEARCH;
    }

    /**
     * Requires the text class because the URI variation's numeric value also appears as a datetime
     * and a number variation.
     */
    public boolean isUrlField() {
        return iClassType == InputType.TYPE_CLASS_TEXT &&
               iVariation == InputType.TYPE_TEXT_VARIATION_URI;
    }

    /**
     * Compares only the variation; the class is not checked here.
     */
    public boolean isEmailField() {
        return (iVariation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
                iVariation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
    }

    public boolean isPasswordField() {
        return iIsPassword;
    }

    public boolean isSearchableField() {
        return isSearchField() || isUrlField();
    }

    /**
     * Always false for the LG G3 email editor. Otherwise it is true when every bit of
     * TYPE_TEXT_VARIATION_WEB_EDIT_TEXT is set in the live inputType, tested as a bit mask rather
     * than against the stored variation, and without a class check.
     */
    public boolean isInsideWebForm() {
        if (iEditorType == EditorType.LG_G3_EMAIL) {
            return false;
        }

        return ((iEditorInfo.inputType & InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT) ==
                InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
    }

    public boolean isInsideSamsungEmailEditor() {
        return iEditorType == EditorType.SAMSUNG_EMAIL;
    }

    public boolean isInsideHTCEmailEditor() {
        return iEditorType == EditorType.HTC_EMAIL;
    }

    public boolean isInsideLGG2EmailEditor() {
        return iEditorType == EditorType.LG_G2_EMAIL;
    }

    public boolean isInsideLGG3EmailEditor() {
        return iEditorType == EditorType.LG_G3_EMAIL;
    }

    public boolean isInsideLGEmailEditor() {
        return iEditorType == EditorType.LG_G2_EMAIL ||
               iEditorType == EditorType.LG_G3_EMAIL;
    }

    public boolean isInsideNineApp() {
        return iEditorType == EditorType.NINE_APP;
    }

    public boolean isInsideSnapchat() {
        return iEditorType == EditorType.SNAPCHAT_APP;
    }

    public boolean isInsideOneNoteEditor() {
        return iEditorType == EditorType.ONE_NOTE_APP;
    }

    public boolean isMultiline() {
        return iIsMultiline;
    }

    public int getImeOptions() {
        return iImeOptions;
    }

    public int getEnterImeAction() {
        return iEnterImeAction;
    }

    /**
     * Values outside the eight standard actions, including any with IME_FLAG_NO_ENTER_ACTION set,
     * fall through to "NONE", which differs from the "IME_ACTION_NONE" name.
     */
    public String getEnterImeActionAsString() {
        switch (iEnterImeAction) {
            case EditorInfo.IME_ACTION_UNSPECIFIED:
                return "IME_ACTION_UNSPECIFIED";
            case EditorInfo.IME_ACTION_NONE:
                return "IME_ACTION_NONE";
            case EditorInfo.IME_ACTION_GO:
                return "IME_ACTION_GO";
            case EditorInfo.IME_ACTION_SEARCH:
                return "IME_ACTION_SEARCH";
            case EditorInfo.IME_ACTION_SEND:
                return "IME_ACTION_SEND";
            case EditorInfo.IME_ACTION_NEXT:
                return "IME_ACTION_NEXT";
            case EditorInfo.IME_ACTION_DONE:
                return "IME_ACTION_DONE";
            case EditorInfo.IME_ACTION_PREVIOUS:
                return "IME_ACTION_PREVIOUS";
        }

        return "NONE";
    }

    /**
     * False for the six actions that put a named action on the key. True for
     * IME_ACTION_UNSPECIFIED, IME_ACTION_NONE, custom values and any value with
     * IME_FLAG_NO_ENTER_ACTION set, because none of these match a case.
     */
    public boolean isEnterKeyPresented() {
        switch (iEnterImeAction) {
            case EditorInfo.IME_ACTION_GO:
            case EditorInfo.IME_ACTION_SEARCH:
            case EditorInfo.IME_ACTION_SEND:
            case EditorInfo.IME_ACTION_NEXT:
            case EditorInfo.IME_ACTION_DONE:
            case EditorInfo.IME_ACTION_PREVIOUS:
                return false;
        }

        return true;
    }

    public int getClassType() {
        return iClassType;
    }

    /**
     * Any other class, including the zero of EMPTY_INFO, gives "NONE".
     */
    public String getClassTypeAsString() {
        switch (iClassType) {
            case InputType.TYPE_CLASS_DATETIME:
                return "TYPE_CLASS_DATETIME";
            case InputType.TYPE_CLASS_NUMBER:
                return "TYPE_CLASS_NUMBER";
            case InputType.TYPE_CLASS_PHONE:
                return "TYPE_CLASS_PHONE";
            case InputType.TYPE_CLASS_TEXT:
                return "TYPE_CLASS_TEXT";

        }

        return "NONE";
    }

    public int getVariationType() {
        return iVariation;
    }

    /**
     * Switches on the class first because variation numbers are reused across classes; for
     * example, the URI text variation and the date datetime variation share a value. The phone
     * class and unknown variations give "NONE".
     */
    public String getVariationTypeAsString() {
        switch (iClassType) {
            case InputType.TYPE_CLASS_DATETIME:
                switch (iVariation) {
                    case InputType.TYPE_DATETIME_VARIATION_NORMAL:
                        return "TYPE_DATETIME_VARIATION_NORMAL";
                    case InputType.TYPE_DATETIME_VARIATION_DATE:
                        return "TYPE_DATETIME_VARIATION_DATE";
                    case InputType.TYPE_DATETIME_VARIATION_TIME:
                        return "TYPE_DATETIME_VARIATION_TIME";
                }
                break;
            case InputType.TYPE_CLASS_TEXT:
                switch (iVariation) {
                    case InputType.TYPE_TEXT_VARIATION_NORMAL:
                        return "TYPE_TEXT_VARIATION_NORMAL";
                    case InputType.TYPE_TEXT_VARIATION_URI:
                        return "TYPE_TEXT_VARIATION_URI";
                    case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
                        return "TYPE_TEXT_VARIATION_EMAIL_ADDRESS";
                    case InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT:
                        return "TYPE_TEXT_VARIATION_EMAIL_SUBJECT";
                    case InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE:
                        return "TYPE_TEXT_VARIATION_SHORT_MESSAGE";
                    case InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE:
                        return "TYPE_TEXT_VARIATION_LONG_MESSAGE";
                    case InputType.TYPE_TEXT_VARIATION_PERSON_NAME:
                        return "TYPE_TEXT_VARIATION_PERSON_NAME";
                    case InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS:
                        return "TYPE_TEXT_VARIATION_POSTAL_ADDRESS";
                    case InputType.TYPE_TEXT_VARIATION_PASSWORD:
                        return "TYPE_TEXT_VARIATION_PASSWORD";
                    case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
                        return "TYPE_TEXT_VARIATION_VISIBLE_PASSWORD";
                    case InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT:
                        return "TYPE_TEXT_VARIATION_WEB_EDIT_TEXT";
                    case InputType.TYPE_TEXT_VARIATION_FILTER:
                        return "TYPE_TEXT_VARIATION_FILTER";
                    case InputType.TYPE_TEXT_VARIATION_PHONETIC:
                        return "TYPE_TEXT_VARIATION_PHONETIC";
                    case InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS:
                        return "TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS";
                    case InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD:
                        return "TYPE_TEXT_VARIATION_WEB_PASSWORD";
                }
                break;

            case InputType.TYPE_CLASS_NUMBER:
                switch (iVariation) {
                    case InputType.TYPE_NUMBER_VARIATION_NORMAL:
                        return "TYPE_NUMBER_VARIATION_NORMAL";
                    case InputType.TYPE_NUMBER_VARIATION_PASSWORD:
                        return "TYPE_NUMBER_VARIATION_PASSWORD";
                }
        }

        return "NONE";
    }

    public int getFlagsType() {
        return iFlags;
    }

     /**
      * Matches the whole flags value against single constants, so zero flags or a combination such
      * as TYPE_TEXT_FLAG_CAP_SENTENCES | TYPE_TEXT_FLAG_MULTI_LINE gives "NONE", as does every
      * class other than text and number.
      */
     public String getFlagsTypeAsString() {
        switch (iClassType) {
            case InputType.TYPE_CLASS_TEXT:
                switch (iFlags) {
                    case InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE:
                        return "TYPE_TEXT_FLAG_AUTO_COMPLETE";

                    case InputType.TYPE_TEXT_FLAG_MULTI_LINE:
                        return "TYPE_TEXT_FLAG_MULTI_LINE"   ;

                    case InputType.TYPE_TEXT_FLAG_CAP_SENTENCES:
                        return "TYPE_TEXT_FLAG_CAP_SENTENCES";

                    case InputType.TYPE_TEXT_FLAG_AUTO_CORRECT:
                        return "TYPE_TEXT_FLAG_AUTO_CORRECT";

                    case InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS:
                        return "TYPE_TEXT_FLAG_CAP_CHARACTERS";

                    case InputType.TYPE_TEXT_FLAG_CAP_WORDS:
                        return "TYPE_TEXT_FLAG_CAP_WORDS";

                    case InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE:
                        return "TYPE_TEXT_FLAG_IME_MULTI_LINE";

                    case InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS:
                        return "TYPE_TEXT_FLAG_NO_SUGGESTIONS";

                }
                break;

            case InputType.TYPE_CLASS_NUMBER:
                switch (iFlags) {
                    case InputType.TYPE_NUMBER_FLAG_SIGNED:
                        return "TYPE_NUMBER_FLAG_SIGNED";

                    case InputType.TYPE_NUMBER_FLAG_DECIMAL:
                        return  "TYPE_NUMBER_FLAG_DECIMAL";
                }
                break;
        }

        return "NONE";
    }

    /**
     * Any Throwable, including PackageManager's NameNotFoundException for an unknown package, is
     * swallowed and null is returned; the cache then stays null, so the lookup runs again on the
     * next call.
     */
    public PackageInfo getPackageInfo() {
        if (iPackageInfo != null)
        {
            return iPackageInfo;
        }

        try {
            final KeyboardController controller = KeyboardController.getInstance();
            iPackageInfo = controller.getService().getPackageManager().getPackageInfo(iPackageName, PackageManager.GET_META_DATA);
        }   catch (Throwable ignored) {}

        return iPackageInfo;
    }

    public boolean isContentTypeSupported(String mimeType) {
        if (iEditorInfo == null) {
            return false;
        }

        String[] supportedList = EditorInfoCompat.getContentMimeTypes(iEditorInfo);
        for (String supportedType : supportedList) {
            if (ClipDescription.compareMimeTypes(mimeType, supportedType)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Joins the package name, field id and field name with dashes, for example "pkg-12-null" when
     * fieldName is null. It reads the live EditorInfo, so it throws on EMPTY_INFO.
     */
    public String createEditorId() {
        return iEditorInfo.packageName + "-" + iEditorInfo.fieldId + "-" + iEditorInfo.fieldName;
    }
}
