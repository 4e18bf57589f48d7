/*
 * Shows every installed app-widget provider in a grid with its label and preview image, and
 * returns the tapped entry to the caller. The list is read once from AppWidgetManager in onCreate
 * and shared with WidgetListAdapter, so the position the adapter draws is the same position sent
 * back under "widgetId" with RESULT_OK.
 */
package com.evvofen.writer.app.activities;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evvofen.writer.R;
import com.evvofen.writer.internal.utils.Utils;

import java.util.List;

public class GingerWidgetPickerActivity extends AppCompatActivity {

    private GridView mGridView;
    private AppWidgetManager mAppWidgetManager;
    private List<AppWidgetProviderInfo> mWidgetList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ginger_widget_picker);

        mGridView = (GridView) findViewById(R.id.widget_list);
        mAppWidgetManager = AppWidgetManager.getInstance(this);
        mWidgetList = mAppWidgetManager.getInstalledProviders();
        mGridView.setAdapter(new WidgetListAdapter(this, mWidgetList));
        // One column on phones and two otherwise, as decided by Utils.isPhone.
        mGridView.setNumColumns(Utils.isPhone(this) ? 1 : 2);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent();
                // The extra holds the grid position, an index into mWidgetList, not an
                // AppWidgetManager widget id, so mapping it back needs the same provider list in
                // the same order.
                i.putExtra("widgetId", position);
                setResult(Activity.RESULT_OK, i);
                finish();
            }
        });
    }

    /**
     * Adapter that draws each provider from the list; getItem and getItemId return null and 0, so
     * items are told apart by position alone.
     */
    private static class WidgetListAdapter extends BaseAdapter {
        private final Context mContext;
        private final List<AppWidgetProviderInfo> mWidgetList;
        private final PackageManager mPackageManager;
        private final int previewSize;

        public WidgetListAdapter(Context context, List<AppWidgetProviderInfo> list) {
            mContext = context;
            mWidgetList = list;
            // Keep a pointer to our packagemanager so it is only retrieved once
            mPackageManager = context.getPackageManager();
            // Each preview is as tall as half the screen width, e.g. 540 pixels on a
            // 1080-pixel-wide display.
            previewSize = context.getResources().getDisplayMetrics().widthPixels / 2;
        }

        @Override
        public int getCount() {
            return mWidgetList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Drawable r = null;
            // Recycled rows are reused as they are and only a missing row is inflated; the label
            // and image are set below on every call, so no old content remains.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.widget_picker_item, null);
            }
            AppWidgetProviderInfo info = mWidgetList.get(position);
            ((TextView) convertView.findViewById(R.id.widget_text)).setText(info.label);
            try {
                // The drawable lives in the provider's own package, so it is loaded through that
                // app's resources; the preview image is preferred and the icon is used when
                // previewImage is 0.
                Resources appResources = mPackageManager.getResourcesForApplication(info.provider.getPackageName());
                r = appResources.getDrawable(info.previewImage != 0 ? info.previewImage : info.icon);
            }
            catch (Throwable e) {
                e.printStackTrace();
            }

            ImageView iconView = (ImageView) convertView.findViewById(R.id.widget_icon);
            iconView.setImageDrawable(r);
            iconView.getLayoutParams().height = previewSize;
            return convertView;
        }


    }
}
