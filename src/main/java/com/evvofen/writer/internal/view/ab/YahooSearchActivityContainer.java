/*
 * Activity that only hosts the search SDK's search-to-link screen and shares the picked result as
 * text. onCreate initializes the BI singleton and then opens that screen for a result, with web,
 * image and video verticals. onActivityResult logs any error, shares the result by its type
 * through Utils.shareText along with a BI event, and finishes.
 */
package com.evvofen.writer.internal.view.ab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.evvofen.writer.bi.BI;
import com.evvofen.writer.bi.BIEvents;
import com.evvofen.writer.internal.utils.Utils;
import com.yahoo.mobile.client.share.search.ui.activity.SearchToLinkActivity;

public class YahooSearchActivityContainer extends Activity {

    private static final boolean DBG = false;
    private static final String TAG = YahooSearchActivityContainer.class.getSimpleName();

    private static final int REQUEST_CODE_SEARCH_TO_LINK = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialized with this activity before the search opens; the share methods later send
        // BIEvents calls.
        BI.getInstance(this);
        openYahooSearch();
    }

    private void openYahooSearch() {
        SearchToLinkActivity.IntentBuilder builder = new SearchToLinkActivity.IntentBuilder();
        builder.addWebVertical();
        builder.addImageVertical();
        builder.addVideoVertical();

        // Request code 100 is matched again in onActivityResult.
        startActivityForResult(builder.buildIntent(this), REQUEST_CODE_SEARCH_TO_LINK);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel finishes for any request code. The error code and message extras are logged
        // only when share_error_code is present.
        if (resultCode == Activity.RESULT_CANCELED) {
            if (data != null && data.hasExtra("share_error_code")) {
                Object searchActivityCode = data.getExtras().get(
                        "share_error_code");
                String errorMessage = data.getStringExtra("share_error_message");
                Log.e(TAG, "Error in onActivityResult: " + errorMessage + " Error code: " + searchActivityCode);
            }
            finish();
        } else if (requestCode == REQUEST_CODE_SEARCH_TO_LINK) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle result = data.getBundleExtra("share_bundle");
                // Types 1 and 4 share as web, 2 as image and 3 as video; any other type shares
                // nothing but still finishes.
                switch (result.getInt("type")) {
                    case 1:
                        constructWebResultView(result);
                        break;
                    case 2:
                        constructImageResultView(result);
                        break;
                    case 3:
                        constructVideoResultView(result);
                        break;
                    case 4:
                        constructWebResultView(result);
                        break;
                }
            }
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void constructImageResultView(Bundle result) {
        String title = result.getString("title");
        String description = result.getString("description");
        String shortUrl = result.getString("short_url");
        String sourceUrl = result.getString("source_url");
        String fullUrl = result.getString("full_url");
        String thumbnailUrl = result.getString("thumbnail_url");


        BIEvents.sendShareSearchResult("Yahoo", "Image");
        // Shares the full_url value together with the title.
        Utils.shareText(this, fullUrl, title);

    }

    private void constructWebResultView(Bundle result) {

        String title = result.getString("title");
        String shortUrl = result.getString("short_url");
        String sourceUrl = result.getString("source_url");
        String attributionUrl = result.getString("attrib_url");


        BIEvents.sendShareSearchResult("Yahoo", "Web");
        // Shares the attrib_url value, not the short or source URL.
        Utils.shareText(this, attributionUrl, title);

    }

    private void constructVideoResultView(Bundle result) {
        String title = result.getString("title");
        String description = result.getString("description");
        String shortUrl = result.getString("short_url");
        String sourceUrl = result.getString("source_url");
        String thumbnailUrl = result.getString("thumbnail_url");


        BIEvents.sendShareSearchResult("Yahoo", "Videos");
        // Shares the source_url value together with the title.
        Utils.shareText(this, sourceUrl, title);

    }

}
