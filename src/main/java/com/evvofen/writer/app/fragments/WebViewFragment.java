/*
 * Shows a web page in a WebView and turns taps on special links in that page into native favorite
 * and share actions. The page in iUrl loads once both a URL has been set and the view exists, so
 * whichever of setUrl and onViewCreated runs second starts the load. WebViewEx records the title
 * of phrase content pages. On the all-phrases page it injects a script that sends the page markup
 * back through MyJavaScriptInterface into iPhrasesHTML. Navigations to favorite or share trigger
 * URLs are consumed and served from that recorded state.
 */
package com.evvofen.writer.app.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evvofen.writer.R;
import com.evvofen.writer.analytics.GingerAnalytics;
import com.evvofen.writer.app.AppLogic;
import com.evvofen.writer.app.activities.MainActivity;
import com.evvofen.writer.bi.BI;
import com.evvofen.writer.internal.controller.AppController;
import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.internal.utils.HTMLUtils;
import com.evvofen.writer.internal.utils.NetworkUtils;
import com.evvofen.writer.internal.utils.ToastCentered;
import com.evvofen.writer.internal.utils.ViewUtils;
import com.evvofen.writer.internal.view.FBGingerOpenGraphObject;

public class WebViewFragment extends BaseFragment {

	private static final String TAG = WebViewFragment.class.getSimpleName();

	private WebView iWebView;
	/**
	 * iPhrasesHTML stays null until the all-phrases page has finished loading and its injected
	 * script has called processHTML.
	 */
	private String iUrl, iPhrasesHTML;

	/**
	 * Fixed values passed to every FBGingerOpenGraphObject built by the share handlers.
	 */
	public final String FB_OPEN_GRAPH_ACTION = "learn";
	public final String FB_OPEN_GRAPH_OBJECT = "phrase";
	public final String FB_OPEN_GRAPH_DESCRIPTION = "My Phrase of the Day";

	/**
	 * Registered as window.HTMLOUT in loadUrl; JavaScript interface methods run on a WebView
	 * background thread, not the UI thread.
	 */
	class MyJavaScriptInterface {
		@JavascriptInterface
		public void processHTML(String html) {
			iPhrasesHTML = html;
		}
	}

	public WebViewFragment(MainActivity activity) {
		super(activity);
	}

	/**
	 * If the view is not inflated yet, loadUrl returns early and onViewCreated performs the load
	 * later.
	 */
	public void setUrl(String url) {
		iUrl = url;
		loadUrl();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// A reused view is returned as is, so inflation, tablet margins and screen-name tracking
		// run only for a fresh view.
		View contentView = reuseContentView();
		if (contentView != null) {
			return contentView;
		} else {
			iContentView = inflater.inflate(R.layout.fragment_webview, container, false);

			// margins for tablets
			final RelativeLayout parent = (RelativeLayout) findViewById(R.id.parent);
			if (parent != null && AppController.getInstance().isTablet()) {
				ViewUtils.setRelativeLayoutMargin(parent, 0, -1, 0, -1);
			}
			// end - margins for tablets
			
			if(isOnPhraseOfTheDayScreen())
				GingerAnalytics.getInstance().setScreenName("/phraseoftheday");

			return iContentView;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Covers the case where setUrl was called before the view existed.
		loadUrl();
	}

	@SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
	private void loadUrl() {
		// Without a view, a URL and an attached activity there is nothing to load into, so the
		// call does nothing.
		if (iContentView == null || iUrl == null || getActivity() == null)
			return;

		// The WebView is configured only on the first load; later loads reuse it and just clear
		// the old page.
		if (iWebView == null) {
			iWebView = (WebView) findViewById(R.id.webView);

			iWebView.getSettings().setJavaScriptEnabled(true);
			iWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
			// The name must match window.HTMLOUT in the script injected by onPageFinished.
			iWebView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
			iWebView.setHorizontalScrollBarEnabled(false);
			iWebView.setWebViewClient(new WebViewEx());

			// Cancels horizontal scrolling only in WebView
			iWebView.setOnTouchListener(new View.OnTouchListener() {
				// X position of the last ACTION_DOWN, used to pin later events of the same
				// gesture.
				private float m_downX;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							m_downX = event.getX();
							break;

						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_MOVE:
							// Drags keep their vertical movement but lose the horizontal one; a
							// down at x=120 followed by a move to x=300 is delivered as x=120.
							// Returning false still hands the altered event to the WebView.
							event.setLocation(m_downX, event.getY());

							if (!v.hasFocus()) {
								v.requestFocus();
							}

							break;
					}
					return false; // allow WebView to handle horizontal and vertical scrolls
				}
			});
		} else {
			iWebView.clearView();
			iWebView.loadUrl("about:blank");
		}
		iWebView.requestFocus(View.FOCUS_DOWN);

