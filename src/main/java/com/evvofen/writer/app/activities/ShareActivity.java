/*
 * Receives incoming intents and routes deep-link URIs to the matching screen by a screen id, while
 * intents without a usable URI pass any shared text on to the main screen. For the app's own
 * scheme the URI host is the screen id; for other schemes it is the first path segment. Each
 * branch opens another screen, starts a flow or shows an ad. The activity then finishes, unless a
 * purchase-feature link began a purchase, in which case it stays open with a dimmed window behind
 * the purchase UI.
 */
package com.evvofen.writer.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import com.evvofen.writer.app.LaunchUtils;
import com.evvofen.writer.bi.BIEvents;
import com.evvofen.writer.billing.PurchasesManager;
import com.evvofen.writer.internal.Definitions;
import com.evvofen.writer.internal.ads.Interstitial.AppInterstitialAd;
import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.internal.utils.AppUtils;
import com.evvofen.writer.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends Activity {

    public static final String URI_STORE_TB = "touchbeam";
    private static final String URI_CREATE_THEME_SCREEN = "create-theme";

    public static final String URI_SPELLING_BOOK_SCREEN_SPELLING_BOOK = "spelling-book";
    public static final String URI_SPELLING_BOOK_SCREEN_ENGLISH_ONLINE = "english-online";

    private final static String URI_STORE_SCREEN = "store";
    public final static String URI_ADS_SCREEN = "ad-screen";
    public final static String URI_PURCHASE_FEATURE = "purchase-feature";
    public final static String URI_UPGRADES_SCREEN = "upgrades";
    public final static String URI_TRANSLATE_SCREEN = "translate";
    private final static float DIM_AMOUT = 0.85f;


    public static final String PS_TB_IAP = "iap";
    public static final String GINGER_SCHEME_DEEP_LINK = "gingerwriter";
    private static final String TAG = ShareActivity.class.getSimpleName();
    public static final String PS_PACKS = "packs";
    public static final String PS_THEMES = "themes";
    private static final boolean DBG = false;

    /**
     * Set only by the purchase-feature branch; while it is false, onCreate finishes right after
     * routing.
     */
    private boolean iKeepActivityOpen;
    /**
     * The raw incoming URI, or an empty string when there is none; sendLogs parses its campaign id
     * from here.
     */
    private String iUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        iUri = uri != null ? uri.toString() : "";
        // A false result means there is no URI or no segments, so the main screen opens with any
        // EXTRA_TEXT and the activity finishes.
        if (handleUri(uri)) {
            if (!iKeepActivityOpen) {
                finish();
            }
        } else {
            String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
            LaunchUtils.openMain(this, text, false);
            finish();
        }
    }

    /**
     * Returns true for any non-empty segment list, even an unknown screen id, which falls through
     * to opening the main screen.
     */
    private boolean handleUri(Uri uri) {
        if (uri == null)
            return false;

        ArrayList<String> parts = new ArrayList<String>(uri.getPathSegments());
        if (uri.getScheme().equalsIgnoreCase(GINGER_SCHEME_DEEP_LINK)) {
            uri = cleanUri(uri);
            parts = new ArrayList<String>(uri.getPathSegments());
            parts.add(0, uri.getHost());
        }

        if (parts.isEmpty())
            return false;

        String screenId = parts.get(0);
        if (screenId.equalsIgnoreCase(URI_STORE_SCREEN)) {
            handleStoreUri(parts);
        } else if (screenId.equalsIgnoreCase(URI_SPELLING_BOOK_SCREEN_ENGLISH_ONLINE) || screenId.equalsIgnoreCase(URI_SPELLING_BOOK_SCREEN_SPELLING_BOOK)) {
            BIEvents.appLaunchEvent(this, "SpellingBook");
            // Takes the last segment; with only one part, this is the screen id itself.
            String spellUrl = parts.get(parts.size() - 1);
            BIEvents.sendDeepLinkLaunch(uri.toString(), spellUrl);
            LaunchUtils.openSpellingBook(this, uri.toString(), false, true);
        } else if (screenId.equalsIgnoreCase(URI_STORE_TB)) {
            // Opens the store unless the URI contains the text "open_store":"false" or mentions
            // mailto or purchase-feature. When that text is present, any running main activity is
            // finished instead. Either way, the TB parts are handled next.
            if (!uri.toString().contains(createIsShopString(false))) {
                String uriLower = uri.toString().toLowerCase();
                if(!uriLower.contains("mailto") && !uriLower.contains(URI_PURCHASE_FEATURE)) {
                    LaunchUtils.openStore(this, "", "", false, "Touchbeam IAM", false);
                }
            } else {
                if (MainActivity.getInstance() != null)
                    MainActivity.getInstance().finish();
            }

            handleTBUri(parts);
        } else if (screenId.equalsIgnoreCase(URI_PURCHASE_FEATURE)) {
            iKeepActivityOpen = handlePurchaseFeatureUri(uri);
        } else if (screenId.equalsIgnoreCase(URI_ADS_SCREEN)) {
            handleAdsScreenUri(uri);
        } else if (screenId.equalsIgnoreCase(URI_TRANSLATE_SCREEN)) {
            handleAppCommandUri(4, uri);
        } else if (screenId.equalsIgnoreCase(URI_UPGRADES_SCREEN)) {
            AppUtils.openUpgradesScreen(this, "PushNotification", true);
            BIEvents.sendAppToolsUsage("Upgrades", "PushNotification");
        } else {
            LaunchUtils.openMain(this, null, false);
        }

        return true;
    }

    /**
     * The second part becomes the source and the third the product id; missing ones stay null. For
     * example, ["store", "push"] gives the source "push" and no product id.
     */
    private boolean handleStoreUri(List<String> parts) {
        String productId = null;
        String source = null;
        int size = parts.size();
        if (size > 1) {
            source = parts.get(1);
            if (parts.size() > 2) {
                productId = parts.get(2);
            }
        }

        LaunchUtils.openStore(this, source, productId, false, "PushNotification");

        return true;
    }

    private boolean handleTBUri(List<String> parts) {
        // Acts only when the second part equals "iap", ignoring case.
        if (parts.size() > 1) {
            if (parts.get(1).equalsIgnoreCase(PS_TB_IAP)) {
                // TouchBeam In App Message
                sendLogs();
                AppUtils.openTouchBeamIAMActivity(this, null, iUri, "");
            }
        }

        return true;
    }

    /**
     * Parses the unmodified iUri rather than the cleaned URI; a missing campaign_id yields null.
     */
    private void sendLogs() {
        Uri universalLink = Uri.parse(iUri);
        String touchBeamId = universalLink.getQueryParameter("campaign_id");
        BIEvents.sendOpenCampaign(touchBeamId, "TouchBeam");
    }

    /**
     * Strips the site prefix text and collapses "::" to ":" (so "a::b" becomes "a:b"). The URI is
     * re-parsed only when a change was made; otherwise the same object is returned.
     */
    private Uri cleanUri(Uri uri) {
        if (uri == null) {
            return null;
        }

        boolean modified = false;

        String out = uri.toString();
        if (out.contains("writer-app.example/")) {
            out = out.replace("writer-app.example/", "");
            modified = true;
        }

        if (out.contains("::")) {
            out = out.replace("::", ":");
            modified = true;
        }

        if (modified) {
            uri = Uri.parse(out);
        }

        return uri;
    }

    /**
     * Returns true only for a recognised feature name, which keeps the activity open to host the
     * purchase UI. A missing location defaults to "Deeplink", and monthly billing applies only
     * when isMonthly is exactly "true".
     */
    public boolean handlePurchaseFeatureUri(Uri uri) {
        if (uri == null) {
            return false;
        }

        String featureName = uri.getQueryParameter("feature_name");
        String dialogTitle = uri.getQueryParameter("dialog_title");
        String location = uri.getQueryParameter("location");
        boolean isMonthly = "true".equals(uri.getQueryParameter("isMonthly"));

        if (Utils.isEmpty(location)) {
            location = "Deeplink";
        }

        if (Utils.isEmpty(featureName)) {
            return false;
        }

        if (Utils.isEmpty(dialogTitle)) {

        }

        // Each recognised feature builds its own PurchasesManager with this activity as host, then
        // dims the window behind the dialog.
        if (featureName.equals("correction_bar")) {
            PurchasesManager pm = new PurchasesManager(this);
            pm.setHostActivity(this);
            pm.openCorrectionBarPaymentChoiceDialog(Pref.getPref().getSumOfCorrectionsCount(), location, location, null, null, 0, dialogTitle);
            setDim();
            return true;
        } else if (featureName.equals("ads_free")) {
            PurchasesManager pm = new PurchasesManager(this);
            pm.setHostActivity(this);
            pm.purchaseAdsFreeOnetime(location);
            setDim();
            return true;
        } else if (featureName.equals("unlimited_themes")) {
            PurchasesManager pm = new PurchasesManager(this);
            pm.setHostActivity(this);
            pm.purchaseUnlimitedThemesYearlySubscription(location);
            setDim();
            return true;
        } else if (featureName.equals("translation")) {
            PurchasesManager pm = new PurchasesManager(this);
            pm.setHostActivity(this);
            if (isMonthly)
                pm.purchaseAllFeaturesMothlySubscription(location);
            else
                pm.purchaseAllFeaturesYearlySubscription(location);
            setDim();
            return true;
        } else if (featureName.equals("full_pack")) {
            PurchasesManager pm = new PurchasesManager(this);
            pm.setHostActivity(this);
            if (isMonthly)
                pm.purchaseAllFeaturesMothlySubscription(location);
            else
                pm.purchaseAllFeaturesYearlySubscription(location);
            setDim();
            return true;
        }
        return false;
    }

    public void handleAdsScreenUri(Uri uri) {
        if (uri == null) {
            return;
        }

        // The keep-open flag is not set here, so onCreate finishes this activity once the call
        // returns.
        AppInterstitialAd.loadAndShow(this, AppInterstitialAd.AppPart.SpeedDialLinks);
    }

    /**
     * Sets the window's dim amount to 0.85 so the content behind the purchase UI is darkened.
     */
    private void setDim() {
        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        wlp.dimAmount = DIM_AMOUT;
        getWindow().setAttributes(wlp);
    }

    /**
     * Starts the main activity explicitly by package and class, passing the command number and the
     * optional text query value. The flags start it in a new task, clear any activities above an
     * existing instance, and keep it out of recents.
     */
    private void handleAppCommandUri(int command, Uri uri) {

        String text = uri.getQueryParameter("text");

        Intent intent = new Intent();
        intent.setClassName(Definitions.GINGER_APP_PACKAGE_NAME, MainActivity.class.getName());
        intent.putExtra("cmd", command);
        intent.putExtra("text", text);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);

    }


    /**
     * For false this yields the fragment "open_store":"false", quotes included.
     */
    private String createIsShopString(boolean value) {
        return "\"open_store\":\"" + (value ? "true" : "false") + "\"";
    }

}
