/*
 * Drives an account screen where the user signs in or registers through Facebook, Google or an
 * email and password, and on success stores the session and closes. View visibility holds the
 * mode: isOnStartView, isOnRegister and getSelectedEmailAccount all read which layouts are
 * VISIBLE. Each provider button first opens a DialogDisclosure, and onDialogDisclosureAgree starts
 * that flow. Provider calls retry sign-in as sign-up, or the reverse, on certain server errors.
 * Every reply ends in handleSigninServerResponse, which saves the session and calls dofinish,
 * shows an error, or opens ConnectWithProviderActivity. Static callbacks set before launch run in
 * dofinish and are cleared in onDestroy.
 */
package com.evvofen.writer.app.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.facebook.FacebookRequestError;
import com.evvofen.writer.R;
import com.evvofen.writer.analytics.AppsFlyerEvents;
import com.evvofen.writer.analytics.GingerAnalytics;
import com.evvofen.writer.analytics.SplunkAlert;
import com.evvofen.writer.app.AppLogic;
import com.evvofen.writer.bi.BIEvents;
import com.evvofen.writer.billing.PurchasesManager;
import com.evvofen.writer.google.GooglePlusConnectionListener;
import com.evvofen.writer.google.GooglePlusControllerV2;
import com.evvofen.writer.google.GooglePlusInfo;
import com.evvofen.writer.internal.Definitions;
import com.evvofen.writer.internal.controller.AppController;
import com.evvofen.writer.internal.controller.BroadcastUtils;
import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.internal.dialog.DialogDisclosure;
import com.evvofen.writer.internal.lib.ws.GingerWS;
import com.evvofen.writer.internal.lib.ws.GingerWSCallback;
import com.evvofen.writer.internal.lib.ws.response.SignInResult;
import com.evvofen.writer.internal.store.GingerStoreManager;
import com.evvofen.writer.internal.utils.GingerUXUtils;
import com.evvofen.writer.internal.utils.NetworkUtils;
import com.evvofen.writer.internal.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in / sign-up screen offering Google, Facebook and email registration.
 */
