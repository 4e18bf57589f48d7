/*
 * Collects store-loading durations and context strings that callers fill in through public fields.
 * Only overallStoreLoading is computed here: finishLoading subtracts the construction-time
 * timestamp from the current time. Calling finishLoading again overwrites the earlier value.
 */
package com.evvofen.writer.internal.store;

public class StoreLoadingTimeMeasure{
    public long startBillingService;
    public long loadGingerStore;
    public long loadBillingProducts;
    public long loadBillingUserPurchases;
    public long overallStoreLoading;

    public String prefetchDataClearReason;
    public String loadTriggeredFrom;
    private final long startTime = System.currentTimeMillis();

    public StoreLoadingTimeMeasure(String loadTriggeredFrom) {
        this.loadTriggeredFrom = loadTriggeredFrom;
    }
    public void finishLoading(){
        overallStoreLoading = System.currentTimeMillis() - startTime;
    }
}
