/*
 * Runs one billing operation, currently only a product purchase, inside its own activity and
 * reports the outcome by local broadcast. onCreate reads the request from intent extras, may
 * inflate a caller-supplied layout with an OK button, and starts the BillingManager. The operation
 * then runs either as soon as the service reports success (no layout) or when the button is
 * clicked. Purchase callbacks fill the shared FinishParams, and finishing goes through
 * finish(Reason), which sends BILLING_ACTIVITY_CALLBACK with the requester id and FinishParams so
 * the launcher can match the reply.
 */
package com.evvofen.writer.billing;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.io.Serializable;
import java.util.List;

public class BillingActivity extends AppCompatActivity {
    private static final String TAG = "BillingActivity";
    private static final boolean DBG = false;

    /**
     * Action of the result broadcast sent from finish(Reason); BillingActivityHelper listens for
     * it and filters on EXTRA_REQUESTER_ID.
     */
    public static final String BILLING_ACTIVITY_CALLBACK = "com.evvofen.android.billing.BillingActivity.BILLING_ACTIVITY_CALLBACK";

    public static final String EXTRA_REQUESTER_ID = "requester-id";
    public static final String EXTRA_OPERATION_TYPE = "operation-type";
    public static final String EXTRA_PRODUCT_ID = "product-id";
    public static final String EXTRA_PRODUCT_TYPE = "product-type";
    public static final String EXTRA_LAYOUT_ID = "layout-id";
    public static final String EXTRA_OK_BUTTON_ID = "ok-button-id";
    public static final String ACTION_EXTRA_FINISH_PARAMS = "finish-params";

    public static final String EXTRA_OPEN_WITH_ANIMATION = "open-with_animation";
    public static final String EXTRA_START_ANIM_X = "start-anim-x";
    public static final String EXTRA_START_ANIM_Y = "start-anim-y";


    /**
     * The only operation type executeOperation accepts; any other value finishes the activity with
     * Reason.Error.
     */
    public static final String OPERATION_TYPE_PURCHASE_PRODUCT = "purchase-product";

    /**
     * Copied from the launching intent and echoed back in the result broadcast so a receiver can
     * tell its own reply from others; 0 when the extra is absent.
     */
    private long iRequesterId;
    private String iOperationType;
    private String iProductId;
    private String iProductType;
    /**
     * True when the operation must run from the service's onSuccess: set up front when there is no
     * layout, or by a button click that arrives before the service has started.
     */
    private boolean iExecuteOperationWhenServiceStarted;

    /**
     * 0 means no layout: the activity shows nothing of its own and runs the operation
     * automatically once billing starts.
     */
    private int iLayoutId;
    private int iButtonId;

    private boolean iOpenWithAnimation;
    private int iStartAnimX;
    private int iStartAnimY;
    private static final long ANIMATION_DURATION = 600;
    private static final int ANIMATION_INTERPOLATOR = android.R.interpolator.overshoot;

    /**
     * Result shared by every callback; its reason starts as Canceled, so finishing before any
     * callback has run reports a cancellation.
     */
    private final FinishParams iFinishParmas = new FinishParams();

    //########################################################################################
    //# Overrides
    //########################################################################################
    private BillingManager iBillingManager;
    private final static float DIM_AMOUT = 0.85f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // fade the background
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Darkens whatever is behind this window by 85% when dimming applies to it.
        lp.dimAmount = DIM_AMOUT;
        getWindow().setAttributes(lp);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Extras must be read first because setLayoutIfProvided depends on iLayoutId, iButtonId
        // and the animation fields.
        setIntentData(getIntent());
        setLayoutIfProvided();

        // if we have layout, the reflow should happen when clicking a btn
        iExecuteOperationWhenServiceStarted = !hasLayout();
        // start the service
        iBillingManager = new BillingManager();
        // The click listener reads iBillingManager only when clicked, which happens after this
        // assignment; iOnStartService decides whether the operation runs as soon as the service is
        // up.
        iBillingManager.startBillingService(this, iOnStartService);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Replaces the exit transition with a plain fade-out.
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    @Override
    protected void onStop() {
        super.onStop();
        String currentPackageName = getCurrentPackageName();
        // If the most recent task's base activity belongs to another package, the user has left
        // the app, so the activity finishes and broadcasts its current reason. A null package name
        // (no task info) keeps it open.
        if (currentPackageName != null && !TextUtils.equals(currentPackageName, getPackageName()))
            finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing service started in onCreate.
        iBillingManager.stopBillingService();
        iBillingManager = null;
    }

