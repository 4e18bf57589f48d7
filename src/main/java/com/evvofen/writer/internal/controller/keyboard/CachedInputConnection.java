/*
 * Presents a saved TextContext as a read-only input connection. The three read methods answer from
 * the before, selected and after text that the TextContext holds. Most editing calls still go
 * through the InputConnectionController superclass and then report false. The caps-mode and
 * extracted-text queries throw UnsupportedOperationException. The constructor joins the three text
 * parts once, so later reads never go back to a live editor, and a validity flag starts true until
 * invalidate() clears it.
 */
package com.evvofen.writer.internal.controller.keyboard;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputContentInfo;

public class CachedInputConnection extends InputConnectionController {

	private static final String TAG = "CachedInputConnection";
	private static final boolean DBG = false;

	/**
	 * Holds the before, selected and after text joined in that order at construction. It is a
	 * fixed String, so it does not follow later changes to the TextContext.
	 */
	private final String iEntireText;

	/*---   Dependent objects interfaces   ---------------------------*/
	private final TextContext iTextContext;
	/*----------------------------------------------------------------*/

	private boolean iIsValid;

	/****************************************************************
	 * 
	 * Purpose: INTERFACE - Constructors
	 * 
	 *****************************************************************/
	public CachedInputConnection(final TextContext aTextContext) {
		super(DBG, TAG);
		if (aTextContext == null)
			throw new NullPointerException("aTextContext is null!");

		iTextContext = aTextContext;
		// Putting the selection between the before and after parts keeps the editor's order.
		// Example: before "Hel", selected "l" and after "o" give "Hello".
		iEntireText = new StringBuilder(aTextContext.getTextBefore())
				.append(aTextContext.getSelectedText())
				.append(aTextContext.getTextAfter()).toString();
		iIsValid = true;
	}

	/**
	 * Stays true from construction until invalidate() is called, and nothing in this class sets it
	 * back to true.
	 */
	public boolean isValid() {
		return iIsValid;
	}

	protected void invalidate() {
		iIsValid = false;
	}

	private void checkValidation() {
	}

	/**
	 * Used by the queries this snapshot cannot answer, so the return statements after its calls
	 * are never reached.
	 */
	private void throwUnsupportedOperation() {
		throw new UnsupportedOperationException(
				"CachedInputConnection does not support this kind of operation");
	}

	@Override
	public CharSequence getTextBeforeCursor(int aLen, int aFlags) {
		// As in the other overrides, the superclass hears about the call before the local answer
		// is built.
		super.getTextBeforeCursor(aLen, aFlags);
		checkValidation();
		final CharSequence ret = iTextContext.getTextBefore();

		// Clamps the request to the stored text and takes it from the end, the part nearest the
		// cursor. Example: before "abcdef" with aLen 3 gives start 3 and "def", and aLen 10 gives
		// all of "abcdef". A negative aLen makes the start index pass the end, and subSequence
		// then throws.
		int start = Math.min(aLen, ret.length());
		return ret.subSequence(ret.length() - start, ret.length());
	}

	@Override
	public CharSequence getTextAfterCursor(int aLen, int aFlags) {
		super.getTextAfterCursor(aLen, aFlags);
		checkValidation();
		final CharSequence ret = iTextContext.getTextAfter();
		// Takes up to aLen characters from the start of the after text, the part nearest the
		// cursor. Example: after "xyz" with aLen 2 gives "xy". aFlags only reaches the superclass.
		return ret.subSequence(0, Math.min(aLen, ret.length()));
	}

	@Override
	public CharSequence getSelectedText(int aFlags) {
		super.getSelectedText(aFlags);
		checkValidation();
		return iTextContext.getSelectedText();
	}

	@Override
	public int getCursorCapsMode(int aReqModes) {
		super.getCursorCapsMode(aReqModes);
		throwUnsupportedOperation();
		return 0;
	}

	@Override
	public ExtractedText getExtractedText(ExtractedTextRequest aRequest,
			int aFlags) {
		super.getExtractedText(aRequest, aFlags);
		throwUnsupportedOperation();
		return null;
	}

	@Override
	public boolean deleteSurroundingText(int aLeft, int aRight) {
		// Edits are not applied to the snapshot, so this method and the edit calls below it report
		// false after notifying the superclass.
		super.deleteSurroundingText(aLeft, aRight);
		return false;
	}

	@Override
	public boolean setComposingText(CharSequence aText, int aNewCursorPos) {
		super.setComposingText(aText, aNewCursorPos);
		return false;
	}

	@Override
	public boolean setComposingRegion(int aStart, int aEnd) {
		super.setComposingRegion(aStart, aEnd);
		return false;
	}

	@Override
	public boolean finishComposingText() {
		super.finishComposingText();
		return false;
	}

	@Override
	public boolean commitText(CharSequence aText, int aNewCursorPos) {
		super.commitText(aText, aNewCursorPos);
		return false;
	}

	@Override
	public boolean commitCompletion(CompletionInfo aCompletionText) {
		super.commitCompletion(aCompletionText);
		return false;
	}

	@Override
	public boolean commitCorrection(CorrectionInfo aCorrectionInfo) {
		super.commitCorrection(aCorrectionInfo);
		return false;
	}

	@Override
	public boolean setSelection(int aStart, int aEnd) {
		super.setSelection(aStart, aEnd);
		return false;
	}

	@Override
	public boolean performEditorAction(int aEditorAction) {
		super.performEditorAction(aEditorAction);
		return false;
	}

	@Override
	public boolean performContextMenuAction(int aId) {
		super.performContextMenuAction(aId);
		return false;
	}

	@Override
	public boolean beginBatchEdit() {
		super.beginBatchEdit();
		return false;
	}

	@Override
	public boolean endBatchEdit() {
		super.endBatchEdit();
		return false;
	}

	@Override
	public boolean clearMetaKeyStates(int aStates) {
		super.clearMetaKeyStates(aStates);
		return false;
	}

	@Override
	public boolean reportFullscreenMode(boolean aEnabled) {
		super.reportFullscreenMode(aEnabled);
		return false;
	}

	@Override
	public boolean performPrivateCommand(String aAction, Bundle aData) {
		super.performPrivateCommand(aAction, aData);
		return false;
	}

	@Override
	public boolean requestCursorUpdates(int aCursorUpdateMode) {
		super.requestCursorUpdates(aCursorUpdateMode);
		return false;
	}

	@Override
	public Handler getHandler() {
        // Handler lookup and closing pass straight to the superclass, with no local state
        // involved.
        return super.getHandler();
	}

	@Override
	public void closeConnection() {
        super.closeConnection();
	}

    @Override
    public boolean sendKeyEvent (KeyEvent event) {
        super.sendKeyEvent(event);
        return false;
    }

	@Override
	public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
        // Unlike the other edit calls, this method and deleteSurroundingTextInCodePoints return
        // the superclass result instead of a fixed false.
        return super.commitContent(inputContentInfo, flags, opts);
	}

	@Override
	public boolean deleteSurroundingTextInCodePoints(int leftLength, int rightLength) {
        return super.deleteSurroundingTextInCodePoints(leftLength, rightLength);
	}

	/**
	 * Returns the textContext which was used for the creation of the
	 * cached input connection.
	 * 
	 * Caution: The textContext may have become outdated since it was copied from
	 * an actual input connection object.
	 * 
	 * @return textContext
	 */
	public TextContext getTextContext() {
		return iTextContext;
	}
	
	
	/**
	 * Returns the text joined in the constructor, so a length of 0 means all three parts were
	 * empty.
	 */
	public String getEntireText() {
		checkValidation();
		return iEntireText;
	}
	
}
