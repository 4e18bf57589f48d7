/*
 * Wraps a BottomSheetUniversal so that subclasses only supply a list adapter and react to events.
 * The constructor asks the subclass for an adapter, builds the sheet with the title, the three
 * button texts and that adapter, and forwards item clicks, button clicks and dismissal to the
 * abstract hooks. show and dismiss pass straight through to the sheet.
 */
package com.evvofen.writer.internal.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;

import com.evvofen.writer.internal.view.BottomSheetUniversal.BottomSheetAdapter;
import com.evvofen.writer.internal.view.BottomSheetUniversal.ButtonClickListener;
import com.evvofen.writer.internal.view.BottomSheetUniversal.ItemSelectedListener;

import java.util.ArrayList;

public abstract class AbsBottomSheetHelper {
	private final BottomSheetUniversal mSheet;
	private final BottomSheetAdapter mAdapter;
	private final ArrayList<?> mApps;
	private final Context mContext;

	public AbsBottomSheetHelper(Context context, String title,
			ArrayList<?> apps, String btnTxt1, String btnTxt2, String btnTxt3) {
		// The context is stored before createAdapter runs so that subclasses can call getContext
		// there; subclass fields are still unset at that point.
		this.mContext = context;
		this.mAdapter = createAdapter(apps);
		this.mApps = apps;

		// The sheet takes the adapter, so the adapter has to be created first.
		this.mSheet = new BottomSheetUniversal(context, title,
				new ItemSelectedListener() {

					@Override
					public void itemClick(int position) {
						AbsBottomSheetHelper.this.onItemClick(position);
					}
				}, btnTxt1, btnTxt2, btnTxt3, new ButtonClickListener() {

					@Override
					public void btnClick(int idx) {
						AbsBottomSheetHelper.this.onButtonClick(idx);
					}
				}, mAdapter);

		this.mSheet.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				AbsBottomSheetHelper.this.onDismiss();
			}
		});
	}

	protected BottomSheetAdapter getAdapter() {
		return mAdapter;
	}

	protected BottomSheetUniversal getBottomSheet() {
		return mSheet;
	}

	protected Context getContext() {
		return mContext;
	}

	public void show() {
		mSheet.show();
	}

	public void dismiss() {
		mSheet.dismiss();
	}

	/**
	 * 
	 * @param idx
	 *            - the button index
	 */
	protected abstract void onButtonClick(int idx);

	/**
	 * 
	 * @param position
	 *            - of the selected item in the adapter
	 */
	protected abstract void onItemClick(int position);

	/**
	 * Called from this class's constructor; the subclass casts the list to its own item type.
	 */
	protected abstract BottomSheetAdapter createAdapter(ArrayList<?> apps);

	protected abstract void onDismiss();
}
