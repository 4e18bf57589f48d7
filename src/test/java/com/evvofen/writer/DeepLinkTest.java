/*
 * Checks where incoming intents land: shared text, deep links in custom-scheme and web form, and
 * taps on notifications. The helpers chain into each other. link makes an explicit VIEW intent to
 * ShareActivity, and next builds and sets up the activity an intent names and returns what it
 * started. started takes one started intent and fails when there is none, and resolves asks the
 * package manager whether an implicit intent matches the manifest. Routing is read from the extras
 * of the next intent, mostly cmd, so each hop is checked without running the target screen.
 */
package com.evvofen.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evvofen.writer.app.activities.MainActivity;
import com.evvofen.writer.app.activities.ShareActivity;
import com.evvofen.writer.app.activities.TouchBeamIAMActivity;
import com.evvofen.writer.billing.BillingActivity;
import com.evvofen.writer.eventdispatcher.EventDispatcher;
import com.evvofen.writer.eventdispatcher.EventDispatcherAlarm;
import com.evvofen.writer.internal.Definitions;
import com.evvofen.writer.internal.push.PushIntentLauncherActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Shared text, deep links and notification clicks: where each one lands. */
public class DeepLinkTest extends HostedApp {

    /** Starts the activity the intent names and returns the intent it starts next, which Android can resolve. */
    static Intent next(Intent intent) throws Exception {
        // The intent must name a component, whose class is loaded by name.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, post-create, resume and visible, so routing done in any of
        // those steps has happened by the time started reads the result.
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        return started(a);
    }

    static Intent started(Activity a) {
        // Each call takes one intent off the activity shadow's record, so a second call on the
        // same activity gives the one started before it.
        Intent out = shadowOf(a).getNextStartedActivity();
        assertNotNull(out);
        return out;
    }

