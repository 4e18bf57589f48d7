/*
 * Tests the premium flow end to end under Robolectric. The premium screen fires a purchase deep
 * link that resolves to ShareActivity, which starts BillingActivity; billing cannot start here, so
 * both close and the premium screen stays. The quota test fills the FeatureCapacityManager
 * counters directly to find where Correct and Rephrase start opening PremiumActivity and where
 * editor text stops reaching the correction endpoint. The last test has StandInServer report an
 * account as premium, signs in, then moves the cached check time in PurchasesManager back through
 * reflection to show the server's answer is reused until it is 24 hours old. The counters and that
 * timestamp are process-wide state: a singleton and a static field.
 */
package com.evvofen.writer;

import static com.evvofen.writer.EditorTest.await;
import static com.evvofen.writer.SigninTest.requestsSince;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.evvofen.writer.app.activities.MainActivity;
import com.evvofen.writer.app.activities.PremiumActivity;
import com.evvofen.writer.app.activities.ShareActivity;
import com.evvofen.writer.billing.BillingActivity;
import com.evvofen.writer.billing.FeatureCapacityManager;
import com.evvofen.writer.billing.PurchasesManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** The premium screen, the purchase flow, the free quotas and the premium decision. */
public class PremiumTest extends HostedApp {

    /** Sets the time of the last premium check of PurchasesManager (the clock of Robolectric leaves the JDK's time alone). */
    static void lastPremiumCheck(Duration ago) throws Exception {
        // The timestamp is a private static field with no setter, so reflection is the only way
        // in, and set with a null receiver works only because the field is static. Example: ago of
        // 24 hours minus 1 minute stores a moment 23h59m before now.
        Field field = PurchasesManager.class.getDeclaredField("sCurrentPurchasedIdsRequestedAt");
        field.setAccessible(true);
        field.set(null, System.currentTimeMillis() - ago.toMillis());
    }

    /** Taps the button and returns the class of the activity it starts, if any. */
    static String opens(Activity main, int button) {
        // Clearing first means a null result reflects this click alone, not an activity started
        // during setup or by an earlier tap.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(button).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS); // rephrase opens after 250 ms
        Intent started = shadowOf(main).getNextStartedActivity();
        // A null return means the click started nothing, so the feature ran in place inside
        // MainActivity.
        return started == null ? null : started.getComponent().getClassName();
    }

    /** Types a sentence into the editor and tells whether it was sent to the correction service. */
    static boolean checked(Activity main, String text) throws InterruptedException {
        // The request count is taken before typing, so requestsSince(n) sees only the requests
        // this text caused.
        int n = server.StandInServer.requests().size();
        ((EditText) main.findViewById(R.id.txtEditor)).setText(text);
        // The loop polls at most 60 times, each with 50 ms of real sleep and 50 ms of main-looper
        // time, for about 3 s in all. The request leaves the main thread, so both clocks must
        // advance, and the loop stops as soon as the correction path shows up.
        for (int i = 0; i < 60 && !requestsSince(n).contains("/correction/v1/document"); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        // Checking again after the loop turns a timeout into false instead of a failure, so the
        // caller can assert that nothing was sent.
        return requestsSince(n).contains("/correction/v1/document");
    }

    @Test
    public void premiumScreenSellsThroughBillingThatIsUnavailableHere() throws Exception {
        ActivityController<PremiumActivity> c = Robolectric.buildActivity(PremiumActivity.class).setup();
        PremiumActivity premium = c.get();
        ShadowLooper.idleMainLooper();
        // Both prices stay empty because billing never connects in this environment, so no product
        // details ever fill them.
        assertEquals("", ((TextView) premium.findViewById(R.id.premiumActivity_monthlySubscribePrice)).getText().toString());
        assertEquals("", ((TextView) premium.findViewById(R.id.premiumActivity_yearlySubscribePrice)).getText().toString());

        premium.findViewById(R.id.premiumActivity_monthlySubscribeLayout).performClick();
        Intent view = shadowOf(premium).getNextStartedActivity();
        // The monthly tile does not call billing itself. It fires a data intent whose query names
        // the feature, the screen it came from and the monthly flag.
        assertEquals("gingerwriter://purchase-feature?feature_name=full_pack&location=UpgradesScreen&isMonthly=true", view.getDataString());
        // Resolving through the package manager proves the manifest routes this deep link to
        // ShareActivity, not merely that some intent was fired.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(ShareActivity.class.getName(), target.activityInfo.name);
        // setClassName pins the resolved component, so SigninTest.start builds exactly that
        // activity with the deep link as its intent.
        Activity share = SigninTest.start(view.setClassName(premium, target.activityInfo.name)).get();
        Intent buy = shadowOf(share).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), buy.getComponent().getClassName());
        // ShareActivity turns the monthly flag into the subscription product id, which it passes
        // to billing as an extra.
        assertEquals("com.evvofen.writer.all_features.subscription.monthly.2000", buy.getStringExtra("product-id"));
        Activity billing = SigninTest.start(buy).get();
        ShadowLooper.idleMainLooper();
        assertEquals("Unable to start the billing serivce. Please try again later", ShadowToast.getTextOfLatestToast());
        assertTrue(billing.isFinishing());
        assertTrue(share.isFinishing()); // the billing result closes the purchase host

