// Stand-in for the maker's MistakeTextView widget: a TextView that strikes its text out, with a horizontal or an angled line.
package custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

public class MistakeTextView extends TextView {
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean strokeEnabled;
    private boolean strikeWithAngle;

    public MistakeTextView(Context context) {
        super(context);
    }

    public MistakeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MistakeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void enableStroke(boolean enable) {
        strokeEnabled = enable;
        invalidate();
    }

    /** true: the line runs from the text's lower left to its upper right; false: straight through the middle. */
    public void setStrickWithAngle(boolean withAngle) {
        strikeWithAngle = withAngle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Layout layout = getLayout();
        if (!strokeEnabled || layout == null) return;
        strokePaint.setColor(getCurrentTextColor());
        strokePaint.setStrokeWidth(Math.max(1f, getTextSize() / 12f));
        float dx = getTotalPaddingLeft() - getScrollX();
        float dy = getTotalPaddingTop() - getScrollY();
        for (int i = 0; i < layout.getLineCount(); i++) {
            float left = dx + layout.getLineLeft(i);
            float right = dx + layout.getLineRight(i);
            float top = dy + layout.getLineTop(i) + (layout.getLineBaseline(i) - layout.getLineTop(i)) / 4f;
            float bottom = dy + layout.getLineBottom(i) - (layout.getLineBottom(i) - layout.getLineBaseline(i)) / 2f;
            if (strikeWithAngle) {
                canvas.drawLine(left, bottom, right, top, strokePaint);
            } else {
                float middle = (top + bottom) / 2f;
                canvas.drawLine(left, middle, right, middle, strokePaint);
            }
        }
    }
}
