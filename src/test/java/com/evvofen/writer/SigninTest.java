/*
 * Drives the sign-in and register activity under Robolectric and checks what it leaves behind: the
 * screen's views, the user stored in Pref, the dialogs that show the server's answers, and the
 * requests logged by server.StandInServer. The static helpers open the register screen through
 * AppUtils, fill and submit a form, tap a consent dialog, create accounts on the server through
 * GingerWS and collect local broadcasts. The other test classes reuse them. The request log is not
 * cleared between tests, so a test first records its size and then looks only at the requests
 * after that point. A listener from received must be registered before the action that broadcasts.
 */
package com.evvofen.writer;

import static com.evvofen.writer.EditorTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvofen.writer.app.activities.ConnectWithProviderActivity;
import com.evvofen.writer.google.GooglePlusInfo;
import com.evvofen.writer.billing.PurchasesManager;
import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.internal.lib.ws.GingerWS;
import com.evvofen.writer.internal.settings.GingerSettings;
import com.evvofen.writer.internal.utils.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Sign-in and register, linking a provider and the server's error answers. */
public class SigninTest extends HostedApp {

    /**
     * Robolectric keeps the app's static singletons from one test to the next; this forgets the user, the quotas
     * and the premium answer, so that the next test's app starts as a fresh install does.
     */
    /** Opens the register screen as the app does (AppUtils.openRegisterScreen) and starts what it launches. */
    static ActivityController<? extends Activity> openRegisterScreen(int requestId) throws Exception {
        // AppUtils.openRegisterScreen only asks the application to start an activity. Robolectric
        // records that intent instead of launching it, so the intent is read back here and started
        // by hand.
        Application app = RuntimeEnvironment.getApplication();
        AppUtils.openRegisterScreen(app, "Settings", requestId);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // getNextStartedActivity has already removed this intent from the queue. Clearing the rest
        // drops any other intent started alongside it, so a later getNextStartedActivity in the
        // test returns only what the screen itself starts.
        shadowOf(app).clearNextStartedActivities();
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        // The activity class comes from the intent's component name by reflection, and the cast to
        // an Activity class is unchecked, hence the annotation. An implicit intent has no
        // component, so getComponent() gives null and this throws. setup() takes the activity
        // through create, start and resume and makes it visible before the controller is returned.
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
    }

    /** Checks that the latest dialog tells what it asks, then taps its Agree (positive) button. */
    static void agree(String asked) {
        // Idling first runs any posted work that shows the dialog, so getLatestDialog sees it. The
        // cast fails if the latest dialog is not an AlertDialog.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(dialog).contains(asked));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The second idle runs whatever the click posts, such as opening the form or starting the
        // provider's sign-in, before the caller checks for it.
        ShadowLooper.idleMainLooper();
    }

