/*
 * Strips the state list animator from a view, removing state-driven animations.
 */
package com.evvofen.writer.ui;

import android.view.View;

class Utils {
    public static void fixLollipopButtons(View aButton)
    {
        aButton.setStateListAnimator(null);
    }
}
