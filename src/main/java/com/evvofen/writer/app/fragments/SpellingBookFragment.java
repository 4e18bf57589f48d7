/*
 * Shows a spelling reference page in a WebView, and for pages opened from a link it records an
 * app-indexing view and offers a banner that leads to keyboard setup. setUrl normalises an
 * incoming address, rejects anything outside the site's two hosts, stores it and calls loadUrl.
 * onViewCreated also calls loadUrl, so the load happens once both the view and the URL exist,
 * whichever arrives last. onCreate builds an indexing client only for link-opened pages, onStart
 * and onStop connect and disconnect it, and onPageFinished starts the view action that onStop
 * ends. Banner visibility is re-checked on view creation, resume and focus change, and a single
 * funnel event may fire on pause or destroy.
 */
package com.evvofen.writer.app.fragments;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.evvofen.writer.R;
import com.evvofen.writer.analytics.GingerAnalytics;
import com.evvofen.writer.app.activities.MainActivity;
import com.evvofen.writer.bi.BIEvents;
import com.evvofen.writer.internal.utils.InputMethodUtils;
import com.evvofen.writer.internal.utils.NetworkUtils;
import com.evvofen.writer.internal.utils.ToastCentered;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

public class SpellingBookFragment extends BaseFragment {

    private static final String TAG = SpellingBookFragment.class.getSimpleName();

    private WebView iWebView;
    private View iBanner;
    private String iUrl;

    /**
     * This client is created only in onCreate, so it exists only if iUrl was set by then. onStop
     * sets it to null and onStart does not rebuild it, so pages finished after a stop skip
     * indexing.
     */
    private GoogleApiClient iGoogleApiClient;
    private Action iGoogleApiViewAction;
    /**
     * These path markers are used in onPageFinished to pull a suggestion out of the page address.
     */
    private final String URL_MISSPELLED_IDENTIFIER = "misspelling/";
    private final String URL_CONFUSING_IDENTIFIER = "confusing-words/";

    /**
     * This flag is cleared after the first funnel event, so onPause and onDestroy together send at
     * most one such event per instance.
     */
    private boolean isNotificationDidNotShowYet = true;

    public SpellingBookFragment() {
        // Required empty public constructor
    }

    public SpellingBookFragment(MainActivity activity) {
        super(activity);
    }

    /**
     * Null is ignored. The app scheme prefix is 15 characters long, so replace(0, 15, ...) swaps
     * exactly that prefix for the site's https base. The host check runs after this mapping, so
     * mapped links can pass it.
     */
    public void setUrl(String url) {
        if (url == null) {
            return;
        }

        //map the app's own link scheme to the web site address.
        if (url.toLowerCase().startsWith("gingerwriter://")) {
            StringBuilder StringBuilder = new StringBuilder(url);
            StringBuilder.replace(0, 15, "https://www.spellhelp.example/");
            url = StringBuilder.toString();
        }

        if (!isSpellingBookUrl(url)) {
            return;
        }

        // The prefix match ignores case, and substring(7) drops the 7-character prefix, so an
        // upper-case HTTP address is also upgraded to https.
        if (url.toLowerCase().startsWith("http://")) {
            url = "https://" + url.substring(7);
        }

        this.iUrl = url;

        // If the view is not created yet, loadUrl returns early and onViewCreated performs the
        // load later.
        loadUrl();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isSpellingBookOpenedFromLink()) {
            iGoogleApiClient = new GoogleApiClient.Builder(iContext).addApi(AppIndex.API).build();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        GingerAnalytics.getInstance().setScreenName("/spellingbook");
        // These events are sent on every onCreateView call, including when an earlier view is
        // reused.
        GingerAnalytics.getInstance().sendEvent("spellingbook", "open", "");

        View view = reuseContentView();
        if (view != null) {
            return view;
        }

        iContentView = inflater.inflate(R.layout.fragment_spelling_book, container, false);

        iBanner = iContentView.findViewById(R.id.banner);
        iBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iMainActivity == null) {
                    iMainActivity = MainActivity.getInstance();
                }

                iMainActivity.setIgnoreOnboardingAndEnableKeyboard(false);

                //Move to Onboarding if needed
                iMainActivity.redirectToAnotherScreenIfNeeded();

