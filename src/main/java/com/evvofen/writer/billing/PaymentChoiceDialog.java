/*
 * Runs a small flow of dialogs that lets the user pick one of at least two billing products, then
 * reports the outcome to a listener. show() puts up a loading dialog, optionally over a dimmed
 * backdrop, and starts the billing service. The service callback and then the product callback
 * decide the next dialog: an error dialog, or a single-choice list that shows each price and
 * sometimes a savings line. Every dialog goes through switchCurrDialog, which replaces
 * iCurrDialog, while iFinishParmas collects the reason, error and product. Both the buttons
 * (through finish) and any other dismissal (through iOnDismissListener) end in onFinish, which
 * stops billing and calls the listener.
 */
package com.evvofen.writer.billing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.Purchase;
import com.evvofen.writer.internal.R;
import com.evvofen.writer.internal.utils.StyledDialogBuilder;
import com.evvofen.writer.internal.utils.ToastCentered;
import com.evvofen.writer.internal.utils.Utils;
import com.evvofen.writer.internal.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for getting the user Paying choice.
 */
public class PaymentChoiceDialog {

    /**
     * The result passed to OnFinishListener. The constructor sets the reason to Canceled, so a
     * dismissal with no button press reports Canceled unless an error dialog has already stored
     * Error.
     */
    public static class FinishParams {
        public enum Reason { Canceled, Next, Error }
        public Reason reason;

        public Product product;
        public String error;

        public FinishParams() {
            reason = Reason.Canceled;
        }

        @Override
        public String toString() {
            return "Reason=" + reason + ", product=" + product.iabID + ", error=" + error;
        }
    }

    /**
     * Called from onFinish after the billing service has been stopped. It receives the same
     * FinishParams instance that this dialog object keeps for its whole life.
     */
    public static interface OnFinishListener {
        public void onFinish(FinishParams aParams);
    }

    /**
     * One purchasable choice. The caller supplies title, type, iabID and optionally
     * comparePriceWithId. The price data in billingProduct is present only after the store answer
     * has been matched by iabID.
     */
    public static class Product {
        public static enum BillingType { OneTime, Monthly, Yearly }
        /** The product title that appears in the choices dialog. */
        public String title;
        /** The billing product type, checked against the device billing support. */
        public String type;
        /** The IAB processor define product ID */
        public String iabID;
        /** In case this product should compare its price with a different products(other product ID) */
        public String comparePriceWithId;
        public BillingType billingType;

        /**
         * Filled in by the product listener when a store product with the same id arrives. The
         * price rows and the savings math read it.
         */
        private BillingProduct billingProduct;
    }

    /**
     * Turns a compared product's price into a yearly amount for the savings line. For example, a
     * price of 4.99 becomes 59.88.
     */
    private static final double MONTHS_IN_YEAR = 12;

    /**
     * The definition of the billing products for each feature.
     */
    public static class Params {
        /** The dialog title */
        public CharSequence dialogTitle;
        /** The part of the dialog title to show in bold. */
        public String dialogTitleToBeBold = "";
        /** The products detail for each feature using this dialog. minimum 2 */
        public Product[] products = new Product[0];
        /** The product id(iabID) to be pre-selected. */
        public String defaultProductId = "";
        /** A dialog drawableRes in case supported the default is 0. */
        public int drawableRes;
        /** Should force set a dimmed background. */
        public boolean forceDimmedBackground;
        /** The token to match to the calling dialog in order to display as its child dialog. */
        public IBinder windowToken = null;
        /** The dialogXY gravity to place the dialog according to the calling dialog. default is 17 */
        public int dialogGravity = Gravity.CENTER;
        /** The dialogXY position to place the dialog according to the calling dialog. It could be negative value */
        public Point dialogXY = new Point();
        /** Subtract the window bottom padding from the dialogXY y position. */
        public boolean reduceWindowPadding;
        /** The radio button new design. */
        public boolean isNewDesign;

        // Define drawable for save button background
        public int saveButtonBackgroundRes;
    }

