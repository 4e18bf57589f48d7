// Stand-in for the Facebook SDK's LoginManager: Facebook login isn't available here, so every login ends cancelled through the registered CallbackManager.
package com.facebook.login;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static LoginManager instance;
    private CallbackManager callbackManager;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.REQUEST_LOGIN, callback);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // The activity and permissions are ignored and no login screen opens; the login ends
        // cancelled at once instead of running the SDK's login flow.
        CallbackManagerImpl.finishCancelled(callbackManager, CallbackManagerImpl.REQUEST_LOGIN);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        CallbackManagerImpl.finishCancelled(callbackManager, CallbackManagerImpl.REQUEST_LOGIN);
    }

    public void logOut() {
        // No login ever succeeds here, so there is no session to close.
    }
}
