/*
 * Gathers editing helpers that act on the current editor through the KeyboardController singleton,
 * and keeps state about the user's most recent interaction. The read helpers use the cached
 * connection while the controller reports it valid. Otherwise they query the live input
 * connection, turning a missing connection or a null result into a default. replace() rewrites a
 * text range with step sequences chosen by the EditorInfoEx email-editor checks, and
 * commitContent() sends a file or URI to the editor as rich content. Typing and swiping record
 * their input and open a half-second window in which onUpdateSelection() does not switch the
 * interaction to cursor navigation.
 */
package com.evvofen.writer.internal.controller.keyboard;

import android.content.ClipDescription;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.inputmethod.InputConnection;

import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import com.evvofen.writer.internal.utils.GingerProvider;
import com.evvofen.writer.internal.utils.GingerTextUtils;

import java.io.File;

public class EditingUtils
{
    /**
     * Values for iLastUserInteraction. The field starts at 0, so before any input the last
     * interaction counts as navigation.
     */
    public static final int USER_INTERACTION_NAVIGATE_CURSOR = 0;
    public static final int USER_INTERACTION_TYPING = 1;
    public static final int USER_INTERACTION_SWIPING = 2;

    private static final String TAG = "EditingUtils";
    private static final boolean DBG = false;
    private static final long SEC = 1000;
    /**
     * Number of characters requested when measuring the cursor position, which is also the largest
     * value inquireCursorPos() can return.
     */
    private static final int INQUIRE_POS_WITH_LEN_OF = 1000;

    /*-------------------------------------------------------------------*/
    private int iLastKeyCode;
    private String iLastSwipedWord;
    private int iLastUserInteraction;
    /**
     * Epoch milliseconds until which selection updates keep the current interaction. A value of 0
     * means no window is open.
     */
    private long iIgnoreUpdateSelectionUntil;
    /**
     * -1 in the action and coordinates means no touch event has been recorded yet.
     */
    private int iLastTouchEventAction = -1;
    private int iLastTouchEventX = -1;
    private int iLastTouchEventY = -1;
    private long iLastTouchEventTime;
    /*-------------------------------------------------------------------*/

    public int flipBracketsIfNeeded(final int aCode)
    {
        // Only bracket codes under a Hebrew input locale are ever mirrored. Every other code, and
        // every other language, returns aCode unchanged.
        if (!GingerTextUtils.isBrackets(aCode))
            return aCode;

        final KeyboardController ctrl = KeyboardController.getInstance();
        if (ctrl.getInputLanguageParams().isHebrewLocale()) {
            // On one device brand the choice depends on the editor. One email composer package
            // always flips. Other email editors of that kind flip by app version. Everywhere else
            // the code flips only while text is being composed, and other brands always flip.
            if (Build.BRAND.equalsIgnoreCase("samsung")) {
                if (ctrl.getEditorInfo().isInsideSamsungEmailEditor()) {
                    if (ctrl.getEditorInfo().getPackageName().equals("com.samsung.android.email.composer")) {
                        // Always flip for the Samsung native Email composer
                        return GingerTextUtils.flipBrackets(aCode);
                    } else {
                        PackageInfo packageInfo = ctrl.getEditorInfo().getPackageInfo();
                        // Looks only at the first character of versionName. Example: "5.1" and
                        // "6.0" flip at once, while "4.4" falls through to the composing check.
                        if (packageInfo != null && packageInfo.versionName.charAt(0) >= '5') {
                            // Do flip for Samsung Android Email 5.0 and above.
                            return GingerTextUtils.flipBrackets(aCode);
                        }
                        // Otherwise flip only while composing text.
                        return !ctrl.getUpdateSelectionParams().isComposingText() ? aCode :
                                GingerTextUtils.flipBrackets(aCode);
                    }
                } else {
                    // Outside the Samsung email editor flip only while composing text
                    return !ctrl.getUpdateSelectionParams().isComposingText() ? aCode :
                            GingerTextUtils.flipBrackets(aCode);
                }
            } else {
                return GingerTextUtils.flipBrackets(aCode);
            }
        }
        return aCode;
    }

