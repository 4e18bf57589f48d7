/*
 * Shows a SpellingBookFragment inside SingleFragmentActivity, with the title taken from a string
 * resource. getFragment runs during onCreate: it first initializes AppController and AppLogic with
 * the application context, then builds the fragment from MainActivity.getInstance() and the
 * Intent's url extra.
 */
package com.evvofen.writer.app.activities;

import com.evvofen.writer.R;
import com.evvofen.writer.app.AppLogic;
import com.evvofen.writer.app.fragments.BaseFragment;
import com.evvofen.writer.app.fragments.SpellingBookFragment;
import com.evvofen.writer.internal.controller.AppController;

public class SpellingBookActivity extends SingleFragmentActivity{

	@Override
	protected BaseFragment getFragment() {

		AppController.init(getApplicationContext(), "AndroidApp");
		AppLogic.init(getApplicationContext());

		String url = getIntent().getStringExtra("url");

		SpellingBookFragment fragment = new SpellingBookFragment(MainActivity.getInstance());
		fragment.setUrl(url);
		return fragment;
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.title_spelling_book);
	}
}