    /**
     * Minimum height for the loader and choice dialogs, converted with getPixelsFromDps. At
     * density 2.0 it becomes 360 px.
     */
    private static final int MIN_DIALOG_HEIGHT_DP = 180;
    /**
     * The loader stays visible for at least this long, even when the billing service starts
     * faster. See onSuccess.
     */
    private static final int LOADING_MIN_DURATION_MS = 1 * 1000;
    /**
     * Background color of the dimmed backdrop window.
     */
    private static final int DIM_COLOR = 0x55000000;
    /**
     * Set by show(). After products load, its products array is replaced by the matched list in
     * the same order.
     */
    private Params iParams;
    private final Context iContext;
    private OnFinishListener iFinishListener;
    /**
     * A single instance for this dialog object. showLoadingErrorDialog writes to it, as do finish
     * and onFinish, and the listener reads it.
     */
    private final FinishParams iFinishParmas = new FinishParams();
    /** A helper manager to handle all the billing connection and data. */
    private final BillingManager iBillingManager;
    /**
     * Time the loader appeared, used to compute how much of the minimum loading time is left.
     */
    private long iLoadingStartedAt;
    /** The dimmed background dialog. */
    private Dialog iDimmedDialog;
    /** The current shown dialog. */
    private Dialog iCurrDialog;
    /** The current chosen item index in the products list(choices). */
    private int iCurrentSelectedIndex;
    /** Used to delay loading the products info. */
    private final Handler iUIHandler;
    /**
     * Only used to tell whether a failed show came from a finishing activity. onFinish clears it.
     */
    private Activity iHostActivity;

    /**
     * The no-argument Handler binds to the calling thread's Looper, so the dialog must be
     * constructed on a thread that has one, normally the UI thread.
     */
    public PaymentChoiceDialog(Context aContext) {
        iContext = aContext;
        iBillingManager = new BillingManager();
        iUIHandler = new Handler();
    }

    public void setOnFinishListener(OnFinishListener aFinishListener) {
        iFinishListener = aFinishListener;
    }

    /**
     * Show the dialog with the user options(payment choices).
     *
     * @param aParams is the new available options. Note that the products should be at least 2. See Params class for more info.
     */
    public void show(Params aParams, Activity aHostActivity) {
        // Parameters and host are stored before validation, so they are already set even when the
        // argument check below throws.
        iParams = aParams;
        iHostActivity = aHostActivity;

        // Throws before any window is created or billing is started, so a bad call leaves nothing
        // to clean up.
        if (iParams.products == null || iParams.products.length < 2) {
            throw new IllegalArgumentException("iParams.products count should be more then 1");
        }

        // The backdrop is created before the loader so that it stacks beneath the dialogs shown
        // after it.
        if (iParams.forceDimmedBackground) {
            setDimmedDialog(iParams.windowToken);
        }

        // The timestamp is taken right after the loader appears; onSuccess measures the minimum
        // display time from it.
        showLoaderDialog();
        iLoadingStartedAt = System.currentTimeMillis();
        // Start the service now in order to make it ready for the payment choice process.
        iBillingManager.startBillingService(iContext.getApplicationContext(), iOnStartService);
    }

    /**
     * Builds an empty styled dialog and shows it through switchCurrDialog. It then replaces the
     * content with a centered progress bar. The content is set only after the dialog is shown.
     */
    private void showLoaderDialog() {
        final StyledDialogBuilder builder = createBuilder().
                setWindowMinHeight(getMinDialogPixels());
        final Dialog dialog = builder.create();
        switchCurrDialog(dialog, "LoaderDialog");
        dialog.setContentView(createProgressBarView());
    }

    /**
     * Replaces the current dialog with a message and a close button that has no listener of its
     * own. The reason and message are stored here, so whichever path later calls onFinish reports
     * Error with this text.
     */
    private void showLoadingErrorDialog(CharSequence aError) {
        final StyledDialogBuilder builder = createBuilder();
        builder.setPrimaryColor(0xFF106774);
        builder.setTitle(iParams.dialogTitle);
        builder.setMessage(aError);
        builder.setPositiveButton(R.string.close, null);
        switchCurrDialog(builder.create(), "ErrorDialog");

        // Set after the switch. closeCurrDialog has already detached the old dismiss listener, so
        // removing the loader does not report a finish.
        iFinishParmas.reason = FinishParams.Reason.Error;
        iFinishParmas.error = aError.toString();
    }

