/*
 * Shows a "Share via" bottom sheet that lists share targets and reports the user's pick to a
 * ShareViaAppChosenListener. Each row is an AppShareItem holding either a resolved activity or an
 * email or Facebook tag, and the inner adapter turns it into a label and an icon. Tapping a row
 * reports its index through appSelected and closes the sheet, after which the dismissal hook
 * reports the adapter's selection through dismissed. When a window token is given, the sheet is
 * bound to that token and rows get their own click handling.
 */
package com.evvofen.writer.internal.view;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvofen.writer.internal.R;
import com.evvofen.writer.internal.view.BottomSheetUniversal.BottomSheetAdapter;

import java.util.ArrayList;

public class BottomSheetShareHelper extends AbsBottomSheetHelper {
    public static final String EMAIL_TAG = "email";
    public static final String FACEBOOK_TAG = "facebook";
    private final ShareViaAppChosenListener mShareViaAppChosenListener;
    private boolean mFromKeyBoard;

    /**
     * A non-null extraTitle is used as the window token and window flag 8 is added; mFromKeyBoard
     * then turns on per-row click wiring in getView.
     */
    public BottomSheetShareHelper(Context context, ArrayList<AppShareItem> apps, ShareViaAppChosenListener appChosenListener, IBinder extraTitle) {
        super(context, "Share via", apps, null, null, null);
        this.mShareViaAppChosenListener = appChosenListener;
        getBottomSheet().setupButton(0, false);

        mFromKeyBoard = false;
        if (extraTitle != null) {
            mFromKeyBoard = true;
            Window window = getBottomSheet().getWindow();
            WindowManager.LayoutParams wl = window.getAttributes();
            wl.token = extraTitle;
            window.setAttributes(wl);
            window.addFlags(8);
        }
    }

    /**
     * Runs inside the super constructor, before this class's fields are assigned; the unchecked
     * cast holds because the constructor accepts only AppShareItem lists.
     */
    @Override
    protected BottomSheetAdapter createAdapter(ArrayList<?> apps) {
        return new ShareViaAppAdapter((ArrayList<AppShareItem>) apps, getContext());
    }

    @Override
    protected void onButtonClick(int idx) {
        // Do nothing
    }

    /**
     * A position of -1 is not reported, but the sheet is still dismissed.
     */
    @Override
    protected void onItemClick(int position) {
        if (position != -1 && mShareViaAppChosenListener != null) {
            mShareViaAppChosenListener.appSelected(position);
        }
        dismiss();
    }

    /**
     * cancelOnConflict is always false here, and the index is whatever the adapter holds as
     * selected.
     */
    @Override
    protected void onDismiss() {
        if (mShareViaAppChosenListener != null) {
            mShareViaAppChosenListener.dismissed(getAdapter().getSelectedItem(), false);
        }
    }

    /**
     * A row is either a resolved share activity in mInfo or, when mInfo is null, a tag equal to
     * EMAIL_TAG or FACEBOOK_TAG.
     */
    public static class AppShareItem {
        public String mTag;
        public ResolveInfo mInfo;

        public AppShareItem(String tag, ResolveInfo resolved) {
            this.mTag = tag;
            this.mInfo = resolved;
        }
    }

    private class ShareViaAppAdapter extends BottomSheetAdapter {
        private final ArrayList<AppShareItem> mApps;
        private final LayoutInflater mInflator;
        private final PackageManager mPackageManager;
        private final Context mContext;

        public ShareViaAppAdapter(ArrayList<AppShareItem> apps, Context context) {
            super(context);
            this.mApps = apps;
            this.mContext = context;
            mInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mPackageManager = context.getPackageManager();
        }

        @Override
        public int getCount() {
            return mApps.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = mInflator.inflate(R.layout.app_item_share_layout, null);
            }

            TextView nameLabel = (TextView) view.findViewById(R.id.title);
            ImageView appIcon = (ImageView) view.findViewById(R.id.icon);
            AppShareItem appItem = mApps.get(position);
            ResolveInfo info = appItem.mInfo;
            if (info != null) {
                ActivityInfo activity = info.activityInfo;

                ApplicationInfo ai;
                // The label comes from the resolved activity and the icon from its application; if
                // the package is not found, the stack trace is printed and the row is left
                // unfilled.
                try {
                    ai = mPackageManager.getApplicationInfo(activity.packageName, 0);

                    CharSequence appName = info.loadLabel(mContext.getPackageManager());
                    Drawable icon = mPackageManager.getApplicationIcon(ai);

                    nameLabel.setText(appName);
                    appIcon.setImageDrawable(icon);

                } catch (NameNotFoundException e) {
                    e.printStackTrace();
                }

            } else if (appItem.mTag != null && appItem.mTag.equals(EMAIL_TAG)) {
                nameLabel.setText(mContext.getResources().getString(R.string.lbl_share_email_apps));
                appIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.email_icon));
            } else if (appItem.mTag != null && appItem.mTag.equals(FACEBOOK_TAG)) {
                nameLabel.setText("Facebook");
                appIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.fb_icon_for_dialog));
            }
            // Each row's click area stores its position as a tag and uses the base adapter's
            // mViewsClickListener.
            if (mFromKeyBoard) {
				view.setBackgroundResource(R.drawable.app_select_buttons_background_color);
				LinearLayout l1 = (LinearLayout) view.findViewById(R.id.container_click);
				l1.setTag(Integer.valueOf(position));
				l1.setOnClickListener(mViewsClickListener);
			}

            return view;
        }

        @Override
        public int getListHeight(DisplayMetrics displayMetrics) {
            // Each row is 48dp, truncated to whole pixels before multiplying: at density 1.5 with
            // 4 rows, 72px * 4 = 288.
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, displayMetrics) * getCount();
        }

        @Override
        public int getTwoItemsHeight(DisplayMetrics displayMetrics) {
            // Two rows of 48dp; at density 2.0 this is 96 * 2 = 192 pixels.
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, displayMetrics) * 2;
        }
    }

    public interface ShareViaAppChosenListener {
        /**
         * @param idx Index of the selected item in the list. If there was no selection idx will be equal to -1
         */
        void appSelected(int idx);

        /**
         * @param idx              Index of the selected item in the list. If there was no selection idx will be equal to -1
         * @param cancelOnConflict true if the action was canceled in addition to the dismiss event
         */
        void dismissed(int idx, boolean cancelOnConflict);
    }
}
