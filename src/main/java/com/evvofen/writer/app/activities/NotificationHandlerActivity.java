/*
 * Handles taps on local notifications: the launch intent's extras choose between a rate-us dialog
 * and an invite-friends flow, and each choice is first reported as a push open to BI and
 * AppsFlyer. The rate dialog finishes the activity when it is dismissed, while the invite flow
 * finishes right after launching either the Facebook invite or MainActivity. With no extras, or
 * with neither flag set, nothing is shown and the activity stays open.
 */
package com.evvofen.writer.app.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.evvofen.writer.analytics.AppsFlyerEvents;
import com.evvofen.writer.app.ui.GingerBaseActivity;
import com.evvofen.writer.bi.BIEvents;
import com.evvofen.writer.internal.Definitions;
import com.evvofen.writer.internal.controller.AppController;
import com.evvofen.writer.internal.utils.FacebookUtils;
import com.evvofen.writer.internal.utils.ToastCentered;
import com.evvofen.writer.internal.utils.Utils;
import com.evvofen.writer.internal.view.GingerRateDialog;

public class NotificationHandlerActivity extends GingerBaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if(intent.getExtras() == null)
            return;
        else
        {
            // If both flags are set, only the rate-us dialog is shown.
            if (intent.getExtras().getBoolean("rate_invite", false))
            {
                BIEvents.sendOpenPushNotification(BIEvents.PushProvider.local, null, "OnboardingRateUsPopup");
                AppsFlyerEvents.sendOpenPush();
                showRateUsDialog();
            }
            else if(intent.getExtras().getBoolean("share_app",false))
            {
                BIEvents.sendOpenPushNotification(BIEvents.PushProvider.local, null, "TellAFriend");
                AppsFlyerEvents.sendOpenPush();
                showInviteFriendsDialog();
            }
        }
    }

    private void showRateUsDialog()
    {
        GingerRateDialog dialog = new GingerRateDialog(this);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        dialog.show();
    }

    /**
     * If Facebook app invites are unavailable, MainActivity is started with a cmd extra and
     * cameFromPush. The flags clear any activities above an existing MainActivity and keep the new
     * task out of recents, and a missing target shows a toast instead.
     */
    private void showInviteFriendsDialog()
    {
        //if Facebook app invite is available
        if(FacebookUtils.canSendAppInvite(this))
        {
            //launch AppInvite popup
            Utils.launchFacebookAppInvite(this);
            BIEvents.sendTellAFriendRequest("Facebook", true, "TellAFriendPush");
        }
        else
        {
            //open MainActivity with the invite-a-friend command
            String appname = Definitions.GINGER_APP_PACKAGE_NAME;
            Intent intent = new Intent ();
            intent.setClassName(appname, "com.evvofen.writer.app.activities.MainActivity");
            intent.putExtra("cmd", 8);
            intent.putExtra("cameFromPush", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                ToastCentered.makeText(this, "Ginger App is not installed on this device", Toast.LENGTH_LONG).show();
            }
        }
        // The invite is counted in usage data on both paths, including when the launch failed.
        AppController.getInstance().getUserUsageData().onInviteAFriend.append(1.0f);
        finish();
    }
}
