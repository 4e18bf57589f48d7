/*
 * Hosts a single BaseFragment, which subclasses supply through getFragment(), in a FrameLayout
 * built in code under a white-titled action bar. onCreate creates the frame, configures the bar,
 * then places the fragment with a replace transaction. Back presses, activity results and saved
 * state are routed to the fragment when one exists. A lazily created static CallbackManager,
 * shared by all instances, also receives each activity result.
 */
package com.evvofen.writer.app.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.CallbackManager;
import com.evvofen.writer.R;
import com.evvofen.writer.app.fragments.BaseFragment;
import com.evvofen.writer.app.ui.GingerBaseActivity;

public class SingleFragmentActivity extends GingerBaseActivity {

	private static CallbackManager facebookCallback;

	/**
	 * Fixed id given to the code-built frame so the fragment transaction can target it.
	 */
	private final static int CONTENT_VIEW_ID = 10101010;
	protected BaseFragment iFragment;
	protected String getTitleText(){return "Title";}

    /**
     * Creates the CallbackManager on first use and reuses it across all instances after that.
     */
    public static CallbackManager getFacebookCallback(){
        if (facebookCallback == null) {
            facebookCallback = CallbackManager.Factory.create();
        }
        return facebookCallback;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout frame = new FrameLayout(this);
		frame.setId(CONTENT_VIEW_ID);
		setContentView(frame, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		addActionBar();
		
		FragmentManager manager = getSupportFragmentManager();

		FragmentTransaction transaction = manager.beginTransaction();

		iFragment = getFragment();
		// A null fragment, which the default getFragment returns, leaves the frame empty.
		if (iFragment != null) {
			// Gives the fragment this activity as its context only when it has no main activity
			// yet.
			if (iFragment.getMainActivity() == null) {
				iFragment.setContext(this);
			}
			// Saved state reaches the fragment before the transaction, so a recreated activity
			// rebuilds it from the bundle.
			if (null != savedInstanceState) {
				iFragment.restoreInstanceStateForFragment(savedInstanceState);
			}
			transaction.replace(CONTENT_VIEW_ID, iFragment);
			transaction.commit();
		}

	}

	public void onBackPressed() {
		// The fragment is asked first: returning true consumes the back press, otherwise default
		// back handling runs.
		if (iFragment != null && iFragment.onBackPressed()) {
			return;
		}
		super.onBackPressed();
	}

	protected BaseFragment getFragment() {
		return null;
	}

	public BaseFragment getActiveFragment() {
		return iFragment;
	}

	private void addActionBar() {
		ActionBar aActionBar = getSupportActionBar();
		// Relies on the theme providing a support action bar, since the result is used without a
		// null check.
		aActionBar.setDisplayHomeAsUpEnabled(true);
		aActionBar.setHomeButtonEnabled(true);
		aActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary_color)));

        overrideHomeButton(aActionBar);

        aActionBar.setDisplayUseLogoEnabled(false);
		aActionBar.setDisplayShowCustomEnabled(false);
		aActionBar.setDisplayShowTitleEnabled(true);

		// The title is wrapped in an HTML font tag so it renders white; with the default
		// getTitleText the bar reads Title.
		aActionBar.setTitle(Html.fromHtml("<font color='#ffffff'>" + getTitleText()
				+ "</font>"));

        aActionBar.show();
	}

	/**
	 * Empty hook called from addActionBar after the background is set, so subclasses can customize
	 * the home button.
	 */
	public void overrideHomeButton(ActionBar aActionBar) {

	}
	
	private void showTitleText(ActionBar aActionBar, String aStringResourceId) {
		aActionBar.setDisplayShowTitleEnabled(true);
		aActionBar.setTitle(Html.fromHtml("<font color='#ffffff'>" + aStringResourceId
				+ "</font>"));
		aActionBar.setDisplayShowCustomEnabled(true);
		aActionBar.setIcon(android.R.color.transparent);
		aActionBar.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Home finishes the activity rather than navigating to a parent.
		case android.R.id.home:
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (iFragment != null) {
			iFragment.onActivityResult(requestCode,resultCode,data);
		}

        // Runs after the fragment's handler, so the shared Facebook callback sees every result
        // too.
        getFacebookCallback().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		if(null != iFragment)
		{
			// The fragment writes its state into the same bundle that onCreate later passes to
			// restoreInstanceStateForFragment.
			iFragment.onSaveInstanceStateForFragment(outState);
		}
		
	}
	

	@Override
	protected void onResume() {
		super.onResume();

    }

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}

}
