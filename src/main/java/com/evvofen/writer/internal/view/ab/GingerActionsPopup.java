/*
 * A popup window that lists one app's actions as tappable rows above an anchor view and passes a
 * tapped action to the candidate view's startAction. addActions must run before show. It rebuilds
 * the rows, and if called again for the same app it arms a flag that makes the next show dismiss
 * the popup instead, so repeated requests toggle it. An outside touch dismisses after a 200 ms
 * delay unless a show happens in the meantime, and a keyboard-hidden broadcast removes the popup
 * at once. The popup also registers as a component views provider that reports each row's screen
 * bounds, index and text.
 */
package com.evvofen.writer.internal.view.ab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvofen.writer.internal.R;
import com.evvofen.writer.internal.controller.BroadcastUtils;
import com.evvofen.writer.internal.controller.KeyboardViewsProvider;
import com.evvofen.writer.internal.controller.automation.ComponentViewsProvider;
import com.evvofen.writer.internal.controller.automation.ViewRef;
import com.evvofen.writer.internal.utils.KeyboardPopupUtils;

import java.util.ArrayList;
import java.util.List;

public class GingerActionsPopup extends PopupWindow implements View.OnClickListener, ComponentViewsProvider {
    private static final boolean DBG = false;
    public static final String TAG = GingerActionsPopup.class.getCanonicalName();
    private final ViewGroup popupView;
    /**
     * Static, so every instance shares the value last read from the popup-height dimension in a
     * constructor; show uses it both for the height and for the upward offset.
     */
    public static int HEIGHT_IN_DP;
    private ViewGroup actionsView;

    private final Context iContext;
    private final GingerABCandidateView iGingerABCandidateView;
    private List<ActionBarApps.AppAction> iActionList;
    /**
     * lastShowTime starts at -1, so it stays below any dismiss time until the first show.
     */
    private long lastDismissTime = 0, lastShowTime = -1;
    private final int POPUP_DISMISS_TIME = 200;

    /**
     * The app whose actions were last added. dismiss resets it to null, so adding the same app
     * again after a close does not toggle.
     */
    private String iLastApp = null;
    private boolean iRemovePopupOnNextShow = false;

