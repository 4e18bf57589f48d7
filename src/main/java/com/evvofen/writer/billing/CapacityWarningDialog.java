/*
 * Shows a warning dialog with Upgrade and Skip buttons, optionally above a full-screen translucent
 * dialog that dims the screen behind it, and reports how it ended to one OnFinishListener. show
 * stores the Params that the later steps read, builds the dimming dialog first when asked, then
 * shows the warning dialog through switchCurrDialog. A button press calls finish, which detaches
 * the dismiss listener, closes both dialogs and reports the reason. A dismiss by any other route
 * runs iOnDismissListener, which closes the dimming dialog and reports whatever reason is already
 * stored.
 */
package com.evvofen.writer.billing;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.IBinder;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.evvofen.writer.internal.R;
import com.evvofen.writer.internal.utils.FontUtils;
import com.evvofen.writer.internal.utils.StyledDialogBuilder;

public class CapacityWarningDialog {

	private static final int DIM_COLOR = 0x55000000;
	private static final int MIN_DIALOG_HEIGHT_DP = 180;

	private final Context iContext;
	private Dialog iCurrDialog;
	private Dialog iDimmedDialog;
	private Params iParams;
	/**
	 * One instance is reused for every report, so a reason or error set earlier stays in it until
	 * it is overwritten.
	 */
	private final FinishParams iFinishParmas = new FinishParams();
	private OnFinishListener iFinishListener;

	// region Listener

	private final DialogInterface.OnDismissListener iOnDismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			if (iDimmedDialog != null) {
				safeDismiss(iDimmedDialog);
				iDimmedDialog = null;
			}