                BIEvents.sendBannerClick("SpellingBook", "SetAsDefault");
                GingerAnalytics.getInstance().sendEvent("spellingbook", "BannerType", "SetAsDefault");
                GingerAnalytics.getInstance().sendEvent("PageDeepLink","SpellingBook","",null);
            }
        });

        return iContentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (iGoogleApiClient != null) {
            iGoogleApiClient.connect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (iGoogleApiClient != null) {
            if (iGoogleApiViewAction != null) {
                AppIndex.AppIndexApi.end(iGoogleApiClient, iGoogleApiViewAction);
            }
            iGoogleApiClient.disconnect();
            iGoogleApiClient = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.loadUrl();

        showOrHideBanner();
    }

    @Override
    public void onResume() {
        super.onResume();
        showOrHideBanner();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        showNotificationIfNeeded();
    }

    @Override
    public void onPause() {
        super.onPause();
        showNotificationIfNeeded();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        showOrHideBanner();
    }

    /**
     * The check runs 500 ms later on the view's queue. The banner-view event is sent only when the
     * banner goes from not visible to visible, so repeated checks do not send it again.
     */
    private void showOrHideBanner() {
        if (iContentView == null) {
            return;
        }

        iContentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isSpellingBookOpenedFromLink() && !InputMethodUtils.isDefault(iContext)) {
                    if (iBanner.getVisibility() != View.VISIBLE) {
                        iBanner.setVisibility(View.VISIBLE);
                        BIEvents.sendBannerView("SpellingBook", "SetAsDefault");
                    }
                } else {
                    iBanner.setVisibility(View.GONE);
                }
            }
        }, 500);
    }

    /**
     * A content view, a URL and an attached activity are all required; if any is missing, the
     * method returns and the other caller retries. The first call configures the WebView, and
     * later calls blank the old page before loading the new address.
     */
    private void loadUrl() {
        if (iContentView == null || iUrl == null || getActivity() == null) {
            return;
        }

        if (iWebView == null) {
            iWebView = (WebView) findViewById(R.id.webView);

            WebSettings webSettings = iWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setPluginState(WebSettings.PluginState.ON);
            iWebView.setHorizontalScrollBarEnabled(false);
            iWebView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    iContentView.findViewById(R.id.webView).setVisibility(View.VISIBLE);

                    iContentView.findViewById(R.id.webView).startAnimation(AnimationUtils.loadAnimation(iContext, android.R.anim.fade_in));

                    hideLoadingDialog();

                    if (isSpellingBookOpenedFromLink() && !InputMethodUtils.isDefault(iContext)) {
                        iBanner.setVisibility(View.VISIBLE);
                    }

                    if (iGoogleApiClient != null) {
                        // The suggestion is the text after the marker. For misspelling pages it is
                        // cut at the first hyphen, so a path ending misspelling/recieve-receive
                        // gives recieve. A confusing-words path ending affect-effect keeps
                        // affect-effect whole.
                        String suggestion = "";
                        if (iUrl.contains(URL_MISSPELLED_IDENTIFIER)) {
                            int index = iUrl.indexOf(URL_MISSPELLED_IDENTIFIER);
                            suggestion = iUrl.substring(index).replace(URL_MISSPELLED_IDENTIFIER, "");
                            suggestion = suggestion.split("-")[0];
                        } else if (iUrl.contains(URL_CONFUSING_IDENTIFIER)) {
                            int index = iUrl.indexOf(URL_CONFUSING_IDENTIFIER);
                            suggestion = iUrl.substring(index).replace(URL_CONFUSING_IDENTIFIER, "");
                        }

                        // The scheme becomes android-app, then the host is prefixed with the
                        // package name and a gingerpage scheme. The www host is tried first
                        // because the bare host is contained in it, and replacing the bare host
                        // first would leave the www prefix outside the inserted part.
                        String basicUrl = iUrl.replace("http://", "android-app://").replace("https://", "android-app://");
                        basicUrl = basicUrl.contains("www.spellhelp.example")
                                ? basicUrl.replace("www.spellhelp.example", iContext.getApplicationContext().getPackageName() + "/gingerpage://www.spellhelp.example")
                                : basicUrl.contains("spellhelp.example")
                                ? basicUrl.replace("spellhelp.example", iContext.getApplicationContext().getPackageName() + "/gingerpage://spellhelp.example")
                                : basicUrl;

                        iGoogleApiViewAction = Action.newAction("http://schema.org/ViewAction", suggestion, Uri.parse(iUrl), Uri.parse(basicUrl));
                        AppIndex.AppIndexApi.start(iGoogleApiClient, iGoogleApiViewAction);
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // The page is hidden while it loads and revealed with a fade in
                    // onPageFinished.
                    iContentView.findViewById(R.id.webView).setVisibility(View.INVISIBLE);
                    showLoadingDialog();
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    // On an error the WebView is shown again and the loading dialog is hidden, so
                    // the dialog does not stay on screen.
                    iContentView.findViewById(R.id.webView).setVisibility(View.VISIBLE);
                    hideLoadingDialog();
                }
            });

            // Move, up and cancel events are shifted back to the x position of the last down
            // event, which keeps page scrolling vertical. Returning false lets the WebView still
            // handle the altered event.
            iWebView.setOnTouchListener(new View.OnTouchListener() {
                private float m_downX;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            m_downX = event.getX();
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_MOVE: {
                            event.setLocation(m_downX, event.getY());
                            if (!v.hasFocus())
                                v.requestFocus();
                            break;
                        }
                    }

                    // if we return false, we'll still get all the events
                    return false;
                }
            });

        } else {
            // This clears the previous page so it is not shown while the next address loads.
            iWebView.clearView();
            iWebView.loadUrl("about:blank");
        }
        iWebView.requestFocus(View.FOCUS_DOWN);

        if (!NetworkUtils.isOnline(iContext)) {
            ToastCentered.makeText(getActivity(), getActivity().getString(R.string.toast_no_internet_connection), Toast.LENGTH_SHORT).show();
        } else {
            // The media query is added only to the address being loaded. iUrl stays without it, so
            // the indexing code works on the plain address.
            String suffix = "?media=android";
            String url = iUrl + suffix;

            iWebView.loadUrl(url);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back first steps through the WebView's history, and leaves the fragment only when there
        // is no earlier page.
        if (iWebView != null && iWebView.canGoBack()) {
            iWebView.goBack();

            return true;
        }

        return super.onBackPressed();
    }

    /**
     * Addresses containing a backslash are refused before parsing. After that, the scheme must be
     * http or https and the host one of the two site hosts, compared without case. An address
     * without a scheme or host, such as a bare path, fails.
     */
    private static boolean isSpellingBookUrl(String url) {
        if (url.indexOf('\\') >= 0) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) {
            return false;
        }
        if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
            return false;
        }
        return host.equalsIgnoreCase("www.spellhelp.example") || host.equalsIgnoreCase("spellhelp.example");
    }

    /**
     * The site's main spelling-book page counts as not opened from a link; any other stored
     * address counts as opened from a link.
     */
    private boolean isSpellingBookOpenedFromLink() {
        return iUrl != null && (!iUrl.equals("https://www.spellhelp.example/english-online/spelling-book"));
    }

    @Override
    protected int getFragmentStyle(boolean showAsDialog) {
        return 1;
    }

    public boolean shouldOpenInFullscreen() {
        return true;
    }

    /**
     * The event fires only while InputMethodUtils.isDefault reports false, and at most once per
     * instance.
     */
    private void showNotificationIfNeeded() {
        if (isNotificationDidNotShowYet && !InputMethodUtils.isDefault(iContext)) {
            isNotificationDidNotShowYet = false;
            BIEvents.sendLocalPushNotificationReceived("SpellingBook", "SpellingBookFunnelIncomplete");
        }
    }

    /**
     * On a load error, this client goes back in history if it can, otherwise it blanks iWebView.
     * It then tries to show the no-connection toast and logs any failure, such as getActivity
     * returning null.
     */
    public class WebViewEx extends WebViewClient {

        boolean isInPhraseContentPage = false;
        String innerPageTitle = null;
        String innerPageUrl = null;

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            if (view.canGoBack()) {
                view.goBack();
            } else {
                iWebView.loadUrl("about:blank");
            }

            try {
                ToastCentered.makeText(getActivity(), getActivity().getString(R.string.toast_no_internet_connection), Toast.LENGTH_SHORT).show();
            } catch (Throwable e) {
                Log.w(TAG, "Unable to show connection error toast !", e);
            }
        }

    }
}
