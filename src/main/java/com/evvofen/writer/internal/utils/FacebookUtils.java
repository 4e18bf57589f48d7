/*
 * Offers a check and an action for sending an app invite through the Facebook SDK's
 * AppInviteDialog. canSendAppInvite requires both the Facebook app to be installed and the dialog
 * to be showable, while sendAppInvite checks only the dialog before scheduling a centered toast on
 * the activity's main looper and opening the dialog with the two public static URL fields.
 */
package com.evvofen.writer.internal.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.evvofen.writer.internal.R;

public class FacebookUtils {
    private static final String facebookPackage = "com.facebook.katana";
    private static final long toastDelay = 1000;

    public static String FACEBOOK_APPLINK_URL = "https://fb.me/APP_LINK_ID";
    public static String FACEBOOK_APPLINK_PREVIEW_IMAGE_URL = "https://fb.me/APP_LINK_ID";

    public static boolean canSendAppInvite(Context context) {
        return Utils.isAppInstalled(context, facebookPackage) && AppInviteDialog.canShow();
    }

    public static boolean sendAppInvite(final Activity activity) {
        if (AppInviteDialog.canShow()) {
            // The toast runs toastDelay (1000 ms) later, so it appears about a second after the
            // invite dialog is opened below.
            new Handler(activity.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {

                    ToastCentered.makeText(activity,
                            R.string.facebook_appinvite_toast,
                            Toast.LENGTH_SHORT).show();

                }
            }, toastDelay);

            // The URL fields are read at call time, so a value assigned to them before this call
            // is the one used.
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(FACEBOOK_APPLINK_URL).setPreviewImageUrl(
                            FACEBOOK_APPLINK_PREVIEW_IMAGE_URL).build();
            AppInviteDialog.show(activity, content);
            return true;
        } else {
            // Nothing is scheduled in this branch, not even the toast.
            return false;
        }
    }
}
