/*
 * Shows a dialog pinned to the bottom of the window with an optional title, up to three buttons
 * and a list whose height the user drags between a compact and an expanded size. The list's touch
 * listener consumes taps and drags: a short touch becomes an item click, a longer one resizes the
 * sheet through moveSheet, which runs calcCurrentHeight to pick a target and applyDimens to set or
 * animate it. The adapter supplies both size targets and holds the selected row, which the
 * item-click listener updates before calling the caller's listener. mExpanded, mListHeight and
 * mOldListHeight are shared by those steps, so a height is always computed before it is applied.
 */
package com.evvofen.writer.internal.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvofen.writer.internal.R;

/**
 * Interactive bottom sheet dialog that shows a resizable list with optional buttons.
 */

public class BottomSheetUniversal extends Dialog {

    private static final String TAG = BottomSheetUniversal.class.getSimpleName();

    /**
     * Receives the adapter position after the selection is stored in the adapter and the rows are
     * redrawn.
     */
    public interface ItemSelectedListener {
        /**
         * Notify the listener that a list item is clicked.
         */
        void itemClick(int position);
    }

    /**
     * Receives the button index 0 to 2, in the same order as btn1, btn2 and btn3 in the
     * constructor.
     */
    public interface ButtonClickListener
    {
        /**
         * Notify the listener that a button is clicked.
         */
        void btnClick(int buttonNumber);
    }

    /**
     * Base for the list adapter: subclasses render rows, mark the chosen one with isSelected and
     * report the two pixel heights that bound the list.
     */
    public static abstract class  BottomSheetAdapter extends BaseAdapter
    {
        /**
         * The context argument is ignored here.
         */
        public BottomSheetAdapter(Context context) {}

        /**
         * -1 means no row is selected; the dialog's item-click listener writes the clicked
         * position here.
         */
        private int mSelectedItem = -1;

        public void setSelectedItem(int selectedItem)
        {
            mSelectedItem = selectedItem;
        }

        public int getSelectedItem()
        {
            return mSelectedItem;
        }

        protected boolean isSelected(int position)
        {
            return getSelectedItem() == position;
        }

        /**
         * Pixel height of the whole list content; with the list padding added it becomes the upper
         * limit of the list height.
         */
        public abstract int getListHeight(DisplayMetrics displaymetrics);
        /**
         * Pixel height of two rows; with padding added, the smaller of this and the full height
         * becomes the compact size.
         */
        public abstract int getTwoItemsHeight(DisplayMetrics displaymetrics);