    BroadcastReceiver onBackBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            removeWithoutAnimation();
        }
    };

    public GingerActionsPopup(final Context context, GingerABCandidateView gingerABCandidateView) {
        super(context);
        this.iContext = context;
        this.iGingerABCandidateView = gingerABCandidateView;
        HEIGHT_IN_DP = (int) context.getResources().getDimension(R.dimen.ab_actions_popup_height);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = (ViewGroup) layoutInflater.inflate(R.layout.ginger_sdk_actionbar_popup, null);
        setBackgroundDrawable(new BitmapDrawable());
        setContentView(popupView);
        actionsView = (ViewGroup) popupView.findViewById(R.id.viewActionBarActions);
        setOutsideTouchable(true);

        setTouchable(true);

        actionsView = (ViewGroup) popupView.findViewById(R.id.viewActionBarActions);
        setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // An outside touch only schedules the dismiss, and a show within 200 ms makes
                // lastShowTime newer so the popup stays. Example: outside touch at 1000, show at
                // 1100, and the check at 1200 finds 1100 not below 1000, so no dismiss.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    iGingerABCandidateView.clickedOnApp = false;
                    lastDismissTime = System.currentTimeMillis();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (lastShowTime < lastDismissTime) {
                                iGingerABCandidateView.setAllIconsOffIfNotClickedOnApp();
                                dismiss();
                            }
                        }
                    }, POPUP_DISMISS_TIME);
                    return true;
                }
                return false;
            }
        });
        KeyboardViewsProvider.getInstance().setComponentViewsProvider("ActionBarPopup", this);
    }

    public void addActions(final String app, final List<ActionBarApps.AppAction> actionList) {

        // A null or empty list returns before any state changes, so the previous rows and flags
        // stay.
        if (actionList == null || actionList.size() == 0)
            return;

        // The same app twice in a row, such as "A" then "A", sets the flag; "A" then "B" clears
        // it.
        iRemovePopupOnNextShow = (iLastApp != null && iLastApp.equals(app));


        iLastApp = app;
        iActionList = actionList;

        actionsView.removeAllViews();

        LayoutInflater layoutInflater = (LayoutInflater)
                iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < iActionList.size(); i++) {
            final ActionBarApps.AppAction appAction = iActionList.get(i);

            LinearLayout lay = (LinearLayout) layoutInflater.inflate(R.layout.ginger_sdk_actionbar_action, null);
            ((ImageView) lay.findViewById(R.id.actionImage)).setImageDrawable(iContext.getResources().getDrawable(appAction.iconId));
            ((TextView) lay.findViewById(R.id.actionText)).setText(appAction.title);

            // The action is stored as the row's tag so onClick can get it back.
            lay.setTag(appAction);
            lay.setOnClickListener(this);
            actionsView.addView(lay);
        }

    }

    public void show(boolean shouldShow, View anchor, int widthD, int yOffset) {
        // Toggle case: a repeat request for the app already showing closes the popup and clears
        // the flag.
        if (isShowing() && iRemovePopupOnNextShow) {
            iRemovePopupOnNextShow = false;
            dismiss();
            return;
        }
        if (!shouldShow) {
            dismiss();
            return;
        }
        // Recorded before showing, so a pending outside-touch dismiss sees the newer show and
        // skips.
        lastShowTime = System.currentTimeMillis();

        int h = HEIGHT_IN_DP;
        this.setHeight(h);
        this.setWidth(widthD);
        this.setOutsideTouchable(true);

        setAnimationStyle(R.style.PopupActionbarAnimation);
        try {
            // A y offset of -h shifts the popup up by its full height. If showing throws, the
            // method returns without registering the receiver.
            KeyboardPopupUtils.showAtLocation(this, anchor, Gravity.TOP | Gravity.LEFT, 0, -h);
        } catch (Exception e) {
            return;
        }

        // Registered on every successful show; dismiss unregisters it.
        BroadcastUtils.registerToOnKeyboardHidden(iContext, onBackBroadcastReceiver);

    }

    public void removeWithoutAnimation() {
        iRemovePopupOnNextShow = false;
        // Animation style 0 makes the dismiss immediate.
        setAnimationStyle(0);
        if (isShowing())
            dismiss();
    }

    @Override
    public void onClick(View anchor) {
        final ActionBarApps.AppAction appAction = (ActionBarApps.AppAction) anchor.getTag();
        if (appAction == null)
            return;
        iGingerABCandidateView.startAction(appAction);
    }

    @Override
    public void dismiss() {
        // These lines run even when the popup is not showing, so every call resets the last app
        // and unregisters the receiver.
        iLastApp = null;
        BroadcastUtils.unregisterLocal(iContext, onBackBroadcastReceiver);

        if (!isShowing()) return;
        super.dismiss();
    }

    @Override
    public List<ViewRef> getComponentViews() {
        List<ViewRef> viewRefs = new ArrayList<ViewRef>();
        // One ViewRef per row, indexed by its position among actionsView's children.
        for (int i = 0; i < actionsView.getChildCount(); i++) {
            viewRefs.add(getViewRefFromAction(actionsView.getChildAt(i), i));
        }
        return viewRefs;
    }

    @Override
    public boolean isActive() {
        return isShowing();
    }

    private ViewRef getViewRefFromAction(View view, int location) {
        int[] pos = new int[2];
        view.getLocationOnScreen(pos);
        Rect rec = new Rect(pos[0], pos[1], pos[0] + view.getWidth(), pos[1] + view.getHeight());
        String text = ((TextView) view.findViewById(R.id.actionText)).getText().toString();
        return new ViewRef(rec, location, text, -1, -1, -1, null);
    }
}
