/*
 * Shows the personal dictionary as a web page: getFragment sets up AppController and AppLogic,
 * then builds a WebViewFragment for the URL in the launch intent's "url" extra. The screen name is
 * set on each resume, and a back event is sent both for the system back button and for the toolbar
 * home item.
 */
package com.evvofen.writer.app.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.evvofen.writer.R;
import com.evvofen.writer.analytics.GingerAnalytics;
import com.evvofen.writer.app.AppLogic;
import com.evvofen.writer.app.fragments.BaseFragment;
import com.evvofen.writer.app.fragments.WebViewFragment;
import com.evvofen.writer.internal.controller.AppController;

public class PersonalDictionaryActivity extends SingleFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
    protected BaseFragment getFragment()
    {
        // Runs each time the fragment is built and passes the fixed settings name "AndroidApp".
        AppController.init(getApplicationContext(), "AndroidApp");
        AppLogic.init(getApplicationContext());

        // Receives MainActivity.getInstance(), which is null when no MainActivity currently
        // exists.
        WebViewFragment wf = new WebViewFragment(MainActivity.getInstance());
        wf.setUrl(getIntent().getStringExtra("url"));
        return wf;
    }

    @Override
    protected void onResume() {
        super.onResume();
        GingerAnalytics.getInstance().setScreenName("/personaldictionary");
    }

    @Override
	protected String getTitleText()
	{
		return getString(R.string.menu_option_personal_dictionary);
	}
    @Override
    public void onBackPressed () {
        super.onBackPressed();
        GingerAnalytics.getInstance().sendEvent("personaldictionary", "back", "tap");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem ITEM) {
        int itemId = ITEM.getItemId();
        if (itemId == android.R.id.home)  {
            GingerAnalytics.getInstance().sendEvent("personaldictionary", "back", "tap");
        }
        return super.onOptionsItemSelected(ITEM);
    }


}
