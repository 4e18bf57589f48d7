/*
 * Base activity that runs a Facebook login and then fetches the user's profile, leaving subclasses
 * to handle the results through four abstract callbacks. A click on the view passed to setLayout
 * goes to onLoginClick, which checks the network, sets iRequestFacebookMEData and starts the
 * login; the SDK's answer comes back through onActivityResult into the shared CallbackManager and
 * on to LoginCallback. On success with the flag set, requestFacebookMEData queries the Graph "me"
 * endpoint and hands the filled GraphUserWithInfo to onRequestFacebookMEData, or the request error
 * to onRequestFacebookMEFailure.
 */
package com.evvofen.writer.app.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.evvofen.writer.R;
import com.evvofen.writer.app.ui.GingerBaseActivity;
import com.evvofen.writer.internal.utils.GingerUXUtils;
import com.evvofen.writer.internal.utils.NetworkUtils;

import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Activity used for managing Facebook callback that is produced when user log in his Facebook account in
 * Ginger Writer.
 */
public abstract class FBActivity extends GingerBaseActivity {
    private static final String TAG = "FBActivity";
    private static final boolean DBG = false;

    private static final boolean REQUEST_USER_LIKES = true;
    private static final String READ_PREMISSIONS = "email";

    private Bundle iSavedInstanceState;
    private final LoginCallback iLoginCallback = new LoginCallback();
    protected View.OnClickListener onFBButtonListener;

    /**
     * Lazily creates one CallbackManager held in a static field, so every instance of every
     * subclass shares it, and the same object is both registered with LoginManager and fed
     * activity results.
     */
    public static CallbackManager getFacebookCallback() {
        if (facebookCallback == null) {
            facebookCallback = CallbackManager.Factory.create();
        }
        return facebookCallback;
    }

    private static CallbackManager facebookCallback = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iSavedInstanceState = savedInstanceState;
    }

    GraphUserWithInfo iUser;

    private boolean iRequestFacebookMEData = false;

    protected void setLayout(View v) {
        // Stores the listener as well as attaching it, so getOnFBButtonListener can give the same
        // login action to other views.
        v.setOnClickListener(onFBButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginClick();
            }
        });
    }

    /**
     * Returns false after showing an error dialog when offline, and true once a login has been
     * started; the flag is set before facebookLogin so LoginCallback will fetch the profile
     * afterwards.
     */
    protected boolean onLoginClick() {
        if (!NetworkUtils.isConnected(FBActivity.this)) {
            GingerUXUtils.showGingerDialog(FBActivity.this, null,
                getString(R.string.error_message_signin_favebook_error_message), null, null);
            return false;
        }
        else {
            iRequestFacebookMEData = true;
            facebookLogin();
        }
        return true;
    }

    public View.OnClickListener getOnFBButtonListener() {
        return onFBButtonListener;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding is required: without it the login result never reaches LoginCallback.
        getFacebookCallback().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void facebookLogout() {
        LoginManager.getInstance().logOut();
    }

    public void facebookLogin() {
        // Registers the callback before each login; the permission list asks for email only.
        LoginManager.getInstance().registerCallback(getFacebookCallback(), iLoginCallback);
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(READ_PREMISSIONS));
    }

    protected void requestFacebookMEData() {
        // iUser is created with the current token before the asynchronous request, and its info
        // field is filled only when the response arrives.
        iUser = new GraphUserWithInfo(AccessToken.getCurrentAccessToken());
        GraphRequest meRequest = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest
            .GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                // A null JSON object means the request failed, so the response's error is passed
                // on instead.
                if (object == null) {
                    FacebookRequestError fbRequestError = response.getError();
                    onRequestFacebookMEFailure(fbRequestError);
                    return;
                }

                JSONObject jsonObject = object;
                iUser.info = jsonObject;
                onRequestFacebookMEData(iUser);
            }
        });
        Bundle parameters = new Bundle();
        // Fields requested from the Graph API; the keys that info can hold come from this list.
        String fields = "id, first_name, last_name, email, gender, birthday, location, languages";
        parameters.putString("fields", fields);
        meRequest.setParameters(parameters);
        GraphRequest.executeBatchAsync(meRequest);
    }

    protected void revokeUserLogin(String fbid) {
        // Sends a DELETE to /me/permissions with the current token, which removes the app's
        // permissions for that user; the response is only logged.
        GraphRequest request =
            new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions", null, HttpMethod.DELETE,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        Log.d(TAG, "revokeUserLogin: onCompleted: " + response);
                    }
                });
        request.executeAsync();
    }

    /**
     * Computes a SHA digest of each signing certificate and logs it Base64-encoded; any exception
     * is swallowed.
     */
    private void printCertKeyHasheForFB() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(),
                PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d(TAG, "FB cer keyhash: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        }
        catch (Throwable e) {
        }
    }

    ///////////// abstract Methods //////////////
    protected abstract void onRequestFacebookMEFailure(FacebookRequestError fbRequestError);

    protected abstract void onRequestFacebookMEData(GraphUserWithInfo iUser);
    protected abstract void onFacebookSessionError(Throwable e);

    protected abstract void onFacebookOperationCanceled();

    private class LoginCallback implements FacebookCallback {
        @Override
        public void onSuccess(Object result) {
            LoginResult loginResult = (LoginResult) result;
            // Only a login started through onLoginClick sets the flag, so calling facebookLogin
            // directly completes the login without fetching the profile; clearing the flag stops
            // later successes from repeating the fetch.
            if (iRequestFacebookMEData) {
                requestFacebookMEData();
                iRequestFacebookMEData = false;
            }
        }

        @Override
        public void onCancel() {
            onFacebookOperationCanceled();
        }

        @Override
        public void onError(FacebookException e) {
            onFacebookSessionError(e);
        }

    }

    /**
     * Pairs the access token used for the request with the JSON profile returned for it.
     */
    public class GraphUserWithInfo {
        public JSONObject info;
        public com.facebook.AccessToken accessToken;


        public GraphUserWithInfo(AccessToken session) {
            accessToken = session;
        }
    }
}
