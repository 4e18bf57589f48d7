/*
 * Launches BillingActivity for a product purchase and turns its local result broadcast into a
 * callback. The two shorter methods fill defaults (layout and button ids 0 mean no layout, and no
 * animation) and delegate to purchaseWithLayoutAndAnimation. That method starts the activity in a
 * new task and, when a callback is given, registers a receiver for BILLING_ACTIVITY_CALLBACK. The
 * receiver matches the requester id stamped into the launch intent, unregisters itself and hands
 * the FinishParams to the callback.
 */
package com.evvofen.writer.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BillingActivityHelper {

    /**
     * Receives the FinishParams extra taken from the matching result broadcast.
     */
    public interface OnResult {
        public void OnResult(BillingActivity.FinishParams aFinishParams);
    }

    public static BroadcastReceiver purchase(final Context context,
                                          String productId,
                                          String productType,
                                          BillingActivityHelper.OnResult resultCallback) {
        return purchaseWithLayout(context,productId,productType,0,0, resultCallback);
    }

    public static BroadcastReceiver purchaseWithLayout(final Context context,
                                              String productId,
                                              String productType,
                                              int aLayoutId,
                                              int aButtonId,
                                              BillingActivityHelper.OnResult resultCallback) {
        return purchaseWithLayoutAndAnimation(context,productId,productType,aLayoutId,aButtonId,false,0,0, resultCallback);
    }

    public static BroadcastReceiver purchaseWithLayoutAndAnimation(final Context context,
                                                                   String productId,
                                                                   String productType,
                                                                   int aLayoutId,
                                                                   int aButtonId,
                                                                   boolean aOpenWithAnimation,
                                                                   int aStartAnimX,
                                                                   int aStartAnimY,
                                                                   BillingActivityHelper.OnResult resultCallback) {
        // The launch time in milliseconds serves as the requester id; BillingActivity echoes it
        // back so the receiver below can skip replies meant for other requests.
        final long requesterId = System.currentTimeMillis();
        Intent intent = new Intent(context,BillingActivity.class);
        // NEW_TASK lets a non-activity context start the activity; together with MULTIPLE_TASK
        // each call opens its own task, and EXCLUDE_FROM_RECENTS keeps that task out of the
        // recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra(BillingActivity.EXTRA_REQUESTER_ID, requesterId);
        intent.putExtra(BillingActivity.EXTRA_PRODUCT_ID, productId);
        intent.putExtra(BillingActivity.EXTRA_PRODUCT_TYPE, productType);
        intent.putExtra(BillingActivity.EXTRA_LAYOUT_ID, aLayoutId);
        intent.putExtra(BillingActivity.EXTRA_OK_BUTTON_ID, aButtonId);
        intent.putExtra(BillingActivity.EXTRA_OPERATION_TYPE, BillingActivity.OPERATION_TYPE_PURCHASE_PRODUCT);
        intent.putExtra(BillingActivity.EXTRA_OPEN_WITH_ANIMATION, aOpenWithAnimation);
        intent.putExtra(BillingActivity.EXTRA_START_ANIM_X, aStartAnimX);
        intent.putExtra(BillingActivity.EXTRA_START_ANIM_Y, aStartAnimY);
        context.startActivity(intent);

        // Without a callback the activity still runs and broadcasts its result, but nothing
        // listens and null is returned.
        if (resultCallback == null)
            return null;

        BroadcastReceiver result = new BroadcastReceiver() {
            @Override
            public void onReceive(Context aContext, Intent intent) {
                long aRequesterId;
                aRequesterId = intent.getLongExtra(BillingActivity.EXTRA_REQUESTER_ID, 0);
                if (aRequesterId != requesterId)
                    return;
                // Unregistering before the callback means this receiver delivers at most one
                // result.
                unregisterReceiver(aContext, this);
                BillingActivity.FinishParams finishParams = (BillingActivity.FinishParams) intent.
                        getSerializableExtra(BillingActivity.ACTION_EXTRA_FINISH_PARAMS);
                resultCallback.OnResult(finishParams);
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(result,
                new IntentFilter(BillingActivity.BILLING_ACTIVITY_CALLBACK));

        // The caller can pass this receiver to unregisterReceiver to stop listening before a
        // result arrives.
        return result;
    }

    public static void unregisterReceiver(Context aContext, BroadcastReceiver aReceiver){
        LocalBroadcastManager.getInstance(aContext).unregisterReceiver(aReceiver);
    }
}
