// Stand-in for the Facebook SDK's AppInviteDialog: app invites aren't available here, so it never can show.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
    public static boolean canShow() {
        return false;
    }

    public static void show(Activity activity, AppInviteContent content) {
        // Never reached by callers that ask canShow() first; there is nothing to show.
    }
}