    /**
     * aItems must be in the same order as iParams.products, because the selected index is later
     * used directly as an index into that array.
     */
    private void showChoicesDialog(final CharSequence[] aItems) {

        // The new design uses its own dialog style and, further down, a custom background and size
        // for the positive button.
        final StyledDialogBuilder builder;
        if(iParams.isNewDesign) {
            builder = createBuilderNew(R.style.AppAlertDialogStyleNew);
        } else {
            builder = createBuilder();
        }

        builder.setDrawableRes(iParams.drawableRes);
        builder.setTitleToBeBold(iParams.dialogTitleToBeBold);
        builder.setTitle(iParams.dialogTitle);

        // Only records the index. The chosen product is resolved later in onFinish.
        final DialogInterface.OnClickListener onItemClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int item) {
                iCurrentSelectedIndex = item;
            }
        };
        // The row at iCurrentSelectedIndex starts checked. That index is the default product's
        // position, or 0.
        builder.setSingleChoiceItems(aItems, iCurrentSelectedIndex, onItemClick);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // finish detaches the dismiss listener before closing, so onFinish runs only once
                // for the Next and Cancel buttons.
                finish(FinishParams.Reason.Next);
            }
        });
        builder.setNegativeButton(R.string.cancel_button_dialog, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish(FinishParams.Reason.Canceled);
            }
        });
        builder.setWindowMinHeight(getMinDialogPixels());

        final Dialog dialog = builder.create();
        switchCurrDialog(dialog, "PaymentChoiceDialog");

        // Looked up after switchCurrDialog has shown the dialog. Both buttons are adjusted only
        // when neither lookup returns null.
        final Button btnOK = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE); // OK = positive button
        final Button btnNO = ((AlertDialog)dialog).getButton(Dialog.BUTTON_NEGATIVE); // negative button
        if (btnOK != null && btnNO != null) {
            // Adds 5 dp on each side. At density 3.0 this adds 15 px to the left and right padding
            // of both buttons.
            final int padding = 5;
            final int paddingPx = getPixelsFromDps(iContext, padding);
            // Both buttons get the positive button's paddings plus the extra padding.
            final int paddingLeft = btnOK.getPaddingLeft() + paddingPx;
            final int paddingRight = btnOK.getPaddingRight() + paddingPx;
            btnOK.setPadding(paddingLeft, btnOK.getPaddingTop(), paddingRight, btnOK.getPaddingBottom());
            btnNO.setPadding(paddingLeft, btnNO.getPaddingTop(), paddingRight, btnNO.getPaddingBottom());
        }
        // The custom business for the ajust design
        if(iParams.isNewDesign) {
            // Gives the positive button a 10 dp right margin and a fixed 40 dp height.
            btnOK.setBackground(ContextCompat.getDrawable(iContext, iParams.saveButtonBackgroundRes));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnOK.getLayoutParams();
            params.setMargins(0,  0, getPixelsFromDps(iContext, 10f), 0);
            params.height = getPixelsFromDps(iContext, 40);
            btnOK.setLayoutParams(params);
        }

        // The list that AlertDialog built for the single-choice items. Its rows are wired up after
        // a delay below.
        final ListView listView = ((AlertDialog)dialog).getListView();

        // Fix the issue that CheckedTextView is clickable but not focusable and cannot handle onItemClick events.
        listView.postDelayed(new Runnable() { @Override public void run() {
            // Runs after 500 ms so that the list rows have been laid out and can be fetched by
            // position.
            fixSingleChoiceListClickableNotFocusableBug(listView, aItems.length, onItemClick);
        }}, 500);
    }

    /**
     * Central place where a dialog is swapped in. It closes the previous dialog without reporting
     * a finish, then sets the window placement from Params. It then shows the dialog and attaches
     * the dismiss listener only once showing has succeeded. A null dialog just clears the current
     * one.
     */
    private void switchCurrDialog(final Dialog aDialog, String aDialogName) {
        final boolean wasShowing = isShowing();
        closeCurrDialog();

        iCurrDialog = aDialog;
        if (iCurrDialog == null) {
            return;
        }

        // Taps outside do not cancel. The backdrop consumes or forwards those touches instead.
        iCurrDialog.setCanceledOnTouchOutside(false);

        if (wasShowing) {
            // When this dialog replaces one that was visible, the window animation is turned off
            // so the swap does not flash.
            iCurrDialog.getWindow().getAttributes().windowAnimations = 0;
        }

        Window window = iCurrDialog.getWindow();
        WindowManager.LayoutParams p = window.getAttributes();

        // With reduceWindowPadding, the decor's bottom padding is taken off the y offset. For
        // example, dialogXY.y 300 with 24 px padding gives y 276.
        final int bottomPadding = iParams.reduceWindowPadding ? iCurrDialog.getWindow().getDecorView().getPaddingBottom() : 0;
        // This assignment replaces every flag the window had rather than adding to it, and it
        // makes the dialog window non-focusable.
        p.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        final DisplayMetrics displayMetrics = iContext.getResources().getDisplayMetrics();
        // The window spans the full display width. Gravity and the x/y offset then place it
        // relative to the calling window.
        p.width = displayMetrics.widthPixels;
        p.gravity = iParams.dialogGravity;
        // With a null dialogXY, the builder's own x/y values stay as they were.
        if (iParams.dialogXY != null) {
            p.x = iParams.dialogXY.x;
            p.y = iParams.dialogXY.y - bottomPadding;
        }

        window.setAttributes(p);

        // A safe way of showing the dialog.
        try {
            // Any exception from show() is caught below, so a failure to attach the window ends
            // the flow instead of crashing the caller.
            iCurrDialog.show();

        }
        // In case the activity is already finished we can ease the user by closing the dialog instead of displaying an error toast.
        catch (Throwable t) {
            // A BadTokenException while the host activity is finishing or destroyed is treated as
            // a cancel, with no toast and no error text.
            if (t instanceof WindowManager.BadTokenException && iHostActivity != null && Utils.isFinishingOrDestroyed(iHostActivity)) {
                finish(FinishParams.Reason.Canceled);
                return;
            }
            // The toast is wrapped separately because creating it can also fail once the context
            // is gone.
            try { ToastCentered.makeText(iContext, "Failed to display the dialog. Please try again", Toast.LENGTH_LONG).show(); } catch (Throwable ok) {}
            // The dialog name tells which step of the flow failed to show.
            iFinishParmas.error = "Failed to display the dialog. DialogName=" + aDialogName + ". " + t.toString();

            finish(FinishParams.Reason.Error);
            return;
        }

        // Attached only after a successful show. closeCurrDialog removes it again before its own
        // dismiss, so only outside dismissals reach onFinish.
        iCurrDialog.setOnDismissListener(iOnDismissListener);
    }

    /**
     * Puts a full-screen window with a dim background behind the dialogs. Its touch handler
     * forwards touches that land inside the current dialog's bounds to that dialog and consumes
     * everything else.
     */
    private void setDimmedDialog(IBinder aTokenToAttachTo) {
        final Dialog dialog = new Dialog(iContext, android.R.style.Theme_Black_NoTitleBar);
        final View content = new View(iContext) ;

        content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        content.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent aEvent) {
                if (iCurrDialog != null && iCurrDialog.isShowing()) {
                    View popupView = iCurrDialog.getWindow().getDecorView();
                    int[] location = new int[2];
                    popupView.getLocationOnScreen(location);
                    // The current dialog's bounds in screen coordinates, taken from its decor
                    // view.
                    Rect rect = new Rect(location[0],
                            location[1],
                            location[0] + popupView.getWidth(),
                            location[1] + popupView.getHeight());

                    // adjust location since we're relative to another window
                    int[] contentLocation = new int[2];
                    // The backdrop's own screen position, used to convert the event from
                    // backdrop-local to screen coordinates.
                    v.getLocationOnScreen(contentLocation);
                    // For example, with the dialog at (100,400) and the backdrop at (0,50), a
                    // touch at local (150,420) is at screen (150,470). That is inside, so the
                    // event is moved by (100,350) to (50,70) relative to the dialog.
                    if (rect.contains ((int)(contentLocation[0] + aEvent.getX()), (int)(contentLocation[1] + aEvent.getY()))) {
                        final int transX = location[0] - contentLocation[0];
                        final int transY = location[1] - contentLocation[1];
                        aEvent.setLocation(aEvent.getX() - transX, aEvent.getY() - transY);
                        popupView.dispatchTouchEvent(aEvent);
                    }
                }
                // Returns true even for touches outside the dialog, so taps on the dim area reach
                // neither the windows below nor any cancel logic.
                return true;
            }
        });
        dialog.setContentView(content);

        final Window window = dialog.getWindow();
        // The color drawable supplies the dimming, so the window's own dimAmount is set to 0
        // below.
        window.setBackgroundDrawable(new ColorDrawable(DIM_COLOR));
        final WindowManager.LayoutParams attributes = window.getAttributes();
        if (aTokenToAttachTo != null) {
            // Display the dim dialog as a child of the calling dialog.
            attributes.token = aTokenToAttachTo;
            // With a token, the backdrop becomes a child window of the calling dialog and appears
            // above it.
            attributes.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        }
        attributes.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        attributes.dimAmount = 0;
        window.setAttributes(attributes);

        dialog.show();
        // MUST call it after show, it may ignore it otherwise.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Kept so that finish and the dismiss listener can take the backdrop down together with
        // the dialog.
        iDimmedDialog = dialog;
    }

    private void setDimToDialog(Dialog aDailog) {
        Window window = aDailog.getWindow();
        if (window == null) {
            return;
        }
        View root = window.getDecorView();
        if (root == null) {
            return;
        }
        View content = root.findViewById(android.R.id.content) ;
        if (null == content) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = content.getLayoutParams();
        if (layoutParams == null|| !(layoutParams instanceof FrameLayout.LayoutParams)) {
            return;
        }

        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        Drawable origBkg = root.getBackground();
        // check padding
        Rect padding = new Rect();
        origBkg.getPadding(padding);

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layoutParams;

        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.gravity = iParams.dialogGravity;
        content.setLayoutParams(layoutParams);
        content.setMinimumHeight(getMinDialogPixels());

        ViewUtils.setBackground(root, new ColorDrawable(DIM_COLOR));
        if (content.getBackground() == null && origBkg != null) {
            ViewUtils.setBackground(content, origBkg);
        }
    }

    /**
     * Clears the dismiss listener before dismissing, so swapping dialogs or calling finish does
     * not trigger onFinish a second time.
     */
    private void closeCurrDialog() {
        if (iCurrDialog == null) {
            return;
        }
        iCurrDialog.setOnDismissListener(null);
        safeDismiss(iCurrDialog);
        iCurrDialog = null;
    }

    private boolean isShowen() {
        return iCurrDialog != null && iCurrDialog.isShowing();
    }

    private int getMinDialogPixels() {
        return getPixelsFromDps(iContext, MIN_DIALOG_HEIGHT_DP);
    }

    /**
     * Rounds to the nearest pixel. For example, 180 dp at density 2.625 is 472.5, plus 0.5
     * truncates to 473.
     */
    public static int getPixelsFromDps(final Context aContext, final float aDpValue) {
        final float density = aContext.getResources().getDisplayMetrics().density;
        // Round to the nearest pixel.
        return (int) (aDpValue * density + 0.5f);
    }

    /**
     * A frame holding a large progress bar, centered, used as the loader's content.
     */
    private FrameLayout createProgressBarView() {

        FrameLayout retLayout = new FrameLayout(iContext);

        // Use the Material theme for the progress bar.
        View progressBar = new ProgressBar(new ContextThemeWrapper(iContext, android.R.style.Theme_Material_Dialog), null, android.R.attr.progressBarStyleLarge);
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.CENTER;
        retLayout.addView(progressBar, param);
        return retLayout;
    }

    /**
     * Receives the billing service start result. The product query is delayed until the loader has
     * been visible for LOADING_MIN_DURATION_MS.
     */
    public final StartBillingListener iOnStartService = new StartBillingListener() {
        @Override
        public void onSuccess() {
            // If Canceled
            if (!isShowing()) {
                return;
            }

            // The remaining time, never negative. A start after 300 ms waits 700 ms more; a start
            // after 1500 ms waits 0.
            long delay = Math.max(LOADING_MIN_DURATION_MS - (System.currentTimeMillis() - iLoadingStartedAt), 0);
            // Give the user a hint that there is some "loading process"
            iUIHandler.postDelayed(new Runnable() { public void run() {
                // Checked again because the user can close the loader while the delay runs.
                if (!isShowing()) {
                    return;
                }
                loadProductsInfo();
            }}, delay);
        }

        @Override
        public void onFail() {
            // Shows the error dialog, which stores reason Error for the later onFinish.
            showLoadingErrorDialog("Unable to start the Billing Service.");
        }

        @Override
        public void onSynchronizePurchases(List<Purchase> aPurchases) {

        }
    };

    /**
     * Used by every asynchronous callback as a cancel check. Once the current dialog is gone, late
     * results are dropped.
     */
    private boolean isShowing() {
        return (iCurrDialog != null && iCurrDialog.isShowing());
    }

    private void loadProductsInfo() {
        // The answer arrives through one of the iOnProductListener callbacks.
        iBillingManager.getProductData(iOnProductListener);
    }

    /**
     * Turns the store's answer into the choices dialog. Both product-data callbacks run the same
     * steps: match configured products by iabID, require all of them to match, check billing
     * support per type, pick the default row, and build the styled labels.
     */
    private final ProductListener iOnProductListener = new ProductListener() {
        @Override
        public void onRecievedProductData(List<BillingProduct> aProducts, String aUnsupportedFeature) {
            // If Canceled
            if (!isShowing()) {
                return;
            }

            ArrayList<Product> combined = new ArrayList<>();

            // Keeps the configured order. Each configured product takes the first store product
            // with the same id, and products with no match are left out.
            for (Product param : iParams.products) {
                for (BillingProduct iabProduct : aProducts) {
                    if (param.iabID.equals(iabProduct.id)) {
                        param.billingProduct = iabProduct;
                        combined.add(param);
                        break;
                    }
                }
            }

            // For example, three configured products and two matches gives 2 < 3, so the error
            // dialog is shown instead of a shorter list.
            if (combined.size() < iParams.products.length) {
                showLoadingErrorDialog(
                        "The Play Store service has not returned all products defined for this feature.");
                return;
            }

            ArrayList<String> notSupportedTypes = new ArrayList<>();
            for (Product product : combined) {
                String type = product.type;
                // A nonzero result from isBillingSupported counts as unsupported. Each type is
                // listed once, however many products share it.
                if (iBillingManager.isBillingSupported(type) != 0 && !notSupportedTypes.contains(type)) {
                    notSupportedTypes.add(type);
                }
            }

            if (notSupportedTypes.size() > 0) {
                showLoadingErrorDialog(String.format("The product type for this feature %s not supported by the device's billing service.", notSupportedTypes.toString()));
                return;
            }
            // Because every configured product matched, this array holds the same products in the
            // same order, now with billingProduct set.
            iParams.products = combined.toArray(new Product[combined.size()]);

            // Chooses the first product whose iabID equals defaultProductId. With no match, the
            // first product stays selected.
            iCurrentSelectedIndex = 0;
            // Set the iCurrentSelectedIndex, stays 0 if the default product is not found
            int index = 0;
            for (Product product : iParams.products) {
                if (product.iabID.equals(iParams.defaultProductId)) {
                    iCurrentSelectedIndex = index;
                    break;
                }
                index++;
            }

            // Fill the items
            {
                CharSequence[] list = new CharSequence[aProducts.size()];
                int i = 0;
                for (Product product : iParams.products) {
                    // The compared product is looked up among the same products. A null or unknown
                    // comparePriceWithId gives null and leaves out the savings line.
                    Product validProduct = getParamProductById(product.comparePriceWithId);

                    String html = null;
                    // The savings line needs both prices to be nonzero. For example, a compared
                    // price of 4.99 and this price of 39.99 give 59.88 − 39.99 = 19.89, shown
                    // after the currency symbol with two decimals.
                    if (validProduct != null && validProduct.billingProduct.priceOnly != 0 && product.billingProduct.priceOnly != 0) {
                        double secondProductEquivalent = validProduct.billingProduct.priceOnly * MONTHS_IN_YEAR;
                        double saveAmound = secondProductEquivalent - product.billingProduct.priceOnly;

                        html = String.format(
                                "<small>%s / %s</small>" + "<br/>" +
                                "<small>\n<font color=#269FB2>%s %s%.2f</font></small>",
                                // First row
                                product.billingProduct.price, product.title,
                                // Second row
                                iContext.getString(R.string.save), product.billingProduct.currencySymbol, saveAmound);
                    } else {
                        // Without a comparison, the row is the single line "price / title".
                        html = String.format("<small>%s / %s</small>",
                                product.billingProduct.price, product.title);
                    }
                    // Html.fromHtml turns the small and colored tags into a styled CharSequence
                    // for the list row.
                    list[i++] = Html.fromHtml(html);
                }

                showChoicesDialog(list);
            }
        }

        // Same steps as the two-argument callback above, for an answer that comes without the
        // extra string.
        @Override
        public void onRecievedProductData(List<BillingProduct> aProducts) {
            // If Canceled
            if (!isShowing()) {
                return;
            }

            ArrayList<Product> combined = new ArrayList<>();

            for (Product param : iParams.products) {
                for (BillingProduct iabProduct : aProducts) {
                    if (param.iabID.equals(iabProduct.id)) {
                        param.billingProduct = iabProduct;
                        combined.add(param);
                        break;
                    }
                }
            }

            if (combined.size() < iParams.products.length) {
                showLoadingErrorDialog(
                        "The Play Store service has not returned all products defined for this feature.");
                return;
            }

            ArrayList<String> notSupportedTypes = new ArrayList<>();
            for (Product product : combined) {
                String type = product.type;
                if (iBillingManager.isBillingSupported(type) != 0 && !notSupportedTypes.contains(type)) {
                    notSupportedTypes.add(type);
                }
            }

            if (notSupportedTypes.size() > 0) {
                showLoadingErrorDialog(String.format("The product type for this feature %s not supported by the device's billing service.", notSupportedTypes.toString()));
                return;
            }
            iParams.products = combined.toArray(new Product[combined.size()]);

            iCurrentSelectedIndex = 0;
            // Set the iCurrentSelectedIndex, stays 0 if the default product is not found
            int index = 0;
            for (Product product : iParams.products) {
                if (product.iabID.equals(iParams.defaultProductId)) {
                    iCurrentSelectedIndex = index;
                    break;
                }
                index++;
            }

            // Fill the items
            {
                CharSequence[] list = new CharSequence[aProducts.size()];
                int i = 0;
                for (Product product : iParams.products) {
                    Product validProduct = getParamProductById(product.comparePriceWithId);

                    String html = null;
                    if (validProduct != null && validProduct.billingProduct.priceOnly != 0 && product.billingProduct.priceOnly != 0) {
                        double secondProductEquivalent = validProduct.billingProduct.priceOnly * MONTHS_IN_YEAR;
                        double saveAmound = secondProductEquivalent - product.billingProduct.priceOnly;

                        html = String.format(
                                "<small>%s / %s</small>" + "<br/>" +
                                "<small>\n<font color=#269FB2>%s %s%.2f</font></small>",
                                // First row
                                product.billingProduct.price, product.title,
                                // Second row
                                iContext.getString(R.string.save), product.billingProduct.currencySymbol, saveAmound);
                    } else {
                        html = String.format("<small>%s / %s</small>",
                                product.billingProduct.price, product.title);
                    }
                    list[i++] = Html.fromHtml(html);
                }

                showChoicesDialog(list);
            }
        }

        @Override
        public void onRecievedProductDataFailed(int aReason, Throwable aThrowable) {
            // If Canceled
            if (!isShowing()) {
                return;
            }
            // The reason code is put into the message, and the message is rendered as HTML so the
            // second line is smaller.
            showLoadingErrorDialog(Html.fromHtml("Google Play service error #" + aReason +
                            ".<br/><small><br/>Please try again later or contact our support</small>"));
        }

        @Override
        public void onRecievedPurchasedProducts(List<BillingProduct> aPurchases) {

        }

        @Override
        public void onRecievedPurchasedProductsFailed(int aReason, Throwable aThrowable) {
        }

        @Override
        public void onPurchaseSuccess() {
        }
    };

    private ArrayList<String> getProductIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (Product p : iParams.products) {
            ids.add(p.iabID);
        }
        return ids;
    }

    /**
     * @return null if not found.
     */
    private Product getParamProductById(String aProductID) {
        // A null id means no comparison. Otherwise the current products array is searched and the
        // first product with that iabID is returned.
        if (aProductID == null) {
            return null;
        }
        for (Product p : iParams.products) {
            if (p.iabID.equals(aProductID)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Used by the buttons and by the show-failure path. It stores the reason, closes the current
     * dialog without triggering the dismiss listener, drops the backdrop, and then runs onFinish
     * once.
     */
    public void finish(FinishParams.Reason aReason) {
        iFinishParmas.reason = aReason;
        closeCurrDialog();
        if (iDimmedDialog != null) {
            safeDismiss(iDimmedDialog);
            iDimmedDialog = null;
        }
        onFinish();
    }

    private void onFinish() {
        // Stops billing before reporting. The product is taken at the current index even for
        // Canceled and Error. That index is 0 unless a row was picked or a default was matched.
        iBillingManager.stopBillingService();
        iFinishParmas.product = iParams.products[iCurrentSelectedIndex];
        if (iFinishListener != null) {
            iFinishListener.onFinish(iFinishParmas);
        }
        // Dropped so the finished dialog object no longer refers to the host activity.
        iHostActivity = null;
    }

    /**
     * Swallows any exception from dismiss, so a window that is already detached does not stop the
     * cleanup that follows.
     */
    private void safeDismiss(final Dialog aDailog) {
        if (aDailog == null) {
            return;
        }

        try {
            aDailog.dismiss();
        }
        catch (Throwable t) {
        }
    }

    /**
     * Reached only when the current dialog is dismissed by something other than closeCurrDialog.
     * The reason stays as stored: Canceled by default, or Error after an error dialog.
     */
    private final DialogInterface.OnDismissListener iOnDismissListener = new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface dialog) {

            if (iDimmedDialog != null) {
                safeDismiss(iDimmedDialog);
                iDimmedDialog = null;
            }

            onFinish();
        }
    };
    private StyledDialogBuilder createBuilder() {
        // Passes the caller's window token, so every dialog in the flow attaches to the same
        // calling window.
        StyledDialogBuilder builder = new StyledDialogBuilder(iContext).setWindowToken(iParams.windowToken);
        return builder;
    }

    private StyledDialogBuilder createBuilderNew(int aStyleResId) {
        // Same as createBuilder, but with an explicit style for the new design.
        StyledDialogBuilder builder = new StyledDialogBuilder(iContext, aStyleResId).setWindowToken(iParams.windowToken);
        return builder;
    }

    /** Fix the issue that CheckedTextView is clickable but not focusable and cannot handle onItemClick events. */
    private void fixSingleChoiceListClickableNotFocusableBug(final ListView aListView, int aSize, final DialogInterface.OnClickListener aOnItemClick) {
        // Looks up each row by position. It stops at the first position that is not a
        // CheckedTextView, leaving the rows before it wired.
        final CheckedTextView[] items = new CheckedTextView[aSize];
        for (int i = 0; i < items.length; i++) {
            final int position = i;
            final View view = ViewUtils.getListViewItemByPosition(aListView, position);
            if (view == null || !(view instanceof CheckedTextView)) {
                return;
            }
            items[position]  = (CheckedTextView) view;
            items[position].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int i = 0; i < items.length; i++) {
                        // Acts as a radio group by hand: only the clicked row stays checked.
                        items[i].setChecked(i == position);
                    }
                    // Passes the click to the list's own item listener, then records the index
                    // through the dialog's choice listener, so the selection and
                    // iCurrentSelectedIndex stay in step.
                    aListView.getOnItemClickListener().onItemClick(aListView, v, position, aListView.getAdapter().getItemId(position));
                    aOnItemClick.onClick(null, position);
                }});
        }
    }
}