    //########################################################################################
    //# Methods
    //########################################################################################

    private void setIntentData(Intent intent) {
        iRequesterId = intent.getLongExtra(EXTRA_REQUESTER_ID, 0);
        iOperationType = intent.getStringExtra(EXTRA_OPERATION_TYPE);
        iProductId = intent.getStringExtra(EXTRA_PRODUCT_ID);
        iProductType = intent.getStringExtra(EXTRA_PRODUCT_TYPE);
        iLayoutId = intent.getIntExtra(EXTRA_LAYOUT_ID, 0);
        iButtonId = intent.getIntExtra(EXTRA_OK_BUTTON_ID, 0);
        iOpenWithAnimation = intent.getBooleanExtra(EXTRA_OPEN_WITH_ANIMATION, false);
        iStartAnimX = intent.getIntExtra(EXTRA_START_ANIM_X, 0);
        iStartAnimY = intent.getIntExtra(EXTRA_START_ANIM_Y, 0);
    }

    private boolean hasLayout() {
        return iLayoutId != 0;
    }

    private void setLayoutIfProvided() {
        if (!hasLayout())
            return;
        setContentView(iLayoutId);
        // The button id must exist in the inflated layout; a click runs the operation now or, if
        // the service has not started yet, defers it to iOnStartService.onSuccess.
        findViewById(iButtonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!iBillingManager.isStarted()) {
                    iExecuteOperationWhenServiceStarted = true;
                } else {
                    executeOperation();
                }
            }
        });
        startOpenAnimationIfProvided();
    }

    private void startOpenAnimationIfProvided() {
        if (!iOpenWithAnimation)
            return;
        // Grows the content from zero to full size on both axes around the pixel point
        // (iStartAnimX, iStartAnimY) of the view; with the defaults (0, 0) it grows out of the
        // top-left corner.
        Animation anim = new ScaleAnimation(
                0.0f, 1.0f, 0.0f, 1.0f,
                iStartAnimX, iStartAnimY);
        anim.setDuration(ANIMATION_DURATION);
        // The overshoot interpolator lets the scale pass full size briefly before settling.
        anim.setInterpolator(this, ANIMATION_INTERPOLATOR);
        Window window = getWindow();
        View view = window.getDecorView().findViewById(android.R.id.content);
        view.startAnimation(anim);
    }

    //########################################################################################
    //# Communication
    //########################################################################################
    private void executeOperation() {
        // Switching on a String compares by equals against the case constants.
        switch (iOperationType) {
            case OPERATION_TYPE_PURCHASE_PRODUCT:
                executePurchase();
                // Hides the caller's layout while the purchase flow runs; handleBillingError shows
                // it again on failure.
                if (hasLayout()) {
                    showContent(false);
                }
                break;
            default:
                iFinishParmas.error = "OperationType not supported! => " + iOperationType;
                finish(FinishParams.Reason.Error);
                break;
        }
    }

    StartBillingListener iOnStartService = new StartBillingListener() {
        @Override
        public void onSuccess() {
            // Without a layout the flag is already true; with a layout it stays false until the
            // button is clicked, so a successful start alone does nothing.
            if (!iExecuteOperationWhenServiceStarted)
                return;
            executeOperation();
        }

        @Override
        public void onSynchronizePurchases(List<Purchase> aPurchases) {}

        @Override
        public void onFail() {
            Context context = getApplicationContext();
            CharSequence text = "Unable to start the billing serivce. Please try again later";
            int duration = Toast.LENGTH_LONG;

            Toast.makeText(context, text, duration).show();

            // With a layout the activity stays open after the toast; without one it has nothing to
            // show and ends with Error.
            if (!hasLayout()) {
                iFinishParmas.error = "Unable to start the Billing Service.";
                finish(FinishParams.Reason.Error);
            }
        }
    };

    private void executePurchase() {
        // Passed as purchaseProduct's fourth argument and always false here.
        boolean aProrationMode = false;
        iBillingManager.purchaseProduct(this, iProductId, iProductType,
                aProrationMode, iPurchaseListener);
    }

    PurchaseListener iPurchaseListener = new PurchaseListener() {

        @Override
        public void onPurchaseSuccess(BillingProduct aProduct) {
            // Both success callbacks finish with Done and carry the product returned by the
            // billing manager.
            iFinishParmas.product = aProduct;
            finish(FinishParams.Reason.Done);
        }

        @Override
        public void onPurchaseFailed(int aResponseCode, Throwable aError) {
            handleBillingError(aResponseCode, aError);
        }

        @Override
        public void onConsumeSuccess(BillingProduct aProduct) {
            iFinishParmas.product = aProduct;
            finish(FinishParams.Reason.Done);
        }

        @Override
        public void onConsumeFailed(int aResponseCode, Throwable aError) {
            handleBillingError(aResponseCode,aError);
        }

        // Maps the response code to a reason: USER_CANCELED gives Canceled, ITEM_ALREADY_OWNED
        // gives AlreadyOwned, anything else gives Error with a message.
        private void handleBillingError(int aResponseCode, Throwable aError){
            switch (aResponseCode) {
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    iFinishParmas.reason = FinishParams.Reason.Canceled;
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    iFinishParmas.reason = FinishParams.Reason.AlreadyOwned;
                    break;
                default:
                    iFinishParmas.reason = FinishParams.Reason.Error;
            }
            // Only the requested id is known on failure, so the receiver still learns which
            // product the result concerns.
            iFinishParmas.product = new BillingProduct(iProductId);

            if (iFinishParmas.reason == FinishParams.Reason.Error) {
                String message = "";
                // A non-OK code c yields "Google Billing Error (code: c)"; only when the code is
                // OK does the Throwable's text, or "none" if it is null, become the message.
                if(aResponseCode != BillingClient.BillingResponseCode.OK){
                    message = "Google Billing Error (code: "+aResponseCode+")";
                }else if(aError != null){
                    message = aError.toString();
                }else{
                    message = "none";
                }
                iFinishParmas.error = message;

                if(aResponseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE){
                    Toast.makeText(BillingActivity.this, "Billing Unavailable", Toast.LENGTH_SHORT).show();
                }
            }
            // Without a layout, finish() uses the reason just set; with a layout the content
            // reappears so the user can press the button again.
            if (!hasLayout()) {
                finish();
            } else {
                showContent(true);
            }
        }

    };

    @Override
    public void finish() {
        // Reports whatever reason is already stored, Canceled by default, so a back press or the
        // onStop exit reports Canceled unless a callback set another reason.
        finish(iFinishParmas.reason);
    }

    public void finish(FinishParams.Reason aReason) {
        // Each call records the reason and sends one broadcast carrying the requester id and the
        // whole FinishParams.
        super.finish();

        iFinishParmas.reason = aReason;

        Intent intent = new Intent(BillingActivity.BILLING_ACTIVITY_CALLBACK);
        intent.putExtra(BillingActivity.EXTRA_REQUESTER_ID, iRequesterId);
        intent.putExtra(BillingActivity.ACTION_EXTRA_FINISH_PARAMS, iFinishParmas);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Shows or hides the root content view and fades it in or out to match.
     */
    private void showContent(boolean show){
        Window window = getWindow();
        View view = window.getDecorView().findViewById(android.R.id.content);
        // modify visibility
        view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        view.startAnimation(AnimationUtils.loadAnimation(this, show ? android.R.anim.fade_in : android.R.anim.fade_out));
    }



    //########################################################################################
    //# public classes
    //########################################################################################
    public static class FinishParams implements Serializable {
        public Reason reason = Reason.Canceled;
        public BillingProduct product;
        public String error;

        public enum Reason {
            Canceled,
            AlreadyOwned,
            Done,
            Error
        }
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Produces text such as "Reason=Done, product=<id>, error=null", writing "null" when
            // no product is set.
            sb.append("Reason=").append(reason).append(", product=").append(product != null ? product.id : "null");
            sb.append(", error=").append(error);

            return sb.toString();
        }
    }


    /**
     * getRunningTasks(1) returns at most the most recent task; the package of its base activity is
     * returned, or null when the service or task list is unavailable.
     */
    public String getCurrentPackageName() {
        String packageName = null;
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (am == null)
            return null;
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks != null && tasks.size() > 0) {
            packageName = tasks.get(0).baseActivity.getPackageName();
        }
        return packageName;
    }
}
