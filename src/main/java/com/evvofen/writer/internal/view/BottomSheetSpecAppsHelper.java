/*
 * Shows a "Complete action using" chooser of AppItem rows, promoted ones first, and reports the
 * outcome to an AppChooserListener. Picking a row highlights it and swaps the buttons: installed
 * apps get the JUST ONCE and ALWAYS buttons, and others get the GET APP button. A button press
 * reports the selected app and closes the sheet, while any other dismissal after show is reported
 * as onCancel. The mIsCancelled flag ties show, onButtonClick and onDismiss together.
 */
package com.evvofen.writer.internal.view;

import android.content.Context;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvofen.writer.internal.R;
import com.evvofen.writer.internal.view.BottomSheetUniversal.BottomSheetAdapter;
import com.evvofen.writer.internal.view.ab.AppChooserListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BottomSheetSpecAppsHelper extends AbsBottomSheetHelper {
    private final ArrayList<AppItem> mApps;
    private final AppChooserListener mAppChooserListener;
    private boolean mIsCancelled;

    public BottomSheetSpecAppsHelper(Context context,
                                     ArrayList<AppItem> apps, AppChooserListener appChosenListener, IBinder extraTitle) {
        // The button texts map to indexes 0, 1 and 2, which onButtonClick switches on.
        super(context, "Complete action using", apps, "JUST ONCE", "ALWAYS",
                "GET APP");
        // Sorted after super, on the same list the adapter already holds, so rows appear in this
        // order; the sort is stable, so [A, B(promoted), C] becomes [B, A, C].
        Collections.sort(apps, new Comparator<AppItem>() {
            @Override
            public int compare(AppItem left, AppItem right) {
                return (left.mIsPromoted && !right.mIsPromoted) ? -1 : (!left.mIsPromoted && right.mIsPromoted) ? 1 : 0;
            }
        });

        this.mApps = apps;
        this.mAppChooserListener = appChosenListener;
        // Until a row is picked, buttons 0 and 1 are set up with false and button 2 is removed.
        getBottomSheet().setupButton(0, false);
        getBottomSheet().setupButton(1, false);
        getBottomSheet().removeButton(2);
        // A given token is applied to the window, together with flag 8.
        if (extraTitle != null) {
            Window window = getBottomSheet().getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.token = extraTitle;
            window.setAttributes(lp);
            window.addFlags(8);
        }
    }

    /**
     * The flag is set after showing, so any dismissal not preceded by a button press counts as a
     * cancel.
     */
    @Override
    public void show() {
        super.show();
        mIsCancelled = true;
    }

    @Override
    protected BottomSheetAdapter createAdapter(ArrayList<?> apps) {
        return new SpecialAppsAdapter((ArrayList<AppItem>) apps, getContext());
    }

    /**
     * With no selection (-1) or no listener, nothing is reported, yet the flag is still cleared
     * and the sheet closed. Button 0 reports a one-time choice, 1 an always choice, and 2 a
     * request to get the app.
     */
    @Override
    protected void onButtonClick(int idx) {
        int position = getAdapter().getSelectedItem();
        if (position != -1 && mAppChooserListener != null) {
            AppItem appItem = mApps.get(position);
            switch (idx) {
                case 0:
                    mAppChooserListener.appChosen(appItem.mAppName, appItem.mPackageName, false);
                    break;

                case 1:
                    mAppChooserListener.appChosen(appItem.mAppName, appItem.mPackageName, true);
                    break;

                case 2:
                    mAppChooserListener.onGetAppChosen(appItem.mAppName, appItem.mPackageName);
                    break;

                default:
                    break;
            }
        }
        mIsCancelled = false;
        dismiss();
    }

    /**
     * Stores the selection and redraws so the highlight moves; an uninstalled app shows only
     * button 2, and an installed one shows only buttons 0 and 1.
     */
    @Override
    protected void onItemClick(int position) {
        BottomSheetAdapter adapter = getAdapter();
        BottomSheetUniversal bottomSheet = getBottomSheet();

        adapter.setSelectedItem(position);
        adapter.notifyDataSetChanged();

        if (!mApps.get(position).mIsInstalled) {
            bottomSheet.setupButton(2, true);
            bottomSheet.removeButton(0);
            bottomSheet.removeButton(1);
        } else {
            bottomSheet.removeButton(2);
            bottomSheet.setupButton(0, true);
            bottomSheet.setupButton(1, true);
        }
    }

    /**
     * The app name and package stay null when nothing was selected.
     */
    @Override
    protected void onDismiss() {
        if (mIsCancelled) {
            int selectedApp = getAdapter().getSelectedItem();
            if (mAppChooserListener != null) {
                String appName = null;
                String pkgName = null;
                if (selectedApp != -1) {
                    AppItem appItem = mApps.get(selectedApp);
                    appName = appItem.mAppName;
                    pkgName = appItem.mPackageName;
                }
                mAppChooserListener.onCancel(appName, pkgName);
            }
        }
    }

    private class SpecialAppsAdapter extends BottomSheetAdapter {
        private final ArrayList<AppItem> mApps;
        private final LayoutInflater mInflator;
        private final Context mContext;

        public SpecialAppsAdapter(ArrayList<AppItem> apps, Context context) {
            super(context);
            this.mApps = apps;
            this.mContext = context;
            mInflator = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mApps.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = mInflator.inflate(R.layout.app_item_layout, null);
            }

            TextView nameLabel = (TextView) view.findViewById(R.id.title);
            ImageView appIcon = (ImageView) view.findViewById(R.id.icon);

            // The selected row gets a background different from the rest.
            if (isSelected(position)) {
                view.setBackgroundColor(0xffbebebe);
            } else {
                view.setBackgroundColor(0xfffafafa);
            }

            nameLabel.setText(mApps.get(position).mAppName);
            appIcon.setImageDrawable(mApps.get(position).mAppIcon);

            ImageView downloadIcon = (ImageView) view
                    .findViewById(R.id.download_play_icon);
            // The download icon shows only for apps that are not installed, and the certified
            // label only for certified ones.
            if (mApps.get(position).mIsInstalled) {
                downloadIcon.setVisibility(View.GONE);
            } else {
                downloadIcon.setVisibility(View.VISIBLE);
            }

            ImageView certifiedLabel = (ImageView) view
                    .findViewById(R.id.certified_label);
            if (mApps.get(position).mIsCertified) {
                certifiedLabel.setVisibility(View.VISIBLE);
            } else {
                certifiedLabel.setVisibility(View.GONE);
            }

            return view;
        }

        @Override
        public int getListHeight(DisplayMetrics displayMetrics) {
            // Rows are 48dp each, truncated before multiplying by the row count.
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    48, displayMetrics) * getCount();
        }

        /**
         * Two and a half rows, truncated after multiplying: at density 1.5, 72 * 2.5 = 180 pixels.
         */
        @Override
        public int getTwoItemsHeight(DisplayMetrics displayMetrics) {
            return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    48, displayMetrics) * 2.5f);
        }
    }
}
