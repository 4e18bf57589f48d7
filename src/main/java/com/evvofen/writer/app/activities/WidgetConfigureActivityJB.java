/*
 * Adds a widget through the app's own picker, started with the
 * "com.evvofen.android.keyboard.PICK_WIDGET" action, whose "widgetId" result is used as an index
 * into the installed-provider list. The chosen provider is bound to a newly allocated host id,
 * either directly when allowed or after the user confirms the system bind request. Then the
 * widget's configuration activity runs when it has one, and the id is saved through Pref. Any
 * cancellation releases the id when one exists and closes the activity.
 */
package com.evvofen.writer.app.activities;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evvofen.writer.internal.controller.Pref;

import java.util.List;

public class WidgetConfigureActivityJB extends AppCompatActivity {
	private AppWidgetManager mAppWidgetManager;
	private AppWidgetHost mAppWidgetHost;
	/**
	 * Fetched in onCreate. The picker's "widgetId" extra indexes into this list.
	 */
	private List<AppWidgetProviderInfo> mWidgetList;

	/**
	 * Set in selectWidget. configureWidget uses it after a direct bind, and it is the cancel
	 * fallback after a pick.
	 */
	private int mAllocatedId;
	private static final int APPWIDGET_HOST_ID = 2222;
	private static final int REQUEST_PICK_APPWIDGET = 1234;
	private static final int REQUEST_CREATE_APPWIDGET = 1235;
	private static final int REQUEST_BIND_APPWIDGET = 1236;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAppWidgetManager = AppWidgetManager.getInstance(this);
		mWidgetList = mAppWidgetManager.getInstalledProviders();
		mAppWidgetHost = new AppWidgetHost(this,APPWIDGET_HOST_ID);
		Intent i = new Intent("com.evvofen.android.keyboard.PICK_WIDGET");
		startActivityForResult(i, REQUEST_PICK_APPWIDGET);

	};

	/**
	 * The parameter is a position in mWidgetList, not a widget id.
	 */
	private void selectWidget(int id) {
		mAllocatedId = mAppWidgetHost.allocateAppWidgetId();
		AppWidgetProviderInfo appWidgetInfo = mWidgetList.get(id);

		// When binding is already allowed, configuration continues directly with the allocated id.
		if (mAppWidgetManager.bindAppWidgetIdIfAllowed(mAllocatedId,appWidgetInfo.provider))
		{
			configureWidget(null);
		}

		else
		{
			// Binding needs user permission here, so the system bind request runs and its result
			// returns as REQUEST_BIND_APPWIDGET.
			Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAllocatedId);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, appWidgetInfo.provider);
			startActivityForResult(intent, REQUEST_BIND_APPWIDGET);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// child activity returned
		if( resultCode == RESULT_OK )
		{
			if (requestCode == REQUEST_PICK_APPWIDGET) {
				selectWidget(data.getIntExtra("widgetId",-1));
			}
			else if(requestCode == REQUEST_BIND_APPWIDGET){
				configureWidget(data);
			}
			else if (requestCode == REQUEST_CREATE_APPWIDGET)
			{
				saveToPrefs(data);
				finish();
			}
		}
		else if (resultCode == RESULT_CANCELED)
		{
			// Releases the allocated id, from the cancelled result or, once a widget was picked,
			// the one allocated here. The activity closes either way.
			int id = data != null ? data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) : -1;
			// A cancel from the picker itself comes before any allocation, so mAllocatedId, still
			// 0, must not be deleted then.
			if (id == -1 && requestCode != REQUEST_PICK_APPWIDGET)
				id = mAllocatedId;
			if ( id != -1)
				this.mAppWidgetHost.deleteAppWidgetId(id);
			this.finish();
		}
	}

	/**
	 * data is null after a direct bind, so the allocated id is used. Otherwise the id comes from
	 * the "appWidgetId" key, the value of AppWidgetManager.EXTRA_APPWIDGET_ID.
	 */
	private void configureWidget(Intent data) {
		int appWidgetId;
		if(data != null && data.getExtras() != null)
			appWidgetId = data.getExtras().getInt("appWidgetId", -1);
		else
			appWidgetId = mAllocatedId;

		AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);

		if (appWidgetInfo.configure != null) {
			Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
			intent.setComponent(appWidgetInfo.configure);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			startActivityForResult(intent, REQUEST_CREATE_APPWIDGET);
		}

		else
		{
			// Without a configuration activity the id is stored at once, the same way saveToPrefs
			// would store it.
			Pref.getPref().addWidgetId(this.getApplicationContext(),""+appWidgetId);
			finish();
		}
	}

	/**
	 * Reached after the configuration activity succeeds. When the extras lack an id, "-1" is
	 * stored.
	 */
	public void saveToPrefs(Intent data)
	{
		Bundle extras = data.getExtras();
		if (extras == null) return;
		int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		Pref.getPref().addWidgetId(this.getApplicationContext(),""+appWidgetId);
	}
}
