/*
 * Test screen for in-app billing: it starts a BillingManager in onCreate, wires three buttons to
 * fetch product data, buy PRODUCT_ID1 and consume it, and stops the manager in onDestroy. Results
 * come back through the two listener fields, mProductListener and mPurchaseListener, which write a
 * short status into resultTextView and log it under TAG. Because the buttons use billingManager
 * directly, they only work between onCreate and onDestroy.
 */
package com.evvofen.writer.app.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.evvofen.writer.R;
import com.evvofen.writer.billing.BillingManager;
import com.evvofen.writer.billing.BillingProduct;
import com.evvofen.writer.billing.ProductListener;
import com.evvofen.writer.billing.PurchaseListener;
import com.evvofen.writer.billing.StartBillingListener;

import java.util.List;
import java.util.Vector;

public class BillingActivity extends Activity {

    /**
     * Product id that both the purchase and the consume buttons pass to the BillingManager.
     */
    public static final String PRODUCT_ID1 = "com.test.theme.01";

    BillingManager billingManager;
    TextView resultTextView;

    /**
     * Captures the activity so the anonymous click listeners can hand it to purchaseProduct, which
     * needs an Activity rather than the listener object itself.
     */
    Activity mActivity = this;

    public static final String TAG = "Billing App";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.billing_layout);

        resultTextView = (TextView) findViewById(R.id.billingText);

        billingManager = new BillingManager();
        // The start result is only reported as a toast and a log line; nothing here waits for
        // onSuccess before the buttons below are wired.
        billingManager.startBillingService(this, new StartBillingListener() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "Service started on success");
                Toast.makeText(BillingActivity.this, "Billing serivce started on success", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFail() {
                Log.i(TAG, "Service started on failure");
                Toast.makeText(BillingActivity.this, "Failed to start billing serivce", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSynchronizePurchases(List<Purchase> pucharse) {

            }
        });

        Button getItemsButton = (Button) findViewById(R.id.getItemsButton);
        getItemsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                List<String> products = new Vector<>();
                products.add(PRODUCT_ID1);
                // Results arrive asynchronously in mProductListener, which shows the first
                // product's id and price.
                billingManager.getProductData(mProductListener);
            }
        });

        Button purchaseItemButton = (Button) findViewById(R.id.purchaseItem);
        purchaseItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The outcome is reported to mPurchaseListener; on success the bought product's id
                // is shown.
                billingManager.purchaseProduct(mActivity, PRODUCT_ID1, false, mPurchaseListener);
            }
        });

        Button consumeItemButton = (Button) findViewById(R.id.consumeItem);
        consumeItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                billingManager.consumeProduct(null, PRODUCT_ID1);
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the billing connection opened in onCreate, where billingManager is also
        // assigned.
        billingManager.stopBillingService();
    }

    /**
     * Receives product lookups and owned-product queries; both product-data overloads show only
     * the first entry of the list they get.
     */
    ProductListener mProductListener = new ProductListener() {

        @Override
        public void onRecievedProductData(List<BillingProduct> items, String nextPageToken) {
            resultTextView.setText("got product: " + items.get(0).id + ", price: " + items.get(0).price);
        }

        @Override
        public void onRecievedProductData(List<BillingProduct> items) {
            Log.d(TAG, "got product");
            resultTextView.setText("got product: " + items.get(0).id + ", price: " + items.get(0).price);
        }

        @Override
        public void onRecievedProductDataFailed(int errorCode, Throwable exception) {
            Log.d(TAG, "could not get prouduct!");
            resultTextView.setText("could not get product! " + errorCode);
        }

        @Override
        public void onRecievedPurchasedProducts(List<BillingProduct> item) {
            // A null or empty list is treated as "nothing owned" and returns before the loop.
            if (item == null || item.size() == 0) {
                Log.d(TAG, "no owned items in Shop");
                resultTextView.setText("no owned items in Shop");
                return;
            }

            // Each owned item is logged, but the text view is overwritten on every pass, so after
            // the loop it shows only the last item's id; for items A then B it ends as "got item:
            // B".
            for (BillingProduct i : item) {
                Log.d(TAG, "got item: " + i);
                resultTextView.setText("got item: " + i.id);
            }
        }

        @Override
        public void onRecievedPurchasedProductsFailed(int errorCode, Throwable exception) {
            Log.d(TAG, "error getting items in shop");
            resultTextView.setText("error getting items in shop");
        }

        @Override
        public void onPurchaseSuccess() {

        }
    };

    /**
     * Receives purchase and consume outcomes; only purchase results reach the screen, while
     * consume results are logged.
     */
    PurchaseListener mPurchaseListener = new PurchaseListener() {
        @Override
        public void onPurchaseSuccess(BillingProduct item) {
            Log.d(TAG, "onPurchaseSuccess");
            resultTextView.setText("onPurchaseSuccess: " + item.id);
        }

        @Override
        public void onPurchaseFailed(int errorCode, Throwable exception) {
            Log.d(TAG, "onPurchaseFailed");
            resultTextView.setText("onPurchaseFailed: ");
        }

        @Override
        public void onConsumeSuccess(BillingProduct item) {
            Log.d(TAG, "onConsumeSuccess");
        }

        @Override
        public void onConsumeFailed(int errorCode, Throwable exception) {
            Log.d(TAG, "onConsumeFailed");
        }
    };

}
