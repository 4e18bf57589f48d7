/*
 * Drives the settings page inside MainActivity. Each row is tapped and checked for the dialog it
 * shows or the activity it starts; then an edit to the editor shows the chosen dialect travels
 * with text sent for correction. The second test signs in from settings with an account
 * StandInServer marks premium, sees the Premium label and email appear, then signs out. It checks
 * that the app falls back to the anonymous id, drops premium, posts sign-out with the old token
 * and broadcasts USER_SIGNED_OUT once.
 */
package com.evvofen.writer;

import static com.evvofen.writer.EditorTest.await;
import static com.evvofen.writer.SigninTest.message;
import static com.evvofen.writer.SigninTest.requestsSince;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.evvofen.writer.app.activities.MainActivity;
import com.evvofen.writer.app.activities.PremiumActivity;
import com.evvofen.writer.app.activities.WebViewActivity;
import com.evvofen.writer.billing.PurchasesManager;
import com.evvofen.writer.internal.controller.Pref;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Settings and signing in and out from it. */
public class SettingsTest extends HostedApp {

    static void openSettings(Activity main) {
        // Settings is reached from the drawer entry. Idling lets the page show before callers look
        // up its views.
        main.findViewById(R.id.drawer_menuItem_settings).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingsRowsDoWhatTheySay() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openSettings(main);
        main.findViewById(R.id.btnDialect).performClick();
        ShadowLooper.idleMainLooper();
        // Item 1 of the dialect list is the one that shows as British English.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("British English", ((TextView) main.findViewById(R.id.tvSelectedDialectOption)).getText().toString());

        main.findViewById(R.id.btnAbout).performClick();
        // message reads the About dialog text, which lists the version name and code.
        assertEquals("Version name: 1.0.18\nVersion code: 1000121", message(ShadowDialog.getLatestDialog()));
        main.findViewById(R.id.btnTermsOfService).performClick();
        Intent terms = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals("http://www.writer-app.example/termsandprivacy/?media=android", terms.getStringExtra("url"));
        main.findViewById(R.id.settings_subscriptionFreeTypeLayout).performClick();
        assertEquals(PremiumActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btnTellAFriend).performClick();
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://app-download.example"));
        // Idling lets the share flow settle so the editor is back before text is typed.
        ShadowLooper.idleMainLooper();

        // tell-a-friend went back to the editor: the chosen dialect goes with the text to the correction service
        int n = server.StandInServer.requests().size();
        ((EditText) main.findViewById(R.id.txtEditor)).append("Colour is a nice wurd.");
        // The correction request is sent off the main thread, so it is awaited before the query is
        // checked.
        await(() -> requestsSince(n).contains("/correction/v1/document"));
        // The British choice goes out as lang=UK on the correction request.
        assertTrue(requestsSince(n).contains("lang=UK"));
    }

    @Test
    public void signInFromSettingsShowsServerPremiumAndSignOutGoesBackToAnonymous() throws Exception {
        // The receiver is registered before any sign-in, so the later sign-out broadcast is
        // captured and can be counted.
        List<Intent> signedOut = SigninTest.received("com.evvofen.android.keyboard.USER_SIGNED_OUT");
        server.StandInServer.setPremium("cid@mail.example", true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Activity main = c.get();
        await(() -> Pref.getPref().getAnonymousUserID().length() > 0); // the app's first start made an anonymous user
        String anonymous = Pref.getPref().getAnonymousUserID();
        openSettings(main);
        assertTrue(main.findViewById(R.id.settings_subscriptionFreeTypeLayout).isShown());
        assertTrue(main.findViewById(R.id.btnLogin).isShown());
        main.findViewById(R.id.btnLogin).performClick();
        Intent register = shadowOf(main).getNextStartedActivity();
        // The register screen learns through this extra that it was opened from settings.
        assertEquals("PageSettings", register.getStringExtra("origion-reg-source"));
        Activity signin = SigninTest.start(register).get();
        signin.findViewById(R.id.register_firstLineText).performClick();
        SigninTest.submit(signin, R.id.txtEmailReg, R.id.txtPasswordReg, "cid@mail.example", "secret4");
        TextView premium = main.findViewById(R.id.settings_subscriptionPremiumTypeTv);
        // Premium is reported only after the asynchronous sign-in and user-details calls, so the
        // label is awaited.
        await(() -> premium.isShown());
        assertEquals("Premium", premium.getText().toString());
        // Pausing and resuming refreshes the page so the signed-in email shows.
        c.pause().resume();
        assertEquals("cid@mail.example", ((TextView) main.findViewById(R.id.emailTV)).getText().toString());
        // The token is kept before sign-out because the sign-out request URL carries it and
        // sign-out clears it.
        String token = Pref.getPref().getUserToken();

        int n = server.StandInServer.requests().size();
        main.findViewById(R.id.settings_logoutButton).performClick();
        assertEquals("You are now signed out", ShadowToast.getTextOfLatestToast());
        assertFalse(Pref.getPref().isUserSignedIn());
        // Signing out restores the anonymous id saved at first start as the current user id.
        assertEquals(anonymous, Pref.getPref().getGingerUserID());
        assertFalse(PurchasesManager.isUserPremium(main));
        await(() -> requestsSince(n).contains("/signOut/" + token));
        assertTrue(requestsSince(n).contains("POST auth.writer.example/signOut/" + token));
        ShadowLooper.idleMainLooper();
        // The sign-out broadcast arrives only after idling, and exactly once.
        assertEquals(1, signedOut.size());
        openSettings(main);
        assertTrue(main.findViewById(R.id.btnLogin).isShown());
        // After sign-out the page shows the login button and the free subscription row again.
        assertTrue(main.findViewById(R.id.settings_subscriptionFreeTypeLayout).isShown());
    }
}