		// When offline only a toast is shown, so a reused WebView stays on the blank page.
		if (!NetworkUtils.isOnline(iContext)) {
			ToastCentered.makeText(getActivity(),
					getActivity().getString(R.string.toast_no_internet_connection), Toast.LENGTH_SHORT).show();
		} else {
			iWebView.loadUrl(iUrl);
		}
	}

	/**
	 * These markers and page paths are matched anywhere in the URL by substring.
	 */
	private boolean isShareLink(String url) {
		return url.contains("mobileVersionShareTrigger");
	}

	private boolean isFavLink(String url) {
		return url.contains("mobileVersionAddToFavoriteTrigger");
	}

	private boolean isPhraseContentPage(String url) {
		return url.contains("www.phrasesite.example/content/phrases");
	}

	private boolean isAllPhrasesPage(String url) {
		return url.contains("www.phrasesite.example/content/phrase-of-the-day");
	}

	/**
	 * BI failures are logged and swallowed so navigation is never interrupted.
	 */
	private void trackBI_EnterPhraseOfTheDay(){
		try{
			BI.getInstance().sendEvent("EnterPhraseOfTheDay", "1.0", null);
		}catch (Throwable t){
			Log.e(TAG, "Unable to generate BI event for EnterPhraseOfTheDay !", t);
		}
	}

	/**
	 * Finds what at or after fromIndex and returns the text up to the next double quote. With what
	 * = data-title=" and a where containing data-title="Break a leg", it returns Break a leg.
	 * Returns "" when what is absent, and a negative fromIndex searches from the start.
	 */
	private String getDataFromLink(String what, String where, int fromIndex) {
		int tempIndex, betweenQuotes;
		String tempString = "";

		tempIndex = where.indexOf(what, fromIndex);
		if (tempIndex == -1)
			return tempString;

		betweenQuotes = tempIndex + what.length();
		tempIndex = where.indexOf('\"', betweenQuotes);

		tempString = where.substring(betweenQuotes, tempIndex);

		return tempString;
	}

	/**
	 * Calls a function defined by the loaded page; does nothing before the WebView exists.
	 */
	private void setUserNotRegistered() {
		if (iWebView != null)
			iWebView.loadUrl("javascript:setUserNotRegistered()");
	}

	public class WebViewEx extends WebViewClient {
		/**
		 * State carried from onPageFinished to shouldOverrideUrlLoading for the share and favorite
		 * handlers.
		 */
		boolean isInPhraseContentPage = false;
		String innerPageTitle = null, innerPageUrl = null;

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			// Trigger URLs leave the recorded page state untouched, so the handlers still see the
			// content page's title.
			if (isFavLink(url) || isShareLink(url)) {
				return;
			}

			// Leaving a content page clears the flag, but the last recorded title is kept.
			isInPhraseContentPage = isPhraseContentPage(url);

			if (isInPhraseContentPage) {
				innerPageTitle = view.getTitle();
				innerPageUrl = url;

				if (!Pref.getPref().isUserRegistered()) {
					setUserNotRegistered();
				}

				return;
			}

			if (isAllPhrasesPage(url)) {
				// Copies the whole document markup, wrapped in html tags, into iPhrasesHTML.
				final String script = "javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');";

				view.loadUrl(script);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String requestUrl) {

			// Offline navigations are consumed with a toast instead of failing inside the WebView.
			if (!NetworkUtils.isOnline(iContext)) {
				ToastCentered.makeText(getActivity(),
						getActivity().getString(R.string.toast_no_internet_connection), Toast.LENGTH_SHORT).show();
				return true;
			}

			if (requestUrl == null) {
				return false;
			}

			if(isPhraseContentPage(requestUrl)){
				trackBI_EnterPhraseOfTheDay();
			}

			if (isFavLink(requestUrl)) {
				// Favorites use the recorded title whatever page is showing.
				if (innerPageTitle == null) {
					ToastCentered.makeText(iContext, "Unable to add. Page title is missing", Toast.LENGTH_SHORT).show();
					return true;
				} else {
					String delimiter = iContext.getString(R.string.phrase_of_the_day_title_delimiter);
					if(innerPageTitle.contains(delimiter)){
						int delimiterIndex = innerPageTitle.indexOf(delimiter);

						// Keeps only the text before the delimiter and stores it back, so a later
						// share also uses the shortened title; with a delimiter of "|", "Break a
						// leg | Site" becomes "Break a leg".
						innerPageTitle = innerPageTitle.substring(0, delimiterIndex);
						innerPageTitle = innerPageTitle.trim();
					}

					AppLogic.getInstance().addToFavorites(getActivity(), null, innerPageTitle, "phraseOfTheDay", "DailyPhrase", null, null);
					return true;
				}
			}

			if (isShareLink(requestUrl)) {
				// On a content page the share uses the recorded title and the current page URL.
				// Otherwise the data is looked up in the captured all-phrases HTML.
				if (isInPhraseContentPage) {
					if (innerPageTitle == null) {
						ToastCentered.makeText(iContext, "Unable to add. Page title is missing", Toast.LENGTH_SHORT).show();
						return true;
					} else {
						String delimiter = iContext.getString(R.string.phrase_of_the_day_title_delimiter);
						if(innerPageTitle.contains(delimiter)){
							int delimiterIndex = innerPageTitle.indexOf(delimiter);

							innerPageTitle = innerPageTitle.substring(0, delimiterIndex);
							innerPageTitle = innerPageTitle.trim();
						}
					}

					String pageUrl = view.getUrl();
					if (pageUrl == null) {
						ToastCentered.makeText(iContext, "Unable to share. Page url is missing", Toast.LENGTH_SHORT).show();
						return true;
					} else {
						final String andorid = "/?media=android";
						final String kindle = "/?media=kindle";

						if (pageUrl.contains(andorid)) {
							pageUrl = pageUrl.substring(0, pageUrl.indexOf(andorid));
							pageUrl = pageUrl.trim();
						}else if(pageUrl.contains(kindle)){
							pageUrl = pageUrl.substring(0, pageUrl.indexOf(kindle));
							pageUrl = pageUrl.trim();
						}
					}

					String htmlWithoutTags = HTMLUtils.removeHtmlFromString(requestUrl);

					String imageUrl = "http://cdn.phrasesite.example/images/facebook-like-image-2013.png";

					// Takes everything after the 8-character marker and the one character
					// following it, up to the end of the string.
					int imageUrlIndex = htmlWithoutTags.indexOf("data-img");
					if (imageUrlIndex != -1) {
						imageUrl = htmlWithoutTags.substring(imageUrlIndex + 9);
					}

					FBGingerOpenGraphObject openGraphObject = new FBGingerOpenGraphObject(
							innerPageTitle, pageUrl, imageUrl,
							FB_OPEN_GRAPH_ACTION, FB_OPEN_GRAPH_OBJECT, FB_OPEN_GRAPH_DESCRIPTION);
					AppLogic.shareText(iContext, pageUrl, innerPageTitle,
							"SharePhraseOfTheDay", true, openGraphObject);

					return true;
				} else {
					// The all-phrases markup has not been captured yet, so there is no data to
					// share.
					if (iPhrasesHTML == null) {
						ToastCentered.makeText(iContext, "Please wait a moment...", Toast.LENGTH_LONG).show();
						return true;
					} else {
						// The request URL must appear verbatim in the captured markup, and its
						// position anchors the attribute searches.
						int index = iPhrasesHTML.indexOf(requestUrl);
						if (index == -1) {
							ToastCentered.makeText(iContext, "Link not found!", Toast.LENGTH_SHORT).show();
							return true;
						}

						String title, imageUrl, description;
						String link = requestUrl.substring(requestUrl.indexOf("?link=") + 6);
						if (link.contains("mobileVersionShareTrigger")) {
							// If the link is itself a trigger, the current page URL without the
							// android suffix is used instead. If that URL is not in the markup,
							// indexOf gives -1 and the searches start at the beginning.
							link = view.getUrl().replace("/?media=android", "");
							title = getDataFromLink("data-title=\"", iPhrasesHTML, iPhrasesHTML.indexOf(link));
							imageUrl = getDataFromLink("data-img=\"", iPhrasesHTML, iPhrasesHTML.indexOf(link));
							description = HTMLUtils.removeHtmlFromString(getDataFromLink("data-description=\"", iPhrasesHTML, iPhrasesHTML.indexOf(link)));
						} else {
							title = getDataFromLink("data-title=\"", iPhrasesHTML, index);
							imageUrl = getDataFromLink("data-img=\"", iPhrasesHTML, index);
							description = HTMLUtils.removeHtmlFromString(getDataFromLink("data-description=\"", iPhrasesHTML, index));
						}

						FBGingerOpenGraphObject openGraphObject = new FBGingerOpenGraphObject(
								title, link, imageUrl,
								FB_OPEN_GRAPH_ACTION, FB_OPEN_GRAPH_OBJECT, FB_OPEN_GRAPH_DESCRIPTION);
						AppLogic.shareText(iContext, link, title, "SharePhraseOfTheDay", true, openGraphObject);

						return true;
					}

				}

			} else {
				// Every URL that is not a share trigger gets the default WebViewClient handling.
				return super.shouldOverrideUrlLoading(view, requestUrl);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Going back returns to the last page that loaded; with no history a blank page is
			// shown instead.
			if (view.canGoBack()) { // try to load the previous page (called url)
				view.goBack();
			} else { // can't load the previous page (probably the called url)
				iWebView.loadUrl("about:blank");
			}
			// The toast is guarded because the activity may no longer be available.
			try {
				ToastCentered.makeText(getMainActivity(),
						getMainActivity().getString(R.string.toast_no_internet_connection), Toast.LENGTH_SHORT).show();
			} catch (Throwable t) {
				Log.w(TAG, "Unable to show connection error toast !", t);
			}
		}
	}

	@Override
	public boolean onBackPressed() {
		// The back tap is tracked only on the phrase-of-the-day screen.
		if(isOnPhraseOfTheDayScreen()){
			GingerAnalytics.getInstance().sendEvent("phrase", "back", "tap");
		}
		return super.onBackPressed();
	}
	
	private boolean isOnPhraseOfTheDayScreen(){
		if(iUrl != null){
			// Matches only when the URL carries a media query after the phrase-of-the-day path.
			return iUrl.contains("https://www.phrasesite.example/content/phrase-of-the-day/?media=");
		}
		return false;
	}
}