    static String message(Dialog dialog) {
        // Only dialogs that have the android.R.id.message view can be read this way; for any other
        // dialog the cast or the getText call fails.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The terms checkbox is always ticked, so every submit passes the consent check. The register
     * form and the sign-in form both use R.id.btnSignIn as their submit button, which is why only
     * the field ids are parameters.
     */
    static void submit(Activity a, int emailId, int passwordId, String email, String password) {
        ((EditText) a.findViewById(emailId)).setText(email);
        ((EditText) a.findViewById(passwordId)).setText(password);
        ((CheckBox) a.findViewById(R.id.checkboxAgreeToTermsAndPrivacy)).setChecked(true);
        a.findViewById(R.id.btnSignIn).performClick();
    }

    /** Does what sends a request, waits for the dialog that answers it and returns its message. */
    static String answer(Runnable request) throws InterruptedException {
        // The dialog is compared by reference. The wait ends only once a different Dialog object
        // has become the latest one, so the answer must come in a newly shown dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        request.run();
        await(() -> ShadowDialog.getLatestDialog() != before);
        return message(ShadowDialog.getLatestDialog());
    }

    /** The requests the stand-in server received since it had received n. */
    static String requestsSince(int n) {
        List<String> all = server.StandInServer.requests();
        // n must be at most the log's size, because subList throws otherwise. For example, if the
        // log held 3 entries when n was taken and the action added 2, only those 2 appear. The
        // list's toString joins them in brackets, so callers test for substrings with contains.
        return all.subList(n, all.size()).toString();
    }

    static void serverUser(String email, String password, String facebookInfo, GooglePlusInfo google) throws Throwable {
        GingerSettings settings = new GingerSettings();
        settings.setApiKey("AndroidApp");
        String userName = google != null ? google.id : facebookInfo != null ? "fb-" + email : email;
        assertTrue(new GingerWS(RuntimeEnvironment.getApplication(), settings)
                .signUp("mobile", userName, email, password, "", "", facebookInfo, google).success());
    }

    /** The local broadcasts of this action that the app sends from now on. */
    static List<Intent> received(String aAction) {
        List<Intent> received = new ArrayList<>();
        // LocalBroadcastManager delivers through the main looper rather than inside sendBroadcast,
        // so callers idle the main looper before they read the list. The list fills in place after
        // it has been returned.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(aAction));
        return received;
    }

    @Test
    public void emailSignUpSignsTheUserInAndReportsIt() throws Exception {
        // The receiver is registered before the screen opens, so the result broadcast cannot be
        // missed.
        List<Intent> results = received("com.evvofen.android.keyboard.USER_SIGNED_IN_RESULT");
        int n = server.StandInServer.requests().size();
        ActivityController<? extends Activity> c = openRegisterScreen(7);
        Activity a = c.get();
        // This row opens the email registration form, whose fields are txtEmailReg and
        // txtPasswordReg.
        a.findViewById(R.id.register_firstLineText).performClick();
        a.findViewById(R.id.btnBack).performClick(); // from the form, Back shows the providers again
        assertTrue(a.findViewById(R.id.register_mail).isShown());
        a.findViewById(R.id.register_firstLineText).performClick();
        submit(a, R.id.txtEmailReg, R.id.txtPasswordReg, "ann@mail.example", "secret1");
        await(a::isFinishing);
        assertTrue(a.isFinishing());
        assertTrue(Pref.getPref().isUserSignedIn());
        assertEquals("ann@mail.example", Pref.getPref().getUserEmail());
        // GetUserDetails follows the sign-up rather than coming with it, so the test waits for it
        // before taking the request list.
        await(() -> requestsSince(n).contains("/GetUserDetails"));
        String requests = requestsSince(n);
        assertTrue(requests.contains("POST auth.writer.example/signUp"));
        assertTrue(requests.contains("/GetUserDetails")); // PurchasesManager.onLogin asks for the user's premium
        // The result is read only after the screen has been paused, stopped and destroyed and the
        // looper idled. Exactly one broadcast must have arrived, with isLoggedIn true and the
        // requestId 7 given to openRegisterScreen.
        c.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertEquals(1, results.size());
        assertTrue(results.get(0).getBooleanExtra("isLoggedIn", false));
        assertEquals(7, results.get(0).getIntExtra("requestId", 0));
    }

    @Test
    public void emailSignInNeedsConsentAndShowsTheServersAnswers() throws Throwable {
        // The account is created first so that the right password later signs in and registering
        // the same email is refused.
        serverUser("bob@mail.example", "secret2", null, null);
        Activity a = openRegisterScreen(0).get();
        // The email sign-in form stays hidden until the consent dialog is accepted.
        a.findViewById(R.id.register_mail).performClick();
        assertFalse(a.findViewById(R.id.connectWithEmailLayout).isShown());
        agree("the form you fill in");
        assertTrue(a.findViewById(R.id.txtEmail).isShown());

        assertEquals("Please enter a valid email address",
                answer(() -> submit(a, R.id.txtEmail, R.id.txtPassword, "nobody@mail.example", "secret2")));
        assertEquals("Wrong email or password", answer(() -> submit(a, R.id.txtEmail, R.id.txtPassword, "bob@mail.example", "wrong22")));

        // The reset dialog comes filled with the email last typed into the sign-in form. Its OK
        // button sends the reset, which server.StandInServer records under that address.
        a.findViewById(R.id.lblForgotPassword).performClick();
        Dialog reset = ShadowDialog.getLatestDialog();
        assertEquals("bob@mail.example", ((TextView) reset.findViewById(R.id.txtInput)).getText().toString());
        assertEquals("We sent you an email with a link to reset your password.", answer(() -> reset.findViewById(R.id.btnOK).performClick()));
        assertTrue(server.StandInServer.passwordResets().contains("bob@mail.example"));

        // A second register screen is opened while the first one is still alive. The first screen
        // is reused afterwards, at the final sign-in.
        Activity b = openRegisterScreen(0).get();
        b.findViewById(R.id.register_firstLineText).performClick();
        assertEquals("An account with this email already exists",
                answer(() -> submit(b, R.id.txtEmailReg, R.id.txtPasswordReg, "bob@mail.example", "secret9")));

        submit(a, R.id.txtEmail, R.id.txtPassword, "bob@mail.example", "secret2");
        await(a::isFinishing);
        assertTrue(a.isFinishing());
        assertEquals("bob@mail.example", Pref.getPref().getUserEmail());
    }

    @Test
    public void userOfAnotherProviderIsSentToSignInWithIt() throws Throwable {
        // The Facebook info only needs to be non-null to give the "fb-" user name. The Google
        // account is keyed by its id "g-1".
        serverUser("fay@mail.example", "", "\"{}\"", null);
        serverUser("gus@mail.example", "", null, new GooglePlusInfo("g-1", "gus@mail.example", "Gus", "G"));
        String[][] cases = {{"fay@mail.example", "You are already connected with Facebook", "your Facebook profile"},
                {"gus@mail.example", "You are already connected with Google", "your Google account"}};
        // Each case holds the email, the label expected on ConnectWithProviderActivity, and a
        // phrase from the consent dialog of that provider.
        for (String[] k : cases) {
            Activity a = openRegisterScreen(0).get();
            a.findViewById(R.id.register_mail).performClick();
            agree("the form you fill in");
            submit(a, R.id.txtEmail, R.id.txtPassword, k[0], "secret3");
            // For an account made through a provider, the email form starts
            // ConnectWithProviderActivity for a result instead of signing in. The test waits for
            // that request and launches the activity itself.
            await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
            Intent connect = shadowOf(a).getNextStartedActivityForResult().intent;
            Activity choice = Robolectric.buildActivity(ConnectWithProviderActivity.class, connect).setup().get();
            assertEquals(k[1], ((TextView) choice.findViewById(R.id.lblAlreadyRegistered)).getText().toString());
            View facebook = choice.findViewById(R.id.btnFacebookConnect), google = choice.findViewById(R.id.btnGoogleConnect);
            // Only a Facebook account shows the Facebook button. For the Google account the Google
            // button is tapped instead.
            assertEquals(k[0].startsWith("fay"), facebook.isShown());
            (facebook.isShown() ? facebook : google).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(choice).getResultCode());
            // The chooser's result is handed back to the sign-in screen by hand, as Android would
            // do on return.
            shadowOf(a).receiveResult(connect, Activity.RESULT_OK, shadowOf(choice).getResultIntent());
            agree(k[2]); // the chosen provider's button asks for consent again
        }
    }

