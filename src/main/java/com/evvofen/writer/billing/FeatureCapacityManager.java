/*
 * Keeps per-feature usage counters for the app's billing rules and persists them in a private
 * SharedPreferences file. init creates the single instance, and getInstance hands it out. The
 * constructor first fixes the install time and then builds two Feature objects, each loading its
 * saved counters. Callers add usage through append or incrementUsageCount, which save immediately.
 * The limit checks compare the stored capacity against each feature's cap and measure the time
 * window from install or first use.
 */
package com.evvofen.writer.billing;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvofen.writer.internal.utils.PackageInstallInfo;

public class FeatureCapacityManager {

    private static final String TAG = "FeatureCapacityManager";
    private static final boolean DBG = false;

    /**
     * Set once by init and never replaced, so a later init call with another Context has no
     * effect.
     */
    private static FeatureCapacityManager sInstance;

    private final Context iContext;

    private boolean iUpgradingUser;

    private long iInstallTime;

    public final Feature correctionBarFeature;
    public final Feature rephraseFeature;

    // =============================================================================================
    // Public
    // =============================================================================================

    public static void init(final Context pContext) {

        // Repeated init calls return here, which keeps the first Context and the already-loaded
        // counters.
        if (sInstance != null) {
            return;
        }

        sInstance = new FeatureCapacityManager(pContext);
    }

    public static boolean beenInit() {
        return sInstance != null;
    }

    public static FeatureCapacityManager getInstance() {

        // Read into a local so the null check and the return use the same reference.
        FeatureCapacityManager instance = sInstance;

        if (instance == null) {
            throw new NullPointerException("FeatureCapacityManager not initialized - did you forget to call init()?");
        }

        return instance;
    }

    // =============================================================================================
    // Ctor
    // =============================================================================================

    private FeatureCapacityManager(final Context pContext) {

        // Must be assigned before initInstallParams and getPref, since both open preferences
        // through this Context.
        iContext = pContext;

        initInstallParams();

        // A cap of 100 with time 0 means only the count limits this feature, because hasTimeLimit
        // needs a positive time.
        correctionBarFeature = new Feature("keyboard.correction_bar", /* cap = */100L, /* time = */0L, PeriodStartingFrom.Installation);
        rephraseFeature = new Feature("writer.rephrase", /* cap = */80L, /* time = */0L, PeriodStartingFrom.Installation);
        Feature[] features = {correctionBarFeature, rephraseFeature};
        SharedPreferences pref = getPref();

        for (Feature feature : features) {
            feature.load(pref);
        }
    }

    private void initInstallParams() {

        final PackageInstallInfo pi = new PackageInstallInfo(iContext);

        iUpgradingUser = pi.isUpgrade();

        // A stored value of 0 means no install time has been recorded yet, so it is computed once
        // and then reused on every later start.
        iInstallTime = getPref().getLong("install-time", 0);

        if (iInstallTime == 0) {

            // For an upgrade the period starts at the last update rather than the first install.
            iInstallTime = pi.isUpgrade() ? pi.getLastUpdateTime() : pi.getFirstInstallTime();

            getPref().edit().putLong("install-time", iInstallTime).apply();
        }
    }

    private SharedPreferences getPref() {
        return iContext.getSharedPreferences("feature-capacity-manager", Context.MODE_PRIVATE);
    }

    // =============================================================================================
    // Feature
    // =============================================================================================

    public class Feature {

        private final String iFeatureId;
        private final long iMaxCapacityCount;
        private final long iMaxTimeMS;
        PeriodStartingFrom iPeriodStartingFrom;

        /**
         * Sum of appended amounts; isCapacityOver and getLeftCapacity use it, but usageCount is
         * not involved.
         */
        private long iCurrentCapacity;
        private long iFirstUseTime;
        /**
         * A separate counter that saturates at the cap and plays no part in isReachedLimit.
         */
        private long usageCount;


        // =============================================================================================
        // Public
        // =============================================================================================

