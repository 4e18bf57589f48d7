/*
 * Checks the rating, feedback and sharing screens by building each host activity from the intent
 * that would open it, then following the activities it starts. A low star leads to
 * SendFeedbackActivity, whose form prefills the device account and sends the rating and text to
 * StandInServer. A high star opens the market link only when a network is active. The share tests
 * follow the tell-a-friend notification into MainActivity's chooser and an in-app message button
 * into ShareHelperActivity; the last test covers the MainActivity copy that puts text on the
 * clipboard and closes. DeepLinkTest.started reads the activity a host launched.
 */
package com.evvofen.writer;

import static com.evvofen.writer.DeepLinkTest.resolves;
import static com.evvofen.writer.DeepLinkTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.evvofen.writer.app.activities.MainActivity;
import com.evvofen.writer.app.activities.NotificationHandlerActivity;
import com.evvofen.writer.app.activities.SendFeedbackActivity;
import com.evvofen.writer.app.activities.ShareHelperActivity;
import com.evvofen.writer.app.activities.TouchBeamIAMActivity;
import com.welnonex.RateUsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Rate us, the feedback form, the tell-a-friend notification, sharing and the hub copy-back. */
public class RateShareTest extends HostedApp {
    /**
     * Every intent and system service here goes through this application, so shadows set on its
     * services are what the activities see.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent to(Class<? extends Activity> cls) {
        return new Intent(app, cls);
    }

    /** Shows the rate dialog in its host and taps the star and then the action button. */
    private static Button rate(Activity host, int star) {
        // This takes the most recent dialog, so the host must already have shown the rate dialog
        // during setup.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(star).performClick();
        // The same button serves both outcomes. Its label changes with the chosen star, which is
        // why the caller gets it back to assert on.
        Button action = dialog.findViewById(R.id.send_feedback);
        action.performClick();
        // Idling runs the work the click posted to the main looper, such as finishing the host and
        // starting the next screen.
        ShadowLooper.idleMainLooper();
        return action;
    }

