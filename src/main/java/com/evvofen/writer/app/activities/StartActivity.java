/*
 * Launch entry point. On create it sends an AppLaunch analytics event labelled Launcher or
 * NotLauncher and a BI launch event. It then opens MainActivity, passes the
 * opened-from-upgrade-popup flag through (false when absent), and finishes itself.
 */
package com.evvofen.writer.app.activities;

import android.content.Intent;
import android.os.Bundle;

import com.evvofen.writer.app.ui.GingerBaseActivity;
import com.evvofen.writer.bi.BIEvents;
import com.evvofen.writer.internal.controller.Pref;

public class StartActivity extends GingerBaseActivity {

	@SuppressWarnings("unused")
    private static final String TAG = StartActivity.class.getSimpleName();
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        
        this.iGA.sendEvent(
        		Pref.getPref().getCurrentPresenceMainTrackCategory(), 
        		"AppLaunch", isLaunchedFromLauncher() ? "Launcher" : "NotLauncher", null);
		

        BIEvents.appLaunchEvent(this, "NotDefined");
        
		boolean fOpenedFromUpgradePopup = getIntent().getBooleanExtra("opened-from-upgrade-popup", false);

		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("opened-from-upgrade-popup", fOpenedFromUpgradePopup);
		startActivity(intent);
		
		finish();
	}
}
