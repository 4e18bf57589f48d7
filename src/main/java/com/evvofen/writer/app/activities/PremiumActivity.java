/*
 * Shows the subscription upgrade screen. onCreate binds the views, starts the billing service, and
 * shows or hides the purchase controls depending on network connectivity. Once billing connects,
 * startBillingListener requests product data, and productListener fills in the monthly and yearly
 * price texts and the discount label on the UI thread. Tapping a plan records an Item in iItems
 * and hands the purchase to a deep-link intent. On resume, or when the window regains focus, those
 * items are rechecked, and the activity closes with RESULT_OK once a purchase is found.
 */
package com.evvofen.writer.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.billingclient.api.Purchase;
import com.evvofen.writer.R;
import com.evvofen.writer.analytics.GingerAnalytics;
import com.evvofen.writer.billing.BillingManager;
import com.evvofen.writer.billing.BillingProduct;
import com.evvofen.writer.billing.ProductListener;
import com.evvofen.writer.billing.PurchasesManager;
import com.evvofen.writer.billing.StartBillingListener;
import com.evvofen.writer.internal.Definitions;
import com.evvofen.writer.internal.utils.AppUtils;
import com.evvofen.writer.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PremiumActivity extends Activity implements View.OnClickListener {

    /**
     * Items created by plan taps, read by refreshPurchaseState. Until a plan is tapped it is
     * empty, so no purchase check happens. Every tap appends a new Item, so repeated taps add
     * duplicates.
     */
    private final List<Item> iItems = new ArrayList<>();
    private View btnSubscribeMonthly;
    private View btnSubscribeYearly;
    private TextView tvBtnSubscribeMonthlyPrice;
    private TextView tvBtnSubscribeYearlyPrice;
    private TextView monthlySubDetailsTV;
    private TextView tvDiscountInfo;
    /**
     * Product data is only requested from the success callback of startBillingService, so that
     * call in onCreate must happen first.
     */
    private BillingManager billingManager = new BillingManager();

    /**
     * Builds a monthly all-features Item and starts the purchase flow; isMonthly is true here and
     * ends up in the deep-link query.
     */
    private View.OnClickListener monthlyListener = view -> {
        Item item = new PremiumActivity.Item();
        item.title = "Get all Upgrades for a month.";
        item.description = "";
        item.purchasedDescription = "";
        item.featureName = "full_pack";
        item.iapProductGroup = "com.evvofen.writer.all_features.";
        item.layoutType = R.layout.item_upgrades_all;
        item.isMonthly = true;
        iItems.add(item);
        onUpgradeItem(item);
    };

    /**
     * Same as the monthly listener except that isMonthly is false, so the deep link carries
     * isMonthly=false.
     */
    private View.OnClickListener yearlyListener = view -> {
        Item item = new PremiumActivity.Item();
        item.title = "Get all Upgrades for a year.";
        item.description = "";
        item.purchasedDescription = "";
        item.featureName = "full_pack";
        item.iapProductGroup = "com.evvofen.writer.all_features.";
        item.layoutType = R.layout.item_upgrades_all;
        item.isMonthly = false;
        iItems.add(item);
        onUpgradeItem(item);
    };

    /**
     * Only onSuccess acts; failure and purchase sync are ignored, so the price texts keep their
     * layout defaults if billing cannot connect.
     */
    StartBillingListener startBillingListener = new StartBillingListener() {
        @Override
        public void onSuccess() {
            billingManager.getProductData(productListener);
        }

        @Override
        public void onFail() {

        }

        @Override
        public void onSynchronizePurchases(List<Purchase> validPurchases) {

        }
    };
    private Context context;
    /**
     * Only the plain product list and purchase success are handled; the overload carrying a trial
     * duration and both failure callbacks do nothing.
     */
    ProductListener productListener = new ProductListener() {
        @Override
        public void onRecievedProductData(List<BillingProduct> products) {
            setTextViews(products);
        }

        @Override
        public void onRecievedProductData(List<BillingProduct> products, String freeTrialDuration) {

        }

        @Override
        public void onRecievedProductDataFailed(int billingResponseCode, Throwable t) {

        }

        @Override
        public void onRecievedPurchasedProducts(List<BillingProduct> products) {

        }

        @Override
        public void onRecievedPurchasedProductsFailed(int billingResponseCode, Throwable t) {

        }

        @Override
        public void onPurchaseSuccess() {
            // Closes the screen as soon as billing reports a completed purchase.
            PremiumActivity.this.finish();
        }
    };

    @Override
    public void onClick(final View view) {
        // The login button, wired in onCreate, leads to registration and closes the upgrades
        // screen rather than leaving it underneath.
        AppUtils.openRegisterScreen(this, Definitions.REG_SOURCE_APP);
        finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView; below API 35 it changes nothing.
        enableEdgeToEdge();
        context = this;
        setContentView(R.layout.premium_activity);
        GingerAnalytics.getInstance().setScreenName("/upgrades");
        GingerAnalytics.getInstance().sendEvent("upgrades", "open", "");

        btnSubscribeMonthly = findViewById(R.id.premiumActivity_monthlySubscribeLayout);
        btnSubscribeYearly = findViewById(R.id.premiumActivity_yearlySubscribeLayout);
        tvBtnSubscribeMonthlyPrice = (TextView) findViewById(R.id.premiumActivity_monthlySubscribePrice);
        tvBtnSubscribeYearlyPrice = (TextView) findViewById(R.id.premiumActivity_yearlySubscribePrice);
        monthlySubDetailsTV = (TextView) findViewById(R.id.monthlySubDetailsTV);
        tvDiscountInfo = (TextView) findViewById(R.id.premiumActivity_discountTV);
        findViewById(R.id.loginBtn).setOnClickListener(this);
        btnSubscribeMonthly.setOnClickListener(monthlyListener);
        btnSubscribeYearly.setOnClickListener(yearlyListener);
        findViewById(R.id.premiumActivity_closeButton).setOnClickListener(view -> onBackPressed());
        // Billing connects asynchronously, so prices arrive later through startBillingListener and
        // then productListener.
        billingManager.startBillingService(this, startBillingListener);
        // Without a connection, both subscribe buttons, their price texts and the discount label
        // are hidden, leaving only the close and login controls.
        if (Utils.isNetworkConnected(this)) {
            btnSubscribeMonthly.setVisibility(View.VISIBLE);
            btnSubscribeYearly.setVisibility(View.VISIBLE);
            tvDiscountInfo.setVisibility(View.VISIBLE);
            tvBtnSubscribeMonthlyPrice.setVisibility(View.VISIBLE);
            tvBtnSubscribeYearlyPrice.setVisibility(View.VISIBLE);
        } else {
            btnSubscribeMonthly.setVisibility(View.GONE);
            btnSubscribeYearly.setVisibility(View.GONE);
            tvDiscountInfo.setVisibility(View.GONE);
            tvBtnSubscribeMonthlyPrice.setVisibility(View.GONE);
            tvBtnSubscribeYearlyPrice.setVisibility(View.GONE);
        }
    }

    // On API 35+ the window is drawn edge-to-edge, so pad the content by the system bar insets
    private void enableEdgeToEdge() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            Window window = getWindow();
            // Sets the window background to the screen colour so the area behind the now
            // transparent system bars matches the content.
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.premiumActivityBgColor)));
            View decorView = window.getDecorView();
            // Lets content draw behind the system bars; the listener below then pads it back in.
            WindowCompat.setDecorFitsSystemWindows(window, false);
            ViewCompat.setOnApplyWindowInsetsListener(decorView, (v, insets) -> {
                Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                Insets navBarInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                // Pads only the top by the status bar height and the bottom by the navigation bar
                // height; left and right stay 0. Returning the insets unconsumed lets child views
                // still see them.
                v.setPadding(0, statusBarInsets.top, 0, navBarInsets.bottom);
                return insets;
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toolbar home arrow behaves exactly like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from the purchase deep link resumes this activity, which triggers the recheck.
        refreshPurchaseState();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Also catches focus coming back without a pause/resume cycle, for example after an
            // overlay window closes.
            refreshPurchaseState();
        }
    }

    /**
     * Updates each item's purchased flag from PurchasesManager using its product group. The local
     * flag ends up holding the result for the last item in the list, and a true result shows a
     * toast, sets RESULT_OK and finishes. With an empty list nothing happens.
     */
    private void refreshPurchaseState() {
        boolean purchased = false;
        for (final Item item : iItems) {
            purchased = PurchasesManager.checkIfPurchased(this, item.iapProductGroup);
            item.purchased = purchased;
        }
        if (purchased) {
            Toast.makeText(this, getResources().getString(R.string.upgrade_successful), Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        }
    }

    private void onUpgradeItem(final Item item) {
        GingerAnalytics.getInstance().sendEvent("upgrades", "Upgrade " + item.title, "tap");
        // The tap is always logged, but an item already marked purchased starts no purchase flow.
        if (item.purchased) {
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // The purchase is delegated through a deep link. A monthly tap, for example, yields the
        // query feature_name=full_pack&location=UpgradesScreen&isMonthly=true.
        intent.setData(Uri.parse("gingerwriter://purchase-feature" + "?feature_name=" + item.featureName + "&location=UpgradesScreen&isMonthly=" + item.isMonthly));
        startActivity(intent);
    }

    private void setTextViews(List<BillingProduct> products) {
        // The product callback may arrive on a non-UI thread, so all view updates are posted with
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                double subMonthPriceContent = 0;
                double subYearPriceContent = 0;
                // Only the two listed product ids are matched and any other product is ignored; a
                // missing product leaves its price at 0.
                for (BillingProduct p : products) {
                    if (p.id.equals("com.evvofen.writer.all_features.subscription.monthly.2000")) {
                        subMonthPriceContent = (double) p.priceOnly;
                        // Combines the 7-day trial string, the auto-renew price in bold and the
                        // cancel note, parsed as HTML so the bold tag renders.
                        tvBtnSubscribeMonthlyPrice.setText(Html.fromHtml(String.format("%s <b>%s</b> %s", getResources().getString(R.string.FreeTrialDay, 7), getResources().getString(R.string.AutoRenewsAt, p.price), getResources().getString(R.string.CancelAnyTime))));
                        monthlySubDetailsTV.setText("only " + p.price + " / month");
                        monthlySubDetailsTV.setVisibility(View.VISIBLE);
                    }
                    if (p.id.equals("com.evvofen.writer.all_features.subscription.yearly.1000")) {
                        subYearPriceContent = (double) p.priceOnly;
                        tvBtnSubscribeYearlyPrice.setText(getResources().getString(R.string.PremiumYearlyPlanText, p.price));
                    }
                }
                // The discount compares the yearly price against twelve monthly payments. For
                // example, a monthly price of 10 gives a full price of 120, and a yearly price of
                // 60 gives (120 - 60) * 100 / 120 = 50, shown as "-50%".
                double subYearPriceContentFull = subMonthPriceContent * 12;

                // If neither product was found, both values are 0, so 0/0 gives NaN, which the int
                // cast below turns into 0, showing "-0%".
                double subYearDiscountFull = (double) ((subYearPriceContentFull - subYearPriceContent) * 100 / subYearPriceContentFull);


                // The int cast truncates, so 33.3 becomes "-33%"; %% prints a literal percent
                // sign.
                tvDiscountInfo.setText(String.format(Locale.getDefault(), "-%d%%", (int) subYearDiscountFull));

            }
        });
    }

    /**
     * In-memory record of a tapped plan. featureName and isMonthly go into the deep link,
     * iapProductGroup is the key for the purchase check, and title labels the analytics event. The
     * description fields are set empty and are not read here.
     */
    private class Item {
        private String title;
        boolean purchased;
        String description;
        String purchasedDescription;
        int layoutType = R.layout.item_upgrades;
        String featureName;
        String iapProductGroup;
        boolean isMonthly;
    }
}
