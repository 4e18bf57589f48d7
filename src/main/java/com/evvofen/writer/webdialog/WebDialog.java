/*
 * Shows a full-screen dialog that hosts a WebView loading one URL, with a title bar, back and menu
 * buttons, and a popup for share, copy link and open in browser. show attaches the dialog window
 * to a window token supplied by the caller. Dialog runs onCreate on the first show, so the views
 * exist before the title is set and the URL is loaded. UrlHandlerWebViewClient toggles a loading
 * overlay, and once a page has finished it hands later link clicks to other apps through intents.
 * When the window detaches, the WebView is torn down and the caller's runnable runs.
 */
package com.evvofen.writer.webdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvofen.writer.internal.R;
import com.evvofen.writer.internal.ads.AdProperties;
import com.evvofen.writer.internal.ads.AdsListener;
import com.evvofen.writer.internal.ads.AdsManager;
import com.evvofen.writer.internal.ads.AdsRequestObject;
import com.evvofen.writer.internal.utils.Utils;

import java.util.ArrayList;

public class WebDialog extends Dialog
{
	private static final String TAG = WebDialog.class.getSimpleName();
	private static final boolean DBG = false;
	
	/**
	 * Context for the WebView, resources, toasts and sharing. WebDialogService passes itself here,
	 * so this is a Service rather than an Activity.
	 */
	private final Context iContext;
	
	private WebView iWebView;
	
	private String iUrl;
	private String iTitle;
	
	/**
	 * Overlay that holds the share, copy and open-in-browser buttons; tapping its background hides
	 * it.
	 */
	private View iPopupLayout;
	
	private LinearLayout iWebViewDialogLoaderLayout;

	/**
	 * Delay in milliseconds (7000) for the runnable that onPageStarted posts.
	 */
	private static final long LOADING_TIME_OFFSET = 5000 + 2000;
	
	/**
	 * Loader edge in dp, converted to pixels in onCreate.
	 */
	private static final int LOADER_SIZE = 45;
	
	/**
	 * Callback supplied by show and run at the end of onDetachedFromWindow; WebDialogService uses
	 * it to learn that the dialog is gone.
	 */
	private Runnable iOnDetachedFromWindowListener;
	
		/**
		 * Set to false in the constructor, so onCreate hides the ad container and its shadow, and
		 * the iAdsManager calls are not reached.
		 */
		private final boolean iAdsOn;
		private AdsManager iAdsManager = null;

