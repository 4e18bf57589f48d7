/*
 * Wraps a live InputConnection. Each call goes through the InputConnectionController superclass
 * and is then forwarded to the wrapped editor connection. Text-changing calls that succeed notify
 * the KeyboardController singleton through onTextUpdated(). A successful finishComposingText()
 * notifies the InputConnectionEvents listener instead. The three text reads and clearMetaKeyStates
 * are bracketed by start and stop time-measure hooks named after the call, and flashRegion commits
 * a correction whose old and new text match.
 */
package com.evvofen.writer.internal.controller.keyboard;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;

public class CurrentInputConnection extends InputConnectionController {

	private static final String TAG = "CurrentInputConnection";
	private static final boolean DBG = false;

	/*---   Dependent objects interfaces   ---------------------------*/
	private final InputConnection iInputConnection;
	/**
	 * Receives the finish-composing notification, which is kept apart from the onTextUpdated()
	 * path that the other edits use.
	 */
	private final InputConnectionEvents iInputConnectionEvents;
	/*----------------------------------------------------------------*/

	private long iTimeMeasure;

	public CurrentInputConnection(final InputConnection aInputConnection,
			final InputConnectionEvents aInputConnectionEvents) {
		// Passes true as the superclass's first argument rather than the local DBG constant.
		super(true, TAG);

		if (aInputConnection == null)
			throw new NullPointerException("aInputConnection cannot be null!");
		if (aInputConnectionEvents == null)
			throw new NullPointerException(
					"aInputConnectionEvents cannot be null!");

		iInputConnection = aInputConnection;
		iInputConnectionEvents = aInputConnectionEvents;
	}

	@Override
	public CharSequence getTextBeforeCursor(int n, int flags) {
		// Order per read: superclass first, then the timed call to the wrapped connection, then
		// the result is returned unchanged.
		super.getTextBeforeCursor(n, flags);
		startTimeMeasure();
		// The platform connection may return null, for example when it is no longer valid.
		// EditingUtils turns such a null into an empty string.
		final CharSequence ret = iInputConnection.getTextBeforeCursor(n, flags);
		stopTimeMeasure("getTextBeforeCursor()");
		return ret;
	}

	@Override
	public CharSequence getTextAfterCursor(int n, int flags) {
		super.getTextAfterCursor(n, flags);
		startTimeMeasure();
		final CharSequence ret = iInputConnection.getTextAfterCursor(n, flags);
		stopTimeMeasure("getTextAfterCursor()");
		return ret;
	}

	@Override
	public CharSequence getSelectedText(int flags) {
		super.getSelectedText(flags);
		startTimeMeasure();
		final CharSequence ret = iInputConnection.getSelectedText(flags);
		stopTimeMeasure("getSelectedText()");
		return ret;
	}

	@Override
	public int getCursorCapsMode(int reqModes) {
		super.getCursorCapsMode(reqModes);
		// Caps mode and extracted text are forwarded without timing and without any update
		// notification.
		return iInputConnection.getCursorCapsMode(reqModes);
	}

	@Override
	public ExtractedText getExtractedText(ExtractedTextRequest request,
			int flags) {
		super.getExtractedText(request, flags);
		return iInputConnection.getExtractedText(request, flags);
	}

	@Override
	public boolean deleteSurroundingText(int left, int right) {
        super.deleteSurroundingText(left, right);

        // The notification follows only a true result, so the keyboard controller hears only about
        // edits the editor accepted.
        boolean success = iInputConnection.deleteSurroundingText(left, right);

        if (success) {
            KeyboardController.getInstance().onTextUpdated();
        }
		return success;
	}

	@Override
	public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
        // InputConnection.commitContent exists only from API 25. Older platforms get false before
        // the superclass or the wrapped connection is reached.
        if (Build.VERSION.SDK_INT < 25) return false;

        super.commitContent(inputContentInfo, flags, opts);

        boolean success = iInputConnection.commitContent(inputContentInfo, flags, opts);

