/*
 * Callbacks reporting billing start success or failure, and delivering Purchase lists to
 * synchronize.
 */
package com.evvofen.writer.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface StartBillingListener
{
    void onSuccess();

    void onFail();

    void onSynchronizePurchases(List<Purchase> purchases);
}
