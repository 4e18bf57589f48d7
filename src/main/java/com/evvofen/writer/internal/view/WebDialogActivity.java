/*
 * Shows the page named by the "url" extra in a WebView inside a dialog-like window, sized by the
 * "window-height" extra or else half the display height, and closed by its OK button. The
 * WebViewClient lets the first in-page navigation, and any within two seconds of it, load in
 * place. Links followed later open in an external browser and close this activity.
 */
package com.evvofen.writer.internal.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.evvofen.writer.internal.R;

public class WebDialogActivity extends Activity implements View.OnClickListener {

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);

      setContentView(R.layout.ginger_sdk_web_dialog);

      String url = getIntent().getStringExtra("url");
      // A missing or empty url ends the activity at once with a hint toast.
      if (url == null || url.length() == 0) {
         Toast.makeText(this, "You forgot to pass 'url' in the intent string extra to open the web dialog with a given address.", Toast.LENGTH_LONG).show();
         finish();
         return;
      }

      int windowHeightPixels = getIntent().getIntExtra("window-height", 0);
      // Example: with no extra on a 1920-pixel-tall display the window becomes 960 pixels tall.
      if (windowHeightPixels > 0) {
         getWindow().getAttributes().height = windowHeightPixels;
      } else {
         WindowManager display = getWindowManager();
         int windowHeight = display.getDefaultDisplay().getHeight();
         getWindow().getAttributes().height = windowHeight / 2;
      }
      
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
      getWindow().getAttributes().gravity = 81;
      getWindow().getAttributes().windowAnimations = R.style.PopupDialogAnimation;
      
      Button okButton = (Button)findViewById(R.id.btnOk);
      okButton.setOnClickListener(this);
      
      WebView webView = (WebView) findViewById(R.id.webViewGinger);
      webView.loadUrl(url);
      webView.setWebViewClient(new WebViewClient () { 
        // Zero means no navigation seen yet; the first override starts the period. Example: with
        // the first at 1000 ms, a link at 2500 stays in the WebView and one at 3500 opens the
        // browser.
        long requestedAt = 0;
        final long MaxStartPeriod = 2000; // 2 seconds

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
          if (requestedAt == 0)
          {
            requestedAt = System.currentTimeMillis();
          }
          else if (requestedAt+MaxStartPeriod<System.currentTimeMillis())
          {
            // links followed after the start period open in the external browser
            Intent webIntent = new Intent(Intent.ACTION_VIEW);
            webIntent.setData(Uri.parse(url)); 
            startActivity(webIntent);
            finish();
            return true;
          }

          return false;
        }
      }); 
   } 
   
   @Override
   public void onClick(View argView)
   {
      // The OK button is the only view wired to this listener.
      finish();
   }
}
