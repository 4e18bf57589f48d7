// Stand-in for the Yahoo Search SDK's SearchToLinkActivity: Yahoo search isn't available here, so it finishes at once with RESULT_CANCELED.
package com.yahoo.mobile.client.share.search.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class SearchToLinkActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }

    public static class IntentBuilder {
        private final ArrayList<String> verticals = new ArrayList<>();

        public IntentBuilder addWebVertical() {
            verticals.add("web");
            return this;
        }

        public IntentBuilder addImageVertical() {
            verticals.add("image");
            return this;
        }

        public IntentBuilder addVideoVertical() {
            verticals.add("video");
            return this;
        }

        public Intent buildIntent(Context context) {
            return new Intent(context, SearchToLinkActivity.class).putStringArrayListExtra("verticals", verticals);
        }
    }
}
