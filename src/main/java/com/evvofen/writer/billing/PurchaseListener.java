/*
 * Callbacks for purchase and consume results: a product on success, response code and exception on
 * failure.
 */
package com.evvofen.writer.billing;

public interface PurchaseListener {
    void onConsumeFailed(int responseCode, Throwable exception);

    void onConsumeSuccess(BillingProduct purchase);

    void onPurchaseFailed(int responseCode, Throwable exception);

    void onPurchaseSuccess(BillingProduct purchase);
}
