/*
 * Opens MainActivity on command 5, which shows GingerStoreFragment. One test turns billing on with
 * Host.playBilling, checks the listing and takes a free theme through a signed-out purchase: the
 * store starts the register screen, the user signs up, and when the store comes back the theme
 * downloads and the server logs the purchase. Without Host.playBilling, the other test expects the
 * store to report that billing is not available.
 */
package com.evvofen.writer;

import static com.evvofen.writer.EditorTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.evvofen.writer.app.activities.MainActivity;
import com.evvofen.writer.app.fragments.GingerStoreFragment;
import com.evvofen.writer.internal.Definitions;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The store of keyboard themes and packs, opened by command 5, with Google Play's billing (stand-in) on the device. */
public class StoreTest extends HostedApp {

    @Test
    public void storeListsTheServersThemesAndAFreeOneIsDownloadedOnceSignedIn() throws Exception {
        // This must run before the store opens. Without it the store shows the
        // billing_service_not_available dialog, as the second test expects.
        Host.playBilling();
        ActivityController<MainActivity> store = NavigationTest.main(5);
        Activity main = store.get();
        assertTrue(NavigationTest.screen(main) instanceof GingerStoreFragment);
        await(() -> Host.texts(main).contains("Ocean"));
        assertTrue(Host.texts(main).containsAll(Arrays.asList("Themes", "Packs", "My themes", "Ocean", "Free",
                "Forest", "Buy", "Sunset", "Share to unlock", "Nature pack", "2 Themes")));

        // signed out: the free theme asks to register first, then downloads
        ToolsTest.find(main.getWindow().getDecorView(), "Free").performClick();
        NavigationTest.idle();
        Intent register = shadowOf(main).getNextStartedActivity();
        // The extra key "origion-reg-source" marks the store as where the registration started.
        assertEquals(Definitions.REG_SOURCE_STORE, register.getStringExtra("origion-reg-source"));
        // The calls follow Android's order for a new screen on top: the store pauses, the sign-in
        // screen starts, and then the store stops.
        store.pause();
        ActivityController<? extends Activity> signin = SigninTest.start(register);
        store.stop();
        signin.get().findViewById(R.id.register_firstLineText).performClick();
        SigninTest.submit(signin.get(), R.id.txtEmailReg, R.id.txtPasswordReg, "sam@mail.example", "secret5");
        await(() -> signin.get().isFinishing());
        // Android ends the finished screen (which reports the sign-in) and brings the store back
        signin.pause();
        // When the sign-in screen finishes, it pauses first, the store restarts and resumes, and
        // only then is the sign-in screen stopped and destroyed. The test waits for "Purchased"
        // after that, and then checks for the theme file download and the UserPurchases post.
        store.restart().resume();
        signin.stop().destroy();
        await(() -> Host.texts(main).contains("Purchased"));
        String requests = server.StandInServer.requests().toString();
        assertTrue(requests.contains("mobilestore.evvofen.com/MobileStore/files/com.evvofen.keyboard.theme.ocean"));
        assertTrue(requests.contains("POST mobilestore.evvofen.com/MobileStore/UserPurchases"));
    }

    @Test
    public void withoutPlayBillingTheStoreSaysSo() throws Exception {
        Activity main = NavigationTest.main(5).get();
        assertTrue(NavigationTest.screen(main) instanceof GingerStoreFragment);
        assertEquals(main.getString(R.string.billing_service_not_available),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