			onFinish();
		}
	};

	// endregion

	// region Params & Interface - Begin

	public interface OnFinishListener {
		void onFinish(FinishParams finishParams);
	}

	public static class FinishParams {
		public enum Reason {
			Skip, Upgrade, Error
		}

		public Reason reason = Reason.Skip;
		public String error;

		@Override
		public String toString() {
			return "Reason=" + reason + ", error=" + error;
		}
	}

	/**
	 * Read by show, switchCurrDialog and createBuilder; windowToken goes to the builder and also
	 * becomes the dimming dialog's window token.
	 */
	public static class Params {
		public CharSequence dialogTitle;
		public CharSequence dialogMessage;
		public boolean forceDimmedBackground;
		public boolean reduceWindowPadding;
		public IBinder windowToken = null;
		public int dialogGravity = Gravity.CENTER;
		public Point dialogXY = new Point();
	}

	// endregion

	// region Init

	public CapacityWarningDialog(Context context) {
		iContext = context;
	}

	public void setOnFinishListener(OnFinishListener listener) {
		iFinishListener = listener;
	}

	// endregion

	// region API

	public void show(Params params) {
		iParams = params;

		// The dimming dialog is shown first, so the warning dialog opens above it.
		if (iParams.forceDimmedBackground) {
			setDimmedDialog(iParams.windowToken);
		}

		showWarningDialog();
	}

	// endregion

	// region Dialogs

	private void showWarningDialog() {
		StyledDialogBuilder builder = createBuilder();
		builder.setTitle(iParams.dialogTitle);
		builder.setMessage(iParams.dialogMessage);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish(FinishParams.Reason.Upgrade);
			}
		});
		builder.setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish(FinishParams.Reason.Skip);
			}
		});
		// The minimum height is 180 dp converted to pixels for the current display density.
		builder.setWindowMinHeight(getMinDialogPixels());

		final AlertDialog dialog = builder.create();
		// The buttons below are fetched only after switchCurrDialog has shown the dialog; before
		// that, getButton can return null, which is why both are checked.
		switchCurrDialog(dialog, "WarningDialog");

		{
			Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			Button cencelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

			if ((okButton != null) && (cencelButton != null)) {
				// Both buttons get the positive button's horizontal padding plus 5 dp on each
				// side.
				int padding = getPixelsFromDps(iContext, 5.0f);
				int L = okButton.getPaddingLeft() + padding;
				int R = okButton.getPaddingRight() + padding;

				okButton.setPadding(L, okButton.getPaddingTop(), R, okButton.getPaddingBottom());

				cencelButton.setPadding(L, cencelButton.getPaddingTop(), R, cencelButton.getPaddingBottom());

				okButton.setTypeface(FontUtils.getTypefaceRobotoRegular(iContext));
				cencelButton.setTypeface(FontUtils.getTypefaceRobotoRegular(iContext));
				cencelButton.setTextColor(0xFF777777);
			}
		}
	}

	// endregion

	// region Utils

	private void switchCurrDialog(Dialog dialog, String view) {
		// Visibility is read before the old dialog is closed; if one was showing, the replacement
		// opens with no window animation.
		boolean wasShowen = isShowen();

		closeCurrDialog();

		iCurrDialog = dialog;
		if (iCurrDialog == null) {
			return;
		}

		iCurrDialog.setCanceledOnTouchOutside(false);

		if (wasShowen) {
			iCurrDialog.getWindow().getAttributes().windowAnimations = 0;
		}

		Window window = iCurrDialog.getWindow();
		LayoutParams attributes = window.getAttributes();

		int paddingBottom = 0;
		if (iParams.reduceWindowPadding) {
			paddingBottom = window.getDecorView().getPaddingBottom();
		}

		// Assigning the field replaces any flags set on the window before.
		attributes.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_ALT_FOCUSABLE_IM;

		attributes.gravity = iParams.dialogGravity;
		if (iParams.dialogXY != null) {
			attributes.x = iParams.dialogXY.x;
			// With reduceWindowPadding set, the decor view's bottom padding is subtracted from y;
			// for example, y 300 with 24 px padding gives 276.
			attributes.y = iParams.dialogXY.y - paddingBottom;
		}

		window.setAttributes(attributes);

		// On failure, the error text is stored and Error is reported through finish before the
		// exception is rethrown to the caller of show.
		try {
			iCurrDialog.show();
		} catch (Throwable e) {
			iFinishParmas.error = "Failed to display the dialog. " + e.toString();
			finish(FinishParams.Reason.Error);

			throw e;
		}

		// The dismiss listener is attached only after a successful show.
		iCurrDialog.setOnDismissListener(iOnDismissListener);
	}

	private void setDimmedDialog(IBinder window) {
		// full-screen translucent dialog shown behind the warning dialog to dim the background
		Dialog dialog = new Dialog(iContext, android.R.style.Theme_Black_NoTitleBar);

		Window w = dialog.getWindow();
		w.setBackgroundDrawable(new ColorDrawable(DIM_COLOR));

		LayoutParams lp = w.getAttributes();
		// With a token, the dialog is typed as attached to that window; without one, the default
		// type of the theme's window stays.
		if (window != null) {
			lp.token = window;
			lp.type = LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		}
		// Not touchable, so touches go through to the windows below; dimAmount 0 leaves the
		// dimming to the background color alone.
		lp.flags = LayoutParams.FLAG_NOT_TOUCHABLE | LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_ALT_FOCUSABLE_IM;
		lp.dimAmount = 0.0f;
		w.setAttributes(lp);

		dialog.show();
		// The full-screen size is set after show, once the window has been added.
		w.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		iDimmedDialog = dialog;
	}

	private void closeCurrDialog() {
		if (iCurrDialog == null) {
			return;
		}

		// For the closing to be done by the caller of this function, we make sure to ignore any dissmiss callback
		iCurrDialog.setOnDismissListener(null);

		// now close the old dialog
		safeDismiss(iCurrDialog);
		iCurrDialog = null;
	}

	private boolean isShowen() {
		if ((iCurrDialog == null) || !iCurrDialog.isShowing()) {
			return false;
		}
		return true;
	}

	private int getMinDialogPixels() {
		return getPixelsFromDps(iContext, MIN_DIALOG_HEIGHT_DP);
	}

	/**
	 * Rounds to the nearest pixel; for example, 5 dp at density 2.75 is 13.75 px, which becomes
	 * 14.
	 */
	public static int getPixelsFromDps(Context context, float valueInDp) {

		Resources r = context.getResources();

		float px = r.getDisplayMetrics().density * valueInDp;

		return (int) (px + 0.5f);
	}

	// endregion

	// region Priv

	private boolean isShowing() {
		if (iCurrDialog == null) {
			return false;
		}
		else if (iCurrDialog.isShowing()) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * The reason is set before closing, so the listener receives it; closeCurrDialog clears the
	 * dismiss listener first, so the report is made once here and not again from
	 * iOnDismissListener.
	 */
	public void finish(FinishParams.Reason reason) {
		iFinishParmas.reason = reason;

		closeCurrDialog();

		if (iDimmedDialog != null) {
			safeDismiss(iDimmedDialog);
			iDimmedDialog = null;
		}

		onFinish();
	}

	private void onFinish() {
		if (iFinishListener != null) {
			iFinishListener.onFinish(iFinishParmas);
		}
	}

	/**
	 * Any exception from dismiss is caught and ignored, so the steps after it in finish and the
	 * dismiss listener still run.
	 */
	private void safeDismiss(Dialog dialog) {
		if (dialog == null) {
			return;
		}

		try {
			dialog.dismiss();
		} catch (Throwable e) {
			// ignore
		}
	}

	private StyledDialogBuilder createBuilder() {
		StyledDialogBuilder builder = new StyledDialogBuilder(iContext).setWindowToken(iParams.windowToken);

		return builder;
	}

	// endregion
}
