/*
 * Drives a three-panel carousel from touch events: a horizontal drag moves the middle panel and
 * slides the left or right neighbour in beside it, and release either commits the swap or springs
 * back. The host supplies the panels through PanelRotatorInterface, is asked for them again at
 * each drag start, and is told when a panel has slid out and been hidden. Touch state (start and
 * last positions, the drag flag, per-gesture slide permissions) is shared by onInterceptTouchEvent
 * and onTouchEvent, which expect ACTION_DOWN before moves. restartTouchVars must run before
 * touches arrive, since the touch slop and animation time stay 0 until then.
 */
package com.evvofen.writer.internal.view;

import android.animation.Animator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.evvofen.writer.internal.utils.Utils;

public class PanelRotator {
    /**
     * Position of the previous move or of the down event; onInterceptTouchEvent never advances it,
     * so there the diffs measure from the down point.
     */
    private float mLastX;
    /**
     * Reference for swipe distance: set at down and reset to the current x when a drag begins, so
     * distances count from where dragging started.
     */
    private float mStartX;
    private float mLastY;

    private float mTouchSlop;
    /**
     * Duration of every release and auto-rotate animation in ms; 0 until restartTouchVars runs.
     */
    int mAnimationTime;
    int mAutoRotateAnimationTime;

    /**
     * Captured at ACTION_DOWN, before any panel moves, and checked at release to decide whether
     * the swipe may commit.
     */
    private boolean mCanSlideRight;
    private boolean mCanSlideLeft;

    /**
     * Slide offsets are whole multiples of this width, so updateSize must follow layout changes.
     */
    public int iParentWidth;
    public int iParentHeight;

    Context iContext;

    // thresholds for completing a swipe: a fraction of the parent width, or a distance in dp
    private final float swipeThreshold = 0.04f;
    /**
     * Example: with a 1000 px parent the fraction is 40 px; the dp test uses the signed distance,
     * so only a rightward swipe can pass it.
     */
    private final int swipeThresholdInDP = 50;


    /**
     * True from drag start until release or cancel; both touch handlers read and set it.
     */
    private boolean mIsBeingDragged;

    private ViewGroup leftPanel;
    private ViewGroup middlePanel;
    private ViewGroup rightPanel;

    /**
     * Supplies the panels; with a null listener they stay unset and shouldSlidePanel refuses every
     * slide.
     */
    PanelRotatorInterface iAnimationLisenter;
    private static final boolean DBG = false;
    public static final String TAG = "com.evvofen.writer.internal.view.PanelRotator";

    public PanelRotator(Context context, int parentWidth, int parentHeight, PanelRotatorInterface listener) {
        iContext = context;
        iParentWidth = parentWidth;
        iParentHeight = parentHeight;
        iAnimationLisenter = listener;

        // Panels are fetched here and again at each drag start, so the host may swap them between
        // gestures.
        getMiddleRightLeftPanels();
    }

    public void updateSize(int width, int height) {
        iParentWidth = width;
        iParentHeight = height;
    }

    public boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                final float x = event.getX();
                final float y = event.getY();
                final float xDiff = Math.abs(x - mLastX);
                final float yDiff = Math.abs(y - mLastY);
                // Signed: negative when the finger moved left of the start point.
                final float swipeDistInPixels = x - mStartX;

