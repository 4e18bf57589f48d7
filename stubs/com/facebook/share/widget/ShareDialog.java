// Stand-in for the Facebook SDK's ShareDialog: the Facebook app isn't here, so it can show no content and a share ends cancelled.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog {
    private CallbackManager callbackManager;

    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        // Fixed false for every content type, whereas the SDK answers true when its app or web
        // dialog can show that type.
        return false;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callbackManager = callbackManager;
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.REQUEST_SHARE, callback);
    }

    public void show(ShareContent content) {
        CallbackManagerImpl.finishCancelled(callbackManager, CallbackManagerImpl.REQUEST_SHARE);
    }
}
