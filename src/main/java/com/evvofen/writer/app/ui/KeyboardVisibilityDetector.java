package com.evvofen.writer.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.evvofen.writer.R;

/**
 * Detects changes in visibility of the keyboard for current activity.
 */
@SuppressWarnings("WeakerAccess")
public class KeyboardVisibilityDetector {

    private static final String TAG = "KeyboardVisibilityDetector";

    private static final boolean DBG = false;
    private static final boolean DBG_ME = false;

    private final Activity iActivity;

    private final ViewGroup iFrameView;
    private OnKeyboardVisibilityChanged iListener;

    /**
     * Null until the first layout pass, so the first pass always notifies.
     */
    private Boolean iIsOpened;
    /**
     * 0 while the keyboard is closed or was never opened yet.
     */
    private int iKeyboardHeight;
    /**
     * Height with no keyboard. In frame mode it only ever grows.
     */
    private int iContentHeight;

    private View iContentView;

    private Dialog iDialog;


    public KeyboardVisibilityDetector(Activity pActivity, ViewGroup pFrameView, OnKeyboardVisibilityChanged pListener) {
        iActivity = pActivity;
        iFrameView = pFrameView;
        iListener = pListener;

        // Without a frame, the detection view lives in a zero-width dialog pinned to the top
        // right.
        if (pFrameView == null) {
            putKeyboardDetectionWithDialog();
        } else {
            attachKeyboardDetectionViewToFrame(pFrameView);
        }
    }

    /**
     * Method that helps to add an on keyboard changed listener.
     *
     * @param aListener
     *          OnKeyboardVisibilityChanged.
     */
    public void setOnKeyboardVisibilityChanged(OnKeyboardVisibilityChanged aListener) {
        iListener = aListener;
    }

    /**
     * Method that returns the visibility state of the keyboard.
     */
    public Boolean isOpened() {
        return iIsOpened;
    }

    /**
     * Method that returns the height of the keyboard.
     * This method should be used only after the
     * first keyboard it's opened.
     * <br/>
     * Therefore, Making sure use the keyboard at least once,
     * using it before is not reliable.
     *
     * @return 0 if the keyboard is closed or was not opened yet.
     */
    public int getKeyboardHeight() {
        return iKeyboardHeight;
    }

    /**
     * Method that returns the Y position of the keyboard.
     */
    public int getKeyboardYPos() {
        // Example: content 1800, keyboard 700 gives 1100. While closed this returns the content
        // height.
        return iContentHeight - iKeyboardHeight;
    }

    /**
     * Destroy the instance.
     */
    public void destroy() {

        if (iDialog != null) {
            iDialog.dismiss();
        }

        // Only in frame mode was iContentView added to the frame.
        if (iFrameView != null) {
            iFrameView.removeView(iContentView);
        }
    }

    private void putKeyboardDetectionWithDialog() {
        iContentView = createKeyboardDetectionView();
        iDialog = createDetectionDialog(iContentView);
        iDialog.show();
    }

    private void attachKeyboardDetectionViewToFrame(ViewGroup pFrameView) {
        iContentView = createKeyboardDetectionView();
        pFrameView.addView(iContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private View createKeyboardDetectionView() {
        View newView = new DetectionView(iActivity);
        newView.setClickable(false);

        return newView;
    }

    private Dialog createDetectionDialog(View pView) {
        Dialog dialog = new Dialog(iActivity, R.style.KeyboardDetectionDialogTheme);
        dialog.setContentView(pView);
        Window window = dialog.getWindow();

        WindowManager.LayoutParams params = window.getAttributes();
        // Zero width so the dialog covers nothing. Full height so changes to its layout height can
        // be observed.
        params.width = 0;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.TOP | Gravity.RIGHT;

        // The window never takes focus and passes outside touches through. Together with
        // NOT_FOCUSABLE, ALT_FOCUSABLE_IM lets it still interact with the IME.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.setCancelable(false);

        return dialog;
    }



    public interface OnKeyboardVisibilityChanged {
        // Method that trigger on visibility changed.
        void onKeyboardVisibilityChanged(boolean isOpened, int keyboardHeight);
    }

    private class DetectionView extends View {

        private final boolean iNotifyEvent = true;

        private final Paint iPaint = new Paint();
        private final Paint iPaintDown = new Paint();

        public DetectionView(Context context) {
            super(context);
        }

        @Override
        public void draw(Canvas aCanvas) {
            super.draw(aCanvas);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Every layout pass reports the view's current height.
            detectKeyboardChanged(bottom - top);
        }

        private void detectKeyboardChanged(int aHeight) {

            if (iFrameView != null) {
                // Frame mode keeps the largest height seen, so a height caught mid-animation is
                // replaced later.
                if (iContentHeight < aHeight) {
                    // detection only the biggest height we got.
                    // in case that the keyboard still animate
                    // we capture only the biggest height.
                    iContentHeight = aHeight;
                }
            } else {
                // without a frame view the detection view lives in a dialog.
                if (iContentHeight < 1) {
                    // Dialog mode takes its baseline once, from the activity's visible display
                    // frame on the first pass.
                    Rect rect = new Rect();
                    iActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                    iContentHeight = rect.height();
                }
            }

            int heightDiff = iContentHeight - aHeight;

            // Example: baseline 1800 and height 1750 give a difference of 50, which counts as
            // closed.
            if (heightDiff > 100) {
                // Compare with 100 and not with 0 to ignore small height changes.
                onKeyboardOpened(heightDiff);
            } else {
                onKeyboardClosed();
            }
        }

        private void onKeyboardOpened(int heightDiff) {
            // Notifies only when the state changes. A height change while already open keeps the
            // first height.
            if (iIsOpened == null || !iIsOpened) {
                iIsOpened = true;
                iKeyboardHeight = heightDiff;

                if (iListener != null) {
                    iListener.onKeyboardVisibilityChanged(true, heightDiff);
                }
            }
        }

        private void onKeyboardClosed() {
            // Null counts as a change, so a first pass with no keyboard reports closed.
            if (iIsOpened == null || iIsOpened) {
                iIsOpened = false;
                iKeyboardHeight = 0;

                if (iListener != null) {
                    iListener.onKeyboardVisibilityChanged(false, 0);
                }
            }
        }
    }
}
