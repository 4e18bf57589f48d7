package com.evvofen.writer.internal.panel.ginger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.evvofen.writer.internal.utils.KeyboardPopupUtils;

/**
 * PopupWindow that covers the screen and intercepts the touches made on it.
 */
public class InterceptTouchPopup extends PopupWindow {

    /**
     * Covers the screen with a non-focusable window; a click on the covering view goes to the
     * listener set here, or dismisses the popup when none is set.
     */
    private static final String TAG = InterceptTouchPopup.class.getSimpleName();
    private static final boolean DBG = true;
    private InterceptTouchView iOutsideView;
    private Context iContext;
    private View.OnClickListener iOnClickListener;

    public InterceptTouchPopup(Context context) {
        iContext = context;
        iOutsideView = new InterceptTouchView(context);
        iOutsideView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Looks up iOnClickListener on every click, so a listener set after construction still
        // takes effect.
        iOutsideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (iOnClickListener != null) {
                    iOnClickListener.onClick(view);
                } else {
                    dismiss();
                }
            }
        });
        initWindowParams();
        setContentView(iOutsideView);
    }

    @Override
    public FrameLayout getContentView() {
        return iOutsideView;
    }

    /**
     * When not overriden, close the popup when the view is touched.
     *
     * @param onClickListener Listener for when the top view is clicked.
     */
    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.iOnClickListener = onClickListener;
    }

    public void setBackgroundColor(int color) {
        iOutsideView.setBackgroundColor(color);
    }

    public void show(View aViewWithToken) {
        show(aViewWithToken, 0);
    }

    /**
     * A null view shows nothing. An animationStyle of 0 keeps the current animation style.
     */
    public void show(final View aViewWithToken, int animationStyle) {
        if (aViewWithToken == null) {
            return;
        }
        if (animationStyle != 0) {
            setAnimationStyle(animationStyle);
        }

        try {
            // Showing can throw BadTokenException when the view's window token is not usable yet.
            // It is retried once, 250 ms later, on the content view's handler.
            KeyboardPopupUtils.showAtLocation(this, aViewWithToken, Gravity.TOP | Gravity.LEFT, 0, -getHeight());
        } catch (WindowManager.BadTokenException e) {
            // retry once after a short delay
            iOutsideView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    KeyboardPopupUtils.showAtLocation(InterceptTouchPopup.this, aViewWithToken, Gravity.TOP | Gravity.LEFT, 0, -getHeight());
                }
            }, 250);
        }
    }

    /**
     * Setup the outer window parameters.
     * <p/>
     * Height is set during initialization, and is later updated whenever the view is resized
     */
    private void initWindowParams() {
        // The window background is transparent, so only the color given to setBackgroundColor is
        // visible.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not focusable, so the popup does not take input focus from the window beneath it.
        setFocusable(false);
        setTouchable(true);
        // With clipping off, the window may extend past the screen edges.
        setClippingEnabled(false);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        setWindowHeight();
    }

    /**
     * Sets the window height to one pixel less than the display height.
     */
    private void setWindowHeight() {
        // For example, a display 1920 pixels high gives a window height of 1919.
        setHeight(getWindowHeight() - 1);
    }

    /**
     * Height of the default display in pixels, read afresh on each call.
     */
    private int getWindowHeight() {
        WindowManager wm = (WindowManager) iContext.getSystemService(Context.WINDOW_SERVICE);
        Display displayAdj = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        displayAdj.getMetrics(metrics);
        return metrics.heightPixels;
    }

    //==========================================================================================
    //
    // InterceptTouchView
    //
    //==========================================================================================

    /**
     * View used in the outer InterceptTouchPopup window.
     */
    class InterceptTouchView extends FrameLayout {

        public InterceptTouchView(Context context) {
            super(context);
        }

        /**
         * Updates the window height whenever the view bounds change.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Re-reads the display height on every resize, so a new display size, as after
            // rotation, is applied to the window.
            setWindowHeight();
        }
    }

}
