/*
 * Starts activities with an Android 5.0+ circular-reveal effect and falls back to a plain start on
 * older systems or when no source view is given. The launcher side finds a screen point and stores
 * it with a flag as Intent extras, using keys that the destination side reads back. The
 * destination side hides its views and then hooks the window's enter transition to reveal a
 * container from that point. It also installs an explode return transition that hides the
 * container again. The reveal-show and reveal-hide animators share these coordinates and the
 * duration constants.
 */
package com.evvofen.writer.internal.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.transition.Explode;
import android.transition.Transition;
import android.util.Log;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateInterpolator;

import com.evvofen.writer.internal.utils.Utils;

/**
 * Utility class for transition effects between activities.
 * Makes sure to check for 5.x+ when running with lollipop effects
 * whereas on older systems falls back to built-in effects.
 *
 */
public class GingerActivityTransitions {
    
    /**
     * Durations in milliseconds: IN drives the reveal animator and the follow-up fade-in; OUT
     * drives the hide animator and the fade-out that runs alongside it.
     */
    public static final int TRANSITION_REVEAL_DURATION_IN = 200;
    public static final int TRANSITION_REVEAL_DURATION_OUT = 250;
    
    public static final int TRANSITION_REVEAL_SRC_DELAY = 1000;
    public static final int TRANSITION_REVEAL_DEST_DELAY = 1000;
    
    /**
     * Pixel offsets: the radius one is added to the final reveal radius, and the Y one is
     * subtracted from the start Y when hiding.
     */
    public static final int TRANSITION_RADIOUS_COMPENSATION = 500;
    public static final int TRANSITION_Y_COMPENSATION = 650;
    
    /**
     * Only reports whether Utils.isOnLollipop() holds; it changes nothing on the activity.
     */
    private static boolean setUpRevealActivityTransitionSrc(final Activity aActivity) {
        if (!Utils.isOnLollipop()) {
            return false;
        }

        return true;
    }
    
    
    /**
     * The three extras put here must match the keys read in
     * startActivityWithRevealTransitionAtDest, otherwise the destination sees no pending
     * transition or a 0,0 origin.
     */
    public static void startActivityWithRevealTransitionAtSrc(final Activity aLauncherActivity,
                                                              final Intent aDestination,
                                                              final int aStartX, final int aStartY) {
        if (!Utils.isOnLollipop()) {
            aLauncherActivity.startActivity(aDestination); // Regular way.
            return;
        }
        
        setUpRevealActivityTransitionSrc(aLauncherActivity);

        // Scene transition options are only built after the version check, because this API exists
        // only from Lollipop on.
        final ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(aLauncherActivity);
        aDestination.putExtra("startTransitionFlag", true);
        aDestination.putExtra("startAnimationX", aStartX);
        aDestination.putExtra("startAnimationY", aStartY);
        aLauncherActivity.startActivity(aDestination, options.toBundle());
    }
    
    public static void startActivityWithRevealTransitionAtSrc(final Activity aLauncherActivity,
                                                              final Intent aDestination, final View aView) {
        if (!Utils.isOnLollipop() || aView == null) {
            aLauncherActivity.startActivity(aDestination); // Regular way.  
            return;
        }

        // Calculate animation source view location
        final int[] viewLoc = new int[2];
        aView.getLocationOnScreen(viewLoc);
        // X is the view's horizontal centre on screen, and Y is one view-height above its top
        // edge; a view at (100, 800) that is 200 wide and 60 high gives startX 200 and startY 740.
        final int startX = viewLoc[0] + aView.getWidth() / 2;
        final int startY = (viewLoc[1] - aView.getHeight());
        Log.d("Transition", "startX: " + startX);
        Log.d("Transition", "startY: " + startY);

        startActivityWithRevealTransitionAtSrc(aLauncherActivity, aDestination, startX, startY);
        
    }
    
    /**
     * Returns true only when it runs on Lollipop or later, the view and Intent are non-null and
     * the launcher set the flag. Because it hooks the window's enter transition, it must be called
     * before that transition starts, or the reveal never fires.
     */
    public static boolean startActivityWithRevealTransitionAtDest(
            final Activity aSpawnedActivity, final Intent aLauncherIntent,
            final View aView, final View aTransitionContainer) {
        
        if (Utils.isOnLollipop() && aView != null && aLauncherIntent != null) {
        
            final boolean transitionPending = aLauncherIntent.getBooleanExtra("startTransitionFlag",
                    false);
            if (!transitionPending) {
                return false;
            }
            
            // Read the animation source location passed by the launcher
            final int startAnimationX = aLauncherIntent.getIntExtra("startAnimationX", 0);
            final int startAnimationY = aLauncherIntent.getIntExtra("startAnimationY", 0);
            
            // Both views stay hidden until the reveal runs: animateRevealShow makes the container
            // visible and fades the view in only after the circle has finished.
            aTransitionContainer.setVisibility(View.INVISIBLE);
            aView.setVisibility(View.INVISIBLE);

            setUpRevealActivityTransitionDest(aSpawnedActivity, aTransitionContainer, aView, startAnimationX,
                    startAnimationY);
            
            return true;
        }
        
        return false;
    }
    