        public Feature(final String pFeatureId, final long pMaxCapacityCount, final long pMaxTimeMS, PeriodStartingFrom periodStartingFrom) {

            iFeatureId = pFeatureId;
            iMaxCapacityCount = pMaxCapacityCount;
            iMaxTimeMS = pMaxTimeMS;
            iPeriodStartingFrom = periodStartingFrom;
        }

        public void appendOne() {

            append(1);
        }


        public void append(final float pCapacity) {

            // A zero amount leaves the counters, the first-use time and the saved preferences
            // untouched.
            if (pCapacity == 0) {

                return;
            }

            // The compound assignment converts back to long, so from 3, append(0.5f) stores (long)
            // 3.5f = 3.
            iCurrentCapacity += pCapacity;

            // Only the first non-zero append records the first-use time, which later starts a
            // FirstUse period.
            if (iFirstUseTime == 0) {

                iFirstUseTime = System.currentTimeMillis();
            }

            final SharedPreferences pref = getPref();

            save(pref);
        }

        public void incrementUsageCount() {

            // Stops at the cap: with a cap of 80, a count of 80 stays 80, yet the value is still
            // saved.
            if (usageCount < iMaxCapacityCount){
                usageCount++;
            }

            save(getPref());
        }

        public long getUsageCount() {
            return usageCount;
        }

        public boolean isReachedLimitWithPurchaseCheck() {

            // An owned purchase short-circuits the check, so the counters are ignored entirely.
            if (PurchasesManager.checkIfPurchased(iContext, "com.evvofen.writer.all_features.")) {
                return false;
            }

            return isReachedLimit();
        }

        public boolean isReachedLimit() {

            return isCapacityOver() || isTimeOver();
        }

        public boolean isCapacityOver() {

            // With a cap of 100, a capacity of 100 already counts as over.
            return hasCapacityLimit() && iCurrentCapacity >= iMaxCapacityCount;
        }


        public boolean isTimeOver() {

            if (!hasTimeLimit()) {

                return false;
            }

            final long startTime = getStartTime();

            // A start time of 0, such as FirstUse before any append, means no period has begun.
            if (startTime <= 0) {

                return false;
            }

            // The window is open while the current time is at or before startTime plus iMaxTimeMS.
            return (startTime + iMaxTimeMS) < System.currentTimeMillis();
        }

        // =============================================================================================
        // Private
        // =============================================================================================

        private boolean hasCapacityLimit() {
            return iMaxCapacityCount > 0;
        }

        private boolean hasTimeLimit() {
            return iMaxTimeMS > 0;
        }

        private void load(final SharedPreferences pPref) {

            // Keys are prefixed with the feature id, so features share one preferences file
            // without clashing; missing keys read as 0.
            iCurrentCapacity = pPref.getLong(iFeatureId + ".CurrentCapacity", 0);
            iFirstUseTime = pPref.getLong(iFeatureId + ".FirstUseTime", 0);
            usageCount = pPref.getLong(iFeatureId + ".UsageCount", 0);
        }

        private void save(final SharedPreferences pPref) {

            final SharedPreferences.Editor editor = pPref.edit();

            editor.putLong(iFeatureId + ".CurrentCapacity", iCurrentCapacity);
            editor.putLong(iFeatureId + ".FirstUseTime", iFirstUseTime);
            editor.putLong(iFeatureId + ".UsageCount", usageCount);

            // apply writes asynchronously, while the in-memory fields already hold the new values.
            editor.apply();
        }

        public long getCurrentCapacity() {
            return iCurrentCapacity;
        }

        public long getMaxCapacity() {
            return iMaxCapacityCount;
        }

        public long getLeftCapacity() {

            // Clamped at zero, so a capacity of 130 against a cap of 100 returns 0.
            return Math.max(iMaxCapacityCount - iCurrentCapacity, 0);
        }

        public long getStartTime() {

            // iInstallTime belongs to the enclosing manager, which this inner class reads
            // directly.
            if (iPeriodStartingFrom == PeriodStartingFrom.Installation) {
                return iInstallTime;
            } else if (iPeriodStartingFrom == PeriodStartingFrom.FirstUse) {
                return iFirstUseTime;
            }

            return 0;
        }
    }

    private enum PeriodStartingFrom {
        FirstUse,
        Installation,
    }
}
