/*
 * Shows the rate dialog when started with the boolean extra open-rate-us-dialog set to true, and
 * finishes once that dialog is dismissed.
 */
package com.welnonex;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.evvofen.writer.internal.view.GingerRateDialog;

public class RateUsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the extra is missing or false, no dialog is shown and the activity does not finish
        // itself here.
        if (getIntent().getBooleanExtra("open-rate-us-dialog", false)) {
            showRateUsDialog();
        }
    }

    public void showRateUsDialog() {
        GingerRateDialog mRateDialog = new GingerRateDialog(this);
        // Finishing on dismiss ties the activity's lifetime to the dialog.
        mRateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                RateUsActivity.this.finish();
            }
        });
        mRateDialog.show();
    }
}