    private static void setUpRevealActivityTransitionDest(final Activity aActivity,
            final View aTransitionContainer, final View aView, final int aStartX, final int aStartY) {
        

        final Transition enterTransition = aActivity.getWindow().getEnterTransition();
        enterTransition.addListener(new Transition.TransitionListener() {

            @Override
            public void onTransitionStart(Transition aTransition) {
                animateRevealShow(aView, aTransitionContainer, aStartX, aStartY);
            }

            @Override
            public void onTransitionEnd(Transition transition) {
                // The listener removes itself once the first enter transition ends, so a later run
                // of the same transition does not play the reveal again.
                enterTransition.removeListener(this);
            }

            @Override
            public void onTransitionCancel(Transition transition) {}
            @Override
            public void onTransitionPause(Transition transition) {}
            @Override
            public void onTransitionResume(Transition transition) {}

        });

        // The return transition lasts 250 ms, the same value as TRANSITION_REVEAL_DURATION_OUT, so
        // the window exit and the hide animation end together.
        Transition transition = new Explode();
        transition.setDuration(250);
        aActivity.getWindow().setReturnTransition(transition);
        transition
                .addListener(new Transition.TransitionListener() {
                    @Override
                    public void onTransitionStart(Transition aTransition) {
                        // The shrink is centred TRANSITION_Y_COMPENSATION pixels above the reveal
                        // origin; a start Y of 740 becomes 90.
                        animateRevealHide(aView, aTransitionContainer, aStartX,
                            aStartY - TRANSITION_Y_COMPENSATION);
                    }

                    @Override
                    public void onTransitionCancel(Transition transition) {}
                    @Override
                    public void onTransitionEnd(Transition transition) {}
                    @Override
                    public void onTransitionPause(Transition transition) {}
                    @Override
                    public void onTransitionResume(Transition transition) {}

                });
    }

    
    private static void animateRevealShow(final View viewRoot, final View aTransitionContainer, final int startX, final int startY) {
        Log.d("Transition", "animateRevealShow() called with: " + "viewRoot = [" + viewRoot + "]");
        // The circle grows to the larger container side plus TRANSITION_RADIOUS_COMPENSATION; for
        // a 1080×1920 container that is 1920 + 500 = 2420 px.
        final int finalRadius = Math.max(aTransitionContainer.getWidth(), aTransitionContainer.getHeight());
        aTransitionContainer.setVisibility(View.VISIBLE);
        final Animator anim = ViewAnimationUtils.createCircularReveal(aTransitionContainer, startX,
                startY, 0, finalRadius + TRANSITION_RADIOUS_COMPENSATION);
        // TODO: Investigate why is this necessary.
        viewRoot.setVisibility(View.INVISIBLE);
        // When the circle ends, the root view is set to alpha 0 before it becomes visible and then
        // fades to full opacity, so it never pops in at once.
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                viewRoot.setAlpha(0);
                viewRoot.setVisibility(View.VISIBLE);
                viewRoot.animate().alpha(1.0f).setDuration(TRANSITION_REVEAL_DURATION_IN);
            }
        });
        anim.setDuration(TRANSITION_REVEAL_DURATION_IN);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.start();
    }

    private static void animateRevealHide(final View viewRoot, final View aTransitionContainer, final int startX, final int startY) {
        // The circle shrinks from a radius equal to the container width down to 0.
        final Animator anim = ViewAnimationUtils.createCircularReveal(aTransitionContainer, startX, startY, aTransitionContainer.getWidth(), 0);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The root view fades out at the same time as the circle shrinks, since both use
                // the OUT duration.
                viewRoot.animate().alpha(0).setDuration(TRANSITION_REVEAL_DURATION_OUT);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Once a circular reveal ends, the clip is released, so the container is hidden
                // here to keep it from showing at full size again.
                aTransitionContainer.setVisibility(View.INVISIBLE);
            }
        });
        anim.setDuration(TRANSITION_REVEAL_DURATION_OUT);
        anim.start();
    }
    
}
