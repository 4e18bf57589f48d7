/*
 * Tags each received broadcast intent as a remote push and queues it for PushService, which acts
 * only on intents tagged as local.
 */
package com.evvofen.writer.internal.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evvofen.writer.internal.Definitions;

public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        intent.putExtra("push-type", Definitions.PushType.remote);
        PushService.enqueueWork(context, intent);
    }
}
