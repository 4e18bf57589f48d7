/*
 * Runs Google sign-in for a host activity and reports the outcome to a listener. The constructor
 * builds an API client that requests the user's email, is auto-managed by the activity, and uses
 * this object as its connection-failure listener. signIn stores the listener and launches the
 * sign-in screen. The host activity must forward its onActivityResult here, which turns the
 * returned intent into a result and reports cancel, success or failure, each with an analytics
 * event.
 */
package com.evvofen.writer.google;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.evvofen.writer.analytics.GingerAnalytics;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class GooglePlusControllerV2 implements GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "GooglePlusControllerV2";
    private static final boolean DBG = false;

    /**
     * Tags the sign-in launch so that onActivityResult can recognise its reply; results with any
     * other request code are ignored.
     */
    public static final int RC_SIGN_IN = 3275;

    private final AppCompatActivity iActivity;
    private GoogleApiClient iGoogleApiClient;
    /**
     * Replaced on each signIn, so only the latest caller is notified; if it is null, outcomes are
     * only sent to analytics.
     */
    private GooglePlusConnectionListener iConnectionListener;

    public GooglePlusControllerV2(AppCompatActivity activity) {
        iActivity = activity;
        buildApi();
    }

    public void onStart() {
        // empty
    }

    public void onStop() {
        // empty
    }

    private void buildApi() {

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        iGoogleApiClient = new GoogleApiClient.Builder(iActivity.getApplicationContext())
                .enableAutoManage(iActivity, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    /**
     * The listener is kept in a field because the outcome arrives later, through onActivityResult.
     */
    public void signIn(GooglePlusConnectionListener listener) {
        iConnectionListener = listener;

        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(iGoogleApiClient);
        iActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    public void signOut() {
        try {
            Auth.GoogleSignInApi.signOut(iGoogleApiClient);
        } catch (IllegalStateException e) {
            // ignore
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(resultCode, result);
        }
    }

    private void handleSignInResult(int statusCode, GoogleSignInResult result) {
        // The activity result code is checked before the sign-in result, so a cancelled flow
        // reports only onConnectCanceled.
        if (statusCode == Activity.RESULT_CANCELED) {
            GingerAnalytics.getInstance().sendEvent("account", "googleconnect", "cancel");
            if (iConnectionListener != null) {
                iConnectionListener.onConnectCanceled();
            }
            return;
        }

        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();

            // Split the display name into first and last name parts
            String firstName = "";
            String lastName = "";
            String displayName = acct.getDisplayName();
            if (displayName != null) {
                // Only the first two space-separated pieces are used: "Anna Maria Lopez" gives
                // first name "Anna" and last name "Maria". A one-word name leaves the last name
                // empty, and a null display name leaves both empty.
                String[] splitName = displayName.split(" ");
                if (splitName != null && splitName.length >= 1) {
                    firstName = splitName[0];
                }
                if (splitName != null && splitName.length >= 2) {
                    lastName = splitName[1];
                }
            }

            GooglePlusInfo info = new GooglePlusInfo(acct.getId(), acct.getEmail(), firstName, lastName);
            GingerAnalytics.getInstance().sendEvent("account", "googleconnect", "success");
            if (iConnectionListener != null) {
                iConnectionListener.onConnectSuccess(info);
            }
        } else {
            GingerAnalytics.getInstance().sendEvent("account", "googleconnect", "error");
            if (iConnectionListener != null) {
                iConnectionListener.onConnectFail(result.getStatus().getStatusMessage());
            }
        }
    }
}
