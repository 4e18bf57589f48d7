package com.evvofen.writer.internal.utils;

import android.view.View;
import android.widget.PopupWindow;

import com.evvofen.writer.internal.controller.keyboard.KeyboardController;

/**
 * this class contains keyboard popup windows related utils
 */
public class KeyboardPopupUtils {

    /**
     * show the popup with Y position of the visible keyboard
     */
    public static void showAtLocation(PopupWindow popup, View parent, int gravity, int x, int y) {
        // With no visible keyboard the popup is not shown at all. y is an offset added to the
        // keyboard's Y position.
        Integer kb = KeyboardPopupUtils.getKeyboardYPos();
        if (kb == null)
            return;

        KeyboardPopupUtils.fixPopupsDefaultProperties(popup);
        popup.showAtLocation(parent, gravity, x, y + kb);
    }

    /**
     * A shared buffer reused by every call, of which only the Y value is read.
     */
    private static final int[] xy = new int[2];
    /**
     * this method returns the y coordinate of the keyboard when it is shown.
     */
    public static Integer getKeyboardYPos(){
        if(!KeyboardController.isCreated()){
            return null;
        }

        if(!KeyboardController.getInstance().isInputWindowShown()){
            return null;
        }

        // Before the fullscreen update finishes, 0 is returned instead of a measured position.
        if(!KeyboardController.getInstance().isWindowUpdatedToFullscreen()){//fullscreen isn't done yet so we picked 0 for the Y position
            return 0;
        }

        // A missing input area or parent throws rather than returning null.
        View view = KeyboardController.getInstance().getService().getWindow().getWindow().findViewById(android.R.id.inputArea);
        if (view == null)
            throw new NullPointerException("inputArea view is null!");

        if (view.getParent() == null)
            throw new NullPointerException("inputArea.getParent() is null!");

        xy[1] = 0;
        ((View)view.getParent()).getLocationInWindow(xy);
        return xy[1];
    }

    public static void fixPopupsDefaultProperties(PopupWindow popup){
        // Lets the popup be placed without the decor's insets limiting it. Call this before
        // showing.
        popup.setAttachedInDecor(false);
    }
}
