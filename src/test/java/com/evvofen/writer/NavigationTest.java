/*
 * Tests app start and MainActivity's routing. idle advances the main looper in short slices with
 * real sleeps, so results posted back from background threads are handled. main builds
 * MainActivity with an optional "cmd" extra. screen reads the fragment in content_frame, and title
 * reads the action bar. The tests cover the launcher chain through Host.launch, the start-up
 * requests and stored prefs, the trial licence file, drawer rows, routing of cmd values through
 * newIntent, and recreation.
 */
package com.evvofen.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.evvofen.writer.app.activities.MainActivity;
import com.evvofen.writer.app.activities.SettingsFragment;
import com.evvofen.writer.app.activities.StartActivity;
import com.evvofen.writer.app.fragments.EditorFragment;
import com.evvofen.writer.app.fragments.SynonymsFragment;
import com.evvofen.writer.app.fragments.WebViewFragment;
import com.evvofen.writer.internal.controller.AppController;
import com.evvofen.writer.internal.controller.Pref;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/** Start-up (launcher, application, controller) and the main screen's navigation: drawer rows and the "cmd" table. */
public class NavigationTest extends HostedApp {

    static void idle() throws InterruptedException {
        // Ten rounds of a 20 ms sleep plus a 50 ms looper advance: about 200 ms of real time and
        // 500 ms of looper time, running any tasks that fall due.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    static String title(Activity a) {
        return ((AppCompatActivity) a).getSupportActionBar().getTitle().toString();
    }

    static Fragment screen(Activity a) {
        return ((AppCompatActivity) a).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static Activity click(Activity a, int id) throws InterruptedException {
        a.findViewById(id).performClick();
        idle();
        return a;
    }

    static ActivityController<MainActivity> main(int cmd) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // A negative cmd adds no extra, so main(-1) opens the plain editor.
        if (cmd >= 0) intent.putExtra("cmd", cmd);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return c;
    }