    public boolean replace(int aStart, int aEnd, String aReplacement) {
        // Passes false, so the replacement is always committed rather than left composing.
        return replace(aStart, aEnd, aReplacement, false);
    }

    public boolean replace(int aStart, int aEnd, String aReplacement,
                           boolean keepComposing) {
        // Returns false only when there is no live connection. Every other path returns true,
        // whatever the editor's individual calls report.
        final InputConnection ic = KeyboardController.getInstance().getCurrentInputConnection();
        if (ic == null)
            return false;

        EditorInfoEx eiEx = KeyboardController.getInstance().getEditorInfo();

        // Positive when the replacement is shorter than the range. Example: range 0 to 10 replaced
        // by "abc" gives 7.
        int lenToDel = aEnd - aStart - aReplacement.length();

        // For one email editor, a shortening replacement at the very start is padded with lenToDel
        // spaces and composed over the range. Composition is then finished and the spaces before
        // the cursor are deleted. With the example above, "abc" plus seven spaces fills all 10
        // characters, and the seven spaces are then removed.
        if (eiEx.isInsideHTCEmailEditor() && lenToDel > 0 && aStart == 0) {
            ic.setComposingRegion(aStart, aEnd);
            String spacePad = "";
            for (int i = 0; i < lenToDel; i++)
                spacePad += " ";
            ic.setComposingText(aReplacement + spacePad, 1);
            ic.finishComposingText();
            ic.deleteSurroundingText(spacePad.length(), 0);
        } else if (aStart == aEnd && !eiEx.isInsideHTCEmailEditor()) {
            // An empty range is an insertion: composition is finished, the cursor is set to aStart
            // and the text is committed there. Example: aStart = aEnd = 4 with "x" inserts "x" at
            // offset 4. Some email editors first get a 0,0 selection or a dedicated commit helper.
            ic.finishComposingText();
            if (eiEx.isInsideSamsungEmailEditor())
                ic.setSelection(0, 0);
            ic.setSelection(aStart, aStart);

            if (eiEx.isInsideLGG2EmailEditor()) {
                GingerTextUtils.commitForLGEmailEditor(aReplacement, 1, ic);
            } else ic.commitText(aReplacement, 1);

        } else {
            // A non-empty range gets editor-specific preparation before the common replacement.
            // The preparation either resets the selection to 0,0, selects the range itself, or
            // writes the character before the cursor over the character at aStart.
            if (eiEx.isInsideSamsungEmailEditor())
                ic.setSelection(0, 0);
            else if (eiEx.isInsideHTCEmailEditor() || eiEx.isInsideLGG2EmailEditor()) {
                ic.setSelection(aStart, aEnd);
            } else if (eiEx.isInsideLGG3EmailEditor()) {
                ic.finishComposingText();
                CharSequence next = ic.getTextBeforeCursor(1, 1);
                ic.setSelection(aStart, aStart + 1);
                ic.commitText(next, 1);
            }
            if (eiEx.isInsideLGG2EmailEditor()) {
                ic.finishComposingText();
            }
            // Composing over the range and setting the replacement as the composing text performs
            // the swap. With keepComposing true, the new text stays as the composing span for
            // later edits.
            ic.setComposingRegion(aStart, aEnd);
            ic.setComposingText(aReplacement, 1);
            if (!keepComposing) ic.finishComposingText();
        }
        return true;
    }

