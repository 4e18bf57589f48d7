package com.evvofen.writer.google;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.evvofen.writer.internal.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

/**
 * Drives Google+ sign-in through GoogleApiClient. Connection failures are resolved by launching
 * their resolution intents from the activity given to init.
 */
public class GooglePlusController implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final boolean DBG = false;
    private static final String TAG = GooglePlusController.class.getSimpleName();
    private GooglePlusConnectionListener mConnectionListener;
    private Activity mainActivity;

    public static final String SAVED_PROGRESS = "sign_in_progress";

    /**
     * Both this and RC_SIGN_IN are 0, but they live in different namespaces: dialog ids versus
     * activity request codes.
     */
    public static final int DIALOG_PLAY_SERVICES_ERROR = 0;
    /* Request code used to invoke sign in user interactions. */
    public static final int RC_SIGN_IN = 0;

    /* Client used to interact with Google APIs. */
    private GoogleApiClient mGoogleApiClient;

    /* A flag indicating that a PendingIntent is in progress and prevents
     * us from starting further intents.
     */
    private int mSignInProgress;

    /* Store the connection result from onConnectionFailed callbacks so that we can
     * resolve them when the user clicks sign-in.
     */
    private PendingIntent mSignInIntent;
    private int mSignInError;
    private ConnectionResult mConnectionResult;

     /**
      * STATE_DEFAULT means no user-started sign-in. STATE_SIGN_IN means keep resolving failures.
      * STATE_IN_PROGRESS means a resolution intent is showing, and new failures are not acted on.
      */
     public static final int STATE_DEFAULT = 0;
     public static final int STATE_SIGN_IN = 1;
     public static final int STATE_IN_PROGRESS = 2;
    
    /**
     * Must run before onStart and the other methods. Only getEmail checks mGoogleApiClient for
     * null.
     */
    public void init(Context context, Activity activity) {
        mainActivity = activity;
        
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_PROFILE)
                .addScope(new Scope("https://www.googleapis.com/auth/plus.login"))
                .build();
    }

    public void onStart() {
        mGoogleApiClient.connect();
    }

    public void onStop() {
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    private SignInOnClickListener signInOnClickListener;
    /**
     * The listener is created once. Later calls return the same instance and ignore the new
     * googleConnectListener.
     */
    public SignInOnClickListener getSignInListener(GooglePlusConnectionListener googleConnectListener) {
        if(signInOnClickListener == null)
            signInOnClickListener = new SignInOnClickListener(googleConnectListener);
        return signInOnClickListener;
    }
    
    private SignOutOnClickListener signOutOnClickListener;
    public SignOutOnClickListener getSignOutListener() {
        if(signOutOnClickListener == null)
            signOutOnClickListener = new SignOutOnClickListener();
        return signOutOnClickListener;
    }
    
    /**
     * Returns an empty string when disconnected or when no profile can be fetched.
     */
    public String getName() {
        String name = "";
        if (mGoogleApiClient.isConnected()) {
            if(getConnectedUser()){
                if(currentUser.getDisplayName() != null){
                    name = currentUser.getDisplayName();
                }
            }
        }
        return name;
    }
    public String getFirstName() {
        String firstName = "";
        if (mGoogleApiClient.isConnected()) {
            if(getConnectedUser()){
                firstName = currentUser.getName().getGivenName();
            }
        }
        return firstName;
    }
    public String getLastName() {
        String lastName = "";
        if (mGoogleApiClient.isConnected()) {
            if(getConnectedUser()){
                lastName = currentUser.getName().getFamilyName();
            }
        }
        return lastName;
    }
    
    /**
     * A SecurityException from getAccountName is swallowed, leaving the empty string.
     */
    public String getEmail() {
        String email = "";
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            try {
                email = Plus.AccountApi.getAccountName(mGoogleApiClient);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        return email;
    }
    public String getId() {
        String id = "";
        if (mGoogleApiClient.isConnected()) {
            if(getConnectedUser()){
                if (currentUser.getId()!=null){
                    id = currentUser.getId();
                }
            }
        }
        return id;
    }
    
    public int getmSignInProgress() {
        return mSignInProgress;
    }

    public void setmSignInProgress(int mSignInProgress) {
        this.mSignInProgress = mSignInProgress;
    }

    public int getmSignInError() {
        return mSignInError;
    }
    
    public void setmSignInError(int mSignInError) {
        this.mSignInError = mSignInError;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Refer to the javadoc for ConnectionResult to see what error codes might
        // be returned in onConnectionFailed.
        
        if (mSignInProgress != STATE_IN_PROGRESS) {
            // Failures during STATE_IN_PROGRESS are ignored, so the stored resolution is not
            // replaced while the user is working through it.
            mSignInIntent = result.getResolution();
            mSignInError = result.getErrorCode();

            if (mSignInProgress == STATE_SIGN_IN) {
                // STATE_SIGN_IN indicates the user already clicked the sign in button
                // so we should continue processing errors until the user is signed in
                // or they click cancel.
                resolveSignInError();
            }
        }
    }

    Person currentUser;
    @Override
    public void onConnected(Bundle connectionHint) {
        // Reaching onConnected means we consider the user signed in.

        // Retrieve some profile information to personalize our app for the user.
        currentUser = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
        // currentUser is refreshed on every connect, so the getters reflect the account after a
        // reconnect. getConnectedUser only fetches when it is null.
        GooglePlusInfo info = new GooglePlusInfo(getId(), getEmail(), getFirstName(), getLastName());
        if(mConnectionListener!=null) {
            mConnectionListener.onConnectSuccess(info);
        }
        
        // Indicate that the sign in process is complete.
        mSignInProgress = STATE_DEFAULT;
    }
    /**
     * Lazily caches the person. Returns false when PeopleApi returns none.
     */
    private boolean getConnectedUser(){
        if(currentUser == null){
            currentUser = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
        }
        return currentUser != null;
    }
    
    @Override
    public void onConnectionSuspended(int cause) {
        // The connection to Google Play services was lost for some reason.
        // We call connect() to attempt to re-establish the connection or get a
        // ConnectionResult that we can attempt to resolve.
        mGoogleApiClient.connect();
    }

    /**
     * Must be forwarded from the activity's onActivityResult. Only RC_SIGN_IN results are handled.
     */
    public void onActivityResult(int requestCode, int responseCode,
            Intent intent, Activity activity) {
        if (requestCode == RC_SIGN_IN) {
            if (responseCode == Activity.RESULT_OK) {
                // If the error resolution was successful we should continue
                // processing errors.
                mSignInProgress = STATE_SIGN_IN;
            } else {
                // If the error resolution was not successful or the user canceled,
                // we should stop processing errors.
                Log.e(TAG, "Google Play services resolution cancelled");
                mSignInProgress = STATE_DEFAULT;
                if(mConnectionListener!=null) {
                        mConnectionListener.onConnectFail("Google Play services resolution cancelled");
                }
            }

            if (!mGoogleApiClient.isConnecting()) {
                // If Google Play services resolved the issue with a dialog then
                // onStart is not called so we need to re-attempt connection here.
                mGoogleApiClient.connect();
            }
        }
    }

    /**
     * If already connected, success is reported synchronously. While connecting, nothing is done
     * here and success arrives through onConnected.
     */
    public void signIn(GooglePlusConnectionListener googleConnectListener) {
        mConnectionListener = googleConnectListener;
        
        if(mGoogleApiClient.isConnected()){
            GooglePlusInfo info = new GooglePlusInfo(getId(), getEmail(), getFirstName(), getLastName());
            mConnectionListener.onConnectSuccess(info);
        } else if(!mGoogleApiClient.isConnecting()){
            resolveSignInError();
        }
    }

    public void signOut() {
        if (mGoogleApiClient.isConnected()) {
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            mGoogleApiClient.disconnect();
        }
    }
    
    public class SignInOnClickListener implements View.OnClickListener {
        
        /**
         * Creating the listener replaces the controller's current mConnectionListener.
         */
        public SignInOnClickListener(GooglePlusConnectionListener googleConnectListener) {
            mConnectionListener = googleConnectListener;
        }
        
        public void onClick(View v) {
            if (!mGoogleApiClient.isConnecting()) {
                resolveSignInError();
            }
        }
    };

    /**
     * Uses the resolution stored by the last onConnectionFailed. Without one, the activity is
     * asked to show DIALOG_PLAY_SERVICES_ERROR, which getDialog can build.
     */
    private void resolveSignInError() {
        if (mSignInIntent != null) {
            // We have an intent which will allow our user to sign in or
            // resolve an error.  For example if the user needs to
            // select an account to sign in with, or if they need to consent
            // to the permissions your app is requesting.

            try {
                // Send the pending intent that we stored on the most recent
                // OnConnectionFailed callback.  This will allow the user to
                // resolve the error currently preventing our connection to
                // Google Play services.
                mSignInProgress = STATE_IN_PROGRESS;
                // RC_SIGN_IN lets onActivityResult recognise the result of this intent.
                mainActivity.startIntentSenderForResult(mSignInIntent.getIntentSender(),
                  RC_SIGN_IN, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                Log.i(TAG, "Sign in intent could not be sent: "
                        + e.getLocalizedMessage());
                // The intent was canceled before it was sent.  Attempt to connect to
                // get an updated ConnectionResult.
                mSignInProgress = STATE_SIGN_IN;
                mGoogleApiClient.connect();
            }
        } else {
          // Google Play Services wasn't able to provide an intent.  This is usually
          // because Google Play Services needs to be updated.  So we show the
          // Play services error dialog.
            mainActivity.showDialog(DIALOG_PLAY_SERVICES_ERROR);
        }
    }

    public class SignOutOnClickListener implements View.OnClickListener {
        
        public SignOutOnClickListener() {}
        
        public void onClick(View v) {
            if (!mGoogleApiClient.isConnecting()) {
                // We only process button clicks when GoogleApiClient is not transitioning
                // between connected and not connected.
                if (mGoogleApiClient.isConnected()) {
                    Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
                    Toast.makeText(mainActivity, "User disconnected!", Toast.LENGTH_LONG).show();
                    mGoogleApiClient.disconnect();

                    //this was done, because after clearing the token we need to receive
                    // anyway the new account, so without change the name of the email we would never get the new user. 
                    mGoogleApiClient.connect();
                }else {
                    Toast.makeText(mainActivity, "User ALREADY disconnected!", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Returns null for any id other than DIALOG_PLAY_SERVICES_ERROR. Both branches of that case
     * return, so there is no fall-through.
     */
    public Dialog getDialog(int id){
        switch(id) {
            case DIALOG_PLAY_SERVICES_ERROR:
              // The Play services dialog starts its resolution with RC_SIGN_IN, so its result also
              // comes back through onActivityResult.
              if (GooglePlayServicesUtil.isUserRecoverableError(mSignInError)) {
                // The error dialog will cancel sign in
                return GooglePlayServicesUtil.getErrorDialog(mSignInError, mainActivity,
                    RC_SIGN_IN, new DialogInterface.OnCancelListener() {
                  @Override public void onCancel(DialogInterface dialog) {
                    Log.e(TAG, "Google Play services resolution cancelled");
                    mSignInProgress = STATE_DEFAULT;
                    if(mConnectionListener!=null) {
                        mConnectionListener.onConnectFail("Google Play services resolution cancelled");
                    }                }
                });
              } else {
                return new AlertDialog.Builder(mainActivity)
                  .setMessage(R.string.play_services_error)
                  .setPositiveButton(R.string.play_services_error_close,
                    new DialogInterface.OnClickListener() {
                      @Override public void onClick(DialogInterface dialog, int which) {
                        Log.e(TAG, "Google Play services error could not be "
                            + "resolved: " + mSignInError);
                        // Unlike the cancel path above, the listener is not notified here.
                        mSignInProgress = STATE_DEFAULT;
                      }
                  }).create();
              }
            default:
                return null;
        }
    }
}