    @Test
    public void googleAndFacebookAskConsentThenEndCancelledHere() throws Exception {
        int n = server.StandInServer.requests().size();
        Activity a = openRegisterScreen(0).get();
        a.findViewById(R.id.register_google).performClick();
        // No sign-in activity is started before the user agrees in the consent dialog.
        assertNull(shadowOf(a).peekNextStartedActivityForResult());
        agree("your Google account");
        Intent google = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", google.getComponent().getClassName());
        assertTrue(a.findViewById(R.id.layoutLoading).isShown());
        assertFalse(a.findViewById(R.id.connectWithEmailLayout).isShown());
        // Play services are not on this device: Google's sign-in screen comes back cancelled.
        shadowOf(a).receiveResult(google, Activity.RESULT_CANCELED, null);
        // Once the cancelled result is processed, the provider buttons show again and the loading
        // view is hidden.
        ShadowLooper.idleMainLooper();
        assertTrue(a.findViewById(R.id.register_google).isShown());
        assertFalse(a.findViewById(R.id.layoutLoading).isShown());

        a.findViewById(R.id.register_facebook).performClick();
        agree("your Facebook profile"); // the Facebook stand-in ends the login cancelled
        assertTrue(a.findViewById(R.id.register_facebook).isShown());
        assertFalse(a.findViewById(R.id.layoutLoading).isShown());
        // "auth.writer.example/sign" covers both signUp and signIn, so neither provider sent any
        // account request.
        assertFalse(requestsSince(n).contains("auth.writer.example/sign"));
    }
}
