/*
 * Extends StoreProduct with store-side state: a purchase status, display price, price in micro
 * units, currency and an ad flag. These fields start at defaults, ready for purchase with the
 * price text "Buy", and neither constructor reads them from JSON. Both constructors only delegate
 * to the parent, so the caller must fill this state in. PrintProduct adds these values to the
 * parent's log output.
 */
package com.evvofen.writer.internal.lib.ws.response.objects;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreProductEx extends StoreProduct {
    /**
     * Status values run 0 to 5, and the alias block below maps onto the same numbers.
     */
    public static final int STATUS_READY_FOR_PURCHASE = 0;
    public static final int STATUS_PURCHASING = 1;
    public static final int STATUS_PAID = 2;
    public static final int STATUS_PURCHASED = 3;
    public static final int STATUS_DOWNLOADING = 4;
    public static final int STATUS_PURCHASED_AND_DOWNLOADED = 5;
    // The same states under the names GingerStoreManager uses; NONE is no state at all.
    public static final int NONE = -1;
    public static final int READY_FOR_PURCHASE = STATUS_READY_FOR_PURCHASE;
    public static final int PURCHASING = STATUS_PURCHASING;
    public static final int PAID = STATUS_PAID;
    public static final int PURCHASED = STATUS_PURCHASED;
    public static final int DOWNLOADING = STATUS_DOWNLOADING;
    public static final int PURCHASED_AND_DOWNLOADED = STATUS_PURCHASED_AND_DOWNLOADED;

    private final String TAG = "StoreProductEx";

    public int statusInStore = STATUS_READY_FOR_PURCHASE;
    /**
     * Placeholder shown until a real price string is assigned.
     */
    public String price = "Buy";
    public String priceInMicro = "";
    public String currency = "";
    public boolean isAd = false;

    public StoreProductEx(JSONObject JObject) throws JSONException {
        super(JObject);
    }

    public StoreProductEx() {
        super();
    }

    /**
     * Logs the parent's fields first, then the store state, so one product's output appears as a
     * single block.
     */
    @Override
    public void PrintProduct() {
        super.PrintProduct();

        Log.d(TAG, "statusInStore:  " + statusInStore);
        Log.d(TAG, "price:  " + price);
        Log.d(TAG, "priceInMicro:  " + priceInMicro);
        Log.d(TAG, "currency:  " + currency);
    }
}
