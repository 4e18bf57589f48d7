/*
 * Shows the page named by the "url" intent extra in a WebView under an action bar in the app's
 * primary color, with the "title" extra as a white title when one is present. The home button
 * closes the activity.
 */
package com.evvofen.writer.app.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.evvofen.writer.R;
import com.evvofen.writer.internal.utils.NetworkUtils;
import com.evvofen.writer.internal.utils.ToastCentered;

public class WebViewActivity extends AppCompatActivity{
	
	@Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_webview);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary_color)));
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowCustomEnabled(false);


		String title = getIntent().getStringExtra("title");

		// The title is inserted into a font tag and parsed by Html.fromHtml, so any markup inside
		// the title is interpreted too.
		if(!TextUtils.isEmpty(title))	{
			actionBar.setDisplayShowTitleEnabled(true);
			Spanned coloredTitle = Html.fromHtml("<font color='#ffffff'>"+title+"</font>");
			actionBar.setTitle(coloredTitle);
		}
		else{
			actionBar.setDisplayShowTitleEnabled(false);
		}

		actionBar.show();
		
		loadWebPage(getIntent().getStringExtra("url"));
	}
	
	/**
	 * A null or empty URL only shows a toast. When offline, a no-connection toast is shown and
	 * nothing loads.
	 */
	private void loadWebPage(String url){
		if(url != null && url.length() != 0){
			
			if ( !NetworkUtils.isOnline(this) )
			{
				ToastCentered.makeText( this , getString(R.string.toast_no_internet_connection) , Toast.LENGTH_SHORT).show();
				return;
			}
			
			WebView myWebView = (WebView) findViewById(R.id.webView);
			myWebView = (WebView) findViewById(R.id.webView);
	        // A plain WebViewClient keeps link navigation inside this WebView.
	        myWebView.setWebViewClient(new WebViewClient());
	        myWebView.getSettings().setJavaScriptEnabled(true);
	        myWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
	        myWebView.getSettings().setAllowFileAccess(false);
	        myWebView.getSettings().setAllowFileAccessFromFileURLs(false);
	        myWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
	        myWebView.loadUrl(url);  
		}else{
			Toast.makeText(this, "url is empty", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if(itemId == android.R.id.home){
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
