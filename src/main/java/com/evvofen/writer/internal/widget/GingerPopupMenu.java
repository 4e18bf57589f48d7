/*
 * Shows items as a grid inside a PopupWindow, one LinearLayout row per inner list, and reports the
 * item under the finger when it is lifted. Callers set items and styling, then call a show method;
 * each show path rebuilds all item views from iData through prepareToShow, so styling changes
 * apply at the next show. Touches on the container are hit-tested against each item's cached
 * offset to mark it selected, and ACTION_UP reports the selected item and its flat index to the
 * listener, then dismisses. The popup also registers with KeyboardViewsProvider so item screen
 * rectangles and texts can be read.
 */
package com.evvofen.writer.internal.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvofen.writer.internal.R;
import com.evvofen.writer.internal.controller.BroadcastUtils;
import com.evvofen.writer.internal.controller.KeyboardViewsProvider;
import com.evvofen.writer.internal.controller.automation.ComponentViewsProvider;
import com.evvofen.writer.internal.controller.automation.ViewRef;
import com.evvofen.writer.internal.utils.FontUtils;
import com.evvofen.writer.internal.utils.KeyboardPopupUtils;
import com.evvofen.writer.internal.utils.Utils;
import com.evvofen.writer.internal.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class GingerPopupMenu extends PopupWindow implements View.OnTouchListener, ComponentViewsProvider {

	private final String TAG = getClass().getSimpleName();

	private final boolean DBG = false;

	private final Context iContext;
	private final LinearLayout iPopupContainer;
	/**
	 * Every item view built by the last setLayout, in row order; an item's index here is the
	 * position passed to the listener, and dismiss empties it.
	 */
	private final ArrayList<ItemFrameLayout> iItemsArray;

	private final int ITEM_IMAGE_WIDTH_SIZE_IN_DP = 18;
	private final int ITEM_IMAGE_HEIGHT_SIZE_IN_DP = 18;
	private final int ITEM_UNDERLINE_COLOR = 0xff555555;
	private final int ITEM_UNDERLINE_HEIGHT_SIZE_IN_DP = 1;

	/**
	 * Rows of items, each inner list becoming one horizontal row; null until setItems is called,
	 * and prepareToShow throws while it is null.
	 */
	private ArrayList<ArrayList<ItemData>> iData;

	private GingerPopupMenuListener iListener;
	private int iItemHorizontalPadding = 0;
	private int iItemHorizontalMargin;
	private int iItemVerticalMargin;
	private int iItemVerticalPadding = 0;
	private int iItemSelectedBackgroundColor = 0xff888888;
	private int iItemTextColor = 0xffffffff;
	private int iItemCornerRadius = 0;
	private int iItemTextSize = 15;

	private final Paint iUnderlinePaint;
	private final int iUnderlineHeight;
	/**
	 * Upper bound in pixels on the width shared out among a row's items; the constructor sets it
	 * to the screen width minus 40.
	 */
	private int iPopupMaxWidth = 0;

	public GingerPopupMenu(Context context) {
		super(context);
		iContext = context;
		iItemTextSize = 18;
		iPopupMaxWidth = ViewUtils.getScreenWidth(iContext) - 40;
		iItemsArray = new ArrayList<GingerPopupMenu.ItemFrameLayout>();
		iPopupContainer = new LinearLayout(context);
		iPopupContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		iPopupContainer.setOrientation(LinearLayout.VERTICAL);
		iPopupContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		iPopupContainer.setBackgroundColor(Color.BLACK);
		iPopupContainer.setOnTouchListener(this);
		// PopupWindow handles outside touches through its background, so a non-null drawable is
		// set here; setContainerElevation later replaces it.
		setBackgroundDrawable(new BitmapDrawable());
		setOutsideTouchable(true);
		setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
		setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		setContentView(iPopupContainer);
		setAnimationStyle(R.style.PopupActionbarAnimation);

		iUnderlineHeight = Utils.getPixelsFromDps(context, ITEM_UNDERLINE_HEIGHT_SIZE_IN_DP);
		iUnderlinePaint = new Paint();
		iUnderlinePaint.setColor(ITEM_UNDERLINE_COLOR);
		iUnderlinePaint.setStyle(Style.FILL_AND_STROKE);

		// Registers this popup under a fixed key so item views can be read through
		// getComponentViews and isActive.
		KeyboardViewsProvider.getInstance().setComponentViewsProvider("WordPredictionPopup", this);
	}

	public static class ItemData {
		public String text;
		public int imageResId;
		public int itemGravity = Gravity.CENTER;
		public boolean imageWithTextStyle;
		public boolean underlineStyle;
		public Object tag;

		@Override
		public String toString() {
			return text;
		}

	}

	public void setItems(ArrayList<ArrayList<ItemData>> data) {
		iData = data;
	}

	/**
	 * Each element of the raw list becomes a one-item row whose text is its toString value, which
	 * gives a single column.
	 */
	public void setItems(List data) {
		iData = createMatrixFromFlatList(data);
	}

	public void showAsDropDown(View anchor) {
		// Views are rebuilt before showing so the popup's size reflects the current items and
		// styling.
		prepareToShow();
		KeyboardPopupUtils.fixPopupsDefaultProperties(this);
		super.showAsDropDown(anchor);
	}

	@Override
	public void showAsDropDown(View anchor, int xoff, int yoff) {
		prepareToShow();
		KeyboardPopupUtils.fixPopupsDefaultProperties(this);
		super.showAsDropDown(anchor, xoff, yoff);
	}

	@Override
	public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
		prepareToShow();
		KeyboardPopupUtils.fixPopupsDefaultProperties(this);
		super.showAsDropDown(anchor, xoff, yoff, gravity);
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		prepareToShow();
		KeyboardPopupUtils.fixPopupsDefaultProperties(this);
		super.showAtLocation(parent, gravity, x, y);
	}

	/**
	 * Show the popup horizontally centered on the screen
	 * 
	 * @param view
	 *            View to place the popup on
	 * @param gravity
	 *            Gravity
	 * @param y
	 *            Y cordinate
	 */
	public void show(View view, int gravity, int y) {
		// Listens for the keyboard-hidden broadcast so the popup closes with the keyboard; dismiss
		// unregisters the receiver.
		BroadcastUtils.registerToOnKeyboardHidden(iContext, onBackBroadcastReceiver);
		prepareToShow();
		// x centers the container on the screen, e.g. screen 1080 and container 400 give 540 - 200
		// = 340; y is passed on minus the container height, e.g. 500 - 120 = 380, measured after
		// prepareToShow so the new rows count.
		KeyboardPopupUtils.showAtLocation(this, view, gravity, ViewUtils.getScreenWidth(iContext) / 2
				- getPopupContainerWidth() / 2, -getPopupContainerHeight() + y);
		iLastTimeActionDown = System.currentTimeMillis();
	}

	/**
	 * @param view
	 *            View to place the popup on
	 * @param gravity
	 *            Gravity
	 * @param x
	 *            X cordinate
	 * @param y
	 *            Y cordinate
	 */
	public void show(View view, int gravity, int x, int y) {
		BroadcastUtils.registerToOnKeyboardHidden(iContext, onBackBroadcastReceiver);
		prepareToShow();
		KeyboardPopupUtils.showAtLocation(this, view, gravity, x, -getPopupContainerHeight() + y);
		iLastTimeActionDown = System.currentTimeMillis();
	}

	/**
	 * @return the popup LinearLayout container that can be customized
	 */
	public View getPopupContainer() {
		return iPopupContainer;
	}

	private void prepareToShow() {
		// Fails when setItems was never called; otherwise every row is rebuilt from iData.
		if (iData == null)
			throw new NullPointerException("You called show before calling to setItems()");
		setLayout(iData);
	}

	private void setLayout(ArrayList<ArrayList<ItemData>> data) {
		ArrayList<ItemFrameLayout> rowItemsArray = new ArrayList<ItemFrameLayout>();
		// Old views are dropped first so repeated shows do not stack rows.
		iItemsArray.clear();
		iPopupContainer.removeAllViews();
		for (int i = 0; i < data.size(); i++) {
			for (int j = 0; j < data.get(i).size(); j++) {
				ItemFrameLayout item = createItem(data.get(i).get(j));
				// rowItemsArray is reused: its items go to createRow, then it is cleared for the
				// next row.
				rowItemsArray.add(item);
				iItemsArray.add(item);
			}
			iPopupContainer.addView(createRow(rowItemsArray));
			rowItemsArray.clear();
		}

		// calc total width and set items width equally
		iPopupContainer.measure(0, 0);
		// The unbounded measure gives the width of the widest row; two iItemVerticalMargin are
		// added and the total is capped, e.g. measured 300 with margin 10 gives 320, and a cap of
		// 280 would give 280.
		int width = iPopupContainer.getMeasuredWidth() + iItemVerticalMargin * 2;
		if (width > iPopupMaxWidth)
			width = iPopupMaxWidth;

		int maxHeight = 0;
		for (int rowIndex = 0; rowIndex < iPopupContainer.getChildCount(); rowIndex++) {
			LinearLayout row = (LinearLayout) iPopupContainer.getChildAt(rowIndex);
			int childCount = row.getChildCount();
			for (int colIndex = 0; colIndex < childCount; colIndex++) {
				ItemFrameLayout item = (ItemFrameLayout) row.getChildAt(colIndex);
				LayoutParams params = (LayoutParams) item.getLayoutParams();
				// Each item in a row gets an equal share by integer division, so 320 across 3
				// items gives 106 each.
				params.width = width / childCount;
				// Left and right margins take iItemVerticalMargin, top and bottom take
				// iItemHorizontalMargin.
				params.setMargins(iItemVerticalMargin, iItemHorizontalMargin, iItemVerticalMargin, iItemHorizontalMargin);
				item.setLayoutParams(params);
				// Heights come from the unbounded measure above, so maxHeight ends as the tallest
				// item's natural height, later applied to every item.
				if (item.getMeasuredHeight() > maxHeight)
					maxHeight = item.getMeasuredHeight();
			}
		}

		// set items all the same height as max height
		for (ItemFrameLayout item : iItemsArray) {
			((LayoutParams) item.getLayoutParams()).height = maxHeight;
		}
	}

	public void setiItemCornerRadius(int iItemCornerRadius) {
		this.iItemCornerRadius = iItemCornerRadius;
	}

	public void setPopupMinimumWidth(int width) {
		iPopupContainer.setMinimumWidth(width);
	}

	public void setPopupMaxWidth(int iPopupMaxWidth) {
		this.iPopupMaxWidth = iPopupMaxWidth;
	}

	public void setItemTextColor(int color) {
		iItemTextColor = color;
	}

	/**
	 * Set the background color of the popup's container
	 */
	public void setContainerBackgroundColor(int color) {
		// Corners use iItemCornerRadius, so setiItemCornerRadius must be called before this for a
		// rounded container.
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setCornerRadius(iItemCornerRadius);
		drawable.setColor(color);
		ViewUtils.setBackground(iPopupContainer, drawable);
	}

	/**
	 * Set the elevation of the popup's container above the backing window
	 */
	public void setContainerElevation(int px) {
		// Replaces the constructor's empty BitmapDrawable with a shape drawable before setting the
		// elevation.
		setBackgroundDrawable(iContext.getResources().getDrawable(R.drawable.popup_menu_shape));
		setElevation(px);
	}

	public void setItemHorizontalPadding(int padding) {
		iItemHorizontalPadding = padding;
	}

	public void setItemVerticalPadding(int padding) {
		iItemVerticalPadding = padding;
	}

	/**
	 * Set the padding of the popup's container
	 */
	public void setContainerPadding(int horizontal, int vertical) {
		iPopupContainer.setPadding(horizontal, vertical, horizontal, vertical);
	}

	public void setOnGingerPopupMenuListener(GingerPopupMenuListener listener) {
		iListener = listener;
	}

	public void setItemSelectedBackgroundColor(int color) {
		iItemSelectedBackgroundColor = color;
	}

	public void setItemTextSize(int iItemTextSize) {
		this.iItemTextSize = iItemTextSize;
	}

	/**
	 * Set vertical margin in pixels
	 */
	public void setItemVerticalMargin(int margin) {
		iItemVerticalMargin = margin;
	}

	/**
	 * Set horizontal margin in pixels
	 */
	public void setItemHorizontalMargin(int margin) {
		iItemHorizontalMargin = margin;
	}

	private int getPopupContainerHeight() {
		// Unspecified measure specs give the container's natural size; meaningful only after
		// prepareToShow has built the rows.
		iPopupContainer.measure(0, 0);
		return iPopupContainer.getMeasuredHeight();
	}

	private int getPopupContainerWidth() {
		iPopupContainer.measure(0, 0);
		return iPopupContainer.getMeasuredWidth();
	}

	private ItemFrameLayout createItem(ItemData data) {
		ItemFrameLayout iFL = new ItemFrameLayout(iContext);
		iFL.setData(data);
		iFL.setPadding(iItemHorizontalPadding, iItemVerticalPadding, iItemHorizontalPadding, iItemVerticalPadding);
		FrameLayout.LayoutParams fLP = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		fLP.gravity = data.itemGravity;
		iFL.setLayoutParams(fLP);

		// The background shows the selected color while pressed or selected, and onTouch drives
		// the selected state.
		initItemBackgroundWithState(iFL);

		int imageW = 0;
		// Image-with-text items add an 18dp square image at the left, vertically centered.
		if (data.imageWithTextStyle) {
			imageW = Utils.getPixelsFromDps(iContext, ITEM_IMAGE_WIDTH_SIZE_IN_DP);
			int imageH = Utils.getPixelsFromDps(iContext, ITEM_IMAGE_HEIGHT_SIZE_IN_DP);
			ImageView iV = new ImageView(iContext);
			FrameLayout.LayoutParams imageFrameParams = new FrameLayout.LayoutParams(imageW, imageH);
			imageFrameParams.gravity = Gravity.CENTER_VERTICAL;
			iV.setLayoutParams(imageFrameParams);
			iV.setImageResource(data.imageResId);
			iFL.addView(iV);
		}

		TextView iTV = new TextView(iContext);
		LinearLayout.LayoutParams LP = new LinearLayout.LayoutParams(
				data.imageWithTextStyle ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		iTV.setLayoutParams(LP);
		iTV.setGravity(data.imageWithTextStyle ? Gravity.LEFT : Gravity.CENTER);
		// Image items indent the text past the image plus 8dp so both share the FrameLayout, e.g.
		// at density 2 that is 36 + 16 = 52px.
		iTV.setPadding(data.imageWithTextStyle ? imageW + Utils.getPixelsFromDps(iContext, 8) : 0, 0, 0, 0);
		iTV.setEllipsize(TextUtils.TruncateAt.END);
		// One line, ellipsized at the end, so long texts do not change the item height.
		iTV.setLines(1);
		iTV.setTypeface(FontUtils.getTypefaceRobotoRegular(iContext));
		iTV.setText(data.text);
		iTV.setTextColor(iItemTextColor);
		// Size is in dp units rather than sp, so the user's font scale does not apply.
		iTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, iItemTextSize);
		// The TextView takes no clicks or focus, so it does not consume touches meant for the
		// container's listener.
		iTV.setClickable(false);
		iTV.setFocusable(false);
		iFL.addView(iTV);
		return iFL;
	}

	private LinearLayout createRow(ArrayList<ItemFrameLayout> iItemsArray) {
		LinearLayout iRow = new LinearLayout(iContext);
		iRow.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		for (ItemFrameLayout i : iItemsArray) {
			iRow.addView(i);
		}
		return iRow;
	}

	@SuppressWarnings("deprecation")
	private void initItemBackgroundWithState(View v) {
		GradientDrawable roundShape = new GradientDrawable();
		roundShape.setShape(GradientDrawable.RECTANGLE);
		roundShape.setCornerRadius(iItemCornerRadius);
		roundShape.setColor(iItemSelectedBackgroundColor);
		StateListDrawable sLD = new StateListDrawable();

		// StateListDrawable uses the first matching state set, so the empty catch-all set must be
		// added last.
		sLD.addState(new int[] { android.R.attr.state_pressed }, roundShape);
		sLD.addState(new int[] { android.R.attr.state_selected }, roundShape);
		sLD.addState(new int[] {}, v.getResources().getDrawable(R.drawable.popup_menu_shape_item_normal));

		ViewUtils.setBackground(v, sLD);
	}

	private double getDistance(double x1, double x2, double y1, double y2) {
		return Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
	}

	/**
	 * Also clears item views and unregisters the keyboard-hidden receiver, so getComponentViews
	 * returns null until the next show.
	 */
	public void dismiss() {
		super.dismiss();
		iItemsArray.clear();
		iPopupContainer.removeAllViews();
		BroadcastUtils.unregisterLocal(iContext, onBackBroadcastReceiver);
	}

	@Override
	public boolean onTouch(View parent, MotionEvent event) {
		Log.d(TAG, "onTouch() in popup ---- x = " + event.getX() + " y = " + event.getY());

		// On lift, the first selected item is reported with its index in iItemsArray, deselected
		// and the popup dismissed; lifting outside every item changes nothing.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			for (ItemFrameLayout iFL : iItemsArray) {
				if (iFL.isSelected()) {
					if (iListener != null)
						iListener.onItemSelected(
								iFL,
								iFL.getaData(),
								iItemsArray.indexOf(iFL));
					iFL.setSelected(false);
					dismiss();
					return true;
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
			// Down and move rerun the hit test on every item so selection follows the finger;
			// coordinates are relative to the container.
			for (ItemFrameLayout iFL : iItemsArray) {
				iFL.initXY(parent);
				iFL.setSelected(iFL.isTouchOnView((int) event.getX(), (int) event.getY()));
			}
		}

		// The event is always consumed.
		return true;
	}

	class ItemFrameLayout extends FrameLayout {

		/**
		 * Item offset inside the container, computed by initXY; null until the first touch.
		 */
		private Float x = null;
		private Float y = null;
		private ItemData iData = null;

		public ItemFrameLayout(Context context) {
			super(context);
		}

		/**
		 * Sums getX and getY of each ancestor up to parent plus its own, giving the offset inside
		 * parent. It is cached once both are positive, so an item with a zero coordinate is
		 * recomputed on every touch.
		 */
		public void initXY(View parent) {
			if (x != null && y != null && x > 0 && y > 0)
				return;
			View p = (View) this.getParent();
			x = new Float(0);
			y = new Float(0);
			while (p != null && p != parent) {
				x = x + p.getX();
				y = y + p.getY();
				p = (View) p.getParent();
			}
			x += this.getX();
			y += this.getY();
		}

		public boolean isTouchOnView(int tX, int tY) {
			// Uses the cached offset with the current size; initXY must run first, since a null x
			// or y fails on unboxing.
			RectF r = new RectF(x, y, x + getWidth(), y + getHeight());
			return r.contains(tX, tY);
		}

		public float getXCor() {
			return x;
		}

		public float getYCor() {
			return y;
		}

		public ItemData getaData() {
			return iData;
		}

		public void setData(ItemData iData) {
			this.iData = iData;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Draws a strip iUnderlineHeight pixels tall along the bottom edge.
			if (iData.underlineStyle) {
				canvas.drawRect(0, getHeight() - iUnderlineHeight, getWidth(), getHeight(), iUnderlinePaint);
			}
		}
	}

	public interface GingerPopupMenuListener {

		public void onItemSelected(View view, ItemData data, int position);
	}

	/**
	 * Every element becomes its own row of one item, keeping the element as tag; an empty list
	 * gives no rows.
	 */
	private ArrayList<ArrayList<ItemData>> createMatrixFromFlatList(List list) {
		ArrayList<ArrayList<ItemData>> matrix = new ArrayList<ArrayList<ItemData>>();
		for (int i = 0; i < list.size(); i++) {
			ArrayList<ItemData> row = new ArrayList<ItemData>(list.size());
			matrix.add(row);
			ItemData itemData = new ItemData();
			itemData.text = list.get(i).toString();
			itemData.tag = list.get(i);
			row.add(itemData);
		}
		return matrix;
	}

	@Override
	public List<ViewRef> getComponentViews() {
		// Returns null rather than an empty list when no items are built, such as before show or
		// after dismiss.
		if (iItemsArray == null || iItemsArray.size() == 0)
			return null;
		List<ViewRef> result = new ArrayList<ViewRef>();
		for (ItemFrameLayout view : iItemsArray) {
			result.add(getViewRefFromWordView(view));
		}
		return result;

	}

	@Override
	public boolean isActive() {
		return isShowing();
	}

	private ViewRef getViewRefFromWordView(ItemFrameLayout view) {
		Rect br = ViewRef.getLocationOnScreenFromView(view);
		String text = view.iData.text;
		// Each ViewRef carries the item's screen rectangle and text; the remaining arguments are
		// fixed values.
		return new ViewRef(br, -1, text, 1, -1, -1, null);
	}

	BroadcastReceiver onBackBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// hide pop up
			if (isShowing())
				dismiss();
		}
	};

	private long iLastTimeActionDown = 0;

}
