// Stand-in for the maker's ClippedImageView widget: an ImageView showing only its bottom part, a given percentage of its height (a gauge), optionally animated.
package custom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ClippedImageView extends ImageView {
    private static final long ANIMATION_MS = 800;

    private float percent = 100f;
    private ValueAnimator animator;

    public ClippedImageView(Context context) {
        super(context);
    }

    public ClippedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClippedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isRunningAnimation() {
        return animator != null && animator.isRunning();
    }

    /** Shows level percent (0-100) of the image, from the bottom; animate grows it from empty. */
    public void setClippedPercentLevel(int level, boolean animate) {
        float target = Math.max(0, Math.min(100, level));
        if (animator != null) animator.cancel();
        if (!animate) {
            percent = target;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(0f, target);
        animator.setDuration(ANIMATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                percent = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        canvas.save();
        canvas.clipRect(0, height - height * percent / 100f, getWidth(), height);
        super.onDraw(canvas);
        canvas.restore();
    }
}