public class SigninActivity extends FBActivity implements View.OnClickListener, TextView.OnEditorActionListener,
        DialogDisclosure.DialogDisclosureListener {
    private static final String TAG = SigninActivity.class.getSimpleName();
    private static final boolean DBG = false;

    /**
     * Request code for ConnectWithProviderActivity. onActivityResult handles a result only when
     * this code comes back with RESULT_OK, and passes every other result to googlePlusController.
     */
    private final int REQUST_CODE_FROM_CONNECT_WITH_PROVIDER = 1;

    /**
     * Category string that both sendGa_RegistrationEvents and sendGa_LoginEvents pass as the first
     * argument of their events.
     */
    public static final String  GA_REGISTRATION_FUNNEL = "Registration funnel";

    private View btnBack;
    private TextView btnSignIn;
    private RelativeLayout btnSignInLayout;
    private TextView btnSkip;
    private CheckBox checkboxAgreeToTermsAndPrivacy;
    private ImageView btnClose;
    /**
     * Set from the "start-with-signin" extra. It picks the first layout in onCreate and the title
     * in getScreenTitle, and decides whether a "goToEmailLayout" result opens the login form or
     * the sign-up form.
     */
    private boolean iIsonLogin;
    private boolean iGetPremium;
    private boolean iShowSkipButton;
    /**
     * Set only by the skip button. dofinish reads it and clears it, so the skip callback runs
     * once, and only when the user is not registered by then.
     */
    private boolean iSkipButtonClicked;
    private TextView lblForgotPassword;
    private TextView lblHaveAnAccount;
    /**
     * Sent as the "trigger" value in the BI registration and login events. onCreate replaces a
     * missing extra with Definitions.REG_SOURCE_INSTALL.
     */
    protected String iOriginRegSource;
    /**
     * Spinner positions in iAccounts for the sign-in form (iIndex) and the sign-up form
     * (iIndexReg). accountClickListener updates them only when a real account is picked, never
     * when the trailing add-account entry is picked.
     */
    private int iIndex = 0;
    private int iIndexReg = 0;
    private int iOpenCmd;
    /**
     * Echoed back in the registration-result broadcast sent from onDestroy.
     */
    private int iRequestId;
    private Spinner iAccountSpinner;
    private Spinner iAccountSpinnerReg;
    private View iAccountSpinnerLayoutReg;
    private View iAccountSpinnerLayout;
    /**
     * Device account emails, with an add-account entry appended when the list is not empty. One
     * adapter shows this list in both spinners.
     */
    private ArrayList<String> iAccounts;

    private Activity activity;
    private View iContent;

    private EditText txtPassword, txtEmail, txtPasswordReg, txtEmailReg;

    private TextView privacyPolicyText, privacyPolicyTextSignUp;

    /**
     * Blocks a second Facebook flow while one is running. It is cleared on failure, on cancel, in
     * onResume and in onActivityResult.
     */
    private boolean isFacebookPressed = false;
    /**
     * Set when ConnectWithProviderActivity returns a provider choice. While set, the provider
     * flows sign in rather than sign up, and after the reply they call addAuthenticationToUser.
     * The flag is cleared again once that reply is handled.
     */
    private boolean isAddAuthenticationProvider = false;
    /**
     * Registration password captured by validateFields. It is later sent as the new password when
     * a provider is linked to the account.
     */
    private String lastEnteredPassword = "";

    private ImageView googleButton;
    private ImageView facebookButton;
    private ImageView mailButton;

    private View signInOptionsLayout;

    /**
     * Read once in onCreate to choose whether the close image or the back button is shown.
     */
    protected boolean isPopup = false;

    /**
     * Static so they can be set through the setters before the activity starts. dofinish runs
     * them, and onDestroy drops them so they do not outlive this screen.
     */
    private static Runnable iOnSigninSuccessCallback;
    private static Runnable iOnSkipCallback;

    /**
     * Values stored under "state" in onSaveInstanceState and compared in onRestoreInstanceState to
     * rebuild the email form.
     */
    private final String STATE_START = "stateStart";
    private final String STATE_REGISTER = "startRegister";
    private final String STATE_LOGIN = "stateLogin";

    /**
     * Kept so onSaveInstanceState can tell whether the dialog is open and save the text typed into
     * it.
     */
    private Dialog resetPasswordDialog = null;

    /**
     * Its visibility acts as the busy flag. onBackPressed, the back button and switchToSignUp
     * ignore input while it is VISIBLE.
     */
    private View layoutLoading;
    private TextView signUpTextViewFromSignIn;
    private View layoutSignUpContent;
    private View layoutSignInContent;

    private boolean shouldSendNotificationOnStop = false;
    /**
     * VISIBLE while the email form is on screen. The back button uses this to return to the
     * provider options instead of finishing.
     */
    private View connectWithEmailLayout;

    /**
     * onStart, onStop and onActivityResult forward lifecycle calls to it, and the Google flows
     * sign in and out through it.
     */
    private GooglePlusControllerV2 googlePlusController;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_signin);

        // Accounts are read before the spinners are built; the add-account entry is appended
        // further down.
        iAccounts = getEmailAccounts();

        googlePlusController = new GooglePlusControllerV2(this);
        shouldSendNotificationOnStop = getIntent().getBooleanExtra("trigger-notification-on-destroy", false);
        // Boolean.parseBoolean gives true only for "true", in any case; any other resource text
        // gives false.
        iGetPremium = Boolean.parseBoolean(getString(R.string.premium_on_register));

        iContent = findViewById(R.id.parent);

        lblForgotPassword = (TextView) findViewById(R.id.lblForgotPassword);
        lblHaveAnAccount = (TextView) findViewById(R.id.lblAlreadyHaveAnAccount);
        // Hidden at first; switchToSignUp shows it in sign-up mode.
        lblHaveAnAccount.setVisibility(View.GONE);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        //register - google , facebook, mail
        signInOptionsLayout = findViewById(R.id.signInOptionsLayout);
        // Sets the height before the children are bound: WRAP_CONTENT on large tablets,
        // MATCH_PARENT otherwise.
        changeSignInLayoutHeight();
        googleButton = (ImageView) signInOptionsLayout.findViewById(R.id.register_google);
        facebookButton = (ImageView) signInOptionsLayout.findViewById(R.id.register_facebook);
        mailButton = (ImageView) signInOptionsLayout.findViewById(R.id.register_mail);
        privacyPolicyText = ((TextView) signInOptionsLayout.findViewById(R.id.privacyPolicyText));
        signUpTextViewFromSignIn = (TextView) signInOptionsLayout.findViewById(R.id.register_firstLineText);
        Toolbar toolbar = (Toolbar)signInOptionsLayout.findViewById(R.id.register_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setTitleTextColor(Color.WHITE);
        getSupportActionBar().setTitle(R.string.SignIn);
        // make the changes to the activity header + status bar
        Window window = activity.getWindow();
        // setStatusBarColor only takes effect when FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set and
        // FLAG_TRANSLUCENT_STATUS is cleared, so both flags are changed first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(activity, R.color.primary_color));

        btnSkip = (TextView) findViewById(R.id.btnSkip);
        // The OR keeps the view's existing paint flags and adds underlining.
        btnSkip.setPaintFlags(btnSkip.getPaintFlags() |  Paint.UNDERLINE_TEXT_FLAG);
        btnSkip.setOnClickListener(this);

        connectWithEmailLayout = findViewById(R.id.connectWithEmailLayout);

        googleButton.setOnClickListener(this);
        mailButton.setOnClickListener(this);
        signUpTextViewFromSignIn.setOnClickListener(this);

        btnSignInLayout = (RelativeLayout) findViewById(R.id.btnSignInLayout);
        btnSignIn = (TextView) findViewById(R.id.btnSignIn);

        // Disable the button until the terms checkbox is checked when signing up
        btnSignInLayout.setEnabled(false);
        btnSignIn.setEnabled(false);
        checkboxAgreeToTermsAndPrivacy =(CheckBox) findViewById(R.id.checkboxAgreeToTermsAndPrivacy);
        // The checkbox enables both the text and its layout together. btnSignIn submits in both
        // modes, so sign-in also waits for the box to be checked.
        checkboxAgreeToTermsAndPrivacy.setOnCheckedChangeListener((buttonView, isChecked) -> {
            btnSignIn.setEnabled(isChecked);
            btnSignInLayout.setEnabled(isChecked);
        });

        btnClose = (ImageView) findViewById(R.id.btnCloseImage);

        txtEmail = (EditText) findViewById(R.id.txtEmail);
        txtEmailReg = (EditText) findViewById(R.id.txtEmailReg);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        txtPasswordReg = (EditText) findViewById(R.id.txtPasswordReg);
        privacyPolicyTextSignUp = (TextView) findViewById(R.id.signUpPrivacyPolicyText);

        layoutLoading = findViewById(R.id.layoutLoading);
        ProgressBar imageLoader = (ProgressBar) findViewById(R.id.imageLoader);
        imageLoader.getIndeterminateDrawable().setColorFilter(  getResources().getColor(R.color.primary_color_progress_bar), PorterDuff.Mode.SRC_IN);

        layoutSignUpContent = findViewById(R.id.layoutSignUpContent);
        layoutSignInContent = findViewById(R.id.layoutSignInContent);

        // Closing goes through dofinish so the callbacks and the optional main-screen launch still
        // run.
        btnClose.setOnClickListener(v -> dofinish());

        btnClose.setVisibility(isPopup ? View.VISIBLE : View.GONE);
        btnBack.setVisibility(isPopup ? View.GONE : View.VISIBLE);

        lblForgotPassword.setOnClickListener(this);
        lblHaveAnAccount.setOnClickListener(this);
        btnSignIn.setOnClickListener(this);

        iAccountSpinnerLayout = findViewById(R.id.layoutDropdown);
        iAccountSpinnerLayoutReg = findViewById(R.id.layoutDropdownReg);

        // When at least one account exists, the add-account entry is appended after the check, so
        // it is never the only entry. For example, two accounts give a list of three, with
        // positions 0 and 1 real and 2 the add-account entry. The spinners then replace the typed
        // email fields.
        if (iAccounts != null && iAccounts.size() > 0) {
            iAccounts.add(getString(R.string.option_add_email_account));
            iAccountSpinnerLayout.setVisibility(View.VISIBLE);
            iAccountSpinnerLayoutReg.setVisibility(View.VISIBLE);
            txtEmail.setVisibility(View.GONE);
            txtEmailReg.setVisibility(View.GONE);
        } else {
            iAccountSpinnerLayout.setVisibility(View.GONE);
            iAccountSpinnerLayoutReg.setVisibility(View.GONE);
            txtEmail.setVisibility(View.VISIBLE);
            txtEmailReg.setVisibility(View.VISIBLE);
        }

        // facebook button listener
        setLayout(facebookButton);
        View.OnClickListener fbButtonListener = v -> DialogDisclosure.newInstance(this, "FACEBOOK").show(getFragmentManager(), "dialog");
        facebookButton.setOnClickListener(fbButtonListener);

        // Launch options read from the intent extras. A missing boolean is false, a missing
        // requestId is 0, and a missing open-cmd is -1.
        iIsonLogin = getIntent().getBooleanExtra("start-with-signin", false);
        iShowSkipButton = getIntent().getBooleanExtra("show-skip-button", false);
        iRequestId = getIntent().getIntExtra("requestId", 0);
        iOriginRegSource = getIntent().getStringExtra("origion-reg-source");
        iOpenCmd = getIntent().getIntExtra("open-cmd", -1);

        if(iOriginRegSource == null) {
            iOriginRegSource = Definitions.REG_SOURCE_INSTALL;
        }

        // A true value shows the sign-in content and a false value the sign-up content, without
        // animation on first display. layoutLoading is already bound, which this call needs for
        // its busy check.
        switchToSignUp(iIsonLogin, false);
        // INVISIBLE rather than GONE, so the hidden skip button still keeps its space in the
        // layout.
        btnSkip.setVisibility(iShowSkipButton ? View.VISIBLE : View.INVISIBLE);
        signInOptionsLayout.setVisibility( View.VISIBLE);

        // The Done key on either password field submits the form through onEditorAction.
        txtPassword.setOnEditorActionListener(this);
        txtPasswordReg.setOnEditorActionListener(this);

        iAccountSpinner = (Spinner) findViewById(R.id.emailSpinner);
        iAccountSpinnerReg = (Spinner) findViewById(R.id.emailSpinnerReg);
        // Both spinners share one adapter, so they show the same list, while their selections are
        // tracked separately in iIndex and iIndexReg.
        ArrayAdapter<String> spinAdapter = new ArrayAdapter<String>(
                this, R.layout.email_pick_spinner_item, iAccounts);
        iAccountSpinner.setAdapter(spinAdapter);
        iAccountSpinnerReg.setAdapter(spinAdapter);
        iAccountSpinner.setOnItemSelectedListener(accountClickListener);
        iAccountSpinnerReg.setOnItemSelectedListener(accountClickListener);

        // When the typed email field loses focus while empty and accounts exist, the spinner comes
        // back on its first entry and the field is hidden again.
        txtEmail.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                if (iAccountSpinner != null && !iAccountSpinner.isShown()
                        && Utils.isEmpty(txtEmail.getText().toString())
                        && iAccounts.size() > 0) {
                    iAccountSpinnerLayout.setVisibility(View.VISIBLE);
                    iAccountSpinner.setSelection(0);
                    txtEmail.setVisibility(View.GONE);
                }
            }
        });

        txtEmailReg.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                if (iAccountSpinnerReg != null && !iAccountSpinnerReg.isShown()
                        && Utils.isEmpty(txtEmailReg.getText().toString())
                        && iAccounts.size() > 0) {
                    iAccountSpinnerLayoutReg.setVisibility(View.VISIBLE);
                    iAccountSpinnerReg.setSelection(0);
                    txtEmailReg.setVisibility(View.GONE);
                }
            }
        });

        String fullText = "By continuing, you agree to Vendor`s Terms and conditions and confirm that you have read Vendor`s Privacy Policy.\nYour email will be used to improve your Vendor experience and save your data across devices and platforms.";
        String termsText = "Vendor`s Terms and conditions";
        // Both phrases must stay exact substrings of fullText. Otherwise indexOf returns -1, and
        // setSpan throws for the negative start.
        int termsTextStart= fullText.indexOf(termsText);
        int termsTextFinish=termsTextStart+termsText.length();
        String privacyText = "Vendor`s Privacy Policy";
        int privacyTextStart= fullText.indexOf(privacyText);
        int privacyTextFinish=privacyTextStart+privacyText.length();
        SpannableString termsAndConditions = new SpannableString(fullText);
        // Tapping a phrase opens its page through an ACTION_VIEW intent.
        ClickableSpan termsClick= new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/termsandprivacy"));
                startActivity(browserIntent);
            }
        };

        ClickableSpan privacyClick= new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/privacy_app"));
                startActivity(browserIntent);
            }
        };

        // Each phrase gets a clickable span plus underline, bold and color spans.
        termsAndConditions.setSpan(termsClick, termsTextStart, termsTextFinish, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsAndConditions.setSpan(new UnderlineSpan(), termsTextStart, termsTextFinish, 0);
        termsAndConditions.setSpan(new StyleSpan(Typeface.BOLD), termsTextStart, termsTextFinish, 0);
        termsAndConditions.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.upgradeRegisterDarkerBlue)),
                termsTextStart, termsTextFinish, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        termsAndConditions.setSpan(privacyClick, privacyTextStart, privacyTextFinish, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsAndConditions.setSpan(new UnderlineSpan(), privacyTextStart, privacyTextFinish, 0);
        termsAndConditions.setSpan(new StyleSpan(Typeface.BOLD), privacyTextStart, privacyTextFinish, 0);
        termsAndConditions.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.upgradeRegisterDarkerBlue)),
                privacyTextStart, privacyTextFinish, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        privacyPolicyText.setText(termsAndConditions);
        // LinkMovementMethod is what passes taps on to the ClickableSpan objects; without it the
        // links would not respond.
        privacyPolicyText.setMovementMethod(LinkMovementMethod.getInstance());

        // A second SpannableString with the same spans is built for the sign-up form's copy of the
        // text.
        SpannableString termsAndConditions2 = new SpannableString(fullText);
        termsAndConditions2.setSpan(termsClick, termsTextStart, termsTextFinish, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsAndConditions2.setSpan(new UnderlineSpan(), termsTextStart, termsTextFinish, 0);
        termsAndConditions2.setSpan(new StyleSpan(Typeface.BOLD), termsTextStart, termsTextFinish, 0);
        termsAndConditions2.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.upgradeRegisterDarkerBlue)),
                termsTextStart, termsTextFinish, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        termsAndConditions2.setSpan(privacyClick, privacyTextStart, privacyTextFinish, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsAndConditions2.setSpan(new UnderlineSpan(), privacyTextStart, privacyTextFinish, 0);
        termsAndConditions2.setSpan(new StyleSpan(Typeface.BOLD), privacyTextStart, privacyTextFinish, 0);
        termsAndConditions2.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.upgradeRegisterDarkerBlue)),
                privacyTextStart, privacyTextFinish, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyPolicyTextSignUp.setText(termsAndConditions2);
        privacyPolicyTextSignUp.setMovementMethod(LinkMovementMethod.getInstance());
   }

    private void changeSignInLayoutHeight() {
        // Edits the existing LayoutParams object in place without calling setLayoutParams.
        // onCreate calls it before the view is first measured.
        ViewGroup.LayoutParams layoutParams = signInOptionsLayout.getLayoutParams();
        layoutParams.height = Utils.isTabletLarge(this)? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both the toolbar up arrow and the close item go through onBackPressed, so the loading
        // guard and the return to the options apply to them too.
        if(item.getItemId()== android.R.id.home){
           onBackPressed(); return true;}else if(item.getItemId()==R.id.action_close){
            onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Handles spinner picks. Picking the add-account entry swaps the current mode's spinner for
     * its text field and opens the keyboard. Because the index is left alone,
     * getSelectedEmailAccount then reads the text field. Any other pick stores its position for
     * the current mode.
     */
    AdapterView.OnItemSelectedListener accountClickListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

            String selected = parent.getItemAtPosition(pos).toString();
            if (selected.equals(getString(R.string.option_add_email_account))) {
                if (isOnRegister()) {
                    iAccountSpinnerLayoutReg.setVisibility(View.GONE);
                    txtEmailReg.setVisibility(View.VISIBLE);
                    Utils.showKeyboard(activity, txtEmailReg, true);
                } else {
                    iAccountSpinnerLayout.setVisibility(View.GONE);
                    txtEmail.setVisibility(View.VISIBLE);
                    Utils.showKeyboard(activity, txtEmail, true);
                }

            } else {
                if (isOnRegister()) {
                    iIndexReg = pos;
                } else {
                    iIndex = pos;
                }
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // Both spinner positions are saved whatever the mode.
        savedState.putInt("accountIndex", iIndex);
        savedState.putInt("accountIndexReg", iIndexReg);

        savedState.putBoolean("registerMode", isOnRegister());

        String emailText = "";
        String emailTextReg = "";

        // Only the current mode's typed email is saved, and only when its text field is in use and
        // not empty. The other key stays "", which restore treats as nothing to set.
        if (isOnRegister()) {
            if (!iAccountSpinnerLayoutReg.isShown() && !Utils.isEmpty(txtEmailReg.getText().toString())) {
                emailTextReg = txtEmailReg.getText().toString();
            }
        } else {
            if (!iAccountSpinnerLayout.isShown() && !Utils.isEmpty(txtEmail.getText().toString())) {
                emailText = txtEmail.getText().toString();
            }
        }

        savedState.putString("emailText", emailText);
        savedState.putString("emailTextReg", emailTextReg);
        savedState.putBoolean("emailTextFocus", txtEmail.hasFocus());
        savedState.putBoolean("emailTextRegFocus", txtEmailReg.hasFocus());

        // Both password fields are saved whatever the mode; restore reads only the current mode's
        // one.
        String emailPassword = txtPassword.getText().toString();
        String emailPasswordReg = txtPasswordReg.getText().toString();
        savedState.putString("emailPassword", emailPassword);
        savedState.putString("emailPasswordReg", emailPasswordReg);
        savedState.putBoolean("emailPasswordFocus", txtPassword.hasFocus());
        savedState.putBoolean("emailPasswordRegFocus", txtPasswordReg.hasFocus());
        // The start view takes priority whenever the options layout is visible; otherwise the mode
        // gives register or login.
        String state = isOnStartView() ? STATE_START : (isOnRegister() ? STATE_REGISTER : STATE_LOGIN);
        savedState.putString("state", state);

        // When the reset dialog is open, a flag and its typed text are saved, with "" if the input
        // view is not found.
        if (resetPasswordDialog != null && resetPasswordDialog.isShowing()) {
            savedState.putBoolean("openResetPasswordDialog", true);

            EditText txtInputFromDialog = (EditText) resetPasswordDialog.findViewById(R.id.txtInput);
            savedState.putString("resetPasswordDialogText", txtInputFromDialog != null ? txtInputFromDialog.getText().toString() : "");
        }

        // super runs last, after the custom keys are written into the same bundle.
        super.onSaveInstanceState(savedState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        if (savedState == null) {
            return;
        }

        // Missing keys read as 0, the first account, and restoring the selection puts the spinners
        // back on the saved positions.
        iIndex = savedState.getInt("accountIndex");
        iIndexReg = savedState.getInt("accountIndexReg");
        if (iAccountSpinner != null) {
            iAccountSpinner.setSelection(iIndex);
        }
        if (iAccountSpinnerReg != null) {
            iAccountSpinnerReg.setSelection(iIndexReg);
        }

        String emailText;
        String emailPassword;

        // "registerMode" only decides which field set is refilled; the layout itself is rebuilt
        // from "state" further down.
        if (savedState.getBoolean("registerMode")) {

            emailText = savedState.getString("emailTextReg");

            // onSaveInstanceState always writes these strings, so they are never null here; an
            // empty one means the spinner was in use.
            if (!emailText.isEmpty()) {
                iAccountSpinnerLayoutReg.setVisibility(View.GONE);
                txtEmailReg.setVisibility(View.VISIBLE);
                txtEmailReg.setText(emailText);
                if (savedState.getBoolean("emailTextRegFocus", false)) {
                    txtEmailReg.setSelection(txtEmailReg.length());
                    txtEmailReg.requestFocus();
                }
            }

            emailPassword = savedState.getString("emailPasswordReg");

            // The password is restored, with the cursor at its end when it had focus, but focus
            // itself is not requested here.
            if (!emailPassword.isEmpty()) {
                txtPasswordReg.setText(emailPassword);
                if (savedState.getBoolean("emailPasswordRegFocus", false)) {
                    txtPasswordReg.setSelection(txtPasswordReg.length());
                }
            }
        } else {
            emailText = savedState.getString("emailText");

            if (!emailText.isEmpty()) {
                iAccountSpinnerLayout.setVisibility(View.GONE);
                txtEmail.setVisibility(View.VISIBLE);
                txtEmail.setText(emailText);
                if (savedState.getBoolean("emailTextFocus", false)) {
                    txtEmail.setSelection(txtEmail.length());
                    txtEmail.requestFocus();
                }
            }

            emailPassword = savedState.getString("emailPassword");

            if (!emailPassword.isEmpty()) {
                txtPassword.setText(emailPassword);
                if (savedState.getBoolean("emailPasswordFocus", false)) {
                    txtPassword.setSelection(txtPassword.length());
                }
            }
        }

        // STATE_START keeps the layout onCreate built. Register and login reopen the matching
        // email form without showing the keyboard.
        String state = savedState.getString("state");
        if (!state.equals(STATE_START)) {
            if (state.equals(STATE_REGISTER)) {
                showSignUpWithEmail(false);
            } else {
                showLoginWithEmail(false);
            }
        }

        // Reopens the reset dialog, filled with the text that was typed into it before.
        if (savedState.getBoolean("openResetPasswordDialog", false)) {
            openGingerResetPasswordDialog(savedState.getString("resetPasswordDialogText", ""));
        }
    }

    private boolean isOnStartView() {
        return signInOptionsLayout != null && signInOptionsLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning result clears the Facebook flag, so a new Facebook attempt is allowed.
        setFacebookPressed(false);
        // A cancelled ConnectWithProviderActivity result fails this test and is passed to
        // googlePlusController, like results for any other request code.
        if (requestCode == REQUST_CODE_FROM_CONNECT_WITH_PROVIDER && resultCode == RESULT_OK) {
           // A RESULT_OK reply must carry an intent, because its extras are read without a null
           // check.
           if (data.getBooleanExtra("IsClickedFromConnectWithFacebook", false)) {
                // Marks the flow as linking, then clicks the button in code with the click sound
                // off. That click opens the disclosure dialog again, and the flag makes the flow
                // sign in and link rather than sign up.
                isAddAuthenticationProvider = true;
               facebookButton.setSoundEffectsEnabled(false);
               facebookButton.performClick();
               facebookButton.setSoundEffectsEnabled(true);
           } else {
               if (data.getBooleanExtra("IsClickedFromConnectWithGoogle", false)) {
                   isAddAuthenticationProvider = true;
                   googleButton.setSoundEffectsEnabled(false);
                   googleButton.performClick();
                   googleButton.setSoundEffectsEnabled(true);
               }else if(data.getBooleanExtra("goToEmailLayout",false)){
                   if(iIsonLogin){
                       showLoginWithEmail(true);
                   }else{
                       showSignUpWithEmail(true);
                   }
               }
           }
       } else {
            googlePlusController.onActivityResult(requestCode, resultCode, data);
       }
    }

    @Override
    public void onStart() {
        super.onStart();
        googlePlusController.onStart();
        iGA.sendActivityStart(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        GingerAnalytics.getInstance().setScreenName("/account");
        setFacebookPressed(false);
        GingerAnalytics.getInstance().sendEvent("account", "open", "");
    }

    @Override
    public void onStop() {
        super.onStop();
        googlePlusController.onStop();
        iGA.sendActivityStop(this);

        // Hides the keyboard using the first visible text field as its anchor.
        if(getCurrentEdittext() != null) {
            Utils.hideKeyboard(activity, getCurrentEdittext());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides the loading overlay without restoring the option views.
        setLoadingState(false, false);

        // Static fields outlive the instance, so they are cleared here and do not keep these
        // Runnables after the screen is gone.
        iOnSigninSuccessCallback = null;
        iOnSkipCallback = null;

        // Broadcasting with the registration result
        BroadcastUtils.sendRegistrationScreenResult(this, Pref.getPref().isUserSignedIn(), iRequestId);

    }

    private void dofinish() {
        // Clears the flag that was read from the "trigger-notification-on-destroy" extra.
        shouldSendNotificationOnStop = false;

        // Remove loading state from screen (case user is in loading and pressed back or close)
        setLoadingState(false, false);

        // The main screen is started only when the launch asked for it and a user is signed in.
        final boolean openMainOnFinish = getIntent().getBooleanExtra("open-main-on-finish", false);

        if(openMainOnFinish && Pref.getPref().isUserSignedIn()) {
            Intent mainActivity = new Intent(this, MainActivity.class);
            mainActivity.putExtra("open-main-on-finish", openMainOnFinish);
            startActivity(mainActivity);
        }

        // A registered user gets the success callback, AppLogic.onSignin when AppLogic exists, and
        // a store data reset. Otherwise the skip callback runs only if skip was tapped. When
        // neither applies, the screen just finishes.
        if(AppController.getInstance().isUserRegistered()) {

            if(iOnSigninSuccessCallback != null) {
                iOnSigninSuccessCallback.run();
            }

            if(AppLogic.isCreated()) {
                AppLogic.getInstance().onSignin();
            }

            GingerStoreManager.getInstance(this).clearStoreData(true);

        } else if( iSkipButtonClicked ){
            iSkipButtonClicked = false;

            if(iOnSkipCallback != null) {
                iOnSkipCallback.run();
            }
        }

        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    private ArrayList<String> getEmailAccounts() {

        // Keeps an account only when its name matches Patterns.EMAIL_ADDRESS, passes both Utils
        // checks, and has a type containing "com.google" in lower case.
        ArrayList<String> emailSet = new ArrayList<String>();
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager accMgr = AccountManager.get(this);

        for (Account account : accMgr.getAccounts()) {
            if (emailPattern.matcher(account.name).matches()) {
                String email = account.name;
                if(Utils.hasContent(email) && Utils.checkEmailFormat(email)
                        && account.type != null && account.type.toLowerCase().contains("com.google")) {
                    emailSet.add(email);
                }
            }
        }

        // remove duplicates
        HashSet<String> hsSignIn = new HashSet<String>();
        // Passing the list through a HashSet drops duplicates, but the result then follows HashSet
        // order, not AccountManager order. For example, one email under two matching account types
        // appears once.
        hsSignIn.addAll(emailSet);
        emailSet.clear();
        emailSet.addAll(hsSignIn);

        return emailSet;
    }

    @Override
    public void onBackPressed() {

        // Back does nothing while loading, so a request in flight is not abandoned from here.
        if(layoutLoading.getVisibility() == View.VISIBLE) {
            return;
        }

        // From the email form, back brings the options layout back and the screen stays open.
        if (signInOptionsLayout.getVisibility() == View.GONE  ){
            signInOptionsLayout.setVisibility(View.VISIBLE);
            return;
        }

        dofinish();
        // Finishing slides out to the right.
        setTransitionOutAnimation();
    }

    private void setFacebookPressed(boolean state) {
        isFacebookPressed = state;
    }

    @Override
    protected void setLayout(View layout) {
        // Replaces the inherited Facebook click handler. Only when onLoginClick returns true are
        // the options hidden and the flow marked as running.
        onFBButtonListener = v -> {
            if (onLoginClick()) {
                removeLayout();
                setFacebookPressed(true);
            }
        };
        // facebook
        layout.setOnClickListener(onFBButtonListener);
    }

    private boolean isFacebookPressed() {
        return isFacebookPressed;
    }

    @Override
    public void onClick(View v) {

        if (v == btnBack) {
            // The back button does nothing while loading; from the email form it returns to the
            // options with animation, otherwise it finishes.
            if( layoutLoading.getVisibility() == View.VISIBLE) {
                return;
            }

            if(connectWithEmailLayout.getVisibility() == View.VISIBLE) {
                switchToSignUp(iIsonLogin, true);
            } else {
                dofinish();
                setTransitionOutAnimation();
            }
        } else if (v == btnSignIn) {
            GingerAnalytics.getInstance().sendEvent("acount","gingerlogin","join");
            // Validates and submits, as sign-up or sign-in depending on which content is visible.
            signInOrReg();
        } else if (v == lblForgotPassword) {
            GingerAnalytics.getInstance().sendEvent("acount","gingerlogin","forgot_password");
            // The reset dialog opens filled with whichever email the current form holds.
            openGingerResetPasswordDialog(getSelectedEmailAccount());
        } else if (v == lblHaveAnAccount) {
            GingerAnalytics.getInstance().sendEvent("acount","gingerlogin","existing_account");
            showLoginWithEmailFromSignup();
        }
        else if(v==googleButton) {
            // Google and email both show the disclosure first; onDialogDisclosureAgree continues
            // the flow with the same type string.
            DialogDisclosure.newInstance(this, "GOOGLE").show(getFragmentManager(), "dialog");
        }
        else if(v==mailButton){
            DialogDisclosure.newInstance(this, "MAIL").show(getFragmentManager(), "dialog");

        }else if (v == btnSkip) {
            GingerAnalytics.getInstance().sendEvent("account","skip", "tap");
            BIEvents.sendSkipRegistration(true);
            // Set before dofinish so it can run the skip callback.
            iSkipButtonClicked = true;
            dofinish();
        } else if (v == signUpTextViewFromSignIn) {
            GingerAnalytics.getInstance().sendEvent("acount","gingerlogin","existing_account");
            showSignUpWithEmail(true);
        }
    }

    @Override
    public void onDialogDisclosureAgree(String type) {
        // The cases match the type strings passed to DialogDisclosure.newInstance.
        switch(type){
            case "FACEBOOK":
                // A second agree while a Facebook flow runs is ignored. Offline, only an error
                // dialog shows; online, the options are hidden and the Facebook listener is called
                // directly.
                if(!isFacebookPressed()) {
                    if (!NetworkUtils.isConnected(activity)) {
                        GingerUXUtils.showDefaultDialog(activity, getString(R.string.error_message_signin_favebook_error_message));
                    } else {
                        removeLayout();
                        setFacebookPressed(true);
                        getOnFBButtonListener().onClick(facebookButton);
                    }
                }
                break;
            case "GOOGLE":
                // hasInternetConnection shows its own dialog when offline. Online, loading is
                // shown, and the result arrives through mGooglePlusConnectionListener.
                if (hasInternetConnection()) {
                    setLoadingState(true);
                    googlePlusController.signIn(mGooglePlusConnectionListener);
                }
                break;
            case "MAIL":
                // The last case, so it needs no break.
                showLoginWithEmail(true);
        }
    }

    private void openGingerResetPasswordDialog(String email) {

        // Kept in resetPasswordDialog so its state can be saved. Submitting logs an event and
        // requests a reset for the email typed in the dialog, which may differ from the prefilled
        // one.
        resetPasswordDialog = GingerUXUtils.showGingerDialogWithEditText(this,
                null,
                getString(R.string.lbl_title_forgot_your_password),
                getString(R.string.lbl_message_to_reset_your_password),
                email,
                null,
                resetEmail -> {
                    GingerAnalytics.getInstance().sendEvent("account",
                            "gingerlogin",
                            "submit_password");
                    callForgotPassword(resetEmail);
                });
    }

    /**
     * Validates the email and password fields, showing an error dialog on failure.
     *
     * @return true if the fields are valid
     */
    private boolean validateFields(boolean isRegister) {
        // errorMessage is picked by mode and passed to validatePassword.
        String errorMessage = getString(isRegister ? R.string.error_message_unable_to_sign_up
                : R.string.error_message_unable_to_sign_in);

        // ALWAYS VALIDATE EMAIL FIRST
        String selectedEmail = getSelectedEmailAccount();

        // Both failures show the same email error, first for an empty email and then for a badly
        // formed one.
        if (Utils.isEmpty(selectedEmail)) {
            GingerUXUtils.showDefaultDialog(SigninActivity.this,
                    getString(R.string.error_message_email_error));
            return false;
        }

        if (!Utils.checkEmailFormat(selectedEmail)) {
            GingerUXUtils.showDefaultDialog(SigninActivity.this, getString(R.string.error_message_email_error));
            return false;
        }


        if (isRegister) {

            String email = getSelectedEmailAccount();

            if (email.length() > 50) {
                GingerUXUtils.showDefaultDialog(SigninActivity.this, getString(R.string.error_message_name_too_long));
                return false;
            }

            if (email.contains("+") || email.matches(".*[A-Z].*")) {
                GingerUXUtils.showDefaultDialog(SigninActivity.this, getString(R.string.error_message_mail_not_valid));
                return false;
            }

            // Stored for a later addAuthenticationToUser call when a provider gets linked.
            lastEnteredPassword = txtPasswordReg.getText().toString();

            return validatePassword(errorMessage, lastEnteredPassword, isRegister);

        } else {
            return validatePassword(errorMessage, txtPassword.getText().toString(), isRegister);
        }
    }

    private boolean validatePassword(String errorMessage,String password,boolean isRegister){
        // A password of only spaces is rejected in both modes.
        if (Utils.isEmpty(password.trim())) {
            GingerUXUtils.showDefaultDialog(SigninActivity.this, getString(R.string.error_message_unauthorized_access_exception));
            return false;
        }

        // Registration needs 6 to 20 characters, counted on the untrimmed text. For example,
        // "abc12" (5) fails, "abc123" (6) passes, and 21 characters fail.
        if (isRegister &&
                (password.length() < 6 ||
                        password.length() > 20)){
            GingerUXUtils.showDefaultDialog(SigninActivity.this, getString(R.string.error_message_invalid_password));
            return false;
        }
        return true;
    }

    private boolean isOnRegister() {
        return layoutSignUpContent.getVisibility() == View.VISIBLE;
    }

    /**
     * @param aFBUser : null if regular site user
     */
    private void callSignIn(final GraphUserWithInfo aFBUser, final String aFacebookExtraInfo) {

        // With a Facebook user, the login ID is the Graph "id", the password is empty and the
        // email comes from Graph data. Without one, the selected email serves as both ID and
        // email, with the sign-in password.
        final String loginUserID = (aFBUser != null) ? aFBUser.info.optString("id") : getSelectedEmailAccount();

        final String password = (aFBUser != null ? "" : txtPassword.getText().toString());

        final String email = (aFBUser != null ? getFacebookEmail(aFBUser) : loginUserID);

        GingerWS gingerWS = new GingerWS(this, getGingerSettings());

        // Certain fixed login IDs show a canned dialog and stop here, before any request is sent.
        if (testSignInMessage(loginUserID))
            return;

        final String username = loginUserID;

        GingerWSCallback callback = new GingerWSCallback() {
            @Override
            public void onSuccess(Object response) {

                SignInResult result = (SignInResult) response;

                // A Facebook sign-in that finds no user, or is refused, is retried as a sign-up.
                // callSignUp retries as a sign-in in the opposite case.
                if (aFBUser != null && !result.success() && (result.getErrorType().contains("UserDoesNotExistException")
                        || result.getErrorType().contains("UnauthorizedAccessException"))) {
                    // Trying again as a new sign up

                    callSignUp(aFBUser, aFacebookExtraInfo);
                }
                else {
                    // In linking mode, the Facebook ID and the stored registration password are
                    // attached to the account before the reply is handled.
                    if (isAddAuthenticationProvider) {
                        addAuthenticationToUser(username, email, lastEnteredPassword, "Facebook", "GingerUser");
                    }
                    isAddAuthenticationProvider = false;
                    // Only the Facebook path passes extra info, so a non-null value marks the
                    // sign-in as a Facebook one for analytics.
                    handleSigninServerResponse(result, email, false, aFacebookExtraInfo != null, false);
                }
            }

            @Override
            public void onLoad(boolean isLoading) {
                // Only the email flow lets the web service toggle the loading overlay.
                if (aFacebookExtraInfo == null) {
                    setLoadingState(isLoading);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                // A failure or cancel logs out of Facebook, re-arms the Facebook button and hides
                // loading; a failure also shows a readable network error.
                facebookLogout();
                setFacebookPressed(false);
                setLoadingState(false);
                String erMsg = NetworkUtils.internetExceptionToReadableMessage(SigninActivity.this, e, true);
                GingerUXUtils.showDefaultDialog(SigninActivity.this, erMsg);
            }

            @Override
            public void onCancelled() {
                facebookLogout();
                setFacebookPressed(false);
                setLoadingState(false);
            }

        };

        gingerWS.signInAsync(loginUserID, password, aFacebookExtraInfo, null, callback);
    }

    private String getFacebookEmail(GraphUserWithInfo aFBUser) {
        // optString returns "" when the Graph data has no email.
        return aFBUser.info.optString("email");
    }

    private void callSignUp(final GraphUserWithInfo aFBUser, final String aFacebookExtraInfo) {

        String facebookEmail = null;

        // With Facebook, an empty email stops the sign-up. It revokes and logs out the Facebook
        // user, resets the state, shows an error and sends a SplunkAlert with the reason;
        // otherwise a success alert is sent.
        if (aFBUser != null) {
            facebookEmail = getFacebookEmail(aFBUser);

            if (Utils.isEmpty(facebookEmail)) {
                revokeUserLogin(aFBUser.info.optString("id"));
                facebookLogout();
                setFacebookPressed(false);
                setLoadingState(false);
                GingerUXUtils.showDefaultDialog(this, getString(R.string.error_message_signup_facebook_email_error));
                Map<String, String> splunkErrorMsgFacebookSignin = new ArrayMap<String, String>();
                splunkErrorMsgFacebookSignin.put("reason", "email not returned -> |" + (facebookEmail == null ? "null" : facebookEmail)  + "|");
                SplunkAlert.getInstance().sendAlert("facebookSigninFailure", splunkErrorMsgFacebookSignin);
                return;
            } else {
                ArrayMap<String, String> splunkMsg = new ArrayMap<String, String>();
                SplunkAlert.getInstance().sendAlert("facebookSigninSuccess" ,  splunkMsg);
            }
        }

        // The email flow uses the selected email as user ID, email and first name, with an empty
        // last name. The Facebook flow takes the Graph name fields and ID, with an empty password.
        final String email = (aFBUser == null) ? getSelectedEmailAccount() : facebookEmail;
        final String password = (aFBUser != null ? "" : txtPasswordReg.getText().toString());
        final String firstName = (aFBUser != null ? aFBUser.info.optString("first_name") : getSelectedEmailAccount());
        final String lastName = (aFBUser != null ? aFBUser.info.optString("last_name") : "");

        final String userId = (aFBUser != null ? aFBUser.info.optString("id") : email);

        GingerWS gingerWS = new GingerWS(this, getGingerSettings());

        // The user type comes from a string resource, with a separate one on Kindle devices.
        String actualUserType = getResources().getString(R.string.mobile_user_type);

        if (AppLogic.isKindleDevice()) {
            actualUserType = getResources().getString(R.string.mobile_user_type_for_kindle);
        }

        gingerWS.signUpAsync(actualUserType, userId, email, password, firstName, lastName, aFacebookExtraInfo,  null, new GingerWSCallback() {
            @Override
            public void onSuccess(Object response) {
                SignInResult result = (SignInResult) response;

                // A Facebook sign-up whose user already exists is retried as a sign-in.
                if (aFBUser != null && !result.success() && result.getErrorType().contains("UserAlreadyExistsException")) {

                    callSignIn(aFBUser, aFacebookExtraInfo);

                } else {
                    // all other cases
                    handleSigninServerResponse(result, email, true, aFacebookExtraInfo != null, false);
                }
            }

            @Override
            public void onLoad(boolean isLoading) {
                if (aFacebookExtraInfo == null) {
                    setLoadingState(isLoading);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                facebookLogout();
                setFacebookPressed(false);
                setLoadingState(false);
                String erMsg = NetworkUtils.internetExceptionToReadableMessage(
                        SigninActivity.this, e, true);
                GingerUXUtils.showDefaultDialog(SigninActivity.this, erMsg);
            }

            @Override
            public void onCancelled() {
                facebookLogout();
                setFacebookPressed(false);
                setLoadingState(false);
            }

        });
    }

    protected void callForgotPassword(String email ) {
        GingerWS gingerWS = new GingerWS(this, getGingerSettings());

        gingerWS.forgotPasswordAsync(email, new GingerWSCallback() {
            @Override
            public void onSuccess(Object response) {

                // The reply is a Boolean: true shows the success title and message, false shows
                // the email error.
                boolean result = (Boolean) response;

                if(result) {
                    String title = getString(R.string.success_title_forgot_password);
                    String message = getString(R.string.success_message_forgot_password);

                    GingerUXUtils.showDefaultDialog(SigninActivity.this, title, message);

                } else {
                    String message = getString(R.string.error_message_email_error);

                    GingerUXUtils.showDefaultDialog(SigninActivity.this, message);
                }

                setLoadingState(false);
            }

            @Override
            public void onLoad(boolean isLoading) {
                // onLoad only turns loading on; onSuccess, onFailure and onCancelled turn it off.
                if (isLoading) {
                    setLoadingState(isLoading);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                setFacebookPressed(false);
                setLoadingState(false);
                String erMsg = NetworkUtils.internetExceptionToReadableMessage(
                        SigninActivity.this, e, true);
                GingerUXUtils.showDefaultDialog(SigninActivity.this, erMsg);
            }

            @Override
            public void onCancelled() {
                setLoadingState(false);
            }

        });
    }

    protected void handleSigninServerResponse(SignInResult result, String email,
                                              boolean isRegister,
                                              boolean isSignedWithFacebook,
                                              boolean isSignedWithGoogle) {
        if (result.success()) {
            // Loading stays on after success until dofinish closes the screen.
            setLoadingState(true);
            if (email == null) {
                email = "";
            }

            if (isSignedWithFacebook) {
                GingerAnalytics.getInstance().sendEvent("account",
                        "fbconnect", "success");
            } else {
                GingerAnalytics.getInstance().sendEvent("account",
                        "gingerlogin", "success");
            }
            // Stores the token, user ID, Registered state and email, then saves. It marks the
            // super-user and register-sent flags and saves again before PurchasesManager sees the
            // login.
            Pref.getPref().setUserToken(result.getTokenID());
            AppController.getInstance().setGingerUserId(result.getUserID());
            Pref.getPref().setAppState(Pref.AppState.Registered);
            Pref.getPref().setUserEmail(email);
            Pref.getPref().savePreferences(this);

            AppController.getInstance().setIsSuperUser();
            Pref.getPref().setMobileRegisterBeenSent();
            Pref.getPref().savePreferences(this);

            PurchasesManager.onLogin(getApplicationContext());

            // Registration sends GA, BI, AppsFlyer and SplunkAlert events. Login sends GA, BI and
            // SplunkAlert events, and records the email in the history once.
            if (isRegister) {
                // Analytics
                sendGa_RegistrationEvents(true);
                sendBi_RegistrationEvents(isSignedWithFacebook, isSignedWithGoogle);

                AppsFlyerEvents.sendRegister();

                HashMap<String, String> splunkParamsMap = new HashMap<String, String>();
                SplunkAlert.getInstance().sendAlertImmediately("userRegistration", splunkParamsMap);

            } else {
                // Analytics
                sendGa_LoginEvents(true);
                sendBi_LoginEvents(isSignedWithFacebook, isSignedWithGoogle);

                if (!Pref.getPref().getUsersEmailHistory()
                        .contains(email)){
                    Pref.getPref().addUserEmailToHistory(email);
                    Pref.getPref().savePreferences(this);
                }
                HashMap<String, String> splunkParamsMap = new HashMap<String, String>();
                SplunkAlert.getInstance().sendAlertImmediately("userLogin", splunkParamsMap);
            }

            // Runs after the session is saved, so dofinish sees the user as signed in.
            dofinish();

        } else {

            if (isSignedWithFacebook) {
                GingerAnalytics.getInstance().sendEvent("account",
                        "fbconnect", "error");
            } else {
                GingerAnalytics.getInstance().sendEvent("account",
                        "gingerlogin", "error");
            }

            // Error types are matched with contains in a fixed order, and the first match wins.
            // For example, a type holding "UnauthorizedAccessException" gets the unauthorized
            // message, and anything unmatched gets the default.
            String errorType = result.getErrorType();
            String errorMsg;

            if (errorType.contains("UserAlreadyExistsException")) {
                errorMsg = getString(R.string.error_message_user_already_exists);
            } else if (errorType.contains("UnauthorizedAccessException")) {
                errorMsg = getString(R.string.error_message_unauthorized_access_exception);
            } else if (errorType.contains("UserDoesNotExistException")) {
                errorMsg = getString(R.string.error_message_email_error);
            } else if (errorType.contains("InvalidAPIKeyException")) {
                errorMsg = getString(R.string.error_message_invalid_api_key_exception);
            } else {
                // default
                errorMsg = getString(R.string.error_message_signin_default_error_message);
            }

            // Every failure signs out of Google and logs out of Facebook, whichever provider was
            // used.
            googlePlusController.signOut();
            googlePlusController.onStart();
            //Logout from Facebook
            facebookLogout();
            // If the account exists under another provider, ConnectWithProviderActivity opens with
            // flags saying whether Facebook and GooglePlus are among them. Its result comes back
            // in onActivityResult, and loading is left unchanged here.
            if (errorType.contains("UserExistsWithDifferentAuthenticationException")) {
                String existingAuthenticationCurrentProvider = result.getExistingAuthenticationProviders();
                boolean isFacebook = existingAuthenticationCurrentProvider.contains("Facebook");
                boolean isGooglePlus = existingAuthenticationCurrentProvider.contains("GooglePlus");

                Intent connectWithProviderIntent = new Intent(this, ConnectWithProviderActivity.class);
                connectWithProviderIntent.putExtra("facebook", isFacebook);
                connectWithProviderIntent.putExtra("googleplus", isGooglePlus);
                startActivityForResult(connectWithProviderIntent, REQUST_CODE_FROM_CONNECT_WITH_PROVIDER);
            } else {
                // Any other error resets the Facebook flag and loading, shows the message and logs
                // a failed GA event.
                setFacebookPressed(false);
                setLoadingState(false);

                GingerUXUtils.showDefaultDialog(SigninActivity.this, errorMsg);

                if (isRegister) {
                    sendGa_RegistrationEvents(false);
                } else {
                    sendGa_LoginEvents(false);
                }
            }
        }
    }

    /*
     * return the spinner selected account or the entered account
     */
    private String getSelectedEmailAccount() {

        // A visible text field wins; otherwise the stored spinner index is used, and with no
        // accounts the result is "". For example, with accounts [a@x, b@x, add] and iIndex 1, it
        // returns b@x.
        if (isOnRegister()) {
            if (txtEmailReg.getVisibility() == View.VISIBLE) {
                return txtEmailReg.getText().toString();
            }
        } else {
            if (txtEmail.getVisibility() == View.VISIBLE) {
                return txtEmail.getText().toString();
            }
        }

        if (iAccounts != null && iAccounts.size() > 0) {
            if (isOnRegister()) {
                return iAccounts.get(iIndexReg);
            } else {
                return iAccounts.get(iIndex);
            }
        } else {
            return "";
        }
    }

    private void setLoadingState(boolean isLoading) {
        // Shorthand that restores the options and back button whenever loading ends.
        setLoadingState(isLoading, true);
    }

    private void setLoadingState(boolean isLoading, boolean resetView) {

        // Showing loading twice does nothing. isShown is false while any ancestor is hidden.
        if (isLoading && layoutLoading.isShown()) {
            // already showing loading
            return;
        }

        if (isLoading) {
            // INVISIBLE keeps the options' space so the overlay does not shift the layout.
            findViewById(R.id.allOptionsLayout).setVisibility(View.INVISIBLE);
            layoutLoading.setVisibility(View.VISIBLE);
            btnBack.setVisibility(View.INVISIBLE);

        } else {
            layoutLoading.setVisibility(View.INVISIBLE);
            // With resetView false, as from dofinish and onDestroy, only the overlay is hidden.
            if (resetView) {
                findViewById(R.id.allOptionsLayout).setVisibility(View.VISIBLE);
                btnBack.setVisibility(View.VISIBLE);
            }
        }
    }

    private void removeLayout() {
        // GONE frees the space, unlike the INVISIBLE used by setLoadingState.
        findViewById(R.id.allOptionsLayout).setVisibility(View.GONE);
    }

    @Override
    protected void onRequestFacebookMEFailure(FacebookRequestError error) {
        GingerAnalytics.getInstance().sendEvent("account",
                "fbconnect", "error");

        setFacebookPressed(false);
        setLoadingState(false);

        GingerUXUtils.showDefaultDialog(SigninActivity.this,
                getString(R.string.error_message_signin_favebook_error_message_with_error));

    }

    @Override
    protected void onFacebookSessionError(Throwable error) {
        GingerAnalytics.getInstance().sendEvent("account",
                "fbconnect", "error");

        setLoadingState(false);

        GingerUXUtils.showDefaultDialog(SigninActivity.this,
                getString(R.string.error_message_signin_favebook_error_message));
    }

    @Override
    protected void onFacebookOperationCanceled() {
        GingerAnalytics.getInstance().sendEvent("account",
                "fbconnect", "cancel");
        setLoadingState(false);
    }

    @Override
    protected void onRequestFacebookMEData(GraphUserWithInfo user) {

        // Register mode signs up, unless a provider is being linked; linking and login mode sign
        // in. A JSON error logs an event and shows a toast with its message.
        try {
            String token = buildFacebookExtraInfo(user);

            if (isOnRegister() && !isAddAuthenticationProvider) {
                callSignUp(user, token);
            } else {
                callSignIn(user, token);
            }

        } catch (JSONException e) {
            GingerAnalytics.getInstance().sendEvent("account",
                    "fbconnect", "error");
            Toast.makeText(this, "buildFacebookExtraInfo() error !\n" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private String buildFacebookExtraInfo(GraphUserWithInfo user) throws JSONException {

        JSONObject fbUserInfo = user.info;

        JSONObject fbExtraInfo = new JSONObject();

        JSONArray emptyArr = new JSONArray();
        // Missing values fall back to defaults: an empty access token, and empty arrays for
        // languages and work. getJSONArray throws JSONException when the value is not an array,
        // and the caller catches it.
        fbExtraInfo.put("accessToken", user.accessToken != null ? user.accessToken.getToken() : "");

        String sGender = fbUserInfo.optString("gender");
        fbExtraInfo.put("gender", (sGender != null ? sGender : ""));
        fbExtraInfo.put("birthday", fbUserInfo.optString("birthday"));

        JSONArray languages = fbUserInfo.has("languages") ? fbUserInfo.getJSONArray("languages") : null;
        fbExtraInfo.put("languages", languages != null ? languages : emptyArr);

        JSONArray work = fbUserInfo.has("work") ? fbUserInfo.getJSONArray("work") : null;
        fbExtraInfo.put("work", work != null ? work : emptyArr);

        // JSONObject.quote wraps the JSON in quotes and escapes it. For example, {"gender":"x"}
        // becomes "{\"gender\":\"x\"}".
        return JSONObject.quote(fbExtraInfo.toString());
    }

    private void callSignIn(final GooglePlusInfo aGooglePlusInfo) {
        GingerWS gingerWS = new GingerWS(this, getGingerSettings());

        // Google sign-in uses the Google ID as login with an empty password, and passes the Google
        // info in place of Facebook extra info.
        gingerWS.signInAsync(aGooglePlusInfo.id, "", null, aGooglePlusInfo,  new GingerWSCallback() {
            @Override
            public void onSuccess(Object response) {
                SignInResult result = (SignInResult) response;
                // A missing or refused user is retried as a Google sign-up.
                if (aGooglePlusInfo != null && !result.success() && (result.getErrorType().contains("UserDoesNotExistException")
                        || result.getErrorType().contains("UnauthorizedAccessException"))) {

                    callSignUp(aGooglePlusInfo);

                } else {
                    // all other cases
                    if (isAddAuthenticationProvider) {
                        // In linking mode, the Google ID and the stored registration password are
                        // attached before the reply is handled.
                        addAuthenticationToUser(aGooglePlusInfo.id, aGooglePlusInfo.email, lastEnteredPassword, "GooglePlus", "GingerUser");
                    }
                    isAddAuthenticationProvider = false;
                    handleSigninServerResponse(result, aGooglePlusInfo.email, false, false, true);
                }
            }

            @Override
            public void onLoad(boolean isLoading) {
                // onLoad only turns loading on; the other callbacks and handleSigninServerResponse
                // turn it off.
                if (isLoading) {
                    setLoadingState(isLoading);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                // The failure path signs out and calls the controller's onStart, the same pair
                // handleSigninServerResponse uses.
                googlePlusController.signOut();
                googlePlusController.onStart();
                setLoadingState(false);
                String erMsg = NetworkUtils.internetExceptionToReadableMessage(
                        SigninActivity.this, e, true);
                GingerUXUtils.showDefaultDialog(SigninActivity.this, erMsg);
            }

            @Override
            public void onCancelled() {
                setLoadingState(false);
            }
        });
    }

    private void callSignUp(final GooglePlusInfo aGooglePlusInfo) {

        if (aGooglePlusInfo != null) {
            // A null or blank Google email stops the sign-up. It signs out, hides loading, shows
            // an error and sends a SplunkAlert with the ID, extra info, name and reason.
            if (aGooglePlusInfo.email == null || aGooglePlusInfo.email.trim().length() == 0) {
                googlePlusController.signOut();
                setLoadingState(false);
                GingerUXUtils.showDefaultDialog(this, getString(R.string.error_message_signup_googleplus_email_error));
                Map<String, String> splunkErrorMsgFacebookSignin = new ArrayMap<String, String>();
                splunkErrorMsgFacebookSignin.put("googlePlusId", aGooglePlusInfo.id);
                splunkErrorMsgFacebookSignin.put("extraInfo", aGooglePlusInfo.extraInfo);
                splunkErrorMsgFacebookSignin.put("name", aGooglePlusInfo.firstName + " " + aGooglePlusInfo.lastName);
                splunkErrorMsgFacebookSignin.put("reason", "email not returned -> |" + (aGooglePlusInfo.email == null ? "null" : aGooglePlusInfo.email ) + "|");
                SplunkAlert.getInstance().sendAlert("googlePlusSigninFailure", splunkErrorMsgFacebookSignin);
                return;
            } else {
                ArrayMap<String, String> splunkMsg = new ArrayMap<String, String>();
                SplunkAlert.getInstance().sendAlert("googlePlusSigninSuccess", splunkMsg);
            }
        }

        String userId = aGooglePlusInfo.id;
        String email = aGooglePlusInfo.email;
        String firstName = aGooglePlusInfo.firstName;
        String lastName = aGooglePlusInfo.lastName;
        GingerWS gingerWS = new GingerWS(this, getGingerSettings());

        String actualUserType = getResources().getString(R.string.mobile_user_type);

        if (AppLogic.isKindleDevice()) {
            actualUserType = getResources().getString(R.string.mobile_user_type_for_kindle);
        }

        // Google sign-ups send an empty password and pass the Google info as the last data
        // argument.
        gingerWS.signUpAsync(actualUserType, userId, email, "", firstName, lastName, null, aGooglePlusInfo,  new GingerWSCallback() {
            @Override
            public void onSuccess(Object response) {
                SignInResult result = (SignInResult) response;

                // An existing Google user is retried as a sign-in.
                if (aGooglePlusInfo != null && !result.success() && result.getErrorType().contains("UserAlreadyExistsException")) {

                    callSignIn(aGooglePlusInfo);

                } else {
                    handleSigninServerResponse(result, aGooglePlusInfo.email, true, false, true);
                }
            }

            @Override
            public void onLoad(boolean isLoading) {
                if (isLoading) {
                    setLoadingState(isLoading);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                googlePlusController.signOut();
                googlePlusController.onStart();
                setLoadingState(false);
                String erMsg = NetworkUtils.internetExceptionToReadableMessage(
                        SigninActivity.this, e, true);
                GingerUXUtils.showDefaultDialog(SigninActivity.this, erMsg);
                googlePlusController.signOut();
            }

            @Override
            public void onCancelled() {
                setLoadingState(false);
            }

        });
    }

    private void addAuthenticationToUser(String userId, String mail, String newPassword, String authenticationType, String userType) {
        GingerWS gingerWS = new GingerWS(this, getGingerSettings());

        // Its success only logs. A failure hides loading and shows a readable error, separate from
        // the sign-in reply being handled at the same time.
        gingerWS.addAuthenticationToUser(userId, mail, newPassword, authenticationType, userType, new GingerWSCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.d(TAG, "addAuthenticationToUser onSuccess");
            }

            @Override
            public void onLoad(boolean isLoading) {
                if (isLoading) {
                    setLoadingState(isLoading);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                setLoadingState(false);
                String erMsg = NetworkUtils.internetExceptionToReadableMessage(
                        SigninActivity.this, e, true);
                GingerUXUtils.showDefaultDialog(SigninActivity.this, erMsg);
            }

            @Override
            public void onCancelled() {
                setLoadingState(false);
            }
        });
    }


    private void sendGa_RegistrationEvents(boolean aIsSuccess) {
        // The label reads "success=true" or "success=false".
        iGA.sendEvent(GA_REGISTRATION_FUNNEL,
                "RegistrationEvent", "success=" + aIsSuccess, null);
    }

    private void sendGa_LoginEvents(boolean aTagValue) {
        iGA.sendEvent(GA_REGISTRATION_FUNNEL, "LoginEvent", "success=" + aTagValue, null);
    }

    private void sendBi_RegistrationEvents(boolean isSignedWithFacebook, boolean isSignedWithGoogle) {
        Pref pref = Pref.getPref();
        // Builds on createLaunchParams. The email is read from Pref after
        // handleSigninServerResponse saved it, and String.valueOf turns a null into "null".
        // Facebook is checked before Google, so Google alone gives "GooglePlus" and neither gives
        // "email".
        HashMap<String, String> params = createLaunchParams();
        params.put("anonId", String.valueOf(pref.getAnonymousUserID()));
        params.put("Email", String.valueOf(pref.getUserEmail()));
        params.put("mailingList", String.valueOf(true));
        params.put("origin", "Android");
        params.put("trigger", iOriginRegSource);
        params.put("provider", isSignedWithFacebook ? "Facebook" : (isSignedWithGoogle ? "GooglePlus" : "email"));

        iBI.sendEventImmediately("RegistrationEvent", "1.0", params);
    }

    private void sendBi_LoginEvents(boolean isSignedWithFacebook, boolean isSignedWithGoogle) {
        Pref pref = Pref.getPref();
        HashMap<String, String> params = createLaunchParams();
        params.put("anonId", String.valueOf(pref.getAnonymousUserID()));
        params.put("Email", String.valueOf(pref.getUserEmail()));
        params.put("mailingList", String.valueOf(true));
        params.put("origin", "Android");
        params.put("trigger", iOriginRegSource);
        params.put("provider", isSignedWithFacebook ? "Facebook" : (isSignedWithGoogle ? "GooglePlus" : "email"));
        iBI.sendEventImmediately("LoginEvent", "1.0", params);
    }

    /**
     * Static setters, so the callbacks can be set before this activity is launched.
     */
    public static void setOnSigninSuccessCallback(Runnable runnable) {
        iOnSigninSuccessCallback = runnable;
    }

    public static void setOnSkipCallback(Runnable runnable) {
        iOnSkipCallback = runnable;
    }

    @Override
    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        // Only the Done action on a password field submits and consumes the event. Anything else
        // returns false so default handling runs.
        if((textView == txtPassword) || (textView == txtPasswordReg)) {
            if(id == EditorInfo.IME_ACTION_DONE) {
                signInOrReg();
                return true;
            }
        }

        return false;
    }

    private void signInOrReg() {
        // The mode comes from which content is visible. The email flows pass null for the Facebook
        // user and extra info.
        boolean isRegister = isOnRegister();

        if (validateFields(isRegister)) {
            Utils.hideKeyboard(SigninActivity.this, txtPassword);

            if (isRegister) {
                callSignUp(null, null);
            } else {
                callSignIn(null, null);
            }
        }
    }

    private void switchToSignUp(boolean isLogin, boolean isAnimated) {

        // Ignored while loading. isLogin true shows the sign-in content, false the sign-up
        // content, and both hide the email form and bring the options back.
        if(layoutLoading.getVisibility() == View.VISIBLE) {
            return;
        }

        TextView pageTitle = ((TextView) findViewById(R.id.lblTitle));

        // Brings back the skip button that the email forms hide.
        if(iShowSkipButton) {
            btnSkip.setVisibility(View.VISIBLE);
        }

        if (isLogin) {
            connectWithEmailLayout.setVisibility(View.INVISIBLE);
            if (isAnimated) {
                signInOptionsLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_in_ginger));
                connectWithEmailLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_out_ginger));
            }
            signInOptionsLayout.setVisibility(View.VISIBLE);
            layoutSignInContent.setVisibility(View.VISIBLE);
            pageTitle.setText(getScreenTitle());
            layoutSignUpContent.setVisibility(View.GONE);
            btnSignIn.setText(R.string.btn_sign_in);
            lblForgotPassword.setVisibility(View.VISIBLE);
            lblHaveAnAccount.setVisibility(View.GONE);

        } else {
            connectWithEmailLayout.setVisibility(View.INVISIBLE);
            if (isAnimated) {
                signInOptionsLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_in_ginger));
                connectWithEmailLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_out_ginger));
            }
            signInOptionsLayout.setVisibility(View.VISIBLE);
            layoutSignUpContent.setVisibility(View.VISIBLE);
            pageTitle.setText(getScreenTitle());
            layoutSignInContent.setVisibility(View.GONE);
            btnSignIn.setText(R.string.JoinNow);
            lblForgotPassword.setVisibility(View.GONE);
            lblHaveAnAccount.setVisibility(View.VISIBLE);
        }
        // txtPassword supplies the window for hiding the keyboard, whichever field had focus.
        Utils.hideKeyboard(SigninActivity.this, txtPassword);
    }

    private void showSignUpWithEmail(boolean keyboard) {
        // The skip button stays hidden while an email form is open.
        if(iShowSkipButton) {
            btnSkip.setVisibility(View.INVISIBLE);
        }
        connectWithEmailLayout.setVisibility(View.VISIBLE);
        connectWithEmailLayout.startAnimation(AnimationUtils.loadAnimation(SigninActivity.this, R.anim.slide_left_in_ginger));

        signInOptionsLayout.startAnimation(AnimationUtils.loadAnimation(SigninActivity.this, R.anim.slide_left_out_ginger));
        signInOptionsLayout.setVisibility(View.GONE);
        layoutSignUpContent.setVisibility(View.VISIBLE);
        layoutSignInContent.setVisibility(View.GONE);
        lblForgotPassword.setVisibility(View.GONE);
        lblHaveAnAccount.setVisibility(View.VISIBLE);

        if (keyboard) {
            // Focus goes to the registration password when txtEmail already has text, otherwise to
            // the registration email field.
            if (txtEmail.getText().length() > 0) {
                showKeyboard(txtPasswordReg);
            } else {
                showKeyboard(txtEmailReg);
            }
        }
    }

    private void showLoginWithEmail(boolean keyboard) {
        if(iShowSkipButton) {
            btnSkip.setVisibility(View.INVISIBLE);
        }
        connectWithEmailLayout.startAnimation(AnimationUtils.loadAnimation(SigninActivity.this, R.anim.slide_left_in_ginger));
        connectWithEmailLayout.setVisibility(View.VISIBLE);

        signInOptionsLayout.startAnimation(AnimationUtils.loadAnimation(SigninActivity.this, R.anim.slide_left_out_ginger));
        signInOptionsLayout.setVisibility(View.GONE);
        layoutSignInContent.setVisibility(View.VISIBLE);
        layoutSignUpContent.setVisibility(View.GONE);
        lblForgotPassword.setVisibility(View.VISIBLE);
        lblHaveAnAccount.setVisibility(View.GONE);
        btnSignIn.setText(R.string.btn_sign_in);

        if (keyboard) {
            // Focus goes to the password field when an email is already typed, otherwise to the
            // email field.
            if (txtEmail.getText().length() > 0) {
                showKeyboard(txtPassword);
            } else {
                showKeyboard(txtEmail);
            }
        }
    }

    private void showLoginWithEmailFromSignup() {
        // Switches without animation and always puts focus on the password field.
        signInOptionsLayout.setVisibility(View.GONE);
        connectWithEmailLayout.setVisibility(View.VISIBLE);
        layoutSignInContent.setVisibility(View.VISIBLE);
        layoutSignUpContent.setVisibility(View.GONE);
        lblForgotPassword.setVisibility(View.VISIBLE);
        lblHaveAnAccount.setVisibility(View.GONE);
        btnSignIn.setText(R.string.btn_sign_in);

        showKeyboard(txtPassword);
    }

    protected void showKeyboard(EditText edittext){
        Utils.showKeyboard(activity, edittext, true);
    }

    protected void setTransitionOutAnimation() {
        overridePendingTransition(R.anim.slide_right_in_ginger, R.anim.slide_right_out_ginger);
    }

    protected String getScreenTitle() {
        // Depends only on the launch mode, so the title does not change when the user switches
        // forms inside the screen.
        if(iIsonLogin){
            return getString(R.string.signin_title_log_in);
        }else{
            return getString(R.string.JoinNow);
        }
    }

    // Test accounts that only show a sample dialog message instead of signing in
    private boolean testSignInMessage(String loginUserID) {
        boolean show;
        String message = "empty message";

        // Each fixed ID picks one canned message. The IDs differ, so at most one matches, and any
        // other ID returns false without a dialog.
        if (loginUserID.equals("tester1@mail.example")) {
            message = getString(R.string.error_message_signin_default_error_message);
            show = true;
        } else
            show = false;

        if (loginUserID.equals("tester2@mail.example")) {
            message = getString(R.string.error_message_signin_favebook_error_message_with_error);
            show = true;
        }

        if (loginUserID.equals("tester3@mail.example")) {
            message = getString(R.string.error_message_signup_facebook_email_error);
            show = true;
        }

        if (loginUserID.equals("tester4@mail.example")) {
            message = getString(R.string.error_message_signup_googleplus_email_error);
            show = true;
        }

        if (loginUserID.equals("tester5@mail.example")) {
            message = getString(R.string.success_title_forgot_password);
            show = true;
        }

        if (loginUserID.equals("tester6@mail.example")) {
            message = getString(R.string.success_message_forgot_password);
            show = true;
        }

        if (show)
            GingerUXUtils.showDefaultDialog(SigninActivity.this, message);

        return show;
    }

    private EditText getCurrentEdittext(){
        // Returns the first field whose own visibility is VISIBLE, in a fixed order. A field
        // inside a hidden parent can still be returned.
        if( txtEmail != null && txtEmail.getVisibility() == View.VISIBLE )
            return txtEmail;
        if( txtEmailReg != null && txtEmailReg.getVisibility() == View.VISIBLE )
            return txtEmailReg;
        if( txtPassword != null && txtPassword.getVisibility() == View.VISIBLE )
            return txtPassword;
        if( txtPasswordReg != null && txtPasswordReg.getVisibility() == View.VISIBLE )
            return txtPasswordReg;

        return null;
    }


    /**
     * Receives Google connection results started from onDialogDisclosureAgree or onActivityResult.
     */
    private final GooglePlusConnectionListener mGooglePlusConnectionListener = new GooglePlusConnectionListener() {
        @Override
        public void onConnectSuccess(GooglePlusInfo plusInfo) {
            // GooglePlus connected successfully we can get the access token that will be passed to signUpAsync / signInAsync
            if (isOnRegister() && !isAddAuthenticationProvider) {
                // Register mode signs up unless a provider is being linked; otherwise the flow
                // signs in.
                callSignUp(plusInfo);
            } else {
                callSignIn(plusInfo);
            }
        }

        @Override
        public void onConnectFail(String errorMessage) {
            // GooglePlus connection failed
            setLoadingState(false);
            // Called here only for its side effect of showing the offline dialog.
            hasInternetConnection();
            Log.d(TAG, "Google Plus Connection Error: " + errorMessage);
        }

        @Override
        public void onConnectCanceled() {
            // GooglePlus connection canceled by user
            setLoadingState(false);
            Log.d(TAG, "Google Plus Connection user canceled");
        }
    };

    private boolean hasInternetConnection(){
        // Online returns true. Offline shows the Facebook connection error text and returns false.
        if(NetworkUtils.isOnline(getApplicationContext()))
            return true;
        else{
            GingerUXUtils.showDefaultDialog(this, getString(R.string.error_message_signin_favebook_error_message));
            return false;
        }
    }

}
