/*
 * Builds the settings screen, which shows sign-in state, subscription status, the chosen English
 * dialect, an about dialog, terms of service and a share entry, and handles taps on each of them.
 * Each time the fragment resumes, renderLoginRelatedFields redraws the sign-in views and starts
 * the billing service. A successful start asks for product data, and the product callback then
 * refreshes the subscription views. A login tap registers the fragment as the static
 * PurchasesManager callback, so a later premium check also refreshes the views and restarts
 * billing. All views are looked up in onCreateView and must exist before these callbacks or
 * onResume use them.
 */
package com.evvofen.writer.app.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.facebook.login.LoginManager;
import com.evvofen.writer.R;
import com.evvofen.writer.analytics.GingerAnalytics;
import com.evvofen.writer.app.AppData;
import com.evvofen.writer.app.fragments.BaseFragment;
import com.evvofen.writer.billing.BillingManager;
import com.evvofen.writer.billing.BillingProduct;
import com.evvofen.writer.billing.ProductListener;
import com.evvofen.writer.billing.PurchasesManager;
import com.evvofen.writer.billing.StartBillingListener;
import com.evvofen.writer.google.GooglePlusController;
import com.evvofen.writer.internal.Definitions;
import com.evvofen.writer.internal.controller.AppController;
import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.ui.TextViewRoboto;
import com.evvofen.writer.internal.utils.AppUtils;

import java.util.List;

public class SettingsFragment extends BaseFragment implements View.OnClickListener, PurchasesManager.Callback {

    private static final String TAG = SettingsFragment.class.getSimpleName();
    /**
     * Created and initialised in onCreateView, forwarded onStart, and signed out during logout.
     */
    private GooglePlusController googlePlusController;
    private LinearLayout btnLogin;
    private View btnLogout;
    private LinearLayout btnDialect;
    private LinearLayout btnAbout;
    private TextView emailTV;
    private View settingEmailLayout;
    private View layoutSubscription;
    private View separatorLogout;
    private TextViewRoboto tvSelectedDialectOption;
    private LinearLayout freeTypeLayout;
    private TextView premiumTypeTv;