    public boolean isEditorEmpty()
    {
        boolean isEmpty = true;

        KeyboardController keyboardController = KeyboardController.getInstance();
        // Snapshot path: the editor is empty only when the joined text has length 0.
        if (keyboardController.isCachedInputConnectionValid())
        {
            CachedInputConnection editor = keyboardController.getCachedInputConnection();
            String entireText = editor.getEntireText();
            isEmpty = (entireText.length() == 0);
        }
        else
        {
            InputConnection ic = keyboardController.getCurrentInputConnection();
            if (ic != null)
            {
                // Live path: reads one character on each side of the cursor, and reads the after
                // side only when the before side is empty.
                CharSequence beforeCursor = ic.getTextBeforeCursor(1, 0);
                isEmpty = (beforeCursor == null || beforeCursor.length() <= 0);

                if (isEmpty)
                {
                    CharSequence afterCursor = ic.getTextAfterCursor(1, 0);
                    isEmpty = (afterCursor == null || afterCursor.length() <= 0);
                }
            }
            else
            {
                // With no connection at all, the editor counts as not empty.
                isEmpty = false;
            }
        }

        return isEmpty;
    }

    public CharSequence getTextBeforeCursor(int size)
    {
        // Returns "" when there is no connection, and turns a null live result into "". The cached
        // path instead clamps size to the stored text.
        CharSequence ret = "";
        KeyboardController keyboardController = KeyboardController.getInstance();
        if (keyboardController.isCachedInputConnectionValid())
        {
            CachedInputConnection editor = keyboardController.getCachedInputConnection();
            ret = editor.getTextBeforeCursor(size, 0);
        }
        else
        {
            InputConnection ic = keyboardController.getCurrentInputConnection();
            if (ic != null)
            {
                ret = ic.getTextBeforeCursor(size, 0);
                if (ret == null)
                    ret = "";
            }
        }
        return ret;
    }

    public CharSequence getTextAfterCursor(int size)
    {
        // Same source choice and null handling as getTextBeforeCursor above, applied to the text
        // after the cursor.
        CharSequence ret = "";
        KeyboardController keyboardController = KeyboardController.getInstance();
        if (keyboardController.isCachedInputConnectionValid())
        {
            CachedInputConnection editor = keyboardController.getCachedInputConnection();
            ret = editor.getTextAfterCursor(size, 0);
        }
        else
        {
            InputConnection ic = keyboardController.getCurrentInputConnection();
            if (ic != null)
            {
                ret = ic.getTextAfterCursor(size, 0);
                if (ret == null)
                    ret = "";
            }
        }
        return ret;
    }

    public int inquireCursorPos()
    {
        // Always uses the live connection, never the cache. The result is the length of up to 1000
        // characters before the cursor, so it ranges from -1, meaning no connection or a null
        // reply, to 1000.
        int cursorPos = -1;

        InputConnection ic = KeyboardController.getInstance().getCurrentInputConnection();

        if (ic != null)
        {
            CharSequence beforeCursor = ic.getTextBeforeCursor(INQUIRE_POS_WITH_LEN_OF, 0);
            if (beforeCursor != null)
                cursorPos = beforeCursor.length();
        }
        return cursorPos;
    }

    public CharSequence getContextTextForWP() {
        // Up to 30 characters before the cursor, taken from the cache while it is valid.
        CharSequence ret = getTextBeforeCursor(30);
        return ret != null ? ret : "";
    }

    public int getLastKeyCode() {
        return iLastKeyCode;
    }

    public String getEntireText()
    {
        // Reads the cached connection without the validity check the read helpers above make.
        return KeyboardController.getInstance().getCachedInputConnection().getEntireText();
    }

    public void setLastKeyCode(int aLastKeyCode) {
        iLastKeyCode = aLastKeyCode;
        iLastUserInteraction = USER_INTERACTION_TYPING;
        // SEC / 2 is 500 ms, so a selection update within half a second of a key keeps the
        // interaction as typing.
        iIgnoreUpdateSelectionUntil = System.currentTimeMillis() + (SEC / 2);
    }

    public void setLastSwipedWord(String aLastSwipedWord) {
        iLastSwipedWord = aLastSwipedWord;
        iLastUserInteraction = USER_INTERACTION_SWIPING;
        iIgnoreUpdateSelectionUntil = System.currentTimeMillis() + (SEC / 2);
    }

