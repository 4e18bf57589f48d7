/*
 * Builds and shows a yes/no AlertDialog about the app named by a package name, with that app's
 * label and icon when the package manager knows it. The positive button runs the copy-and-replace
 * handler. The negative button runs the copy-only handler, or is a plain Cancel when that handler
 * is null. When the package is this app itself, the label becomes a fixed phrase and the icon area
 * is hidden.
 */
package com.evvofen.writer.app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvofen.writer.R;
import com.evvofen.writer.internal.utils.ViewUtils;

public class CopyDialog {
	private final Context iContext;
	private       String  iPackageName;

	public CopyDialog(Context pContext, String packageName) {
		this.iContext = pContext;
		this.iPackageName = packageName;
	}

	public void showDialog(final Runnable aCopyAndReplaceHandler, final Runnable aCopyHandler) {
		// A null or empty package name falls back to a fixed package name, so the lookups below
		// get a non-empty string.
		if (iPackageName == null || iPackageName.isEmpty()) {
			iPackageName = "com.evvofen.writer";
		}

		// True when the target package is the running app, for example after the fallback above
		// when this app has that package name.
		boolean isOwnApp = iContext != null
				           && iContext.getPackageName() != null
				           && iPackageName != null
				           && iPackageName.equals(iContext.getPackageName());
		final PackageManager packageManager = iContext.getApplicationContext().getPackageManager();
		ApplicationInfo      ai;
		// An unknown package leaves ai null, so the dialog keeps the string-resource label and
		// shows no icon.
		try {
			ai = packageManager.getApplicationInfo(iPackageName, 0);
		} catch (final PackageManager.NameNotFoundException e) {
			ai = null;
		}
		String  applicationName = iContext.getString(R.string.copy_dialog_pervious_app_meassege);
		final Drawable applicationIcon = (ai != null) ? packageManager.getApplicationIcon(ai) : null;
		if (ai != null) {
			applicationName = (String) packageManager.getApplicationLabel(ai);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(iContext, AlertDialog.THEME_HOLO_LIGHT);
		final LayoutInflater flayoutInflater = LayoutInflater.from(iContext);
		View                 view            = flayoutInflater.inflate(R.layout.copy_dialog_layout, null);
		TextView             lblAppName      = (TextView) view.findViewById(R.id.lblAppName);
		TextView             lblMessage      = (TextView) view.findViewById(R.id.lblMessage);
		// For this app the label is replaced and the icon row removed from the layout, whatever
		// the lookup found.
		if (isOwnApp) {
			applicationName = "the editor";
			View layoutIcons = view.findViewById(R.id.layoutIcons);
			layoutIcons.setVisibility(View.GONE);
		}
		lblAppName.setText(applicationName + "?");
		final ImageView imagePreviousApp = (ImageView) view.findViewById(R.id.imagePreviousApp);
		if (applicationIcon != null) {
			ViewUtils.setBackground(imagePreviousApp, applicationIcon);
		}

		builder.setView(view);
		builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				aCopyAndReplaceHandler.run();
			}
		});
		// Without a copy-only handler the negative button only dismisses the dialog.
		if (aCopyHandler != null) {
			builder.setNegativeButton(R.string.btn_no_just_copy, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					aCopyHandler.run();
				}
			});
		} else {
			builder.setNegativeButton(android.R.string.cancel, null);
		}

		AlertDialog         dlg         = builder.create();

		// AlertDialog creates its buttons only when shown, so getButton is called after show, and
		// the null check covers a dialog without a positive button.
		dlg.show();
		Button btnYesReplace = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
		if (btnYesReplace != null) {
			btnYesReplace.setTextColor(iContext.getResources().getColor(R.color.lbl_yes_btn_color_copy_dialog));
		}
	}
}