        c.pause().resume(); // nothing was bought: the premium screen stays, without RESULT_OK
        assertFalse(premium.isFinishing());
        assertFalse(PurchasesManager.isUserPremium(premium));
        // Sign-in from the premium screen closes it and opens the sign-in popup. contains is used
        // because only part of the class name is checked.
        premium.findViewById(R.id.loginBtn).performClick();
        assertTrue(premium.isFinishing());
        assertTrue(shadowOf(premium).getNextStartedActivity().getComponent().getClassName().contains("SigninActivityPopup"));
    }

    @Test
    public void freeQuotasEndInThePremiumScreen() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both features are fields of the same singleton, so appending here changes the very
        // counters MainActivity reads.
        FeatureCapacityManager.Feature corrections = FeatureCapacityManager.getInstance().correctionBarFeature;
        FeatureCapacityManager.Feature rephrases = FeatureCapacityManager.getInstance().rephraseFeature;
        String premium = PremiumActivity.class.getName();
        // 49 uses is one short of the 50 at which Correct switches to the upsell, so the tap still
        // opens nothing.
        corrections.append(49);
        assertNull(opens(main, R.id.btnCorrect));
        corrections.append(1); // from half the free corrections on, Correct offers premium
        assertEquals(premium, opens(main, R.id.btnCorrect));
        // 50 + 49 makes 99 of 100, so this one last sentence is still checked.
        corrections.append(49);
        assertTrue(checked(main, "The last free check is here."));
        corrections.append(1); // 100 used: no more text is checked
        assertFalse(checked(main, "This one is not checked anymore."));

        // Rephrase switches at 80 uses, so after 79 the tap still runs in place.
        rephrases.append(79);
        assertNull(opens(main, R.id.btnRephrase));
        rephrases.append(1);
        assertEquals(premium, opens(main, R.id.btnRephrase));
    }

    @Test
    public void serverPremiumLiftsTheQuotasUntilTheDailyCheckSaysOtherwise() throws Exception {
        // The premium flag is set before sign-in so that it arrives with the user details fetched
        // during sign-in.
        server.StandInServer.setPremium("dee@mail.example", true);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity signin = SigninTest.openRegisterScreen(0).get();
        signin.findViewById(R.id.register_firstLineText).performClick();
        SigninTest.submit(signin, R.id.txtEmailReg, R.id.txtPasswordReg, "dee@mail.example", "secret5");
        // Premium is awaited rather than asserted at once because the user details come back
        // asynchronously after the submit.
        await(() -> PurchasesManager.isUserPremium(main));
        // Using all 100 free corrections shows that premium lifts both the upsell and the stop on
        // checking.
        FeatureCapacityManager.getInstance().correctionBarFeature.append(100);
        assertNull(opens(main, R.id.btnCorrect));
        assertTrue(checked(main, "Premium text is still checked."));

        server.StandInServer.setPremium("dee@mail.example", false);
        int n = server.StandInServer.requests().size();
        // A check 23h59m old is still inside the one-day window, so this tap must not fetch user
        // details again.
        lastPremiumCheck(Duration.ofHours(24).minusMinutes(1));
        assertNull(opens(main, R.id.btnCorrect)); // the server's answer holds for a day
        // Half a second of real time gives any background refresh the chance to reach
        // StandInServer before the test asserts that none did.
        Thread.sleep(500);
        assertFalse(requestsSince(n).contains("/GetUserDetails"));
        // At exactly 24 hours the cached answer counts as stale. The next premium read fetches
        // user details again and learns the account is no longer premium.
        lastPremiumCheck(Duration.ofHours(24));
        await(() -> !PurchasesManager.isUserPremium(main));
        assertTrue(requestsSince(n).contains("/GetUserDetails"));
        assertEquals(PremiumActivity.class.getName(), opens(main, R.id.btnCorrect));
    }
}