                // intercept only if the touch moved more along the x axis than along the y axis,
                // and the horizontal distance is larger than the touch slop
                if (xDiff > yDiff && Math.abs(swipeDistInPixels) > mTouchSlop) {

                    // Panels are refetched only when a drag starts, not on every move.
                    if (!mIsBeingDragged) {
                        getMiddleRightLeftPanels();
                    }

                    mIsBeingDragged = true;

                    // Distances in onTouchEvent now count from here, so the panels start moving
                    // from 0.
                    mStartX = x;

                    // A negative distance means the finger moved left, which brings in the right
                    // panel.
                    final boolean leftToRightSwipe = (swipeDistInPixels < 0);

                    if (shouldSlidePanel(leftToRightSwipe) == false) {
                        return false;
                    }

                    if (leftToRightSwipe) {
                        // Pre-places the incoming panel one parent width off screen on its own
                        // side and makes it visible: a leftward move puts the right panel at
                        // +width, a rightward one puts the left panel at -width.
                        animateViewPanel(rightPanel, swipeDistInPixels > 0 ? -iParentWidth : iParentWidth, false, false);
                    }
                    else
                    {
                        animateViewPanel(leftPanel, swipeDistInPixels > 0 ? -iParentWidth : iParentWidth, false, false);
                    }

                    // True claims the gesture so later moves are handled by onTouchEvent.
                    return true;

                }
                else
                {
                    return false;
                }
            }

            case MotionEvent.ACTION_DOWN: {
                /*
				 * Remember location of down touch.
				 */
                mLastX = event.getX();
                mLastY = event.getY();
                mStartX = mLastX;

                mCanSlideRight = shouldSlidePanel(true); // whether there is a right panel that can be rotated in
                mCanSlideLeft = shouldSlidePanel(false); // whether there is a left panel that can be rotated in

                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                /* Release the drag */
                mIsBeingDragged = false;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                break;

            case MotionEvent.ACTION_POINTER_UP:
                break;
        }

        return false;
    }

    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();

        switch (action) {


            case MotionEvent.ACTION_MOVE: {
                final float x = event.getX();
                final float y = event.getY();
                final float deltaX = Math.abs(x - mLastX);
                final float deltaY = Math.abs(y - mLastY);

                float distanceTraveledInPixels = x - mStartX;
                // Starts a drag here only when interception did not; once mIsBeingDragged is set
                // this block is skipped.
                if (mIsBeingDragged == false && deltaX > deltaY && Math.abs(distanceTraveledInPixels) > mTouchSlop) {
                    if (!mIsBeingDragged) {
                        getMiddleRightLeftPanels();
                    }
                    // start sliding only if there is a panel on the side the touch is moving to

                    if (shouldSlidePanel(event.getX() < mStartX) == false) {
                        return false;
                    }

                    mIsBeingDragged = true;
                    mStartX = x;

                    // Zero so the first dragging move leaves the panels where they already are.
                    distanceTraveledInPixels = 0;
                }


                // move the panels along with the gesture
                if (mIsBeingDragged == true) {
                    if (event.getX() < mStartX) {//logic of sliding right panel
                        animateViewPanel(middlePanel, distanceTraveledInPixels, false, false);
                        // The neighbour keeps one width's offset from the middle: width 1000 and
                        // distance -300 put the middle at -300 and the right panel at 700.
                        animateViewPanel(rightPanel, distanceTraveledInPixels > 0 ? distanceTraveledInPixels - iParentWidth : distanceTraveledInPixels + iParentWidth, false, false);
                    } else {
                        animateViewPanel(middlePanel, distanceTraveledInPixels, false, false);
                        animateViewPanel(leftPanel, distanceTraveledInPixels > 0 ? distanceTraveledInPixels - iParentWidth : distanceTraveledInPixels + iParentWidth, false, false);
                    }
                }

                mLastX = x;
                mLastY = y;
                return true; //we just started to scroll or we are scrolling.
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (mIsBeingDragged == false) {
                    return false;
                }
                // Measured from the drag start, the same reference used while moving.
                float swipeDistInPixels = event.getX() - mStartX;
                final float swipeDistInDP = Utils.getDpsFromPixels(iContext, swipeDistInPixels);

                // a right panel is moved in only if the distance passed the threshold and there
                // is a right panel; a left panel is moved in whenever there is one
                if ((Math.abs(swipeDistInPixels) > iParentWidth * swipeThreshold ||
                        swipeDistInDP > swipeThresholdInDP) &&
                        mCanSlideRight == true &&
                        swipeDistInPixels < 0 ||
                        (mCanSlideLeft == true && swipeDistInPixels > 0)) {

                    // Direction here follows the sign of swipeDistInPixels, so the middle panel
                    // leaves on the side opposite the incoming one.
                    if (event.getX() < mStartX) {//logic of sliding right panel
                        animateViewPanel(rightPanel, 0, true, false);
                        // Incoming panel animates to 0 while the middle leaves by a full width;
                        // toHide makes the middle GONE and reports it to the listener when the
                        // animation ends.
                        animateViewPanel(middlePanel, swipeDistInPixels > 0 ? iParentWidth : -iParentWidth, true, true);

                        if (leftPanel != null) {
                            // The side panel not involved is hidden at once.
                            leftPanel.setVisibility(View.GONE);
                        }
                    } else {
                        //The user declared intent to move the left panel to origin.
                        animateViewPanel(leftPanel, 0, true, false);
                        animateViewPanel(middlePanel, swipeDistInPixels > 0 ? iParentWidth : -iParentWidth, true, true);
                        if (rightPanel != null)
                            rightPanel.setVisibility(View.GONE);
                    }
                } else {
                    // the user did not declare intent to move the right/left panels,
                    // so the middle panel stays
                    if (event.getX() < mStartX) {
                        // Spring back: the middle returns to 0 and the neighbour returns off
                        // screen, then is hidden and reported when its animation ends.
                        animateViewPanel(middlePanel, 0, true, false);
                        animateViewPanel(rightPanel, swipeDistInPixels > 0 ? -iParentWidth : iParentWidth, true, true);

                        if (leftPanel != null) {
                            leftPanel.setVisibility(View.GONE);
                        }
                    } else {
                        animateViewPanel(middlePanel, 0, true, false);
                        animateViewPanel(leftPanel, swipeDistInPixels > 0 ? -iParentWidth : iParentWidth, true, true);

                        if (rightPanel != null)
                            rightPanel.setVisibility(View.GONE);
                    }
                }
                mIsBeingDragged = false;
                return true;
            }
        }


        return true;
    }

    /**
     * Expects at least three entries in left, middle, right order; a null or empty array keeps the
     * panels from the last fetch.
     */
    private void getMiddleRightLeftPanels() {
        if (iAnimationLisenter != null) {
            ViewGroup[] panels = iAnimationLisenter.getMiddleRightLeftPanels();
            if (panels == null || panels.length == 0) {
                return;
            }

            leftPanel = panels[0];
            middlePanel = panels[1];
            rightPanel = panels[2];
        }
    }

    // checks whether a panel can be slid in from the given direction
    private boolean shouldSlidePanel(boolean right) {

        // Example: with the middle shown and rightPanel null, a leftward swipe (right true) is
        // refused; a target panel already on screen is also refused so it is not slid in twice.
        if (middlePanel == null){
            return false;
        }

        if (right == true && middlePanel.isShown() && rightPanel == null) {
            return false;
        }

        if (right == false && middlePanel.isShown() && leftPanel == null) {
            return false;
        }

        if (right == true && rightPanel != null && rightPanel.isShown()) {
            return false;
        }

        if (right == false && leftPanel != null && leftPanel.isShown()) {
            return false;
        }


        return true;
    }



    /**
     * Reads the system touch slop and the short and long animation times for this context; call it
     * before the first touch is handled.
     */
    public void restartTouchVars() {
        final ViewConfiguration configuration = ViewConfiguration.get(iContext);
        mTouchSlop = configuration.getScaledTouchSlop();
        mAnimationTime = iContext.getResources().getInteger(android.R.integer.config_shortAnimTime);
        mAutoRotateAnimationTime = iContext.getResources().getInteger(android.R.integer.config_longAnimTime);
    }

    /**
     * Matches by runtime class, not identity, so any instance of a panel's class counts.
     */
    public boolean containsView(ViewGroup viewToCheck)
    {
        return leftPanel != null && isSameClass(viewToCheck, leftPanel) ||
                rightPanel != null && isSameClass(viewToCheck, rightPanel) ||
                middlePanel != null && isSameClass(viewToCheck, middlePanel);
    }

    /**
     * Non-animated calls place the panel and make it visible for live dragging; animated calls
     * slide it and, at the end, hide and report it if toHide, then reset all three translations to
     * 0.
     */
    private void animateViewPanel(final ViewGroup aViewPanel, final float translationX, boolean isAnimated, final boolean toHide)
    {
        if (aViewPanel == null) return;
        if (isAnimated == false)
        {
            aViewPanel.setTranslationX(translationX);
            aViewPanel.setVisibility(View.VISIBLE);
        }
        else
        {
            aViewPanel.animate()
                    .translationX(translationX)
                    .setDuration(mAnimationTime)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationCancel(Animator arg0) {
                        }

                        @Override
                        public void onAnimationEnd(Animator arg0) {

                            if (toHide == true) {
                                aViewPanel.setVisibility(View.GONE);
                                aViewPanel.setTranslationX(0);

                                // let the calling class know the animation has finished
                                iAnimationLisenter.onAnimationFinished(aViewPanel);


                            }

                            // Translations are reset after every animated move, so resting panels
                            // sit at 0 and visibility alone tells which one shows.
                            if (leftPanel != null)
                                leftPanel.setTranslationX(0);
                            if (middlePanel != null)
                                middlePanel.setTranslationX(0);
                            if (rightPanel != null)
                                rightPanel.setTranslationX(0);
                        }

                        @Override
                        public void onAnimationRepeat(Animator arg0) {
                        }

                        @Override
                        public void onAnimationStart(Animator arg0) {
                        }
                    });
        }
    }

    /**
     * Shows only the panel whose class matches the request, hiding the other two, and slides it in
     * from one width off screen; left and middle enter from the left, right from the right.
     * Nothing happens if no panel matches.
     */
    public void autoRotateToPanel(ViewGroup requestedPanel)
    {
        if (leftPanel != null && this.isSameClass(requestedPanel, leftPanel))
        {
            if (rightPanel != null)
                rightPanel.setVisibility(View.GONE);
            if (middlePanel != null)
                middlePanel.setVisibility(View.GONE);
            autoAnimateViewPanel(leftPanel, -iParentWidth);

        } else if (rightPanel != null && this.isSameClass(requestedPanel, rightPanel))
        {
            if (leftPanel != null)
                leftPanel.setVisibility(View.GONE);
            if (middlePanel != null)
                middlePanel.setVisibility(View.GONE);
            autoAnimateViewPanel(rightPanel, iParentWidth);
        } else if (middlePanel != null && this.isSameClass(requestedPanel, middlePanel))
        {
            if (leftPanel != null)
                leftPanel.setVisibility(View.GONE);
            if (rightPanel != null)
                rightPanel.setVisibility(View.GONE);
            autoAnimateViewPanel(middlePanel, -iParentWidth);
        }
    }

    private void autoAnimateViewPanel(final ViewGroup aViewPanel, final float startTranslationX)
    {
        if (aViewPanel == null) return;
        // The start offset is set before the panel becomes visible so the slide begins off screen.
        aViewPanel.setTranslationX(startTranslationX);
        aViewPanel.setVisibility(View.VISIBLE);

        aViewPanel.animate()
                .translationX(0)
            .setDuration(mAnimationTime)
            .setListener(
                    new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationCancel(Animator arg0) {
                        }

                        @Override
                        public void onAnimationEnd(Animator arg0) {
                            if (leftPanel != null)
                                leftPanel.setTranslationX(0);
                            if (middlePanel != null)
                                middlePanel.setTranslationX(0);
                            if (rightPanel != null)
                                rightPanel.setTranslationX(0);
                        }

                        @Override
                        public void onAnimationRepeat(Animator arg0) {
                        }

                        @Override
                        public void onAnimationStart(Animator arg0) {
                        }
                    });
    }

    private boolean isSameClass(Object obj1, Object obj2)
    {
        // Throws NullPointerException if obj1 is null; every call site here checks obj2 for null
        // first.
        return obj1.getClass().equals(obj2.getClass());
    }

    /**
     * Implemented by the host: supplies the panels and hears when a panel has slid out and been
     * hidden.
     */
    public interface PanelRotatorInterface
    {
        public void onAnimationFinished(View view);
        /**
         * Array order is left, middle, right.
         */
        public ViewGroup[] getMiddleRightLeftPanels();
    }
}
