/*
 * A small popup shown centred above an anchor. Clicking it calls the candidate view's
 * onRemoveAppClick and then hides it. Its content is measured once at construction, and that
 * natural size sets its height and horizontal position on every show. Hiding, whether by click or
 * by outside touch, also turns off all of the candidate view's icons.
 */
package com.evvofen.writer.internal.view.ab;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.evvofen.writer.internal.R;
import com.evvofen.writer.internal.utils.KeyboardPopupUtils;

public class GingerAppRemovePopup extends PopupWindow implements View.OnClickListener {

    private static final boolean DBG = false;
    public static final String TAG = GingerAppRemovePopup.class.getCanonicalName();
    private final View contentView;
    private final Context iContext;
    private final GingerABCandidateView iGingerABCandidateView;

    public GingerAppRemovePopup(final Context context, final GingerABCandidateView gingerABCandidateView) {
        super(context);
        iContext = context;
        iGingerABCandidateView = gingerABCandidateView;

        View layout = LayoutInflater.from(context).inflate(R.layout.remove_popup_layout, null);

        // Measured here with no limits, so getMeasuredWidth and getMeasuredHeight are ready before
        // the first show.
        layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                iGingerABCandidateView.onRemoveAppClick();
                hide(false);
            }
        });

        setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    // Outside touches are consumed and hide the popup with its animation.
                    hide(false);
                    return true;
                }
                return false;
            }
        });
        contentView = layout;
        setBackgroundDrawable(new BitmapDrawable());
        setContentView(contentView);
        setOutsideTouchable(true);

        setTouchable(true);
    }

    public void show(View anchor) {

        // If the popup is already showing, a second call does not move it.
        if (isShowing())
            return;

        final int popupHeight = contentView.getMeasuredHeight();
        setAnimationStyle(R.style.PopupActionbarAnimation);

        int[] pos = {0, 0};
        anchor.getLocationInWindow(pos);

        this.setHeight(popupHeight);
        this.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);

        int popupWidth = contentView.getMeasuredWidth();

        // Center the popup horizontally above the anchor
        int left = pos[0] + anchor.getWidth() / 2 - popupWidth / 2;
        // Example: an anchor at x 100 and 60 wide, with a popup 80 wide and 40 tall, gives left 90
        // and top -40.
        int top = -popupHeight;

        try {
            // Any exception thrown while showing is caught and ignored.
            KeyboardPopupUtils.showAtLocation(this, anchor, Gravity.TOP | Gravity.LEFT, left, top);
        } catch (Exception e) {

        }

    }

    public void hide(boolean immediately) {
        // Does nothing when not showing; passing true skips the exit animation.
        if (!isShowing()) return;
        if (immediately) {
            setAnimationStyle(0);
        }
        dismiss();
        iGingerABCandidateView.setAllIconsOff();
    }

    @Override
    public void onClick(View v) {
        iGingerABCandidateView.onRemoveAppClick();
    }

}