    static boolean resolves(Intent i) {
        // With flags 0 any matching manifest filter counts, not only one with the default
        // category.
        return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0) != null;
    }

    static Intent link(String uri) {
        // Explicit, so the routing inside ShareActivity is tested without going through the
        // manifest; resolution is checked separately with resolves.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(RuntimeEnvironment.getApplication(), ShareActivity.class);
    }

    @Test
    public void sharedTextOpensTheEditorWithIt() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Their going home.")
                .setClass(RuntimeEnvironment.getApplication(), ShareActivity.class);
        // A copy with the component removed proves that a text/plain send matches a manifest
        // filter.
        assertTrue(resolves(new Intent(send).setComponent(null)));
        // Host.launch returns the activity shown in the end, which must be MainActivity holding
        // the shared text in its editor.
        Activity shown = Host.launch(send);
        assertEquals(MainActivity.class, shown.getClass());
        assertEquals("Their going home.", ((EditText) shown.findViewById(R.id.txtEditor)).getText().toString());
    }

    @Test
    public void deepLinksRouteToTheirScreens() throws Exception {
        // The custom-scheme link resolves implicitly, without naming ShareActivity.
        assertTrue(resolves(new Intent(Intent.ACTION_VIEW, Uri.parse("gingerwriter://translate?text=hola"))));
        // the host or, for other links, the first path segment names the screen
        for (String uri : new String[] {"gingerwriter://translate?text=hola", "https://www.writer-app.example/translate?text=hola"}) {
            // Both forms must reach MainActivity with cmd 4 and the text query parameter as its
            // text extra.
            Intent out = next(link(uri));
            assertEquals(MainActivity.class.getName(), out.getComponent().getClassName());
            assertEquals(4, out.getIntExtra("cmd", -1));
            assertEquals("hola", out.getStringExtra("text"));
        }
        // store/<source>/<product>, also behind the site prefix
        for (String uri : new String[] {"gingerwriter://store/themes/t1", "gingerwriter://writer-app.example/store/themes/t1"}) {
            // Both forms give cmd 5, with the section and the product as separate extras.
            Intent out = next(link(uri));
            assertEquals(5, out.getIntExtra("cmd", -1));
            assertEquals("themes", out.getStringExtra("storeSection"));
            assertEquals("t1", out.getStringExtra("previewProductId"));
        }
        // a link on the app's site, resolved as Android resolves a browser's link
        Intent site = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.writer-app.example/store/themes")).addCategory(Intent.CATEGORY_BROWSABLE);
        // The handler the package manager picks for the browsable link becomes the component, so
        // next loads exactly that activity.
        ActivityInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(site, 0).activityInfo;
        assertEquals("themes", next(site.setClassName(handler.packageName, handler.name)).getStringExtra("storeSection"));
        Intent book = next(link("gingerwriter://spelling-book"));
        assertEquals(23, book.getIntExtra("cmd", -1));
        // An unknown screen still starts an intent, carrying cmd 0; a missing cmd would read as
        // -1.
        assertEquals(0, next(link("gingerwriter://no-such-screen")).getIntExtra("cmd", -1));
        // the upgrades screen belongs to the keyboard app
        assertEquals(Definitions.GINGER_KEYBOARD_PACKAGE_NAME, next(link("gingerwriter://upgrades")).getComponent().getPackageName());

        // touchbeam/iap: the store, then the in-app message read from the link itself
        Activity tb = Robolectric.buildActivity(ShareActivity.class,
                link("gingerwriter://writer-app.example/touchbeam/iap?title=Hi&campaign_id=7")).setup().get();
        Intent iam = started(tb); // the latest first
        // The in-app message intent must resolve, go to TouchBeamIAMActivity and carry the whole
        // link, query included, in dataUri.
        assertTrue(resolves(iam));
        assertEquals(TouchBeamIAMActivity.class.getName(), iam.getComponent().getClassName());
        assertTrue(iam.getStringExtra("dataUri").contains("title=Hi"));
        // The next older started intent is the store one, cmd 5.
        assertEquals(5, started(tb).getIntExtra("cmd", -1));

        // purchase-feature keeps the link's screen open as the host of the purchase
        Activity buy = Robolectric.buildActivity(ShareActivity.class,
                link("gingerwriter://purchase-feature?feature_name=full_pack&isMonthly=true")).setup().get();
        // Unlike the other links, ShareActivity stays open while BillingActivity is started.
        assertFalse(buy.isFinishing());
        Intent billing = started(buy);
        assertEquals(BillingActivity.class.getName(), billing.getComponent().getClassName());
        // full_pack with isMonthly=true maps to the monthly all-features product id.
        assertEquals("com.evvofen.writer.all_features.subscription.monthly.2000", billing.getStringExtra(BillingActivity.EXTRA_PRODUCT_ID));
        Activity noFeature = Robolectric.buildActivity(ShareActivity.class, link("gingerwriter://purchase-feature")).setup().get();
        // Without feature_name nothing is bought and the screen finishes.
        assertTrue(noFeature.isFinishing());
    }

    @Test
    public void correctionBarLinkOffersThePlans() throws Exception {
        // Called before the link's screen is built; the two plans and prices asserted below come
        // after it.
        Host.playBilling();
        Activity share = Robolectric.buildActivity(ShareActivity.class,
                link("gingerwriter://purchase-feature?feature_name=correction_bar&dialog_title=Keep%20correcting")).setup().get();
        // Polls until the newest dialog is a showing AlertDialog with a list view, which is the
        // plan choice and not some earlier dialog.
        EditorTest.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        Host.collect(choice.getWindow().getDecorView(), texts);
        // dialog_title, decoded from %20, is the first text in the dialog's view tree.
        assertEquals("Keep correcting", texts.get(0).trim());
        // the plans from Play's catalogue, the yearly one with its saving against twelve months
        ListAdapter plans = choice.getListView().getAdapter();
        assertEquals(2, plans.getCount());
        assertEquals("$4.99 / Monthly", plans.getItem(0).toString());
        // Only the start is fixed, because the yearly line goes on with its saving; the message
        // argument prints the full line on failure.
        assertTrue(plans.getItem(1).toString(), plans.getItem(1).toString().startsWith("$29.99 / Yearly"));
        // Cancelling the choice must finish ShareActivity, which is awaited because it may happen
        // after the click returns.
        choice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        EditorTest.await(share::isFinishing);
    }

    @Test
    public void notificationOpensItsDeepLinkAndReportsTheOpen() throws Exception {
        Intent push = new Intent(RuntimeEnvironment.getApplication(), PushIntentLauncherActivity.class)
                .putExtra(PushIntentLauncherActivity.EXTRA_DEEPLINK, "gingerwriter://translate?text=hola")
                .putExtra(PushIntentLauncherActivity.EXTRA_PUSH_PROVIDER, Definitions.PushType.local)
                .putExtra(PushIntentLauncherActivity.EXTRA_CAMPAIGN_NAME, "SpringCampaign");
        // PushIntentLauncherActivity turns the deep link extra into a VIEW intent, which the
        // package manager must route back to ShareActivity.
        Intent view = next(push);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(ShareActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // the dispatcher's alarm fires (its schedule may be left over from an earlier test in this sandbox)
        Intent alarm = new Intent().putExtra("dispatcherId", EventDispatcher.BI_DISPATCHER_ID);
        // Each poll fires the BI dispatcher's alarm again and then reads StandInServer's BI log,
        // so an event queued after an earlier firing is still sent.
        EditorTest.await(() -> {
            new EventDispatcherAlarm().onReceive(RuntimeEnvironment.getApplication(), alarm);
            return server.StandInServer.biEvents().toString().contains("SpringCampaign");
        });
        String events = server.StandInServer.biEvents().toString();
        // Both the open event and the campaign name must be present; the message prints the whole
        // log on failure.
        assertTrue(events, events.contains("OpenPushNotification") && events.contains("SpringCampaign"));
    }

    @Test
    public void notificationInAppMessageShowsAndOpensItsLink() throws Exception {
        // The payload's IAM object gives the title, subtitle and first button's text and action
        // that the popup must show.
        String iam = "{\"IAM\":{\"title\":\"Spring sale\",\"sub_title\":\"Half price this week\","
                + "\"button0text\":\"Open\",\"button0action\":\"https://www.writer.example/sale\"}}";
        Intent push = new Intent(RuntimeEnvironment.getApplication(), PushIntentLauncherActivity.class)
                .putExtra(PushIntentLauncherActivity.EXTRA_CUSTOM_PAYLOAD, iam)
                .putExtra(PushIntentLauncherActivity.EXTRA_PUSH_PROVIDER, Definitions.PushType.local);
        // The launcher activity turns the payload into an intent that must resolve and, once
        // launched, show TouchBeamIAMActivity.
        Intent open = next(push);
        assertTrue(resolves(open));
        Activity popup = Host.launch(open);
        assertEquals(TouchBeamIAMActivity.class, popup.getClass());
        assertEquals("Spring sale", ((TextView) popup.findViewById(R.id.lblTitle)).getText().toString());
        assertEquals("Half price this week", ((TextView) popup.findViewById(R.id.lblSubTitle)).getText().toString());
        Button open0 = popup.findViewById(R.id.btnPrimary);
        assertEquals("Open", open0.getText().toString());
        // Clicking the primary button must start a view of button0action and finish the popup.
        open0.performClick();
        assertEquals(Uri.parse("https://www.writer.example/sale"), started(popup).getData());
        assertTrue(popup.isFinishing());
    }
}
