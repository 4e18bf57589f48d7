/*
 * Adds a widget with the system widget picker, runs the chosen widget's configuration activity
 * when it declares one, and records the widget id through Pref. An id is allocated from the host
 * before the picker opens. The pick result goes to configureWidget, and the configuration result
 * goes to saveToPrefs. Any cancellation releases the id and closes the activity.
 */
package com.evvofen.writer.app.activities;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evvofen.writer.internal.controller.Pref;

import java.util.ArrayList;

public class WidgetConfigureActivity extends AppCompatActivity {
	

	AppWidgetManager mAppWidgetManager;
	AppWidgetHost mAppWidgetHost;
	/**
	 * The id allocated in selectWidget, used on cancel when the result carries no id. -1 means
	 * none.
	 */
	private int mPendingWidgetId = -1;

	/**
	 * The same host id as WidgetConfigureActivityJB, so both work with one widget host.
	 */
	private static final int APPWIDGET_HOST_ID = 2222;
	private static final int REQUEST_PICK_APPWIDGET = 1234; 
	private static final int REQUEST_CREATE_APPWIDGET = 1235;



	@Override       
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAppWidgetManager = AppWidgetManager.getInstance(this);       
		mAppWidgetHost = new AppWidgetHost(getApplicationContext(), APPWIDGET_HOST_ID);

		selectWidget();
	}; 

	void selectWidget() {
		// The id is allocated before the picker opens. The picker binds the chosen provider to it
		// and returns it in its result.
		int appWidgetId = this.mAppWidgetHost.allocateAppWidgetId();
		mPendingWidgetId = appWidgetId;
		Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
		pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Empty custom lists add no extra entries to the picker.
		ArrayList<AppWidgetProviderInfo> customInfo = new ArrayList<AppWidgetProviderInfo>();
		pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_INFO, customInfo);
		ArrayList<Bundle> customExtras = new ArrayList<Bundle>();
		pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_EXTRAS, customExtras);
		startActivityForResult(pickIntent, REQUEST_PICK_APPWIDGET);
	}

	/**
	 * Stores the id as a string. When the extras lack an id, "-1" is what gets stored.
	 */
	public void saveToPrefs(Intent data)
	{
		Bundle extras = data.getExtras();
		if (extras == null) return;
		int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		Pref.getPref().addWidgetId(getApplicationContext(),""+appWidgetId);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// child activity returned
		if( resultCode == RESULT_OK )
		{
			if (requestCode == REQUEST_PICK_APPWIDGET) {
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
			// Prefers the id from the result and falls back to the pending one. Deleting it frees
			// the host allocation for a widget that was never added.
			int id = data != null ? data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mPendingWidgetId) : mPendingWidgetId;
			if ( id != -1)
				this.mAppWidgetHost.deleteAppWidgetId(id);
			this.finish();
		}
	}


	private void configureWidget(Intent data) {
		Bundle extras = data.getExtras();
		int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
		// With a configuration component, saving waits for its REQUEST_CREATE_APPWIDGET result.
		// Without one, the id is saved at once.
		if (appWidgetInfo.configure != null) {
			Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
			intent.setComponent(appWidgetInfo.configure);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			startActivityForResult(intent, REQUEST_CREATE_APPWIDGET);
		} 

		else {
			saveToPrefs(data);
			finish();
		}
	}
}