    public void onUpdateSelection() {
        // Example: typing at t=1000 sets the limit to 1500. An update at t=1200 or t=1500 keeps
        // TYPING. One at t=1600 switches to NAVIGATE_CURSOR and resets the limit to 0, so later
        // updates also count as navigation until the next key or swipe.
        if (iIgnoreUpdateSelectionUntil == 0
                || iIgnoreUpdateSelectionUntil < System.currentTimeMillis()) {
            iLastUserInteraction = USER_INTERACTION_NAVIGATE_CURSOR;
            iIgnoreUpdateSelectionUntil = 0;
        }
    }

    public int getLastUserInteraction() {
        return iLastUserInteraction;
    }

    public void setLastTouchEvent(MotionEvent motionEvent) {
        // Stores the action, the pixel coordinates truncated to int, and the wall-clock time of
        // receipt rather than the event's own timestamp.
        this.iLastTouchEventAction = motionEvent.getAction();
        this.iLastTouchEventX = (int) motionEvent.getX();
        this.iLastTouchEventY = (int) motionEvent.getY();
        this.iLastTouchEventTime = System.currentTimeMillis();
    }

    public int getLastTouchEventAction () {
        return iLastTouchEventAction;
    }

    public int getLastTouchEventX() {
        return iLastTouchEventX;
    }

    public int getLastTouchEventY() {
        return iLastTouchEventY;
    }

    public long getLastTouchEventTime(){
        return iLastTouchEventTime;
    }

    /**
     * Commit image to the target editor (inputConnection)
     *
     * @param file         to commit to editor
     * @param fileMimeType determines the type of file to be committed.
     * @param description  of the content
     * @return true if successfully committed
     */
    public boolean commitContent(File file, String fileMimeType, String description, boolean checkSupported) {
        // Always checks support here, then turns the file into a content URI through the provider
        // under a fixed authority. The checkSupported flag only decides whether the URI overload
        // checks again.
        if (!isCommitContentSupported(fileMimeType)) return false;
        KeyboardController kc = KeyboardController.getInstance();
        String authority = "com.evvofen.keyboard";
        Uri uri = GingerProvider.getUriForFile(kc.getService(), authority, file);
        return commitContent(uri, fileMimeType, description, checkSupported);
    }

    public boolean commitContent(Uri uri, String fileMimeType, String description, boolean checkSupported) {
        // Returns false when a requested support check fails, when no keyboard controller has been
        // created, or when there is no live connection.
        if (checkSupported && !isCommitContentSupported(fileMimeType)) return false;
        if (!KeyboardController.isCreated()) return false;
        KeyboardController kc = KeyboardController.getInstance();
        if (kc.getCurrentInputConnection() == null) return false;

        /*
         * Replace a scheme other than "content" with "content",
         * e.g. go-m:content://...
         */
        String s = uri.getScheme();
        // indexOf finds the first place the scheme text appears, which for a parsed URI is its
        // start. Only those characters are renamed, and the rest of the string is kept.
        if (s != null && !s.equals("content")) {
            int p = uri.toString().indexOf(s);
            if (p != -1) {
                StringBuilder builder = new StringBuilder(uri.toString());
                builder.replace(p, p + s.length(), "content");
                uri = Uri.parse(builder.toString());
            }
        }

        // The description and the single MIME type form the clip description. The content is
        // committed with no link URI or options, and read access to the URI is granted to the
        // editor.
        ClipDescription clipDescription = new ClipDescription(description, new String[]{fileMimeType});
        InputContentInfoCompat content = new InputContentInfoCompat(uri, clipDescription, null);
        return InputConnectionCompat.commitContent(kc.getCurrentInputConnection(), kc.getEditorInfo().getInfo(),
                content, InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, null);
    }

    public boolean isCommitContentSupported(String fileMimeType) {
        // Rich content commit needs API 25. Below that level, or before the keyboard controller
        // exists, nothing is supported. Otherwise the editor's declared content types decide.
        if (android.os.Build.VERSION.SDK_INT < 25) return false;
        if (!KeyboardController.isCreated()) return false;
        return KeyboardController.getInstance().getEditorInfo().isContentTypeSupported(fileMimeType);
    }

}
