/*
 * Tracks which in-app products the user owns and runs the purchase flows that unlock them. Owned
 * product IDs live in static lists, sCurrentPurchasedIds when it is set and otherwise
 * sSavedPurchasedIds, which mirrors a dedicated SharedPreferences file. A separate server-side
 * premium flag, sIsGingerUserPremium, is cached as a string in a second preferences file. The
 * constructor restores this state and starts BillingManager, whose purchase sync feeds
 * addProductIdManually. Entitlement checks go through checkIfPurchased, which matches IDs exactly
 * or by prefix, and the all-features group can stand in for any group. Purchases run either
 * through PaymentChoiceDialog and BillingManager or directly through BillingActivityHelper; both
 * report to BIEvents and SplunkAlert and then call setUserAttributes to refresh usage tags, ads
 * and themes.
 */
package com.evvofen.writer.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;

import com.android.billingclient.api.Purchase;
import com.evvofen.writer.analytics.AppsFlyerEvents;
import com.evvofen.writer.analytics.SplunkAlert;
import com.evvofen.writer.bi.BIEvents;
import com.evvofen.writer.internal.Definitions;
import com.evvofen.writer.internal.R;
import com.evvofen.writer.internal.ads.window.AdsWindowService;
import com.evvofen.writer.internal.controller.AppController;
import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.internal.controller.UserUsageData;
import com.evvofen.writer.internal.controller.keyboard.EditorInfoEx;
import com.evvofen.writer.internal.controller.keyboard.KeyboardController;
import com.evvofen.writer.internal.lib.ws.GingerWS;
import com.evvofen.writer.internal.lib.ws.GingerWSCallback;
import com.evvofen.writer.internal.lib.ws.response.UserDetailsResult;
import com.evvofen.writer.internal.settings.GingerSettings;
import com.evvofen.writer.internal.store.GingerStoreManager;
import com.evvofen.writer.internal.utils.DismissPopupHelper;
import com.evvofen.writer.internal.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class PurchasesManager
{
    private static final boolean DBG = false;
    /**
     * Mutable global switch. When false, the constructor returns before assigning iContext, and
     * billCorrectionBar, fatchUserPurchases and purchaseProductOnly return early.
     */
    public static boolean ENABLE_IAB = true;

    /**
     * Group prefixes end with a dot so that checkContainsOrStartsWith can match any product ID
     * that begins with them. For example, the correction bar group matches the stored ID the group
     * prefix plus "subscription.monthly.299".
     */
    public static final String IAB_PRODUCT_CORRECTION_BAR_GROUP = "com.evvofen.keyboard.correction_bar.";

    public static final String IAB_PRODUCT_NAME_ADS_FREE_GROUP = "com.evvofen.keyboard.ads_free.";

    public static final String IAB_PRODUCT_NAME_UNLIMITED_THEMES_GROUP = "com.evvofen.keyboard.themes_free.";

    /**
     * The string value, not the suffix in the constant's name, is what is sent to billing and
     * stored. For example, IAB_PRODUCT_CORRECTION_BAR_SUBSCRIPTION_MONTHLY resolves to the group
     * prefix plus "subscription.monthly.299".
     */
    public static final String IAB_PRODUCT_CORRECTION_BAR_SUBSCRIPTION_MONTHLY_099 = IAB_PRODUCT_CORRECTION_BAR_GROUP + "subscription.monthly";
    public static final String IAB_PRODUCT_CORRECTION_BAR_SUBSCRIPTION_YEARLY = IAB_PRODUCT_CORRECTION_BAR_GROUP + "subscription.yearly.1199";
    public static final String IAB_PRODUCT_CORRECTION_BAR_SUBSCRIPTION_MONTHLY_195 = IAB_PRODUCT_CORRECTION_BAR_GROUP + "subscription.monthly.195";
    public static final String IAB_PRODUCT_CORRECTION_BAR_SUBSCRIPTION_MONTHLY = IAB_PRODUCT_CORRECTION_BAR_GROUP + "subscription.monthly.299";
    public static final String IAB_PRODUCT_CORRECTION_BAR_SUBSCRIPTION_YEARLY_899 = IAB_PRODUCT_CORRECTION_BAR_GROUP + "subscription.yearly";

    public static final String IAB_PRODUCT_NAME_ADS_FREE_ONETIME = IAB_PRODUCT_NAME_ADS_FREE_GROUP + "onetime";

    public static final String IAB_PRODUCT_NAME_UNLIMITED_THEMES_SUBSCRIPTION_YEARLY = IAB_PRODUCT_NAME_UNLIMITED_THEMES_GROUP + "subscription.yearly";

    public static final String IAB_PRODUCT_NAME_TRANSLATION_GROUP = "com.evvofen.keyboard.unlimited_translation.";
    public static final String IAB_PRODUCT_NAME_TRANSLATION_SUBSCRIPTION_YEARLY = IAB_PRODUCT_NAME_TRANSLATION_GROUP + "yearly.399";
    public static final String IAB_PRODUCT_NAME_TRANSLATION_SUBSCRIPTION_YEARLY_295 = IAB_PRODUCT_NAME_TRANSLATION_GROUP + "yearly";

    /**
     * The all-features group has a different root from the other groups and is not listed in
     * PRODUCT_GROUPS. checkContainsOrStartsWith checks it separately whenever
     * checkFullPackIncluded is true.
     */
    public static final String IAB_PRODUCT_NAME_ALL_FEATURES_GROUP = "com.evvofen.writer.all_features.";
    public static final String IAB_PRODUCT_NAME_ALL_FEATURES_SUBSCRIPTION_MONTHLY = IAB_PRODUCT_NAME_ALL_FEATURES_GROUP + "subscription.monthly.2000";
    public static final String IAB_PRODUCT_NAME_ALL_FEATURES_SUBSCRIPTION_YEARLY = IAB_PRODUCT_NAME_ALL_FEATURES_GROUP + "subscription.yearly.1000";
    public static final String IAB_PRODUCT_NAME_ALL_FEATURES_SUBSCRIPTION_YEARLY_1199 = IAB_PRODUCT_NAME_ALL_FEATURES_GROUP + "subscription.yearly";

    /**
     * isPayingUser walks these prefixes. Each check includes the full pack by default, so an owned
     * all-features ID also makes that method return true.
     */
    public static final String[] PRODUCT_GROUPS = {
            IAB_PRODUCT_CORRECTION_BAR_GROUP, IAB_PRODUCT_NAME_ADS_FREE_GROUP, IAB_PRODUCT_NAME_UNLIMITED_THEMES_GROUP,
            IAB_PRODUCT_NAME_TRANSLATION_GROUP,
    };

    // Features
    public static final String FEATURE_NAME_CORRECTION_BAR = "correction_bar";
    public static final String FEATURE_NAME_ADS_FREE = "ads_free";
    public static final String FEATURE_NAME_UNLIMITED_THEMES = "unlimited_themes";
    public static final String FEATURE_NAME_TRANSLATION = "translation";
    public static final String FEATURE_NAME_ALL_FEATURES = "full_pack";

    /**
     * Pairs a product ID with a usage tag, and several IDs can share a tag. setUserAttributes adds
     * or removes each row's tag in array order, so for a shared tag the result of the last such
     * row stands. Because lookup uses startsWith, the row for "…subscription.monthly" also counts
     * as owned when the user holds "…subscription.monthly.195".
     */
    public static final String[][] PRODUCT_TO_TAGS = {
            {IAB_PRODUCT_CORRECTION_BAR_SUBSCRIPTION_MONTHLY_195, "MonthlyCorrection"},
            {IAB_PRODUCT_CORRECTION_BAR_SUBSCRIPTION_MONTHLY_099, "MonthlyCorrection"},
            {IAB_PRODUCT_CORRECTION_BAR_SUBSCRIPTION_MONTHLY, "MonthlyCorrection"},
            {IAB_PRODUCT_CORRECTION_BAR_SUBSCRIPTION_YEARLY, "YearlyCorrection"},
            {IAB_PRODUCT_CORRECTION_BAR_SUBSCRIPTION_YEARLY_899, "YearlyCorrection"},
            {IAB_PRODUCT_NAME_ADS_FREE_ONETIME, "AdsFree"},
            {IAB_PRODUCT_NAME_UNLIMITED_THEMES_SUBSCRIPTION_YEARLY, "UnlimitedThemes"},
            {IAB_PRODUCT_NAME_TRANSLATION_SUBSCRIPTION_YEARLY, "Translation"},
            {IAB_PRODUCT_NAME_TRANSLATION_SUBSCRIPTION_YEARLY_295, "Translation"},
            {IAB_PRODUCT_NAME_ALL_FEATURES_SUBSCRIPTION_YEARLY, "FullPack"},
            {IAB_PRODUCT_NAME_ALL_FEATURES_SUBSCRIPTION_YEARLY_1199, "FullPack"},
    };

    // BI Constants
    public static final String BI_CORRECTION_BAR_PRODUCT_NAME = "GrammarCorrection";
    public static final String BI_ADS_FREE_PRODUCT_NAME = "AdsFree";
    public static final String BI_UNLIMITED_THEMES_PRODUCT_NAME = "UnlimitedThemes";
    public static final String BI_TRANSLATION_PRODUCT_NAME = "Translation";
    public static final String BI_ALL_FEATURES_PRODUCT_NAME = "FullPack";

    // Dynamic props
    private Activity iHostActivity;
    /**
     * Assigned only in the constructor. startBillingFlow can launch a purchase only when this is
     * an Activity.
     */
    private Context iContext;
    /**
     * A single static listener shared by all instances. It is notified only after a successful
     * premium fetch.
     */
    public static Callback callback;
    private BillingManager billingManager = new BillingManager();

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms between throttled premium fetches.
     */
    private static final long REQUEST_USER_PURCHASES_INTERVAL = 24 * 60 * 60 * 1000l; //24 hours
    /**
     * The time of the last fetch attempt. Zero makes the next fatchUserPurchases call fetch
     * immediately. It is static, so all instances share one throttle.
     */
    private static long sCurrentPurchasedIdsRequestedAt = 0;
    /**
     * When non-null, checkIfPurchased consults this list instead of sSavedPurchasedIds, and
     * addProductIdManually appends new IDs to it.
     */
    private static List<String> sCurrentPurchasedIds;
    /**
     * Mirrors the keys of the "purchases-list-manager" preferences file. Both loadFromPref and
     * saveToPref assign it.
     */
    private static List<String> sSavedPurchasedIds;
    /**
     * Tri-state. Null means unknown (never fetched, or logged out); checkIfPurchased then treats
     * the user as not premium, and setUserAttributes leaves the "Desktop" tag untouched.
     */
    private static Boolean sIsGingerUserPremium = null;

    /**
     * The order matters. The premium flag is restored or fetched first, the saved IDs are loaded
     * once per process and tags refreshed, and only then does billing start. The billing sync may
     * add further IDs through startBillingListener.
     */
    public PurchasesManager(Context aContext)
    {
        if (!ENABLE_IAB)
            return;

        iContext = aContext;

        // The flag is stored as a string so that a missing key (null) can mean "never known", as
        // distinct from false.
        String isGingerUserPremiumText = getPref(aContext, false).getString("is-ginger-user-premium", null);
        if (isGingerUserPremiumText == null)
        {
            // This returns immediately when nobody is signed in, leaving the flag null.
            fetchGingerUserPremium(aContext);
        }
        else
        {
            // Any text other than "true", ignoring case, parses to false.
            sIsGingerUserPremium = Boolean.parseBoolean(isGingerUserPremiumText);
        }

        // The list is static, so only the first instance in the process loads it from preferences;
        // later instances reuse it.
        if (sSavedPurchasedIds == null)
        {
            sSavedPurchasedIds = loadFromPref();
            // Passing false for forceStopAds means the ads window setting is switched off only if
            // it was never switched off before.
            setUserAttributes(iContext, false, null);
        }

        // The startBillingListener field initializer has already run before the constructor body,
        // so the listener is non-null here.
        billingManager.startBillingService(iContext, startBillingListener);
    }

    public void setHostActivity(Activity aHostActivity)
    {
        iHostActivity = aHostActivity;
    }

    /**
     * Returns true for any store purchase, or for any owned group including the full pack. It also
     * returns true when Definitions.ALL_PRODUCTS_FREE is set, and each check may start the
     * throttled premium fetch.
     */
    public static boolean isPayingUser(Context context)
    {
        if (GingerStoreManager.hasPurchases())
            return true;
        for (String prefix : PRODUCT_GROUPS)
        {
            if (checkIfPurchased(context, prefix))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true only when the limit was reached and the payment dialog was opened. Otherwise it
     * adds aCorrectionsCount to the feature's usage and returns false, as it also does when
     * billing is off or the correction bar is owned.
     */
    public boolean billCorrectionBar(long aCorrectionsCount, long aSessionIndex, String aTrigger, IBinder aWindowToken, int aKeyboardHeight)
    {
        if (!ENABLE_IAB)
            return false;

        // If the user has already subscribed free correction bar, no need to continue.
        if (checkIfPurchased(iContext, IAB_PRODUCT_CORRECTION_BAR_GROUP))
            return false;

        FeatureCapacityManager capacityManager = FeatureCapacityManager.getInstance();
        FeatureCapacityManager.Feature correctionBarFeature = capacityManager.correctionBarFeature;

        if (correctionBarFeature.isReachedLimit())
        {
            // Passing null dialog params leaves productId and action unset in this block event.
            BIParams params = createBIParams(null, BI_CORRECTION_BAR_PRODUCT_NAME, correctionBarFeature, null, aSessionIndex, aTrigger);

            BIEvents.sendBlockEvent(params);
            AppsFlyerEvents.sendBlockEvent();

            // The session index fills the dialog's count argument and aTrigger its location
            // argument. With a null trigger, createBIParams later picks ApproveCapacity,
            // TimePeriod or Unknown from the feature's state.
            openCorrectionBarPaymentChoiceDialog(aSessionIndex, aTrigger, null, correctionBarFeature, aWindowToken, aKeyboardHeight,
                    iContext.getString(R.string.choose_billing_title_correction_bar));
            return true;
        }

        correctionBarFeature.append(aCorrectionsCount);
        return false;
    }

    /**
     * Delegates to the all-features dialog and only changes the default title. A correction bar
     * block therefore offers the all-features monthly and yearly products.
     */
    public void openCorrectionBarPaymentChoiceDialog(long aCorrectionsCount, String aBILocation, String aBITrigger,
                                                     FeatureCapacityManager.Feature aFeature, IBinder aWindowToken, int aKeyboardHeight, String aTitle)
    {
        openTranslatePaymentChoiceDialog(aCorrectionsCount, aBILocation, aBITrigger, aFeature, aWindowToken, aKeyboardHeight,
                Utils.hasContent(aTitle) ? aTitle : iContext.getString(R.string.choose_billing_title_correction_bar));
    }

    /**
     * Only the Upgrade result continues, into the payment choice dialog with trigger
     * "CapacityWarningPopup"; every other result ends the flow. The usage event below fires as
     * soon as the dialog is shown, whatever the user later picks.
     */
    public void openCorrectionBarCapacityWarningDialog(long aCorrectionsCount, String aBILocation,
                                                       final FeatureCapacityManager.Feature aFeature,
                                                       IBinder aWindowToken, int aKeyboardHeight)
    {
        CapacityWarningDialog.Params p = new CapacityWarningDialog.Params();
        p.dialogTitle = iContext.getString(R.string.correction_bar_capacity_warning_dialog_title);
        p.dialogMessage = Html.fromHtml(iContext.getString(R.string.correction_bar_capacity_warning_dialog_message));
        // The layout depends on whether a host activity exists. Without one, the dialog sits at
        // the bottom of the keyboard window and receives the keyboard height as its Y position.
        p.forceDimmedBackground = (iHostActivity == null);
        p.windowToken = aWindowToken;
        p.dialogGravity = (iHostActivity != null ? Gravity.CENTER: Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        p.dialogXY = (iHostActivity == null ? new Point( 0, aKeyboardHeight ) : null);
        p.reduceWindowPadding = (iHostActivity == null);

        openCapacityWarningDialog(p, true, new CapacityWarningDialog.OnFinishListener() {
            @Override
            public void onFinish(CapacityWarningDialog.FinishParams aDialogParams) {
                if (aDialogParams.reason == CapacityWarningDialog.FinishParams.Reason.Upgrade)
                {
                    openCorrectionBarPaymentChoiceDialog(aCorrectionsCount, aBILocation, "CapacityWarningPopup",
                            aFeature, aWindowToken, aKeyboardHeight, null);
                }
            }
        });

        AppController.getInstance().getUserUsageData().onCorrectionsCapacityWarningPopup.dispatchEvent();
    }

    /**
     * When aDismissPopupHelper is true, an external dismissal finishes the dialog with reason
     * Skip, so the finish listener still runs. The helper is released before the close event is
     * sent and the caller's listener is notified.
     */
    private void openCapacityWarningDialog(CapacityWarningDialog.Params aParams, boolean aDismissPopupHelper,
                                           CapacityWarningDialog.OnFinishListener aOnFinishListener)
    {
        final CapacityWarningDialog dialog = new CapacityWarningDialog(iContext);

        final DismissPopupHelper pdh = (aDismissPopupHelper ? new DismissPopupHelper(iContext, true, new Runnable() {
            @Override
            public void run() {
                dialog.finish(CapacityWarningDialog.FinishParams.Reason.Skip);
            }
        }) : null);

        dialog.setOnFinishListener(new CapacityWarningDialog.OnFinishListener() {
            @Override
            public void onFinish(CapacityWarningDialog.FinishParams aDialogParams) {
                if (pdh != null)
                    pdh.release();

                // The boolean records whether the user chose Upgrade.
                BIEvents.sendClosePopupEvent("UpgradeUsersCorrectionAlert",
                        aDialogParams.reason == CapacityWarningDialog.FinishParams.Reason.Upgrade, aDialogParams.error);
                aOnFinishListener.onFinish(aDialogParams);
            }
        });
        dialog.show(aParams);
    }

    /***
     * Opens the payment choice dialog for unlocking the Rephrase feature
     * @param title - The dialog's title
     * @param dialogTitleToBeBold - The text that needs to be bold in the dialog's title
     * @param drawableRes - The drawable shown in the dialog
     * @param saveButtonBackgroundRes - The background of the save button
     */
    public void openRephraseUpgradePaymentChoiceDialog(String title, String dialogTitleToBeBold, int drawableRes, int saveButtonBackgroundRes)
    {
        // Uses the rephrase feature's capacity numbers in BI. The products are the same
        // all-features monthly and yearly pair that openTranslatePaymentChoiceDialog offers.
        FeatureCapacityManager.Feature feature = FeatureCapacityManager.getInstance().rephraseFeature;
        PaymentChoiceDialog.Product monthly = new PaymentChoiceDialog.Product();
        monthly.iabID = IAB_PRODUCT_NAME_ALL_FEATURES_SUBSCRIPTION_MONTHLY;
        monthly.type = "subs";
        monthly.title = iContext.getString(R.string.monthly);
        monthly.billingType = PaymentChoiceDialog.Product.BillingType.Monthly;

        PaymentChoiceDialog.Product yearly = new PaymentChoiceDialog.Product();
        yearly.iabID = IAB_PRODUCT_NAME_ALL_FEATURES_SUBSCRIPTION_YEARLY;
        yearly.type = "subs";
        yearly.title = iContext.getString(R.string.yearly);
        yearly.billingType = PaymentChoiceDialog.Product.BillingType.Yearly;
        yearly.comparePriceWithId = IAB_PRODUCT_CORRECTION_BAR_SUBSCRIPTION_MONTHLY;

        PaymentChoiceDialog.Params p = new PaymentChoiceDialog.Params();
        p.isNewDesign = true;
        p.products = new PaymentChoiceDialog.Product[]{monthly, yearly};
        p.dialogTitle = title;
        p.dialogTitleToBeBold = dialogTitleToBeBold;
        p.saveButtonBackgroundRes = saveButtonBackgroundRes;
        p.drawableRes = drawableRes;
        p.defaultProductId = IAB_PRODUCT_CORRECTION_BAR_SUBSCRIPTION_YEARLY;
        p.dialogGravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        // Unlike the keyboard dialogs, this one sets no window token or Y position and always uses
        // bottom gravity.
        p.reduceWindowPadding = (iHostActivity == null);

        final FeatureCapacityManager.Feature finalFeature = feature;
        // A DismissPopupHelper is attached only when there is no host activity.
        startBillingFlow(p, iHostActivity == null, new OnBillingFlowListener() {
            @Override
            public void onBlockPopupFinished(final PaymentChoiceDialog.FinishParams aDialogParams) {
                // BI trigger and location are fixed to "editorFragment" and the correction count
                // to 20, whatever the real usage.
                BIParams blockBi = createBIParams(aDialogParams, BI_CORRECTION_BAR_PRODUCT_NAME, finalFeature, "editorFragment", 20, "editorFragment");
                BIEvents.sendPurchasePopup(blockBi);
                if(aDialogParams.reason == PaymentChoiceDialog.FinishParams.Reason.Error){
                    sendSplunkAlert(blockBi, "BlockPopup",false);
                }
            }

            @Override
            public void onIapPopupFinished(BillingActivity.FinishParams aIapParams, final PaymentChoiceDialog.FinishParams aDialogParams) {

                // If the user has already subscribed free correction bar, no need to continue.
                if (aIapParams.reason == BillingActivity.FinishParams.Reason.AlreadyOwned)
                {
                    setUserAttributes(iContext, true, null);
                    return;
                }

                BIParams iapBi = createBIParams(aIapParams, aDialogParams, BI_CORRECTION_BAR_PRODUCT_NAME, finalFeature, "editorFragment", 20, "editorFragment");
                BIEvents.sendBillingPopup(iapBi);

                // On success it sends a charge event and a success alert, then refreshes
                // attributes with the purchased ID so setUserAttributes can fire the
                // onPremiumPurchase label.
                if (aIapParams.reason == BillingActivity.FinishParams.Reason.Done) {
                    BIEvents.sendInAppTransaction("Charge",iapBi);
                    sendSplunkAlert(iapBi,"IapPopup", true);
                    setUserAttributes(iContext, true, aIapParams.product != null ? aIapParams.product.id : null);

                } else if (aIapParams.reason == BillingActivity.FinishParams.Reason.Error ||
                        aIapParams.reason == BillingActivity.FinishParams.Reason.Canceled) {

                    // Both cancel and error count as a failed or canceled purchase for usage data,
                    // but only an error sends a failure alert.
                    AppController.getInstance().getUserUsageData().onCorrectionsPurchaseFailedOrCanceled.dispatchEvent();

                    if (aIapParams.reason == BillingActivity.FinishParams.Reason.Error) {
                        sendSplunkAlert(iapBi, "IapPopup", false);
                    }
                }
            }
        });
        // Counted when the dialog opens, before the user chooses anything.
        AppController.getInstance().getUserUsageData().onCorrectionsBlocked.append(1f);
    }

    /**
     * A null feature falls back to the correction bar feature for the BI capacity fields. An empty
     * title falls back to the unlock-all string.
     */
    public void openTranslatePaymentChoiceDialog(long aCorrectionsCount, String aBILocation, String aBITrigger,
                                                 final FeatureCapacityManager.Feature aFeature, IBinder aWindowToken,
                                                 int aKeyboardHeight, String aTitle)
    {
        FeatureCapacityManager.Feature feature;
        if (aFeature != null) {
            feature = aFeature;
        } else {
            feature = FeatureCapacityManager.getInstance().correctionBarFeature;
        }

        String title;
        if (Utils.hasContent(aTitle)) {
            title = aTitle;
        } else {
            title = iContext.getString(R.string.choose_billing_title_unlock_all);
        }
        PaymentChoiceDialog.Product monthly = new PaymentChoiceDialog.Product();
        monthly.iabID = IAB_PRODUCT_NAME_ALL_FEATURES_SUBSCRIPTION_MONTHLY;
        monthly.type = "subs";
        monthly.title = iContext.getString(R.string.monthly);
        monthly.billingType = PaymentChoiceDialog.Product.BillingType.Monthly;

        PaymentChoiceDialog.Product yearly = new PaymentChoiceDialog.Product();
        yearly.iabID = IAB_PRODUCT_NAME_ALL_FEATURES_SUBSCRIPTION_YEARLY;
        yearly.type = "subs";
        yearly.title = iContext.getString(R.string.yearly);
        yearly.billingType = PaymentChoiceDialog.Product.BillingType.Yearly;
        yearly.comparePriceWithId = IAB_PRODUCT_CORRECTION_BAR_SUBSCRIPTION_MONTHLY;

        PaymentChoiceDialog.Params p = new PaymentChoiceDialog.Params();
        p.dialogTitle = title;
        p.products = new PaymentChoiceDialog.Product[]{ monthly, yearly };
        p.defaultProductId = IAB_PRODUCT_CORRECTION_BAR_SUBSCRIPTION_YEARLY;
        p.forceDimmedBackground = (iHostActivity == null);
        p.windowToken = aWindowToken;
        p.dialogGravity = (iHostActivity != null ? Gravity.CENTER : Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        p.dialogXY = (iHostActivity == null ? new Point( 0, aKeyboardHeight ) : null);
        p.reduceWindowPadding = (iHostActivity == null);

        // A final copy is needed because the anonymous listener below captures it.
        final FeatureCapacityManager.Feature feature1 = feature;

        startBillingFlow(p, iHostActivity == null, new OnBillingFlowListener() {
            @Override
            public void onBlockPopupFinished(final PaymentChoiceDialog.FinishParams aDialogParams) {
                // Block-popup BI uses the caller's trigger, count and location.
                BIParams blockBi = createBIParams(aDialogParams, BI_CORRECTION_BAR_PRODUCT_NAME, feature1, aBITrigger, aCorrectionsCount, aBILocation);
                BIEvents.sendPurchasePopup(blockBi);
                if(aDialogParams.reason == PaymentChoiceDialog.FinishParams.Reason.Error){
                    sendSplunkAlert(blockBi,"BlockPopup",false);
                }
            }

            @Override
            public void onIapPopupFinished(BillingActivity.FinishParams aIapParams, final PaymentChoiceDialog.FinishParams aDialogParams) {

                // If the user has already subscribed free correction bar, no need to continue.
                if (aIapParams.reason == BillingActivity.FinishParams.Reason.AlreadyOwned)
                {
                    setUserAttributes(iContext, true, null);
                    return;
                }

                // IAP BI starts from the dialog's fields and then overwrites action and
                // failureReason from the IAP result.
                BIParams iapBi = createBIParams(aIapParams, aDialogParams, BI_CORRECTION_BAR_PRODUCT_NAME, feature1, aBITrigger, aCorrectionsCount, aBILocation);
                BIEvents.sendBillingPopup(iapBi);

                if (aIapParams.reason == BillingActivity.FinishParams.Reason.Done) {
                    BIEvents.sendInAppTransaction("Charge",iapBi);
                    sendSplunkAlert(iapBi,"IapPopup",true);
                    setUserAttributes(iContext, true, aIapParams.product != null ? aIapParams.product.id : null);

                } else if (aIapParams.reason == BillingActivity.FinishParams.Reason.Error ||
                        aIapParams.reason == BillingActivity.FinishParams.Reason.Canceled) {

                    AppController.getInstance().getUserUsageData().onCorrectionsPurchaseFailedOrCanceled.dispatchEvent();

                    if (aIapParams.reason == BillingActivity.FinishParams.Reason.Error) {
                        sendSplunkAlert(iapBi, "IapPopup", false);
                    }
                }
            }
        });
        // Counted when the dialog opens, before the user chooses anything.
        AppController.getInstance().getUserUsageData().onCorrectionsBlocked.append(1f);
    }

    /**
     * The order of steps is: dialog finish, release the dismiss helper, report the block popup,
     * close the host activity, and only for reason Next launch the purchase. onIapPopupFinished is
     * reached only from onPurchaseSuccess; the failure and consume callbacks report nothing.
     */
    private void startBillingFlow(final PaymentChoiceDialog.Params aParams, boolean aDismissPopupHelper,
                                  OnBillingFlowListener aOnBillingFlowListener)
    {
        final PaymentChoiceDialog dialog = new PaymentChoiceDialog(iContext);

        final DismissPopupHelper pdh = (aDismissPopupHelper ? new DismissPopupHelper(iContext, true, new Runnable() {
            @Override
            public void run() {
                dialog.finish(PaymentChoiceDialog.FinishParams.Reason.Canceled);
            }
        }) : null);

        dialog.setOnFinishListener(new PaymentChoiceDialog.OnFinishListener() {
            @Override
            public void onFinish(final PaymentChoiceDialog.FinishParams aDialogParams) {
                if (pdh != null)
                    pdh.release();

                aOnBillingFlowListener.onBlockPopupFinished(aDialogParams);
                
                // The host activity is finished before the purchase starts, so the purchase runs
                // on iContext and not on the host activity.
                closeHostActivity();

                if (aDialogParams.reason != PaymentChoiceDialog.FinishParams.Reason.Next)
                    return;
                
                // If iContext is any other kind of Context, choosing Next ends the flow after the
                // block report.
                if (iContext instanceof Activity) {
                    Activity activity = (Activity) iContext;
                    billingManager.purchaseProduct(activity, aDialogParams.product.iabID, aDialogParams.product.type, false, new PurchaseListener() {
                        @Override
                        public void onPurchaseSuccess(BillingProduct purchase) {
                            // The ID is recorded before the listener runs, so the
                            // setUserAttributes call inside it already sees the product as owned.
                            addProductIdManually(aDialogParams.product.iabID);
                            BillingActivity.FinishParams iapParams = new BillingActivity.FinishParams();
                            iapParams.reason = BillingActivity.FinishParams.Reason.Done;
                            iapParams.product = purchase;
                            // An empty error string is what createBIParams would report as
                            // failureReason only for an Error result; here the reason is Done.
                            iapParams.error = "";
                            aOnBillingFlowListener.onIapPopupFinished(iapParams, aDialogParams);
                        }

                        @Override
                        public void onPurchaseFailed(int billingResultCode, Throwable throwable) {
                        }

                        @Override
                        public void onConsumeSuccess(BillingProduct purchase) {

                        }

                        @Override
                        public void onConsumeFailed(int billingResultCode, Throwable throwable) {

                        }
                    });
                }

            }
        });
        // The host activity, possibly null, is handed to the dialog for display.
        dialog.show(aParams, iHostActivity);
    }

    /**
     * Despite its name, this only refreshes the server premium flag, at most once per interval.
     * For example, after a fetch at time T, a call at T+23h does nothing and a call at T+24h
     * fetches again. The timestamp is set even when the fetch returns early because no one is
     * signed in.
     */
    public static void fatchUserPurchases(Context context)
    {
        if (!ENABLE_IAB)
            return;

        if (sCurrentPurchasedIdsRequestedAt <= 0 ||
                (sCurrentPurchasedIdsRequestedAt + REQUEST_USER_PURCHASES_INTERVAL) <= System.currentTimeMillis())
        {
            fetchGingerUserPremium(context);
            sCurrentPurchasedIdsRequestedAt = System.currentTimeMillis();
        }
    }

    /**
     * Runs asynchronously and only for a signed-in user. On success it caches and persists the
     * flag, refreshes tags and notifies callback. Failure and cancellation leave the previous
     * state untouched.
     */
    private static void fetchGingerUserPremium(Context aContext)
    {
        if (!Pref.getPref().isUserSignedIn())
            return;

        GingerSettings settings = new GingerSettings();
        settings.setApiKey("AndroidApp");

        GingerWS ws = new GingerWS(aContext, settings);
        ws.getUserDetailsAsync(new GingerWSCallback()
        {
            @Override
            public void onSuccess(Object aResult)
            {
                // hasFeatures on the user details result decides premium.
                sIsGingerUserPremium = ((UserDetailsResult)aResult).hasFeatures();

                // The flag is persisted as text so the constructor can tell a known false from an
                // unknown value.
                getPref(aContext, false).edit().putString("is-ginger-user-premium", Boolean.toString(sIsGingerUserPremium)).apply();
                setUserAttributes(aContext, false, null);

                if (callback != null)
                {
                    callback.onPremiumCheckCompleted();
                }
            }

            @Override
            public void onFailure(Throwable aFailure)
            {
            }

            @Override
            public void onCancelled()
            {
            }

            @Override
            public void onLoad(boolean aIsLoading)
            {
            }
        });
    }

    /**
     * Looks only at the saved list and ignores sCurrentPurchasedIds.
     */
    private boolean hasSubscriptions()
    {
        return sSavedPurchasedIds != null && sSavedPurchasedIds.size() > 0;
    }

    /**
     * Adds the ID to whichever list checkIfPurchased reads, ignores duplicates and persists the
     * whole list. Because saveToPref also assigns sSavedPurchasedIds, the current-list branch
     * makes both statics refer to the same list.
     */
    private void addProductIdManually(String aId)
    {
        if (sCurrentPurchasedIds != null)
        {
            if (sCurrentPurchasedIds.contains(aId))
                return;

            sCurrentPurchasedIds.add(aId);
            saveToPref(iContext, sCurrentPurchasedIds);
        }
        else
        {
            if (sSavedPurchasedIds == null)
                sSavedPurchasedIds = new ArrayList<String>();

            if (sSavedPurchasedIds.contains(aId))
                return;

            sSavedPurchasedIds.add(aId);
            saveToPref(iContext, sSavedPurchasedIds);
        }
    }

    /**
     * Same as the three-argument form with the full pack counted as owning every group.
     */
    public static boolean checkIfPurchased(Context context, String aId)
    {
        return checkIfPurchased(context, aId, true);
    }

    /**
     * The checks run in order: the global free flag, then a throttled premium refresh, then for
     * the correction bar group the premium flag and the Page editor, and finally the owned-ID
     * list. For example, with aId as the correction bar group and only an all-features yearly ID
     * stored, the direct match fails and the full-pack prefix matches, so the result is true; with
     * checkFullPackIncluded false it is false.
     */
    public static boolean checkIfPurchased(Context context, String aId, boolean checkFullPackIncluded)
    {
        if (Definitions.ALL_PRODUCTS_FREE)
            return true;

        // A side effect: any entitlement check may start a network fetch, at most once per
        // interval.
        fatchUserPurchases(context);

        if (aId.equals(PurchasesManager.IAB_PRODUCT_CORRECTION_BAR_GROUP))
        {
            // The server premium flag only ever unlocks the correction bar group, and only when
            // the full pack is being counted.
            if (checkFullPackIncluded && (sIsGingerUserPremium != null && sIsGingerUserPremium))
                return true;

            // Everything is permitted while typing in the Page app
            if (KeyboardController.isCreated())
            {
                EditorInfoEx infoEx = KeyboardController.getInstance().getEditorInfo();
                // The editor check compares the package name of the currently focused field's app.
                if (infoEx != null && infoEx.getInfo() != null && TextUtils.equals(infoEx.getInfo().packageName, "com.evvofen.writer.page"))
                    return true;
            }
        }

        // The current list, when present, fully replaces the saved list for lookups.
        if (sCurrentPurchasedIds != null)
        {
            return checkContainsOrStartsWith(sCurrentPurchasedIds, aId, checkFullPackIncluded);
        }

        return checkContainsOrStartsWith(sSavedPurchasedIds, aId, checkFullPackIncluded);
    }

    private static boolean checkContainsOrStartsWith(List<String> aList, String aId, boolean checkFullPackIncluded)
    {
        return checkContainsOrStartsWith(aList, aId) ||
                (checkFullPackIncluded && checkContainsOrStartsWith(aList, IAB_PRODUCT_NAME_ALL_FEATURES_GROUP));
    }

    /**
     * Returns false for a null list or ID. It tries an exact match, then a prefix match, so a
     * specific product ID also matches any longer stored ID, e.g. "…subscription.monthly" matches
     * "…subscription.monthly.195".
     */
    private static boolean checkContainsOrStartsWith(List<String> aList, String aId)
    {
        if (aList == null || aId == null)
            return false;

        if (aList.contains(aId))
            return true;

        for (String s : aList)
        {
            if (s.startsWith(aId))
                return true;
        }

        return false;
    }

    private static void fetchUserPurchasesNow(Context context)
    {
        // Resetting the timestamp to zero makes the throttle in fatchUserPurchases fetch
        // immediately.
        sCurrentPurchasedIdsRequestedAt = 0;
        fatchUserPurchases(context);
    }

    private List<String> loadFromPref()
    {
        // saveToPref writes each ID as both key and value, so the key set is the ID list. Order is
        // not preserved because it comes from a Set.
        SharedPreferences pref = getPref(iContext, true);
        Set<String> values = pref.getAll().keySet();
        return new ArrayList<String>(values);
    }

    public static void removeUserPremium(Context context)
    {
        Pref.getPref().removeUserPremium(context);
    }

    /**
     * A null context returns false. This counts an owned all-features ID or the Pref premium flag;
     * the server flag is not consulted here because the ID is not the correction bar group.
     */
    public static boolean isUserPremium(Context aContext)
    {
        if(aContext == null)
        {
            return false;
        }
        boolean checkIfPurchased =  PurchasesManager.checkIfPurchased(aContext, PurchasesManager.IAB_PRODUCT_NAME_ALL_FEATURES_GROUP);
        boolean isUserPremium = Pref.getPref().isUserPremium(aContext);
        return checkIfPurchased || isUserPremium;
    }

    /**
     * Clears the file before rewriting it, so the file mirrors aValues exactly. apply writes
     * asynchronously while the static list updates at once.
     */
    private static void saveToPref(Context context, List<String> aValues)
    {
        sSavedPurchasedIds = aValues;
        SharedPreferences.Editor editor = getPref(context, true).edit();
        editor.clear();
        for (String value : aValues)
        {
            editor.putString(value, value);
        }
        editor.apply();
    }

    /**
     * Uses two files: the ID list and the premium flag. The 0 is Context.MODE_PRIVATE.
     */
    private static SharedPreferences getPref(Context context, boolean listPrefs)
    {
        return context.getSharedPreferences(listPrefs ? "purchases-list-manager" : "pref-purchases-manager", 0);
    }

    /**
     * aIapParams must be non-null. The action is taken from the IAP reason and replaces the
     * dialog's action, so a Done after Next reports "Purchase" and any other reason, such as
     * AlreadyOwned, reports "Unknown". failureReason is reset and then filled only for Error,
     * where an empty error becomes "Unknown".
     */
    private BIParams createBIParams(BillingActivity.FinishParams aIapParams, PaymentChoiceDialog.FinishParams aDialogParams,
                                    String aProductName, FeatureCapacityManager.Feature aFeature,
                                    String aTrigger, long aCorrectionsCount, String aLocation)
    {
        BIParams params = createBIParams(aDialogParams, aProductName, aFeature, aTrigger, aCorrectionsCount, aLocation);

        switch (aIapParams.reason) {
            case Done:
                params.action = "Purchase";
                break;

            case Canceled:
                params.action = "Abort";
                break;

            case Error:
                params.action = "Failure";
                break;

            default:
                params.action = "Unknown";
                break;
        }

        params.failureReason = "";
        if (aIapParams.reason == BillingActivity.FinishParams.Reason.Error) {
            params.failureReason = (TextUtils.isEmpty(aIapParams.error) ? "Unknown" : aIapParams.error);
        }

        return params;
    }

    /**
     * When aDialogParams is given, its product must be non-null. Hours are rounded down and then
     * incremented: a feature that started counting 90 minutes ago gives 5,400,000 / 3,600,000 = 1,
     * plus 1 = 2. An empty trigger is replaced from the feature's state: capacity over wins over
     * time over, and otherwise "Unknown".
     */
    private BIParams createBIParams(PaymentChoiceDialog.FinishParams aDialogParams, String aProductName,
                                    FeatureCapacityManager.Feature aFeature, String aTrigger,
                                    long aCorrectionsCount, String aLocation)
    {
        BIParams params = new BIParams();
        params.productName = aProductName;
        params.numOfCorrection = aCorrectionsCount;
        params.location = aLocation;
        params.trigger = aTrigger;

        if (aDialogParams != null) {
            params.productId = aDialogParams.product.iabID;

            switch (aDialogParams.reason) {
                case Next:
                    params.action = "Purchase";
                    break;

                case Canceled:
                    params.action = "Abort";
                    break;

                case Error:
                    params.action = "Failure";
                    break;

                default:
                    params.action = "Unknown";
                    break;
            }


            switch (aDialogParams.product.billingType) {
                case OneTime:
                    params.productType = "OneTime";
                    break;
                case Monthly:
                    params.productType = "Monthly";
                    break;
                case Yearly:
                    params.productType = "Yearly";
                    break;
                default:
                    params.productType = "Unknown";
                    break;
            }

            if (aDialogParams.reason == PaymentChoiceDialog.FinishParams.Reason.Error) {
                params.failureReason = (TextUtils.isEmpty(aDialogParams.error) ? "Unknown" : aDialogParams.error);
            }
        }

        if (aFeature != null) {
            params.numOfApprovals = aFeature.getCurrentCapacity();
            long beginCountingAt = aFeature.getStartTime();
            if (beginCountingAt > 0) {
                params.hoursFromBeginCounting = ((System.currentTimeMillis() - beginCountingAt) / (60 * 60 * 1000l)) + 1;
            }
            if (TextUtils.isEmpty(params.trigger)) {
                params.trigger = "Unknown";

                if (aFeature.isCapacityOver())
                    params.trigger = "ApproveCapacity";

                else if (aFeature.isTimeOver())
                    params.trigger = "TimePeriod";
            }
        }

        return params;
    }

    /**
     * An inner class, so it can only be created through a PurchasesManager instance. failureReason
     * defaults to an empty string and productId and productType stay null unless a dialog result
     * or the caller fills them.
     */
    public class BIParams
    {
        public String action;
        public String productId;
        public String productName;
        public String productType;
        public String failureReason = "";
        public long numOfApprovals;
        public long numOfCorrection;
        public long hoursFromBeginCounting;
        public String trigger;
        public String location;
    }

    /**
     * failureReason is included only for a failed result. The other values may be null when the BI
     * params were built without dialog data.
     */
    private void sendSplunkAlert(BIParams aParams, String aPopupType, boolean aSuccess){
        HashMap<String,String> map = new HashMap<>();
        map.put("popupType", aPopupType);
        map.put("productId",aParams.productId);
        map.put("productName",aParams.productName);
        map.put("productType",aParams.productType);
        map.put("trigger",aParams.trigger);
        map.put("location",aParams.location);
        map.put("success",aSuccess? "true":"false");
        if(!aSuccess){
            map.put("failureReason",aParams.failureReason);
        }
        SplunkAlert.getInstance().sendAlert("purchaseFeatureResult",map);
    }

    /**
     * Clearing the field makes repeated calls do nothing and switches later dialogs to the
     * keyboard-window layout.
     */
    private void closeHostActivity()
    {
        if (iHostActivity != null)
        {
            iHostActivity.finish();
            iHostActivity = null;
        }
    }

    /**
     * Each wrapper passes the same caller string as both BI trigger and location. Ads-free is the
     * only one-time "inapp" item; the others are "subs".
     */
    public boolean purchaseAdsFreeOnetime(String fromOurScreen) {
        return purchaseProductOnly(IAB_PRODUCT_NAME_ADS_FREE_GROUP, IAB_PRODUCT_NAME_ADS_FREE_ONETIME, "inapp", BI_ADS_FREE_PRODUCT_NAME, fromOurScreen, fromOurScreen, "OneTime");
    }

    public boolean purchaseUnlimitedThemesYearlySubscription(String fromOurScreen) {
        return purchaseProductOnly(IAB_PRODUCT_NAME_UNLIMITED_THEMES_GROUP, IAB_PRODUCT_NAME_UNLIMITED_THEMES_SUBSCRIPTION_YEARLY, "subs", BI_UNLIMITED_THEMES_PRODUCT_NAME, fromOurScreen, fromOurScreen, "Yearly");
    }

    public boolean purchaseTranslationYearlySubscription(String fromOurScreen) {
        return purchaseProductOnly(IAB_PRODUCT_NAME_TRANSLATION_GROUP, IAB_PRODUCT_NAME_TRANSLATION_SUBSCRIPTION_YEARLY, "subs", BI_TRANSLATION_PRODUCT_NAME, fromOurScreen, fromOurScreen, "Yearly");
    }

    public boolean purchaseAllFeaturesYearlySubscription(String fromOurScreen) {
        return purchaseProductOnly(IAB_PRODUCT_NAME_ALL_FEATURES_GROUP, IAB_PRODUCT_NAME_ALL_FEATURES_SUBSCRIPTION_YEARLY, "subs", BI_ALL_FEATURES_PRODUCT_NAME, fromOurScreen, fromOurScreen, "Yearly");
    }

    public boolean purchaseAllFeaturesMothlySubscription(String fromOurScreen) {
        return purchaseProductOnly(IAB_PRODUCT_NAME_ALL_FEATURES_GROUP, IAB_PRODUCT_NAME_ALL_FEATURES_SUBSCRIPTION_MONTHLY, "subs", BI_ALL_FEATURES_PRODUCT_NAME, fromOurScreen, fromOurScreen, "Monthly");
    }

    /**
     * Fetches right away, bypassing the throttle and without updating its timestamp.
     */
    public static void onLogin(Context context) {
        fetchGingerUserPremium(context);
    }

    /**
     * Returns the flag to unknown. Putting a null string removes the key, so the next constructor
     * will fetch again. Tags are not refreshed here.
     */
    public static void onLogout(Context context) {
        sIsGingerUserPremium = null;
        getPref(context, false).edit().putString("is-ginger-user-premium", null).apply();
    }

    /**
     * This method purchases only the given product id
     * @param purchasesId - The general purchases id that is used to check if the given purchase has been made (without specific subscription id)
     * @param iabProductId - The in-app product id (For example: in simple words with subscription id)
     * @param iabItemType - the item type
     *          INAPP     - One time payment
     *          SUBS      - Subscription
     * @param aBiProductName - Name of the product
     * @param aBiTrigger - The origin of the purchase
     * @param aBiLocation - The location that the user made the purchase
     * @param aBiProductType - If the product is OneTime/Yearly/Monthly
     * @return true if the purchase flow was started, false if billing is disabled or the product is already purchased
     */
    private boolean purchaseProductOnly(String purchasesId, String iabProductId, String iabItemType, String aBiProductName, String aBiTrigger, String aBiLocation, String aBiProductType) {
        // Both early exits close the host activity and return false, so callers opened from a host
        // screen see it finish.
        if (!ENABLE_IAB) {
            closeHostActivity();
            return false;
        }

        // The check is by group and includes the full pack. For example, a user owning an
        // all-features ID gets false from purchaseAdsFreeOnetime and no billing UI.
        if (checkIfPurchased(iContext, purchasesId)) {
            closeHostActivity();
            return false;
        }
        BillingActivityHelper.purchase(iContext, iabProductId, iabItemType, new BillingActivityHelper.OnResult() {
            @Override
            public void OnResult(BillingActivity.FinishParams iapParams) {
                closeHostActivity();
                // AlreadyOwned records the ID and refreshes attributes, but sends no BI or alert.
                if (iapParams.reason == BillingActivity.FinishParams.Reason.AlreadyOwned) {
                    addProductIdManually(iabProductId);
                    setUserAttributes(iContext, true, iabProductId);
                    return;
                }

                if (iapParams.reason == BillingActivity.FinishParams.Reason.Done) {
                    addProductIdManually(iabProductId);
                }

                // With no dialog params and no feature, productId and productType stay unset, so
                // they are filled in from the arguments afterwards. The -1 correction count marks
                // a purchase not tied to usage.
                BIParams iapBi = createBIParams(iapParams, null, aBiProductName, null, aBiTrigger, -1, aBiLocation);
                iapBi.productType = aBiProductType;
                iapBi.productId = iabProductId;

                BIEvents.sendBillingPopup(iapBi);

                if (iapParams.reason == BillingActivity.FinishParams.Reason.Done) {
                    BIEvents.sendInAppTransaction("Charge",iapBi);
                    sendSplunkAlert(iapBi,"IapPopup",true);
                    setUserAttributes(iContext, true, iabProductId);
                } else if (iapParams.reason == BillingActivity.FinishParams.Reason.Error ||
                        iapParams.reason == BillingActivity.FinishParams.Reason.Canceled) {

                    if (iapParams.reason == BillingActivity.FinishParams.Reason.Error) {
                        sendSplunkAlert(iapBi, "IapPopup", false);
                    }
                }
            }
        });
        return true;
    }

    /**
     * Static because both the constructor and the async premium fetch call it. Tags are tested
     * with checkFullPackIncluded false, so owning the full pack alone sets no per-product tag.
     * Ads-free and themes use the default check, so the full pack turns ads off and unlocks
     * themes. The purchase label fires only when forceStopAds is true and the ID equals a
     * PRODUCT_TO_TAGS row exactly; IDs absent from it, such as
     * IAB_PRODUCT_NAME_ALL_FEATURES_SUBSCRIPTION_MONTHLY, dispatch no label.
     */
    private static void setUserAttributes(Context aContext, boolean forceStopAds, String purchasedProductId) {
        UserUsageData.Event inAppPurchasesTag = AppController.getInstance().getUserUsageData().inAppPurchasesTag;

        for (String[] item : PRODUCT_TO_TAGS) {
            String productId = item[0];
            String tag = item[1];
            boolean isPurchased = checkIfPurchased(aContext, productId, false);

            if (isPurchased) {
                inAppPurchasesTag.addTag(tag);
            } else {
                inAppPurchasesTag.removeTag(tag);
            }
        }

        // The Desktop tag changes only once the server flag is known.
        if (sIsGingerUserPremium != null) {
            if (sIsGingerUserPremium)
                inAppPurchasesTag.addTag("Desktop");
            else
                inAppPurchasesTag.removeTag("Desktop");
        }

        inAppPurchasesTag.dispatchEvent();

        boolean adsFreePurchased = PurchasesManager.checkIfPurchased(aContext, IAB_PRODUCT_NAME_ADS_FREE_GROUP);
        boolean unlimitedThemesPurchased = PurchasesManager.checkIfPurchased(aContext, IAB_PRODUCT_NAME_UNLIMITED_THEMES_GROUP);

        if (adsFreePurchased) {
            stopAds(aContext, forceStopAds);
        }

        GingerStoreManager.getInstance(aContext).allThemesForFree(unlimitedThemesPurchased);


        UserUsageData.Event premiumStatus = AppController.getInstance().getUserUsageData().premiumStatus;

        String premiumStatusValue;
        // A paying user with a true server flag is "DesktopPremium", any other paying user is
        // "Premium", and everyone else is "Free".
        if (isPayingUser(aContext)) {
            if (sIsGingerUserPremium != null && sIsGingerUserPremium) {
                premiumStatusValue = "DesktopPremium";
            } else {
                premiumStatusValue = "Premium";
            }
        } else {
            premiumStatusValue = "Free";
        }

        premiumStatus.addAttribute("premium_status", premiumStatusValue);

        premiumStatus.dispatchEvent();


        // Report the tag of the product that was just purchased
        if (forceStopAds && purchasedProductId != null) {

            for (String[] item : PRODUCT_TO_TAGS) {
                String productId = item[0];
                String tag = item[1];

                if (productId.equals(purchasedProductId)) {
                    AppController.getInstance().getUserUsageData().onPremiumPurchase.setEventLabel(tag).dispatchEvent();
                    break;
                }
            }
        }

    }

    /**
     * The static ad switches go off for the rest of the process. The persisted ads-window setting
     * is turned off only once unless forced, so later startups leave a window the user turned back
     * on alone.
     */
    private static void stopAds(Context aContext, boolean forceStopAds) {
        Definitions.ENABLE_ADS = false;
        AdsWindowService.ENABLE_ADS = false;

        if (forceStopAds || !Pref.getPref().getAdsWindowSettingsTurnedOffBefore()) {
            PreferenceManager.getDefaultSharedPreferences(aContext).edit().putBoolean("asd_window_on", false).apply();
            Pref.getPref().setAdsWindowSettingsTurnedOffBefore(true);
            Pref.getPref().savePreferences(aContext);
        }
    }

    /**
     * Instance field initialized before the constructor body runs. Sync records only purchases in
     * the PURCHASED state and takes the first product ID of each, so pending purchases are not
     * treated as owned.
     */
    StartBillingListener startBillingListener = new StartBillingListener() {
        @Override
        public void onSynchronizePurchases(List<Purchase> purchases) {
            for (Purchase p : purchases) {
                if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                    addProductIdManually(p.getProducts().get(0));

            }
        }
        @Override
        public void onSuccess() {
        }
        @Override
        public void onFail() {
        }
    };

    /**
     * onBlockPopupFinished runs for every dialog result. onIapPopupFinished runs only after a
     * purchase completes.
     */
    private interface OnBillingFlowListener
    {
        void onBlockPopupFinished(PaymentChoiceDialog.FinishParams aDialogParams);
        void onIapPopupFinished(BillingActivity.FinishParams aIapParams, PaymentChoiceDialog.FinishParams aDialogParams);
    }

    /**
     * Implemented by whoever sets the static callback field, to learn when the server premium flag
     * has been refreshed.
     */
    public interface Callback
    {
        void onPremiumCheckCompleted();
    }
}
