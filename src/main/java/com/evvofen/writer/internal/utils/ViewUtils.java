/*
 * Static helpers for measuring and placing views, building backgrounds and driving drawable
 * animations; no state is kept. Named theme drawables are resolved through
 * KBThemeProps.getDrawable and passed to getStatesDrawable, which orders the states so the normal
 * drawable comes last. Animated icons come from createAnimatedVectorDrawable and are then started
 * or reset on the ImageView that shows them. The pre-draw and animation callbacks let callers act
 * once a view is about to draw or an animation has ended.
 */
package com.evvofen.writer.internal.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.evvofen.writer.internal.theme.KBThemeProps;

/**
 * View helpers: screen size, margins, backgrounds (also from theme drawables by name), animated
 * vector drawables and view-tree callbacks.
 */
public class ViewUtils {

    /**
     * An AnimationListener for callers that only need the end of the animation.
     */
    public static abstract class AnimationEndListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        /**
         * Left abstract, so a subclass must implement the end callback while the start and repeat
         * callbacks do nothing.
         */
        @Override
        public abstract void onAnimationEnd(Animation animation);
    }

    public static int getScreenWidth(Context aContext) {
        return aContext.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context aContext) {
        return aContext.getResources().getDisplayMetrics().heightPixels;
    }

    /** The screen height, less the status bar when aWithoutStatusBar. */
    public static int getScreenHeight(boolean aWithoutStatusBar, Activity aActivity) {
        int height = getScreenHeight(aActivity);
        // For example, a height of 1920 with a 63 px status bar gives 1857.
        return aWithoutStatusBar ? height - Utils.getStatusbarHeight(aActivity) : height;
    }

    /** The measured width of aView, measured first (unconstrained) when aMeasure. */
    public static int getMeasuredWidth(View aView, boolean aMeasure) {
        if (aMeasure) {
            // UNSPECIFIED on both axes measures the view at its natural size, ignoring the
            // parent's limits, and overwrites any earlier measurement.
            aView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        }
        return aView.getMeasuredWidth();
    }

    /** The row view at aPosition: the shown child when it is on screen, else one the adapter makes. */
    public static View getListViewItemByPosition(ListView aListView, int aPosition) {
        int first = aListView.getFirstVisiblePosition();
        // For example, with first 10 and 5 children, last is 14, so position 12 is child 2.
        int last = first + aListView.getChildCount() - 1;
        if (aPosition < first || aPosition > last) {
            // Off-screen rows are built by the adapter with no recycled view and are not attached
            // to the list, so their size and state come only from the adapter.
            return aListView.getAdapter().getView(aPosition, null, aListView);
        }
        return aListView.getChildAt(aPosition - first);
    }

    public static void removeFromParent(View aView) {
        ViewParent parent = aView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(aView);
        }
    }

    /** Runs aAction once, just before aView is next drawn. */
    public static void notifyWhenViewIsGoingToBeDrawn(final View aView, final Runnable aAction) {
        aView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself before running the action, so it fires once even if
                // the action causes another draw.
                aView.getViewTreeObserver().removeOnPreDrawListener(this);
                aAction.run();
                // Returning true lets this draw go ahead.
                return true;
            }
        });
    }

    /** Sets the margins of aView; a value of -1 keeps that margin. */
    private static void setMargin(View aView, int aLeft, int aTop, int aRight, int aBottom) {
        // The cast throws ClassCastException unless the parent gives margin-capable layout params.
        // Since -1 is the keep sentinel, a margin of -1 itself cannot be set.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) aView.getLayoutParams();
        if (aLeft != -1) lp.leftMargin = aLeft;
        if (aTop != -1) lp.topMargin = aTop;
        if (aRight != -1) lp.rightMargin = aRight;
        if (aBottom != -1) lp.bottomMargin = aBottom;
        // setLayoutParams is called again so the changed margins trigger a new layout.
        aView.setLayoutParams(lp);
    }

    public static void setLinearLayoutMargin(View aView, int aLeft, int aTop, int aRight, int aBottom) {
        // This and setRelativeLayoutMargin behave the same, since both only need
        // MarginLayoutParams.
        setMargin(aView, aLeft, aTop, aRight, aBottom);
    }

    public static void setRelativeLayoutMargin(View aView, int aLeft, int aTop, int aRight, int aBottom) {
        setMargin(aView, aLeft, aTop, aRight, aBottom);
    }

    public static void setBackground(View aView, Drawable aDrawable) {
        aView.setBackground(aDrawable);
    }

    /** Sets the theme drawable named aDrawableName as the background. */
    public static void setBackground(View aView, String aDrawableName, KBThemeProps aProps) {
        aView.setBackground(aProps.getDrawable(aDrawableName, aView.getContext()));
    }

    /**
     * A state list of the given drawables; null ones are left out. Pressed, focused, selected and
     * disabled states come before the normal one, which serves every other state.
     */
    public static StateListDrawable getStatesDrawable(Drawable aNormal, Drawable aPressed, Drawable aFocused,
                                                      Drawable aSelected, Drawable aDisabled) {
        StateListDrawable states = new StateListDrawable();
        if (aPressed != null) states.addState(new int[]{android.R.attr.state_pressed}, aPressed);
        if (aFocused != null) states.addState(new int[]{android.R.attr.state_focused}, aFocused);
        if (aSelected != null) states.addState(new int[]{android.R.attr.state_selected}, aSelected);
        if (aDisabled != null) states.addState(new int[]{-android.R.attr.state_enabled}, aDisabled);
        // StateListDrawable uses the first entry whose states match, and the empty set matches
        // every state, so the normal drawable has to come last. A view both pressed and focused
        // shows the pressed drawable.
        if (aNormal != null) states.addState(new int[]{}, aNormal);
        return states;
    }

    private static Drawable getThemeDrawable(View aView, String aName, KBThemeProps aProps) {
        // A null name means no drawable, so that state is left out of the list.
        return aName == null ? null : aProps.getDrawable(aName, aView.getContext());
    }

    /** Sets a state-list background made of the theme drawables with these names (null: no state). */
    public static void setBackgroundStates(View aView, String aNormal, String aPressed, String aFocused,
                                           String aSelected, String aDisabled, KBThemeProps aProps) {
        aView.setBackground(getStatesDrawable(getThemeDrawable(aView, aNormal, aProps),
                getThemeDrawable(aView, aPressed, aProps), getThemeDrawable(aView, aFocused, aProps),
                getThemeDrawable(aView, aSelected, aProps), getThemeDrawable(aView, aDisabled, aProps)));
    }

    public static void setBackgroundStates(View aView, String aNormal, String aPressed, String aDisabled, KBThemeProps aProps) {
        // Focused and selected are left empty, so those states show the normal drawable.
        setBackgroundStates(aView, aNormal, aPressed, null, null, aDisabled, aProps);
    }

    public static void setBackgroundStates(View aView, String aNormal, String aPressed, KBThemeProps aProps) {
        setBackgroundStates(aView, aNormal, aPressed, null, null, null, aProps);
    }

    /**
     * The animated drawable aAnimatedResId, or the still drawable aStillResId when the first is
     * not animatable or cannot be loaded.
     */
    public static Drawable createAnimatedVectorDrawable(Context aContext, int aAnimatedResId, int aStillResId) {
        try {
            // Loading errors such as a missing resource are RuntimeExceptions and fall through to
            // the still drawable, as does a drawable that loads but is not Animatable.
            Drawable drawable = ContextCompat.getDrawable(aContext, aAnimatedResId);
            if (drawable instanceof Animatable) {
                return drawable;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // The still drawable is loaded without a catch, so its own errors reach the caller.
        return ContextCompat.getDrawable(aContext, aStillResId);
    }

    public static void startAnimatedVectorDrawable(ImageView aImageView) {
        Drawable drawable = aImageView.getDrawable();
        // Does nothing when the image is not animatable.
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }

    /** Stops the animation and returns the drawable to its first frame. */
    public static void resetAnimatedVectorDrawable(ImageView aImageView) {
        Drawable drawable = aImageView.getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).stop();
        }
        // reset() is available only on AnimatedVectorDrawable; other Animatable drawables are only
        // stopped.
        if (drawable instanceof AnimatedVectorDrawable) {
            ((AnimatedVectorDrawable) drawable).reset();
        }
    }
}
