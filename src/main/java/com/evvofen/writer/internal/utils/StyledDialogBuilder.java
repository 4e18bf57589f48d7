/*
 * Extends the AppCompat AlertDialog builder to replace the plain title with a custom-styled view
 * and to adjust the dialog window after creation. setTitle goes through setCustomTitle unless
 * useStyledTitle(false) was called. The two-argument constructor switches on a card layout with an
 * icon. The primary color, bold line and icon are read when setTitle runs, so they must be set
 * before it; the minimum height and window token are applied later, in create.
 */
package com.evvofen.writer.internal.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.evvofen.writer.internal.R;

public class StyledDialogBuilder extends AlertDialog.Builder {
	private final int iTitleTextColor;
	private int iPrimaryColor;
	/**
	 * Added as a bold second line under the title; it is read only inside setCustomTitle.
	 */
	private String titleToBeBold;


	private boolean iUseStyledTitle = true;
	/**
	 * Icon resource for the card-style title; with the two-argument constructor it must be set
	 * before setTitle.
	 */
	private int drawableRes;
	/**
	 * Null means create applies no minimum height.
	 */
	private Integer iMinHeight = null;
	/**
	 * When set, create attaches the dialog to the window that owns this token.
	 */
	private IBinder iWindowToken = null;
	private boolean isNewStyle = false;

	/**
	 * Uses the app's dialog style and a color resource for the title background, with white title
	 * text.
	 */
	public StyledDialogBuilder(Context context) {
		super(context, R.style.AppAlertDialogStyle);
		iPrimaryColor = context.getResources().getColor(R.color.ginger_sdk_text_ginger_blue);
		iTitleTextColor = Color.WHITE;
	}

	/**
	 * Marks the card style, which wraps the title in a rounded card with an icon beside it.
	 */
	public StyledDialogBuilder(Context context, int style) {
		super(context, style);
		isNewStyle = true;
		iPrimaryColor = context.getResources().getColor(R.color.ginger_blue_dark);
		iTitleTextColor = Color.WHITE;
	}


	public StyledDialogBuilder useStyledTitle(boolean useStyledTitle) {
		this.iUseStyledTitle = useStyledTitle;
		return this;
	}

	/**
	 * Change the primary color used for the styled title
	 */
	public StyledDialogBuilder setPrimaryColor(int primaryColor) {
		iPrimaryColor = primaryColor;
		return this;
	}

	public void setDrawableRes(int drawableRes) {
		this.drawableRes = drawableRes;
	}

	/**
	 * With styled titles on, an empty title is ignored instead of clearing the existing title.
	 */
	public StyledDialogBuilder setTitle(CharSequence title) {
		if (!iUseStyledTitle) {
			super.setTitle(title);
			return this;
		}
		setCustomTitle(title);
		return this;
	}

	public StyledDialogBuilder setTitle(int titleId) {
		if (!iUseStyledTitle) {
			super.setTitle(titleId);
			return this;
		}
		// The resource is resolved to a string first because setCustomTitle builds its HTML from
		// the text.
		final String title = getContext().getString(titleId);
		setCustomTitle(title);
		return this;
	}

	public StyledDialogBuilder setWindowMinHeight(int minHeight) {
		iMinHeight = minHeight;
		return this;
	}

	public StyledDialogBuilder setWindowToken(IBinder token) {
		iWindowToken = token;
		return this;
	}

	public void setTitleToBeBold(String titleToBeBold) {
		this.titleToBeBold = titleToBeBold;
	}

	public AlertDialog create() {
		AlertDialog d = super.create();
		if (iMinHeight != null) {
			// The window only exists after super.create, so the minimum height is set on its
			// content view here.
			Window w = d.getWindow();
			w.findViewById(android.R.id.content).setMinimumHeight(iMinHeight);
		}
		if (iWindowToken != null) {
			Window window = d.getWindow();
			WindowManager.LayoutParams lp = d.getWindow().getAttributes();
			// The attached-dialog window type together with the token ties the dialog to the
			// window that owns that token.
			lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
			lp.token = iWindowToken;
			window.setAttributes(lp);
		}
		return d;
	}

	private void setCustomTitle(CharSequence title) {
		// Empty or null titles leave the title untouched.
		if (TextUtils.isEmpty(title))
			return;
		final TextView newTitleView = new TextView(getContext());
		String titleHtml = title.toString();
		if (titleToBeBold != null) {
			titleHtml += "<br><b>" + titleToBeBold + "</b>";
		}
		// The title is parsed as HTML, so markup in the title or titleToBeBold is interpreted; for
		// example, title "Save" with bold "Draft" renders "Save" with a bold "Draft" on the next
		// line.
		newTitleView.setText(Html.fromHtml(titleHtml));
		newTitleView.setTextColor(iTitleTextColor);
		// The dimension is already in pixels, hence COMPLEX_UNIT_PX.
		newTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen
				.styled_dialog_title_size));
		newTitleView.setTypeface(FontUtils.getTypefaceRobotoLight(getContext()));
		newTitleView.setBackgroundColor(iPrimaryColor);

		// Converts these padding values from dp to pixels for the device density.
		final int paddingLeftRight = getPixelsFromDps(getContext(), 24);
		final int paddingTop = getPixelsFromDps(getContext(), 12);
		final int innerCardPaddingStart = getPixelsFromDps(getContext(), 10);
		final int innerCardPaddingEnd = getPixelsFromDps(getContext(), 12);

		if (isNewStyle) {
			// The card style overrides the text size set above and right-aligns the text beside
			// the icon.
			newTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen
					.rephrasePurchaseTextSize));
			newTitleView.setGravity(Gravity.END);
			ImageView imageView = new ImageView(getContext());
			imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), drawableRes));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			LinearLayout layout = new LinearLayout(getContext());
			CardView card = new CardView(getContext());

			// The corner radius is given in raw pixels, not dp.
			card.setRadius(25);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Gives the card a 10 dp margin on the left and right inside the outer layout.
			lp.setMargins(getPixelsFromDps(getContext(), 10), 0, getPixelsFromDps(getContext(), 10), 0);
			LinearLayout inLayout = new LinearLayout(getContext());
			inLayout.setPadding(innerCardPaddingStart, innerCardPaddingStart, innerCardPaddingEnd,
					innerCardPaddingStart);
			inLayout.setBackgroundColor(iPrimaryColor);
			inLayout.setOrientation(LinearLayout.HORIZONTAL);
			inLayout.setGravity(Gravity.CENTER);
			inLayout.addView(imageView);
			inLayout.addView(newTitleView);
			card.addView(inLayout);
			layout.addView(card, lp);

			// Passes the whole card layout to the dialog as its custom title view.
			setCustomTitle(layout);
		}
		else {
			// The top padding is three times the 12 dp value, which is 36 dp.
			newTitleView.setPadding(paddingLeftRight, paddingTop * 3, paddingLeftRight, paddingTop);
			setCustomTitle(newTitleView);
		}
	}

	public static int getPixelsFromDps(Context context, float dps) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adds 0.5 and truncates to round to the nearest pixel: 10 dp at density 2.625 is 26.25,
		// plus 0.5 is 26.75, which becomes 26.
		int pixels = (int) (dps * scale + 0.5f);
		return pixels;
	}
}
