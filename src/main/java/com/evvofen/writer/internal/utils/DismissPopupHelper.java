/*
 * Closes a popup when the keyboard hides or, if requested, when back is pressed, whichever happens
 * first. Either trigger calls release() and then runs the close runnable; release() unregisters
 * the keyboard-hidden receiver and removes the back handler. The iReleased flag makes release()
 * run only once, so an owner that closes the popup itself can also call release() without double
 * unregistering.
 */
package com.evvofen.writer.internal.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evvofen.writer.internal.controller.BroadcastUtils;
import com.evvofen.writer.internal.controller.keyboard.KeyboardController;
import com.evvofen.writer.internal.controller.keyboard.KeyboardEventHandlers;

public class DismissPopupHelper {

	private static final String TAG = "DismissPopupHelper";
	private static final boolean DBG = false;

	private final Context iContext;
	private boolean iReleased;
	private final Runnable iClosePopupListener;
	private final BroadcastReceiver onKeyboardHide;
	private final KeyboardEventHandlers.OnBackPressedHandler onBackPressed;

    /**
     * The keyboard-hidden receiver, and the back handler when asked for and a keyboard runs, are
     * registered immediately. They stay registered until release() or the first keyboard hide.
     */
    public DismissPopupHelper(Context context, boolean addBackPressedListener, Runnable closePopupListener) {
		super();
		iContext = context;
		iClosePopupListener = closePopupListener;
		onKeyboardHide = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Unregistering comes before the close callback, so a callback that itself calls
				// release() hits the iReleased guard and does nothing.
				release();
				iClosePopupListener.run();
			}
		};
		onBackPressed = addBackPressedListener ? new KeyboardEventHandlers.OnBackPressedHandler() {
			@Override
			public boolean handleBackPressed() {
				DismissPopupHelper.this.release();
				iClosePopupListener.run();
				// Returning true marks the back press as handled by this popup.
				return true;
			}
		} : null;
		BroadcastUtils.registerToOnKeyboardHidden(context, onKeyboardHide);
		// Without a created KeyboardController, no back handler is attached even when one was
		// requested; release() checks isCreated() again before removing it.
		if (onBackPressed != null && KeyboardController.isCreated())
			KeyboardController.getInstance().getKeyboardEventHandlers().addOnBackPressedHandler(onBackPressed);
	}


	public void release() {
        // Makes release() idempotent.
        if (iReleased) return;
		BroadcastUtils.unregisterLocal(iContext, onKeyboardHide);
		if (onBackPressed != null && KeyboardController.isCreated())
			KeyboardController.getInstance().getKeyboardEventHandlers().removeOnBackPressedHandler(onBackPressed);
        iReleased = true;
	}

}