    @Test
    public void lowRatingSendsTheFeedbackForm() throws Exception {
        // An account of the Google type gives the feedback form an email to preselect in its
        // spinner.
        shadowOf(AccountManager.get(app)).addAccount(new Account("reader@example.com", "com.google"));
        Activity host = Robolectric.buildActivity(NotificationHandlerActivity.class,
                to(NotificationHandlerActivity.class).putExtra("rate_invite", true)).setup().get();
        assertEquals("Send us your feedback", rate(host, R.id.star2).getText().toString());
        assertTrue(host.isFinishing());
        Intent form = started(host);
        // The default of 0 makes a missing rating extra fail instead of passing by chance.
        assertEquals(2, form.getIntExtra("rate", 0));

        Activity feedback = Robolectric.buildActivity(SendFeedbackActivity.class, form).setup().get();
        assertEquals("reader@example.com", ((Spinner) feedback.findViewById(R.id.user_email)).getSelectedItem());
        ((EditText) feedback.findViewById(R.id.mailBody)).setText("Please add more synonyms.");
        ((Toolbar) feedback.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(R.id.action_send, 0);
        // The send is asynchronous; the form only finishes once the server has answered.
        EditorTest.await(feedback::isFinishing);
        assertEquals("Your feedback has been sent", ShadowToast.getTextOfLatestToast());
        String sent = server.StandInServer.feedback().toString();
        // The assert message prints the whole recorded feedback on failure. The body carries the
        // email, the rating in brackets and the typed text.
        assertTrue(sent, sent.contains("reader@example.com") && sent.contains("Rating: [2]") && sent.contains("Please add more synonyms."));
    }

    @Test
    public void highRatingOpensThePlayStoreWhenOnline() throws Exception {
        Intent intent = to(RateUsActivity.class).putExtra("open-rate-us-dialog", true);
        Activity host = Robolectric.buildActivity(RateUsActivity.class, intent).setup().get();
        // Five stars switch the label to the store wording, and the host starts the market URI
        // read from resources.
        assertEquals("Rate us in the Play Store", rate(host, R.id.star5).getText().toString());
        assertEquals(Uri.parse(app.getString(R.string.ginger_market_link)), started(host).getData());
        assertTrue(host.isFinishing());

        // offline the dialog only closes, with a word why
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The same intent is reused with no active network, so connectivity is the only difference
        // from the online run.
        Activity offline = Robolectric.buildActivity(RateUsActivity.class, intent).setup().get();
        rate(offline, R.id.star4);
        // Four stars still count as a high rating, yet offline nothing is started: the user only
        // gets a toast and the dialog closes.
        assertNull(shadowOf(offline).getNextStartedActivity());
        assertEquals(app.getString(R.string.toast_no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertTrue(offline.isFinishing());
    }

    @Test
    public void tellAFriendNotificationOpensTheShareChooser() throws Exception {
        Activity host = Robolectric.buildActivity(NotificationHandlerActivity.class,
                to(NotificationHandlerActivity.class).putExtra("share_app", true)).setup().get();
        assertTrue(host.isFinishing());
        Intent main = started(host); // no Facebook app invite here
        // The notification handler forwards to MainActivity with cmd 8. Feeding that same intent
        // to MainActivity shows it answers by opening a share chooser.
        assertEquals(8, main.getIntExtra("cmd", -1));
        Activity m = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Intent chooser = started(m);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The real send intent sits inside the chooser's EXTRA_INTENT; its text must carry the app
        // download address.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://app-download.example"));
    }

    @Test
    public void inAppMessageShareGoesThroughTheShareHelper() throws Exception {
        // An activity with a mailto SENDTO filter gives the share sheet a mail app to build an
        // entry for.
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, mailto);

        // The button action is itself a JSON fragment, escaped inside a string, that holds the
        // share text and subject.
        String payload = "{\"title\":\"A free theme\",\"button0text\":\"Share\","
                + "\"button0action\":\"\\\"text\\\":\\\"Try Writer\\\",\\\"subject\\\":\\\"Writer\\\"\"}";
        Activity popup = Robolectric.buildActivity(TouchBeamIAMActivity.class,
                to(TouchBeamIAMActivity.class).putExtra("payload", payload)).setup().get();
        popup.findViewById(R.id.btnPrimary).performClick();
        Intent sheet = started(popup);
        Intent byMail = null;
        // This picks the initial intent tagged with the share_mail data URI; it stays null if the
        // sheet offers no mail entry.
        for (Parcelable p : sheet.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
            if (Uri.parse("share_mail").equals(((Intent) p).getData())) byMail = (Intent) p;
        assertTrue(resolves(byMail));
        assertEquals(ShareHelperActivity.class.getName(), byMail.getComponent().getClassName());

        Activity helper = Robolectric.buildActivity(ShareHelperActivity.class, byMail).setup().get();
        // The helper rebuilds the send aimed straight at the registered mail component and wraps
        // it in EXTRA_INTENT.
        Intent mailSend = started(helper).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(mail, mailSend.getComponent());
        // The share text is the message text, a newline, then the app's web address.
        assertEquals("Try Writer\nhttp://www.writer.example", mailSend.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(helper.isFinishing());
    }

    @Test
    public void hubCopyOffersToReplaceTheTextInTheSourceApp() throws Exception {
        // The default input method is set to the app's own keyboard component, so the copy runs
        // with that keyboard active.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                "com.evvofen.writer.keyboard/.GingerLatinIMEAdapter");
        // cmd 0 with text and a source package forms the hub intent that opens the editor on text
        // from another app.
        Intent hub = to(MainActivity.class).putExtra("cmd", 0).putExtra("text", "Its a fine day.")
                .putExtra("source-app-package", "com.example.chat");
        Activity main = Robolectric.buildActivity(MainActivity.class, hub).setup().get();
        main.findViewById(R.id.copyBtn).performClick();
        AlertDialog copy = ShadowAlertDialog.getLatestAlertDialog();
        copy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds the text exactly as it came in, and confirming the dialog also
        // closes the editor.
        assertEquals("Its a fine day.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(main.isFinishing());
    }
}
