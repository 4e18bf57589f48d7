/*
 * A full-screen, non-cancelable dialog showing an indeterminate progress bar tinted with the app's
 * progress colour. It can copy its position and size from another dialog and pushes the loader
 * below an activity's action bar. It picks a background for the light loader type and reveals the
 * spinner after a short delay.
 */
package com.evvofen.writer.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.evvofen.writer.R;
import com.evvofen.writer.internal.utils.Utils;
import com.evvofen.writer.internal.utils.ViewUtils;

public class LoadingDialog extends Dialog {

    public final static int G_LOADER_DARK = 0;
    public final static int G_LOADER_LIGHT = 1;



    /**
     * pActivity is a dialog whose window position, size and gravity are copied. iNeedBg chooses
     * the window focus flag, and iLoaderType is one of the two constants above.
     */
    public LoadingDialog(final Context context, Dialog pActivity,int iLoaderType, boolean iNeedBg) {
        super(context, R.style.Theme_CustomDialogFullScreen);

        this.setContentView(R.layout.dialog_loading);
        final Window window = getWindow();
        // With iNeedBg the window can take focus but may not interact with the input method.
        // Without it the window takes no focus, so key input goes to the window behind.
        if(iNeedBg){
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        }else{
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        final WindowManager.LayoutParams windowLp = window.getAttributes();
        windowLp.windowAnimations = R.style.PopupGDialogAnimationFadeIn;

        // With no dialog to match, only the width is set, to the screen width.
        if(pActivity != null){
            final WindowManager.LayoutParams originalLp    = pActivity.getWindow().getAttributes();
            windowLp.x = originalLp.x;
            windowLp.y = originalLp.y;
            windowLp.width = originalLp.width;
            windowLp.height = originalLp.height;
            windowLp.gravity = originalLp.gravity;
        } else {
            windowLp.width = ViewUtils.getScreenWidth(context);
        }

        window.setAttributes(windowLp);
        this.setCancelable(false);
        final View iRelLayoutLoading =findViewById(R.id.layoutLoading);
        ProgressBar iImageLoader = findViewById(R.id.imageLoader);
        iImageLoader.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.primary_color_progress_bar), PorterDuff.Mode.SRC_IN);

        // Sets a top margin equal to the action bar height. A context that is not an
        // AppCompatActivity, or one with no action bar, throws here, and the exception is caught.
        try {
            if(context instanceof Activity)
                ViewUtils.setRelativeLayoutMargin(iRelLayoutLoading, -1, ((AppCompatActivity) context).getSupportActionBar().getHeight(),-1,-1);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // G_LOADER_DARK keeps the layout's background as it is, as does any other value.
        // G_LOADER_LIGHT uses transparent on large tablets in landscape and white otherwise.
        switch(iLoaderType){
            case G_LOADER_DARK:


                break;
            case G_LOADER_LIGHT:
            if(Utils.isLandsacpeMode(context) && Utils.isTabletLarge(context)){
                iRelLayoutLoading.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
            }
            else{
                iRelLayoutLoading.setBackgroundColor(getContext().getResources().getColor(android.R.color.white));
            }

                break;
        }
        // Makes the spinner visible 200 ms after construction, and only if the dialog is showing
        // by then.
        iRelLayoutLoading.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isShowing())
                    LoadingDialog.this.findViewById(R.id.imageLoader).setVisibility(View.VISIBLE);
        }
        },200);
    }
}