	public WebDialog(Context aContext)
	{
		super(aContext, R.style.WebDialogTheme);
		Context  c = aContext; 
		iContext = c;
		iAdsOn = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Views are looked up after setContentView. The layout must contain every id used below,
		// or findViewById returns null and setting the listener throws.
		setContentView(R.layout.web_dialog_container);
		
		iWebViewDialogLoaderLayout = (LinearLayout) findViewById(R.id.webViewDialogLoaderLayout);
		
		int loaderSizePx = Utils.getPixelsFromDps(iContext, LOADER_SIZE);

		
		LinearLayout.LayoutParams tmpLayoutParams2 = new LinearLayout.LayoutParams(loaderSizePx, loaderSizePx);
		
		findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Shares "title - url" when the title has content and the bare URL otherwise. For
				// example, the title "News" gives "News - " followed by the URL.
				String tmpMessage = iUrl;
				if (Utils.hasContent(iTitle))
				{
					tmpMessage = iTitle + " - " + tmpMessage;
				}

				Utils.shareText(iContext, tmpMessage, null);
				hidePopup();
			}
		});
		
		findViewById(R.id.btnCopyLink).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Utils.copyTextIntoClipboard(iContext, iUrl, true, getContext().getString(R.string.toast_the_link_has_been_copied_to_the_clipboard));
				hidePopup();
			}
		});

		findViewById(R.id.btnOpenInBrowser).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Utils.openWebUrl(getContext(), iUrl);
				
				// Dismissing after the hand-off to the browser detaches the window, which runs the
				// teardown in onDetachedFromWindow.
				dismiss();
			}
		});
		
		iPopupLayout = findViewById(R.id.popupLayout);
		
		iPopupLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hidePopup();
			}
		});

		// The WebView is created in code with the dialog's context and added to webviewContainer,
		// which lets onDetachedFromWindow destroy it and remove it from that parent.
		iWebView = new WebView(iContext);
		
		iWebView.setWebViewClient(new UrlHandlerWebViewClient());
		
		iWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Transparent so that the container's background shows until the page paints.
		iWebView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			
		// JavaScript is enabled for the loaded pages, and the plugin state is switched on as well.
		iWebView.getSettings().setJavaScriptEnabled(true);
		iWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
			
		LinearLayout tmpContainer = (LinearLayout) findViewById(R.id.webviewContainer);
		tmpContainer.addView(iWebView);
		
		findViewById(R.id.btnMenu).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showPopup();
			}
		});

		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Ignores taps once the dialog is no longer showing.
				if (isShowing() == false)
				{
					return;
				}
				
				dismiss();
			}
		});

		if (iAdsOn)
		{
			iAdsManager.onStartUsing();
			setAds();
		}
		else
		{
			View adView = findViewById(R.id.articleAdView);
			View upperShadow = findViewById(R.id.adUpperShadow);
			adView.setVisibility(View.GONE);
			upperShadow.setVisibility(View.GONE);
		}
	}
	
    public void show(String aUrl, String aTitle, IBinder aWindowToken, Runnable aOnDetachedFromWindowListener)
	{
		// The attributes must be set before super.show() adds the window. The token attaches it to
		// the caller's window, the type makes it an attached dialog, and FLAG_NOT_FOCUSABLE
		// replaces every other flag.
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
	    layoutParams.token = aWindowToken;
	    layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
	    layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
	    
		// If adding the window throws, a toast is shown and the method returns before storing the
		// title, URL or detach listener and before loading anything.
		try
		{
			super.show();
		}
		catch (Throwable aException)
		{
			showUnableToShowWebViewWindow(aException);
			return;
		}

		iTitle = aTitle;
		iUrl = aUrl;
		
		((TextView)findViewById(R.id.lblTitle)).setText(iTitle);
		
		iOnDetachedFromWindowListener = aOnDetachedFromWindowListener;
		
		// iWebView exists here because super.show() ran onCreate on this first show.
		iWebView.loadUrl(iUrl);
	}
	
	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		if (iAdsOn)
		{
			iAdsManager.onStopUsing();
		}
		

		// Returns early only if onCreate never ran; in that case the detach listener is skipped
		// too.
		if (iWebView == null)
		{
			return;
		}

		// Stops loading and releases the WebView. WebDialogService builds a new WebDialog for each
		// open, so a destroyed WebView is not shown again.
		iWebView.removeAllViews();
		iWebView.stopLoading();
		iWebView.freeMemory();
		iWebView.destroyDrawingCache();
		iWebView.destroy();
		
		ViewParent tmpParent = iWebView.getParent();
		if ((tmpParent != null) && (tmpParent instanceof ViewGroup))
		{
			ViewGroup tmpParentVg = (ViewGroup) tmpParent;
			tmpParentVg.removeView(iWebView);
		}
		
		// Runs last, so the listener is called after the WebView has been torn down.
		if (iOnDetachedFromWindowListener != null)
		{
			iOnDetachedFromWindowListener.run();
		}
	}

	/**
	 * Called when super.show() throws, and reports the failure with a short toast.
	 */
	private void showUnableToShowWebViewWindow(Throwable aException)
	{
		try
		{
			Toast.makeText(iContext, R.string.toast_unable_to_open_web_dialog, Toast.LENGTH_SHORT).show();
		}
		catch (Throwable e)
		{
			// Stop from crashing if Toast cannot be displayed. Nothing to do more
		}
	}

	/**
	 * Handles navigation for the dialog's WebView: the loader overlay follows page start, finish
	 * and errors, and once a page has finished, link clicks go to other apps.
	 */
	class UrlHandlerWebViewClient extends WebViewClient
	{
		private final String TAG = UrlHandlerWebViewClient.class.getSimpleName();
		private final boolean DBG = WebDialog.DBG;
		
		/**
		 * False until the first onPageFinished and never reset, so it stays true for all later
		 * pages.
		 */
		private boolean iPageLoaded;
		
		public UrlHandlerWebViewClient()
		{
			super();
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView aView, String aUrl)
		{
			// Until the first page has loaded, let the WebView handle navigation itself
			if (iPageLoaded == false)
			{
				return false;
			}
			
			String tmpAction;
			// tel: links open the dialer through ACTION_DIAL. Every other scheme, http included,
			// goes out as ACTION_VIEW, so the app that handles the intent loads it instead of this
			// WebView.
			if (aUrl.startsWith("tel:") == true)
			{
				tmpAction = Intent.ACTION_DIAL;
			}
			else
			{
				tmpAction = Intent.ACTION_VIEW;
			}
			
			try
			{
				Intent intent = new Intent(tmpAction, Uri.parse(aUrl));
				// NEW_TASK is needed because the view's context is the service, not an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				aView.getContext().startActivity(intent);
				return true;
			}
			catch (Throwable aThrowable)
			{
			}
			// If starting the activity throws, for example because nothing handles the intent,
			// returning false lets the WebView load the URL itself.
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			
			// Each page start shows the loading overlay, and onPageFinished or onReceivedError
			// hides it.
			showLoader();
			
			view.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{	
				}
			}, LOADING_TIME_OFFSET);
		}
		
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			// Any resource error hides the loader, including errors for subresources and not only
			// for the main page.
			super.onReceivedError(view, request, error);
			
			hideLoader();
		}

		@Override
		public void onPageFinished(WebView aView, String aUrl)
		{
			super.onPageFinished(aView, aUrl);
			
			hideLoader();
			
			// Set after the first finish, so later clicks take the intent path in
			// shouldOverrideUrlLoading.
			iPageLoaded = true;
		}
	}

	/**
	 * Makes the popup visible with a 150 ms fade-in.
	 */
	private void showPopup()
	{
		iPopupLayout.setVisibility(View.VISIBLE);

		Animation tmpAnimation = AnimationUtils.loadAnimation(iContext, android.R.anim.fade_in); 
		tmpAnimation.setDuration(150);	
		iPopupLayout.startAnimation(tmpAnimation);
	}
	
	/**
	 * Sets the popup to GONE, then starts a 150 ms fade-out animation on it.
	 */
	private void hidePopup()
	{
		iPopupLayout.setVisibility(View.GONE);

		Animation tmpAnimation = AnimationUtils.loadAnimation(iContext, android.R.anim.fade_out); 
		tmpAnimation.setDuration(150);	
		iPopupLayout.startAnimation(tmpAnimation);
	}
	
	private void showLoader()
	{
		iWebViewDialogLoaderLayout.setVisibility(View.VISIBLE);
	}
	
	private void hideLoader()
	{
		iWebViewDialogLoaderLayout.setVisibility(View.GONE);
	}
	
	
		private void setAds()
		{
			setBottomBannerAd();
		}
	
		/**
		 * Requests one banner for articleAdView. The listener clears the placeholder only while
		 * the dialog is still showing and ignores errors.
		 */
		private void setBottomBannerAd()
		{
			final int hight = (int)iContext.getResources().getDimension(R.dimen.article_ad_height);
			final ArrayList<AdsRequestObject> tmpRequestObjects = new ArrayList<AdsRequestObject>(1);
		
			final View container = findViewById(R.id.articleAdView);
			
			final AdsListener tmpAdListener = new AdsListener()
			{
				@Override
				public void onSuccess(final View container, AdProperties aProperties) 
				{
					if (!isShowing())
					{
						return; // dialog is not showing anymore
					}
					AdsManager.setViewPlaceholder(container, false);
				}
				
				@Override
				public void onError(View container, String message)
				{
					
				}
			};
			
			tmpRequestObjects.add(new AdsRequestObject(container, tmpAdListener));
			
			int adHeightInPixels = Utils.getPixelsFromDps(iContext, hight);
			iAdsManager.getAd("FEED_MINI_BROWSER", tmpRequestObjects, adHeightInPixels, false);
		}
	
		
}