    static Intent next(Activity a) {
        // Each call removes the intent it returns, so the next call sees only activities started
        // after it.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void launcherOpensTheEditorAndReportsTheLaunch() throws Exception {
        Activity main = Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), StartActivity.class.getName())
                .putExtra("opened-from-upgrade-popup", true));
        assertEquals(MainActivity.class, main.getClass());
        assertTrue(main.getIntent().getBooleanExtra("opened-from-upgrade-popup", false));
        assertEquals("Write", title(main));
        assertTrue(screen(main) instanceof EditorFragment);
        String machine = "\"Machineid\":\"" + Pref.getPref().getUUID() + "\"";
        // Matches on this install's Machineid, because the shared server also holds events from
        // earlier tests.
        EditorTest.await(() -> server.StandInServer.biEvents().stream().anyMatch(e -> e.contains("AppLaunchEvent") && e.contains(machine)));
        assertTrue(server.StandInServer.biEvents().stream().anyMatch(e -> e.contains("\"LaunchPage\":\"NotDefined\"") && e.contains(machine)));
    }

    @Test
    public void applicationStartProvisionsAnAnonymousUserAndLoadsTheLanguages() throws Exception {
        // The anonymous user is created asynchronously at start, so the test waits until a user ID
        // is stored.
        EditorTest.await(() -> !Pref.getPref().getGingerUserID().isEmpty());
        String user = Pref.getPref().getGingerUserID();
        assertFalse(user.isEmpty());
        assertEquals(user, Pref.getPref().getAnonymousUserID());
        assertEquals(Pref.AppState.Provisioned, Pref.getPref().getAppState());
        String requests = server.StandInServer.requests().toString();
        assertTrue(requests.contains("umservices.writer.example/UM_ApiRest/jsonSecured/CreateAnonymousUser?apikey=AndroidApp"));
        assertTrue(requests.contains("translate-api.example/Translation/jsonSecured/GetSupportedLanguageList"));
    }

    @Test
    public void firstRunIsReportedAsAnInstallAndStartsTheTrial() throws Exception {
        String device = Pref.getPref().getUUID();
        EditorTest.await(() -> server.StandInServer.alerts().stream().anyMatch(e -> e.contains(device)));
        assertTrue(server.StandInServer.alerts().stream().anyMatch(e -> e.contains("\"eventType\":\"appInstall\"") && e.contains(device)));
        EditorTest.await(() -> server.StandInServer.biEvents().stream().anyMatch(e -> e.contains("InstallEvent") && e.contains(device)));
        assertTrue(server.StandInServer.biEvents().stream().anyMatch(e -> e.contains("\"IsFirstAppActivation\":\"true\"") && e.contains(device)));
        // Returns null on a first run.
        assertNull(AppController.getInstance().isAppBeenUpgraded());

        // the editor's checker starts the 14-day trial licence file
        main(-1);
        File licence = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ginger/trial_license.dat");
        long end;
        try (DataInputStream in = new DataInputStream(new FileInputStream(licence))) {
            // The file begins with a long, the trial's end time in milliseconds.
            end = in.readLong();
        }
        // Expects now plus 14 days, or 1,209,600,000 ms, within one minute to allow for the time
        // between creating the file and checking it.
        assertEquals(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(14), end, TimeUnit.MINUTES.toMillis(1));
    }

    @Test
    public void trialLicenceStaysInForce() throws Exception {
        AppController controller = AppController.getInstance();
        assertFalse(controller.shouldGoPremium()); // first check: the trial starts
        assertFalse(controller.shouldGoPremium()); // within the trial
        File licence = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ginger/trial_license.dat");
        try (FileOutputStream out = new FileOutputStream(licence)) {
            // An end time one second in the past makes the stored trial expired.
            out.write(AppController.longToByteArray(System.currentTimeMillis() - 1000));
        }
        assertTrue(controller.shouldGoPremium()); // expired: erased
        assertFalse(licence.exists());
        assertTrue(controller.shouldGoPremium()); // no second trial
    }

    @Test
    public void drawerRowsOpenTheirScreens() throws Exception {
        Activity main = main(-1).get();
        click(main, R.id.drawer_menuItem_settings);
        assertTrue(screen(main) instanceof SettingsFragment);
        assertEquals("Settings", title(main));
        click(main, R.id.drawer_menuItem_synonms);
        assertTrue(screen(main) instanceof SynonymsFragment);
        assertEquals("Synonyms", title(main));
        // Back returns to the editor, not to Settings, which was opened before Synonyms.
        main.onBackPressed();
        idle();
        assertTrue(screen(main) instanceof EditorFragment);
        assertEquals("Write", title(main));
    }

    @Test
    public void commandsRouteToTheirScreens() throws Exception {
        ActivityController<MainActivity> c = main(12);
        assertNull(next(c.get())); // cmd 12 without a url opens nothing
        // newIntent delivers the command to the running activity instead of building a new one.
        c.newIntent(new Intent().putExtra("cmd", 12).putExtra("url", "https://www.example.com/"));
        idle();
        Intent page = next(c.get());
        assertEquals("com.evvofen.writer.app.activities.WebViewActivity", page.getComponent().getClassName());
        assertEquals("https://www.example.com/", page.getStringExtra("url"));

        // signed out: saved texts and the personal dictionary ask to sign in first
        for (int cmd : new int[] {1, 9}) {
            c.newIntent(new Intent().putExtra("cmd", cmd));
            idle();
            assertTrue(next(c.get()).getComponent().getClassName().endsWith("SigninActivityPopupPhoneStyle"));
        }

        c.newIntent(new Intent().putExtra("cmd", 23));
        idle();
        Intent book = next(c.get());
        assertTrue(book.getComponent().getClassName().endsWith("SpellingBookActivity"));
        assertEquals("https://www.spellhelp.example/english-online/spelling-book", book.getStringExtra("url"));

        c.newIntent(new Intent().putExtra("cmd", 7));
        idle();
        assertTrue(screen(c.get()) instanceof WebViewFragment);
        assertEquals("Phrase of the day", title(c.get()));

        // Command 0 with a text opens the editor holding that text.
        c.newIntent(new Intent().putExtra("cmd", 0).putExtra("text", "Hello there"));
        idle();
        assertTrue(screen(c.get()) instanceof EditorFragment);
        assertEquals("Write", title(c.get()));
        assertEquals("Hello there", ((android.widget.TextView) c.get().findViewById(R.id.txtEditor)).getText().toString());
    }

    @Test
    public void recreatedActivityKeepsTheOpenTool() throws Exception {
        ActivityController<MainActivity> c = main(-1);
        click(c.get(), R.id.drawer_menuItem_synonms);
        // recreate destroys the activity and creates a new one from its saved state; the open tool
        // and its title survive the round trip.
        c.recreate();
        idle();
        assertTrue(screen(c.get()) instanceof SynonymsFragment);
        assertEquals("Synonyms", title(c.get()));
    }
}
