/*
 * Shows a set of web pages, passed as URL and title arrays in the launching intent, as swipeable
 * pages, each in its own WebView, with a strip of page titles across the top. onCreate reads the
 * extras and returns early if there are no URLs. It then colors the action bar title and back
 * arrow by the tab style extra, attaches the adapter, and jumps to the page whose URL matches the
 * selected-url extra. The inner adapter builds one page per position and loads the URL at that
 * same index, so both arrays are read in parallel by position. Back presses step back through the
 * focused page's history before leaving.
 */
package com.evvofen.writer.app.activities;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.evvofen.writer.R;

public class InterestsWebViewActivity extends AppCompatActivity implements ActionBar.TabListener {

	private String[] iUrlArray;
	private String[] iTitleArray;
	ViewPager iViewPager;
	private ViewPagerAdapter iWebViewPagerAdapter;
	private final View iPage1View = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_interests_web_view);

		// setPagingData stores this array and calls finish() when it is null or empty, which is
		// what the isFinishing check below relies on.
		String[] urls = getIntent().getStringArrayExtra("interests-url-list");
		setPagingData(urls);
		// No pages to show; the activity is already finishing
		if (isFinishing()) {
			return;
		}
		String[] titles = getIntent().getStringArrayExtra("interests-title-list");

		this.iTitleArray = titles;

		String fixlyUrl = getIntent().getStringExtra("interests-selected-url");
		String labelText = getIntent().getStringExtra("interests-category-title");
		// Tab style: 1 = commerce, 2 = travel
		int tabStyle = getIntent().getIntExtra("interests-tab-style", 2);

		// Stays 0 for any tab style other than 1 or 2; a missing extra defaults to 2, giving the
		// travel color.
		int color = 0;
		if(tabStyle == 1) {
			color = getResources().getColor(R.color.interests_commerce_main);
		} else if(tabStyle == 2) {
			color = getResources().getColor(R.color.interests_travel_main);
		}
		Drawable backIcon = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
		// SRC_ATOP tints only the arrow's opaque pixels, keeping its shape in the chosen color.
		backIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

		ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.interests_card_bg_color)));
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setElevation(0);
		actionBar.setHomeAsUpIndicator(backIcon);
		// Html.fromHtml turns the font tag into styled text, so the title shares the back arrow's
		// color.
		String title = "<font color='" + color + "'>" + labelText + "</font>";
		actionBar.setTitle(Html.fromHtml(title));
		actionBar.show();

		iWebViewPagerAdapter = new InterestsWebViewActivity.ViewPagerAdapter();

		iViewPager = (ViewPager) findViewById(R.id.pager);
		// Keeping up to ten pages alive on each side of the current one lets WebViews hold their
		// loaded content and history while swiping, instead of reloading.
		iViewPager.setOffscreenPageLimit(10);
		PagerTabStrip strip = new PagerTabStrip(this);
		ViewPager.LayoutParams params = new ViewPager.LayoutParams();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.TOP;
		strip.setElevation(getResources().getDimension(R.dimen.action_bar_elevation));
		strip.setLayoutParams(params);
		strip.setTextColor(getResources().getColor(R.color.interests_tab_text_color));
		strip.setBackgroundColor(getResources().getColor(R.color.interests_card_bg_color));
		strip.setTabIndicatorColor(color);
		strip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

		// The strip is added to the pager as a child, and its TOP gravity places it above the
		// pages.
		iViewPager.addView(strip);
		iViewPager.setAdapter(iWebViewPagerAdapter);

		// The first URL equal to the selected one wins; if none matches, the pager stays on page
		// 0.
		if(fixlyUrl != null) {
			for(int i = 0; i < iUrlArray.length; i++) {
				if(iUrlArray[i].equals(fixlyUrl)) {
					iViewPager.setCurrentItem(i);
					break;
				}
			}
		}
	}

    @Override
    public void onBackPressed() {

        // Only the page holding focus is checked; with no focused page, the press goes to the
        // default back handling.
        View v = iViewPager.getFocusedChild();
        WebView webView = v != null ? (WebView) v.findViewById(R.id.webView) : null;
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

	@Override
	public void onTabReselected(ActionBar.Tab arg0, FragmentTransaction arg1) {

	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction arg1) {
		// Moves the pager to the page with the same index as the chosen action bar tab.
		int tabPosition = tab.getPosition();

		iViewPager.setCurrentItem(tabPosition);

	}

	@Override
	public void onTabUnselected(ActionBar.Tab arg0, FragmentTransaction arg1) {

	}

	private void setPagingData(String[] urlList) {
		if(urlList == null || urlList.length == 0) {
			Toast.makeText(InterestsWebViewActivity.this, "No content to show!", Toast.LENGTH_LONG).show();
			this.finish();
		}
		this.iUrlArray = urlList;
	}

	public class ViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// The title array sets the page count, and each position indexes both the title and
			// URL arrays.
			return iTitleArray.length;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as its key, so an identity comparison
			// is enough.
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent because the page is added to the pager explicitly below.
			final View page = inflater.inflate(R.layout.interests_web_view_layout, null);
			WebView webView = (WebView) page.findViewById(R.id.webView);

			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setPluginState(WebSettings.PluginState.ON);

			webView.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url){
					view.loadUrl(url);
					return false;
				}
			});
			webView.loadUrl(iUrlArray[position]);
			((ViewPager) container).addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removing the view lets the pager discard pages that fall outside the offscreen
			// limit.
			synchronized (InterestsWebViewActivity.this) {
				((ViewPager) container).removeView((View)object);
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return iTitleArray[position];
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow closes the activity instead of navigating within a page.
		case android.R.id.home:
			this.finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
