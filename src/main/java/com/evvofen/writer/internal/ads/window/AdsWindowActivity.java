/*
 * Shows the ads layout as an ordinary activity window: onCreate builds an AdsWindowLayout, which
 * sets this activity's content. Any touch that reaches the activity itself finishes it.
 */
package com.evvofen.writer.internal.ads.window;

import android.os.Bundle;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;

public class AdsWindowActivity extends AppCompatActivity {

    AdsWindowLayout iAdsWindowLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        iAdsWindowLayout = new AdsWindowLayout(getApplicationContext(), this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        finish();

        return super.onTouchEvent(event);
    }
}
