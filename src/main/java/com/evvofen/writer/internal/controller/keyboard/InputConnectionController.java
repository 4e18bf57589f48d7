/*
 * Implements InputConnection as a stub that changes no editor: queries return null or 0, and
 * editing and control calls return false. Its only behavior is access control. Each call that
 * would change text or editor state first runs checkWritingAccess, which throws
 * IllegalInputConnectionException, naming this connection, when the instance was built without
 * write access. Read queries skip that check, so they succeed on both kinds of instance.
 */
package com.evvofen.writer.internal.controller.keyboard;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;

public class InputConnectionController implements InputConnection {
    private static final String TAG = InputConnectionController.class.getSimpleName();
    private static final boolean DBG = false;

    /**
     * Fixed at construction; decides whether write-side calls return false or throw.
     */
    private final boolean iCanWrite;
    /**
     * Used only to identify this connection in the exception message.
     */
    private final String iInputConnectionName;

    public InputConnectionController(boolean writeAccess, String inputConnectionName) {
        iCanWrite = writeAccess;
        iInputConnectionName = inputConnectionName;
    }

    /**
     * The five read methods return null or 0 without checking access, so a read-only instance can
     * be queried freely.
     */
    @Override
    public CharSequence getTextBeforeCursor(int n, int flags) {
        return null;
    }

    @Override
    public CharSequence getTextAfterCursor(int n, int flags) {
        return null;
    }

    @Override
    public CharSequence getSelectedText(int flags) {
        return null;
    }

    @Override
    public int getCursorCapsMode(int reqModes) {
        return 0;
    }

    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        return null;
    }

    /**
     * This method and every one after it run checkWritingAccess first. On a read-only connection
     * the call throws instead of returning; with write access it reports failure by returning
     * false and changes nothing.
     */
    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        checkWritingAccess();
        return false;
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        checkWritingAccess();
        return false;
    }

    @Override
    public boolean setComposingRegion(int start, int end) {
        checkWritingAccess();
        return false;
    }

    @Override
    public boolean finishComposingText() {
        checkWritingAccess();
        return false;
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        checkWritingAccess();
        return false;
    }

    @Override
    public boolean commitCompletion(CompletionInfo text) {
        checkWritingAccess();
        return false;
    }

    @Override
    public boolean commitCorrection(CorrectionInfo correctionInfo) {
        checkWritingAccess();
        return false;
    }

    @Override
    public boolean setSelection(int start, int end) {
        checkWritingAccess();
        return false;
    }

    @Override
    public boolean performEditorAction(int editorAction) {
        checkWritingAccess();
        return false;
    }

    @Override
    public boolean performContextMenuAction(int id) {
        checkWritingAccess();
        return false;
    }

    /**
     * Batch edit brackets go through the same check, so even opening or closing a batch on a
     * read-only connection throws.
     */
    @Override
    public boolean beginBatchEdit() {
        checkWritingAccess();
        return false;
    }

    @Override
    public boolean endBatchEdit() {
        checkWritingAccess();
        return false;
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        checkWritingAccess();
        return false;
    }

    @Override
    public boolean clearMetaKeyStates(int states) {
        checkWritingAccess();
        return false;
    }

    @Override
    public boolean reportFullscreenMode(boolean enabled) {
        checkWritingAccess();
        return false;
    }

    @Override
    public boolean performPrivateCommand(String action, Bundle data) {
        checkWritingAccess();
        return false;
    }

    @Override
    public boolean requestCursorUpdates(int cursorUpdateMode) {
        checkWritingAccess();
        return false;
    }

    @Override
    public boolean deleteSurroundingTextInCodePoints(int before, int after) {
        checkWritingAccess();
        return false;
    }

    /**
     * Getting the handler and closing the connection are gated like writes here: a read-only
     * instance throws from both, so code that always closes its connection must be ready for
     * IllegalInputConnectionException.
     */
    @Override
    public Handler getHandler() {
        checkWritingAccess();
        return null;
    }

    @Override
    public void closeConnection() {
        checkWritingAccess();
    }

    @Override
    public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
        checkWritingAccess();
        return false;
    }

    /**
     * The single gate for all write-side methods. The exception is unchecked, so it can leave
     * these interface methods without being declared and propagates to whoever made the
     * InputConnection call.
     */
    private void checkWritingAccess() {
        if (!iCanWrite) {
            throw new IllegalInputConnectionException("You are tring to set text or attribute on non writable connection -> " + iInputConnectionName);
        }
    }
}
