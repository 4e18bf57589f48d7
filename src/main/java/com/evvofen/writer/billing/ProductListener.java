package com.evvofen.writer.billing;

import java.util.List;

/**
 * Notify a billing data is loaded, or only the status of billing service. 
 */
public interface ProductListener {
    /*
     * Load the list of the available products to sell in this place. 
     */
    void onRecievedProductData(List<BillingProduct> aProducts, String aUnsupportedFeature);
    /*
     * Load the list of the available products to sell in this place. 
     */
    void onRecievedProductData(List<BillingProduct> aProducts);
    /*
     * Failed to load the list of the available products to sell in this place. 
     */
    void onRecievedProductDataFailed(int aReason, Throwable aThrowable);
    /**
     * Delivers the products the user has already purchased.
     */
    void onRecievedPurchasedProducts(List<BillingProduct> aPurchases);
    /**
     * Purchased-products query failed; aReason is the service's result code.
     */
    void onRecievedPurchasedProductsFailed(int aReason, Throwable aThrowable);
    /*
     * Notify the purchase was done.
     */
    void onPurchaseSuccess();
}
