/*
 * Lets the user choose how to connect after an existing account is found: the caller's "facebook"
 * and "googleplus" boolean extras decide which connect buttons appear and which already-registered
 * message is shown. Each choice except back writes one boolean flag onto the launching intent and
 * returns it with RESULT_OK, so the caller reads that flag in onActivityResult to tell which
 * option was picked.
 */
package com.evvofen.writer.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evvofen.writer.R;

public class ConnectWithProviderActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "ConnectWithProviderActivity";
    private static final boolean DBG = false;

    private View btnBack;
    private View btnFacebookConnect;
    private View btnGoogleConnect;
    private TextView lblAlreadyRegistered;
    private View lblNoThanks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_with_provider);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        btnFacebookConnect = findViewById(R.id.btnFacebookConnect);
        btnFacebookConnect.setOnClickListener(this);
        btnGoogleConnect = findViewById(R.id.btnGoogleConnect);
        btnGoogleConnect.setOnClickListener(this);
        lblNoThanks = findViewById(R.id.lblNoThanks);
        lblNoThanks.setOnClickListener(this);
        lblAlreadyRegistered = (TextView) findViewById(R.id.lblAlreadyRegistered);

        // Missing extras default to false, which hides both provider buttons.
        setConnectionButtonsVisibility(getIntent().getBooleanExtra("facebook", false),
            getIntent().getBooleanExtra("googleplus", false));
    }

    @Override
    public void onClick(View v) {
        if (v == btnBack) {
            // Finishing without setResult leaves the result as RESULT_CANCELED, which the caller
            // can tell apart from the three choices.
            finish();
        }
        else if (v == btnFacebookConnect) {
            // Reuses the intent that started this activity, so the returned data also carries the
            // original extras alongside the new flag.
            Intent i = getIntent();
            i.putExtra("IsClickedFromConnectWithFacebook", true);
            setResult(Activity.RESULT_OK, i);
            finish();
        }
        else if (v == btnGoogleConnect) {
            Intent i = getIntent();
            i.putExtra("IsClickedFromConnectWithGoogle", true);
            setResult(Activity.RESULT_OK, i);
            finish();
        }
        else if (v == lblNoThanks) {
            Intent i = getIntent();
            i.putExtra("goToEmailLayout", true);
            setResult(Activity.RESULT_OK, i);
            finish();
        }
    }

    private void setConnectionButtonsVisibility(boolean isFacebookConnected, boolean isGoogleConnected) {
        // Both buttons start hidden; the branches below then reveal each one whose flag is true,
        // so with both flags false neither is shown.
        btnFacebookConnect.setVisibility(View.GONE);
        btnGoogleConnect.setVisibility(View.GONE);

        if (isFacebookConnected && isGoogleConnected) {
            btnFacebookConnect.setVisibility(View.VISIBLE);
            btnGoogleConnect.setVisibility(View.VISIBLE);
        }
        else if (isFacebookConnected) {
            btnFacebookConnect.setVisibility(View.VISIBLE);
        }
        else if (isGoogleConnected) {
            btnGoogleConnect.setVisibility(View.VISIBLE);
        }

        setText(isFacebookConnected, isGoogleConnected);
    }

    /**
     * Picks one of three messages by the same flags; with both false no text is set and the label
     * keeps whatever the layout gives it.
     */
    private void setText(boolean isFacebookConnected, boolean isGoogleConnected) {
        if(isGoogleConnected && isFacebookConnected) {
            lblAlreadyRegistered.setText(getString(R.string.lbl_already_registered_to_google_plus_or_facebook_message));
        }
        else if(isGoogleConnected) {
            lblAlreadyRegistered.setText(getString(R.string.lbl_already_registered_to_google_plus_message));
        }
        else if(isFacebookConnected) {
            lblAlreadyRegistered.setText(getString(R.string.lbl_already_registered_to_facebook_message));
        }
    }
}