    public SettingsFragment(MainActivity activity) {
        super(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The login button below is looked up on this inflated view directly, while the other
        // views go through the fragment's findViewById helper.
        iContentView = inflater.inflate(R.layout.settings_fragment, container, false);
        googlePlusController = new GooglePlusController();
        googlePlusController.init(iContext, getActivity());

        btnLogin = (LinearLayout) iContentView.findViewById(R.id.btnLogin);
        btnLogout = findViewById(R.id.settings_logoutButton);
        btnDialect = (LinearLayout) findViewById(R.id.btnDialect);
        btnAbout = (LinearLayout) findViewById(R.id.btnAbout);
        findViewById(R.id.btnTermsOfService).setOnClickListener(this);
        emailTV = (TextView) findViewById(R.id.emailTV);
        settingEmailLayout = findViewById(R.id.settingEmailLayout);
        layoutSubscription = findViewById(R.id.subscriptionLayout);
        separatorLogout = findViewById(R.id.separatorLogout);
        tvSelectedDialectOption = (TextViewRoboto) findViewById(R.id.tvSelectedDialectOption);
        View btnTellAFriendLayout = findViewById(R.id.btnTellAFriend);
        freeTypeLayout = (LinearLayout) findViewById(R.id.settings_subscriptionFreeTypeLayout);
        premiumTypeTv = (TextView) findViewById(R.id.settings_subscriptionPremiumTypeTv);

        btnTellAFriendLayout.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        btnLogout.setOnClickListener(this);
        btnDialect.setOnClickListener(this);
        btnAbout.setOnClickListener(this);
        freeTypeLayout.setOnClickListener(this);
        // Fills in the dialect label as soon as the view exists; showDialectDialog refreshes it
        // again after each choice.
        setSelectedDialectOptionText();
        return iContentView;
    }

    /**
     * Reached through PurchasesManager.callback, which is set on a login tap. It redraws the views
     * at once, then restarts billing so the product data can trigger a second redraw.
     */
    @Override
    public void onPremiumCheckCompleted() {
        showSubscriptionDetails();
        billingManager.startBillingService(getContext(), startBillingListener);
    }

    /**
     * Created with the fragment and shared by both listeners and by showSubscriptionDetails, which
     * reads the renewal date from it.
     */
    private BillingManager billingManager = new BillingManager();
    /**
     * Only a successful start acts, chaining into a product fetch; a failure or purchase sync
     * leaves the views as they are.
     */
    StartBillingListener startBillingListener = new StartBillingListener() {

        @Override
        public void onFail() {

        }

        @Override
        public void onSuccess() {
            billingManager.getProductData(productListener);
        }

        @Override
        public void onSynchronizePurchases(List<Purchase> purchases) {

        }
    };

    /**
     * Only the single-list product callback acts, redrawing the subscription views once product
     * data has arrived.
     */
    ProductListener productListener = new ProductListener() {
        @Override
        public void onRecievedProductData(List<BillingProduct> products) {
            showSubscriptionDetails();
        }

        @Override
        public void onRecievedProductData(List<BillingProduct> products, String nextPageToken) {
        }

        @Override
        public void onRecievedProductDataFailed(int errorCode, Throwable error) {
        }

        @Override
        public void onRecievedPurchasedProducts(List<BillingProduct> purchases) {
        }

        @Override
        public void onPurchaseSuccess() {
        }

        @Override
        public void onRecievedPurchasedProductsFailed(int errorCode, Throwable error) {
        }
    };

    /**
     * Posted to the UI thread because the billing callbacks may run elsewhere. Non-premium users
     * see the free layout, and premium users see the premium label. Any renewal date then
     * overrides the label text and shows the subscription layout, whichever branch ran. Exceptions
     * inside the block are dropped, leaving the views as they were.
     */
    private void showSubscriptionDetails() {
        getActivity().runOnUiThread(() -> {
            try {
                if (PurchasesManager.isUserPremium(getContext())) {
                    freeTypeLayout.setVisibility(View.GONE);
                    premiumTypeTv.setVisibility(View.VISIBLE);
                    premiumTypeTv.setText(getString(R.string.Premium));
                } else {
                    freeTypeLayout.setVisibility(View.VISIBLE);
                    premiumTypeTv.setVisibility(View.GONE);
                }
                // A null date leaves the views as the premium check set them.
                String text = billingManager.getSubscriptionRenewingDate();
                if (text != null) {
                    layoutSubscription.setVisibility(View.VISIBLE);
                    premiumTypeTv.setVisibility(View.VISIBLE);
                    premiumTypeTv.setText(getActivity().getString(R.string.SettingsPremiumInfoText, text));
                }
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Runs from onResume, so returning from the register screen or a logout redraws the views.
     * Every call also restarts billing, which leads to a subscription refresh on success.
     */
    private void renderLoginRelatedFields() {
        if (Pref.getPref().isUserSignedIn()) {
            btnLogin.setVisibility(View.GONE);
            btnLogout.setVisibility(View.VISIBLE);
            separatorLogout.setVisibility(View.VISIBLE);
            // The email row appears only for a non-null, non-empty stored email; a signed-in user
            // without one sees no row.
            if (Pref.getPref().getUserEmail() != null && !Pref.getPref().getUserEmail().isEmpty()) {
                String email = Pref.getPref().getUserEmail();
                emailTV.setText(email);
                settingEmailLayout.setVisibility(View.VISIBLE);
            } else {
                settingEmailLayout.setVisibility(View.GONE);
            }

        } else {
            settingEmailLayout.setVisibility(View.GONE);
            btnLogin.setVisibility(View.VISIBLE);
            btnLogout.setVisibility(View.GONE);
            separatorLogout.setVisibility(View.GONE);
        }
        billingManager.startBillingService(getContext(), startBillingListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        googlePlusController.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        GingerAnalytics.getInstance().setScreenName("/settings");
        renderLoginRelatedFields();
    }

    @Override
    public void onClick(View v) {
        // The login, logout, dialect and about buttons are matched by object identity.
        // Tell-a-friend, the free-plan row and the terms link are matched by view id.
        if (v == btnLogin) {
            // Static registration so that the premium check run after registration reports back to
            // this fragment.
            PurchasesManager.callback = this;
            AppUtils.openRegisterScreen(getMainActivity(), Definitions.REG_SOURCE_APP_SETTINGS);
        } else if (v == btnLogout) {
            GingerAnalytics.getInstance().sendEvent("settings", "logout", "");
            signout();
        } else if (v == btnDialect) {
            showDialectDialog();
        } else if (v == btnAbout) {
            showAboutScreen();
        } else if (v.getId() == R.id.btnTellAFriend) {
            if (iMainActivity != null)
                iMainActivity.spreadTheWord();
        } else if (v.getId() == R.id.settings_subscriptionFreeTypeLayout) {
            startActivity(new Intent(getContext(), PremiumActivity.class));
        } else if (R.id.btnTermsOfService == v.getId()) {
            iMainActivity.getMainFragment().openWebPage("http://www.writer-app.example/termsandprivacy/?media=android");
        }
    }

    /**
     * The premium flag is cleared first, then each provider is signed out, then the activity is
     * told. The toast comes last, after all of these return.
     */
    private void signout() {
        PurchasesManager.removeUserPremium(getContext());
        signoutFacebook();
        signoutGooglePlus();
        signoutGinger();
        iMainActivity.signout();
        Toast.makeText(getActivity(),
                getResources().getString(R.string.settings_log_out_complete), Toast.LENGTH_SHORT).show();
    }

    /**
     * Catches any Throwable and only logs it, so a Facebook logout failure cannot stop the
     * remaining sign-outs.
     */
    private void signoutFacebook() {
        try {
            LoginManager.getInstance().logOut();
        } catch (Throwable t) {
            Log.w(TAG, "Unable to logout from facebook", t);
        }
    }

    private void signoutGooglePlus() {
        googlePlusController.signOut();
    }

    private void signoutGinger() {
        AppController.getInstance().signoutUser();
    }

    /**
     * Maps the stored code to an index: "US" gives 0, "UK" gives 1, and any other value gives 2.
     * For example, a stored "UK" returns the second label.
     */
    private String getSelectedDialectLabel() {
        CharSequence[] items = {iContext.getString(R.string.lbl_english_us), iContext.getString(R.string.lbl_english_uk), iContext.getString(R.string.lbl_english_indifferent)};
        String lang = AppData.getInstance().loadDialectLang(iContext);
        int idx = lang.equals("US") ? 0 : (lang.equals("UK") ? 1 : 2);
        return items[idx].toString();
    }

    /**
     * Pre-selects the current dialect using the same mapping as getSelectedDialectLabel, so both
     * methods must keep the same item order.
     */
    private void showDialectDialog() {
        CharSequence[] items = {iContext.getString(R.string.lbl_english_us), iContext.getString(R.string.lbl_english_uk), iContext.getString(R.string.lbl_english_indifferent)};
        String lang = AppData.getInstance().loadDialectLang(iContext);
        int idx = lang.equals("US") ? 0 : (lang.equals("UK") ? 1 : 2);

        AlertDialog.Builder builder = new AlertDialog.Builder(iContext);
        builder.setTitle(R.string.choose_dialect_title).setSingleChoiceItems(items, idx, (dlgInter, which) -> {
            // Reverses the mapping: index 1 becomes "UK", and any index from 2 up becomes
            // "indifferent".
            String dialect = (which == 0 ? "US" : (which == 1 ? "UK" : "indifferent"));
            GingerAnalytics.getInstance().sendEvent("settings", "select", dialect);

            AppData.getInstance().saveDialectLang(iContext, dialect);
            Pref.getPref().setPreferedGingerLaguage(AppData.getInstance().getPreferedLanguage(iContext));
            dlgInter.dismiss();
            setSelectedDialectOptionText();
        });
        builder.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss());
        AlertDialog dlg = builder.create();
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }


    private void setSelectedDialectOptionText() {
        tvSelectedDialectOption.setText(getSelectedDialectLabel());
    }

    /**
     * Shows a fixed text message with a done button; a touch outside also closes it.
     */
    private void showAboutScreen() {
        AlertDialog.Builder builder = new AlertDialog.Builder(iContext);
        builder.setTitle(R.string.settings_item_help);
        String aboutMsg = "Version name: 1.0.18\nVersion code: 1000121";
        builder.setMessage(aboutMsg);
        builder.setNegativeButton(R.string.dialog_button_done, (dlgInter, which) -> dlgInter.dismiss());
        AlertDialog dlg = builder.create();
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }

    /**
     * Keeps the layout from resizing for the keyboard and keeps the keyboard hidden on this
     * screen.
     */
    @Override
    public int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
    }

}