        if (success) {
            KeyboardController.getInstance().onTextUpdated();
        }
		return success;
	}

	@Override
	public boolean setComposingText(CharSequence text, int newCursorPosition) {
        super.setComposingText(text, newCursorPosition);

        boolean success = iInputConnection.setComposingText(text,
                newCursorPosition);
        if (success) {
            KeyboardController.getInstance().onTextUpdated();
        }
		return success;
	}

	@Override
	public boolean setComposingRegion(int start, int end) {
        super.setComposingRegion(start, end);
		// Only moves the composing span, so no text-update notification is sent. setSelection, the
		// batch-edit calls and the other plain pass-throughs below also skip it.
		return iInputConnection.setComposingRegion(start, end);
	}

	@Override
	public boolean finishComposingText() {
        super.finishComposingText();

        final boolean success = iInputConnection.finishComposingText();
        if (success) {
            // A finished composition goes to the events listener, not to onTextUpdated().
            iInputConnectionEvents.sendOnFinishComposingText();
        }
		return success;
	}

	@Override
	public boolean commitText(CharSequence text, int newCursorPosition) {
        super.commitText(text, newCursorPosition);

        boolean success = iInputConnection.commitText(text, newCursorPosition);
        if (success) {
            KeyboardController.getInstance().onTextUpdated();
        }
		return success;
	}

	@Override
	public boolean commitCompletion(CompletionInfo text) {
        super.commitCompletion(text);

        boolean success = iInputConnection.commitCompletion(text);
        if (success) {
            KeyboardController.getInstance().onTextUpdated();
        }
		return success;
	}

	@Override
	public boolean commitCorrection(CorrectionInfo correctionInfo) {
        super.commitCorrection(correctionInfo);

        boolean success = iInputConnection.commitCorrection(correctionInfo);
        if (success) {
            KeyboardController.getInstance().onTextUpdated();
        }
		return success;
	}

	/**
	 * Turns a range into a string of spaces as long as the range and flashes that. Example: start
	 * 8 and end 3 are swapped to 3 and 8, giving five spaces at position 3. An empty range returns
	 * false without touching the editor.
	 */
	public boolean flashRegion(int start, int end) {
		if (start == end)
			return false;
		if (start > end) {
			int t = start;
			start = end;
			end = t;
		}
		int len = end - start; // total length of the region

		// Only the length of this string matters to the overload below, since it uses the same
		// text as both the old and the new part of the correction.
		StringBuffer buf = new StringBuffer(len);

		for (int i = 0; i < len; i++)
			buf.append(' ');

		return flashRegion(start, buf.toString());
	}

	public boolean flashRegion(int pos, String targetText) {
		// A negative position, or null or empty text, returns false before anything is sent to the
		// editor.
		if (pos < 0)
			return false;

		if (targetText == null || targetText.length() == 0)
			return false;

		// Old and new text are the same, so the correction is not meant to change any characters.
		// Unlike commitCorrection above, this path skips the superclass and sends no
		// onTextUpdated().
		CorrectionInfo ic = new CorrectionInfo(pos, targetText, targetText);
		return iInputConnection.commitCorrection(ic);
	}

	@Override
	public boolean setSelection(int start, int end) {
        super.setSelection(start, end);
		// Moving the selection is not treated as a text change, so the result is returned without
		// notification.
		return iInputConnection.setSelection(start, end);
	}

	@Override
	public boolean performEditorAction(int editorAction) {
        super.performEditorAction(editorAction);

        boolean success = iInputConnection.performEditorAction(editorAction);
        if (success) {
            KeyboardController.getInstance().onTextUpdated();
        }
		return success;
	}

	@Override
	public boolean performContextMenuAction(int id) {
        super.performContextMenuAction(id);

        final boolean success = iInputConnection.performContextMenuAction(id);
        if (success) {
            KeyboardController.getInstance().onTextUpdated();
        }

		return success;
	}

	@Override
	public boolean beginBatchEdit() {
        super.beginBatchEdit();
		// Batch begin and end are forwarded without notification. Any text changes made inside a
		// batch notify through their own calls.
		return iInputConnection.beginBatchEdit();
	}

	@Override
	public boolean endBatchEdit() {
        super.endBatchEdit();
		return iInputConnection.endBatchEdit();
	}

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        super.sendKeyEvent(event);

        final boolean success = iInputConnection.sendKeyEvent(event);
        if (success) {
            KeyboardController.getInstance().onTextUpdated();
        }
		return success;
    }

	@Override
	public boolean clearMetaKeyStates(int states) {
        super.clearMetaKeyStates(states);

		startTimeMeasure();
        // The only edit call that is timed. It sends no update notification, whatever the result.
        boolean success = iInputConnection.clearMetaKeyStates(states);
		stopTimeMeasure("clearMetaKeyStates()");
		return success;
	}

	@Override
	public boolean reportFullscreenMode(boolean enabled) {
        super.reportFullscreenMode(enabled);
        return iInputConnection.reportFullscreenMode(enabled);
	}

	@Override
	public boolean performPrivateCommand(String action, Bundle data) {
        super.performPrivateCommand(action, data);

        boolean success = iInputConnection.performPrivateCommand(action, data);
        if (success) {
            KeyboardController.getInstance().onTextUpdated();
        }
		return success;
	}

	@Override
	public boolean requestCursorUpdates(int cursorUpdateMode) {
        super.requestCursorUpdates(cursorUpdateMode);
        return iInputConnection.requestCursorUpdates(cursorUpdateMode);
	}

    @Override
    public boolean deleteSurroundingTextInCodePoints(int leftLength, int rightLength) {
        // This method and the next two go straight to the wrapped connection, without the
        // superclass call.
        return iInputConnection.deleteSurroundingTextInCodePoints(leftLength, rightLength);
    }

	@Override
    public Handler getHandler() {
        return iInputConnection.getHandler();
    }

	@Override
    public void closeConnection() {
        iInputConnection.closeConnection();
    }

	/*************************************************************************
	 * 
	 * Purpose: PRIVATE - Time measuring set of procedures
	 * 
	 *************************************************************************/
	private void startTimeMeasure() {
	}

	private void stopTimeMeasure(final String aInfoMessage) {
	}
}