        /**
         * Attach to views inside a row so a click on them still counts as an item click: the
         * view's parent must be the row and the row's parent the ListView, and the view's tag must
         * hold the Integer position, because unboxing a missing tag throws.
         */
        protected  View.OnClickListener mViewsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(view != null && view.getParent() != null && view.getParent().getParent() != null)
                {
                    if (view.getParent().getParent() instanceof ListView)
                    {
                        ListView listView =  (ListView) view.getParent().getParent();
                        listView.performItemClick(view, (Integer) view.getTag(), 0);
                    }
                }
            }
        };

        /**
         * No item objects are exposed: getItem gives null and every id is 0, so callers work with
         * positions only.
         */
        @Override
        public Object getItem(int i) {
            return  null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }
    }


    /**
     * Length of the resize animation in milliseconds.
     */
    private static final int ANIMATION_DURATION = 300;
    /**
     * Pixel threshold with two roles: touches that move less than this count as taps, and height
     * changes no larger than this are applied without animation.
     */
    private static final int NOT_ANIMATED_DELTA = 20;

    private final ListView mListView;
    private final LinearLayout mLayout;

    private final BottomSheetAdapter mAdapter;
    private final ItemSelectedListener mListener;
    private final ButtonClickListener mButtonClickListener;

    /**
     * Full list height plus padding; also caps the expanded height.
     */
    private final int mItemsSummaryHeight;
    /**
     * Two-row height plus padding, used for the compact height.
     */
    private final int mTwoItemsHeight;
    private final DisplayMetrics mDisplayMetrics;

    /**
     * Target from the last calcCurrentHeight; mOldListHeight keeps the previous target so
     * applyDimens knows the change to apply.
     */
    private int mListHeight;
    private int mOldListHeight;

    /**
     * Chooses which limit calcCurrentHeight starts from; only a released drag changes it.
     */
    private boolean mExpanded = false; // true if expanded, false if not
    /**
     * Button labels in btn1 to btn3 order; a null label leaves that button without text or
     * listener.
     */
    private final String[] mButtons = new String[3];

    /**
     * Layout ids indexed by button number, shared by addButton, setupButton and removeButton.
     */
    private final int[] mButtonIds = {
            R.id.butt1,
            R.id.butt2,
            R.id.butt3};

    public BottomSheetUniversal(Context context,
            String title,
            ItemSelectedListener listener,
            String btn1, String btn2, String btn3,
            ButtonClickListener buttonClickListener,
            BottomSheetAdapter  adapter)
    {
        super(context);

        mButtons[0] = btn1;
        mButtons[1] = btn2;
        mButtons[2] = btn3;

        mButtonClickListener = buttonClickListener;
        mListener = listener;
        mAdapter = adapter;

        mDisplayMetrics = context.getResources().getDisplayMetrics();

        // The constructor's calcCurrentHeight copies this 1 into mOldListHeight, so the
        // applyDimens in onCreate measures from 1 and animates the list open for any target above
        // 21 pixels.
        mListHeight = 1;

        // Setting up the dialog
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        // The transparent background removes the default dialog backdrop, and the gravity pins the
        // window to the bottom edge across the full width.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams wmlp = window.getAttributes();
        wmlp.gravity = Gravity.BOTTOM | Gravity.FILL_HORIZONTAL;
        window.setAttributes(wmlp);
        setContentView(R.layout.bottom_sheet_layout_universal);

        TextView titleView = (TextView) findViewById(R.id.title);
        if(title != null) {
            titleView.setText(title);
        }

        LinearLayout bottom_layout = (LinearLayout) findViewById(R.id.bottom_layout);
        // Any non-null label keeps the button bar and addButton skips the null ones; with all
        // three null the bar is hidden.
        if(btn1 != null || btn2 != null || btn3 != null) {
            for(int i = 0; i < mButtons.length; i++) {
                addButton(i, mButtons[i]);
            }
        }
        else
            bottom_layout.setVisibility(View.GONE);

        mLayout = (LinearLayout) findViewById(R.id.popup_layout);
        mListView = (ListView) findViewById(R.id.app_list);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);

        mListView.setAdapter(mAdapter);
        // Vertical padding in pixels, added to both adapter heights so the targets include it.
        int paddingDP = mListView.getPaddingBottom() + mListView.getPaddingTop();
        // Runs for real clicks and for the performItemClick calls from the touch listener and the
        // adapter: stores the selection, redraws rows so isSelected takes effect, then notifies
        // the listener, which must not be null.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mAdapter.setSelectedItem(position);
                mAdapter.notifyDataSetChanged();
                mListener.itemClick(position);
            }
        });

        // Consumes taps and vertical drags so the list's own click handling does not run; it
        // chooses between resizing the sheet, scrolling the list and clicking an item.
        mListView.setOnTouchListener(new View.OnTouchListener() {

            // Touch events logic
            private boolean mDownTouch = false;
            // Raw screen Y at ACTION_DOWN; deltas are measured from it and are positive when the
            // finger moves down.
            private float mStartY = -1;
            private float mMoveY = -1;
            // Updated on each move by comparing with the previous raw Y; on release it decides
            // whether the sheet snaps expanded or compact.
            private boolean mDirectionUp = true;

            // Top of the first row when the list sits at its very start.
            final int mListPadding = mListView.getPaddingTop();

            // Only an expanded sheet scrolls: if the finger moves up or the list is not at its
            // very top, the event goes to the ListView's own handler and its result is returned,
            // so the list scrolls instead of the sheet shrinking. A compact sheet gives false and
            // resizes.
            private boolean checkIfScrollable(float deltaY, View view, MotionEvent event) {


                // Checking if we need to scroll or resize the view
                View firstChild = mListView.getChildAt(0);
                if(mExpanded && (deltaY < 0  || mListView.getFirstVisiblePosition() > 0 || ( firstChild != null && firstChild.getTop() != mListPadding )))
                    return view.onTouchEvent(event); // So the list doesn't preform item click

                return false;
            }

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        mDownTouch = true;
                        mStartY = event.getRawY();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // An up with no matching down seen by this listener is swallowed.
                        if(!mDownTouch)
                            return true;
                        mDownTouch = false;

                        // If touch moved less than NOT_ANIMATED_DELTA pixels we perform a list item click
                        float deltaY = event.getRawY() - mStartY;
                        // A tap: the position is derived from the touch Y because this listener
                        // consumed the down event. Example: first visible position 3, first row
                        // top -10, row height 50 and y 115 give 3 + (115 + 10) / 50 = 5.
                        if(Math.abs(deltaY) < NOT_ANIMATED_DELTA && null != view) {
                            int firstPos = mListView.getFirstVisiblePosition();
                            View listChild = mListView.getChildAt(0);
                            if(null != listChild) {

                                // Calculate the index the user clicked on
                                float y = event.getY();
                                int height = listChild.getHeight();
                                int clicked = firstPos + (int)((y - listChild.getTop()) / height);

                                // Check for border cases
                                int position;
                                // Clamp to the adapter range; with an empty adapter this yields
                                // -1.
                                if(clicked >= mAdapter.getCount()) {
                                    position = mAdapter.getCount() - 1;
                                }
                                else if(clicked < 0) {
                                    position = 0;
                                }
                                else {
                                    position = clicked;
                                }

                                // With no view passed, this still triggers the item-click listener
                                // set above.
                                mListView.performItemClick(null, position, 0);
                            }
                        }

                        // After a tap or drag, an expanded list that can scroll gets the event;
                        // otherwise a tap reapplies the current state and a drag snaps the sheet
                        // in the last move direction.
                        if(checkIfScrollable(deltaY, view, event))
                            return true;
                        moveSheet(Math.abs(deltaY) < NOT_ANIMATED_DELTA ? 0 : (int)deltaY, true, mDirectionUp);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {

                        // Get Direction for the animation to stay if there was no position change
                        float currentPos = event.getRawY();
                        // mMoveY starts at -1, so the first move reads as downward.
                        mDirectionUp = (currentPos < mMoveY);
                        mMoveY = currentPos;

                        float deltaY = currentPos - mStartY;
                        // Moves within the tap threshold are absorbed, so small jitter neither
                        // scrolls nor resizes.
                        if(Math.abs(deltaY) < NOT_ANIMATED_DELTA)
                            return true;
                        if(checkIfScrollable(deltaY, view, event))
                            return true;
                        // Live resize while dragging: not released, so mExpanded stays and the
                        // height follows the finger within the limits.
                        moveSheet((int)deltaY, false, false);
                        break;
                    }

                    default: {
                        // Other actions, such as cancel, go to the list unchanged.
                        return view.onTouchEvent(event);
                    }
                }
                return true;
            }
        });

        /**
         * calculate the matching height of the list
         */
        mItemsSummaryHeight = mAdapter.getListHeight(mDisplayMetrics) + paddingDP;
        // Sets the initial target only; onCreate applies it.
        mTwoItemsHeight = mAdapter.getTwoItemsHeight(mDisplayMetrics) + paddingDP;
        calcCurrentHeight(0, false, false);

        // Dismiss dialog on clicking the empty space
        View dialogFrame = findViewById(R.id.bottom_sheet_frame);
        // Clicks on the frame outside the sheet dismiss the dialog.
        dialogFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BottomSheetUniversal.this.dismiss();
            }
        });
    }

    /**
     * user for more comfortable handling of move events
     */
    private void moveSheet(int move, boolean released, boolean expanded) {
        // applyDimens depends on the old and new targets that calcCurrentHeight has just stored,
        // so the order matters.
        calcCurrentHeight(move, released, expanded);
        applyDimens();
    }

    /**
     * set up the action for the button
     */
    private void addButton(final int index, String name)  {
        if(name == null) return;

        
        Button button = (Button)findViewById(mButtonIds[index]);

        button.setText(name);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener may be null, in which case presses do nothing.
                if(mButtonClickListener != null) {
                    mButtonClickListener.btnClick(index);
                }
            }
        });
    }

    /**
     * makes the button visible and active
     * @param num index of the button (0 to 2)
     * @param isEnabled is the button clickable
     */
    public void setupButton(final int num, boolean isEnabled)
    {
        // num outside 0 to 2 throws ArrayIndexOutOfBoundsException; the button is looked up inside
        // popup_layout.
        Button button = (Button) mLayout.findViewById(mButtonIds[num]);
        button.setVisibility(View.VISIBLE);
        button.setEnabled(isEnabled);
    }

    /**
     * makes the button invisible
     * @param num index of the button (0 to 2)
     */
    public void removeButton(final int num)
    {
        Button button = (Button) mLayout.findViewById(mButtonIds[num]);
        button.setVisibility(View.GONE);
    }

    /**
     * The logic behind the height of the list (not exactly calculated but good estimation for all use cases)
     */
    private void calcCurrentHeight(int offset, boolean isAction, boolean direction) {


        // Compact height is the smaller target, so a list shorter than two rows stays at its full
        // height.
        int autoHeight = mTwoItemsHeight >= mItemsSummaryHeight ? mItemsSummaryHeight : mTwoItemsHeight; // Take the small of the 2
        // Expanded height is the window's decor height, but never more than the full list height.
        int maxHeight = getWindow().getDecorView().getHeight();
        if(maxHeight > mItemsSummaryHeight)
            maxHeight = mItemsSummaryHeight;

        /**
         * If this is the last applying of this calculation use the action direction to determine the best way we want our list to look
         */
        if(offset != 0 && isAction) {
            mExpanded = direction;
            offset = 0;
        }

        /**
         * Calculating the current height
         */
        mOldListHeight = mListHeight;
        // Example: compact 200, max 600; not expanded, a drag of -150 (finger up) gives 200 + 150
        // = 350; expanded, a drag of +100 gives 500. Results are clamped to that range.
        mListHeight = mExpanded ? maxHeight : autoHeight;
        if(offset != 0) {
            mListHeight = mListHeight - offset;
            if(mListHeight < autoHeight) {
                mListHeight = autoHeight;
            }
            else if(mListHeight > maxHeight) {
                mListHeight = maxHeight;
            }
        }
    }

    /**
     * Applies mListHeight to the actual list
     */
    private void applyDimens()
    {
        // Only the change since the last target matters; no change leaves the list as it is.
        int delta = mListHeight - mOldListHeight;
        if(delta == 0)
            return;

        // Captured for the animation, which adds a share of this change on each frame.
        final int dTopMargin = delta;

        // clear the animation
        mListView.clearAnimation();

        /**
         * Small changes are applied directly, larger ones are animated with deceleration
         */
        if(Math.abs(delta) > NOT_ANIMATED_DELTA) {
            // Pin the list at the previous target so the animation grows or shrinks from there.
            ViewGroup.LayoutParams layoutParams = mListView.getLayoutParams();
            layoutParams.height = mOldListHeight;
            mListView.requestLayout();
            Animation animation = new Animation() {

                // Height the animation starts from, read when it is initialized.
                private int mInitialHeight;

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // Example: start 200, change 400, interpolated time 0.5 gives 400 on that
                    // frame; at time 1 it reaches 600.
                    int newHeight = mInitialHeight + (int) (dTopMargin * interpolatedTime);
                    ViewGroup.LayoutParams layoutParams = mListView.getLayoutParams();
                    layoutParams.height = newHeight;
                    mListView.requestLayout();
                }

                @Override
                public void initialize(int width, int height, int parentWidth,
                        int parentHeight) {
                    super.initialize(width, height, parentWidth, parentHeight);
                    mInitialHeight = height;
                }

                @Override
                public boolean willChangeBounds() {
                    // Tells the animation system that the view's bounds change during the run.
                    return true;
                }
            };

            animation.setDuration(ANIMATION_DURATION);
            // A factor of 2 starts fast and slows strongly toward the end.
            animation.setInterpolator(new DecelerateInterpolator(2.0f));
            mListView.startAnimation(animation);
            Log.i(TAG, "Animation has started");
        }
        else {
            ViewGroup.LayoutParams layoutParams = mListView.getLayoutParams();
            // Changes of NOT_ANIMATED_DELTA pixels or less, as during a drag, are set at once.
            layoutParams.height = mListHeight;
            mListView.requestLayout();
        }
    }

    /**
     * Called when the dialog is first created.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Apply first touch value
        applyDimens();

        // Dim above list view
        Window window = getWindow();
        // Dims what lies behind by half; the window fills the screen so the frame around the sheet
        // can catch the clicks that dismiss it.
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = 0.5f;
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
    }
}
