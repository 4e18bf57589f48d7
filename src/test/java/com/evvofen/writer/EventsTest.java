/*
 * Tests the BI event pipeline from both ends. App code stores events in the events table of
 * bi_events.db, and a dispatcher posts them to the server in batches. The helpers read the local
 * row count (stored), the events the server received for this install (biEvents, biEvent), alerts,
 * the number of batch POSTs, and the dispatcher's pending alarm. Each test except the first calls
 * settle first, so the start-up InstallEvent dispatch cannot change its counts. It then alters one
 * condition (an alarm firing, the batch size, an unreachable host, no network) and awaits the
 * resulting table and server state.
 */
package com.evvofen.writer;

import static com.evvofen.writer.BackgroundTest.alarm;
import static com.evvofen.writer.BackgroundTest.fire;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.evvofen.writer.bi.BI;
import com.evvofen.writer.bi.BIEvents;
import com.evvofen.writer.eventdispatcher.EventDispatcherAlarm;
import com.evvofen.writer.eventdispatcher.EventDispatcherNetworkChangeReceiver;
import com.evvofen.writer.eventdispatcher.db.EventSQLiteHelper;
import com.evvofen.writer.internal.controller.Pref;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * BI events and alerts: stored, sent in batches, held until their alarm, kept on errors and offline.
 * Each test has its own sandbox (a distinct instrumentedPackages entry), so the app's static
 * singletons start anew, as in a new process.
 */
public class EventsTest extends HostedApp {
    /**
     * The dispatcherId extra carried by the BI dispatcher's alarm; biAlarm picks out the scheduled
     * alarm that has this value.
     */
    static final int BI_ID = 1000;

    static ShadowAlarmManager.ScheduledAlarm biAlarm() {
        // Returns null while no such alarm is scheduled, which is how the tests tell a held batch
        // from one that has been sent.
        return alarm(EventDispatcherAlarm.class, "dispatcherId", BI_ID);
    }

    static long stored(String db) {
        // The database is opened read-only, so counting rows never writes to the file the app is
        // using.
        SQLiteDatabase d = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath(db).getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        try {
            // The row count is the number of events that are stored but not yet sent; a successful
            // dispatch brings it back to 0.
            return DatabaseUtils.queryNumEntries(d, EventSQLiteHelper.TABLE_EVENTS);
        } finally {
            d.close();
        }
    }

    /** This install's events (the server keeps those of earlier tests too). */
    static List<String> biEvents() {
        // Matches the exact JSON pair, for example "Machineid":"<this install's UUID>", so events
        // that other sandboxes sent to the same server are left out.
        String machine = "\"Machineid\":\"" + Pref.getPref().getUUID() + "\"";
        return server.StandInServer.biEvents().stream().filter(e -> e.contains(machine)).collect(Collectors.toList());
    }

    static boolean biEvent(String type) {
        // The event type appears in the JSON under the key version, so biEvent("OpenNavMenu")
        // becomes true once any of this install's events contains "version":"OpenNavMenu".
        return biEvents().toString().contains("\"version\":\"" + type + "\"");
    }

    static String alerts() {
        // All of this install's alerts are joined into one string, so callers can test it with a
        // plain contains.
        return server.StandInServer.alerts().stream().filter(e -> e.contains(Pref.getPref().getUUID())).collect(Collectors.joining());
    }

    static long biPosts() {
        // Counts whole request lines that equal the batch endpoint. Each POST is one batch, so the
        // result counts dispatches, not events.
        return server.StandInServer.requests().stream().filter(r -> r.equals("POST bi.writer.example/bi/v1/events")).count();
    }

    /** Waits until the install event of the process start has been sent and its dispatch has ended. */
    static void settle() throws InterruptedException {
        // Receiving the event does not mean the dispatch has finished deleting rows or cancelling
        // its alarm, hence the sleep that follows.
        EditorTest.await(() -> biEvent("InstallEvent"));
        Thread.sleep(1000);
        // Runs the callbacks the dispatch posted to the main thread, so they cannot fire in the
        // middle of the next test step.
        ShadowLooper.idleMainLooper();
    }

    @Test
    @Config(instrumentedPackages = "process.launch")
    public void launchEventsArriveInABatchAndHeldEventsOnTheirAlarm() throws Exception {
        Activity main = EditorTest.startApp();
        EditorTest.await(() -> biEvent("AppLaunchEvent"));
        JSONObject launch = null;
        // Keeps the last AppLaunchEvent it finds; the await above guarantees at least one exists,
        // so launch is not null.
        for (String event : biEvents())
            if (event.contains("\"AppLaunchEvent\"")) launch = new JSONObject(event);
        assertEquals("AndroidWriter", launch.getString("source"));
        assertEquals("1.0.18", launch.getJSONObject("payload").getString("ClientVersion"));
        assertFalse(launch.getJSONObject("payload").getString("Machineid").isEmpty());
        Thread.sleep(1000); // the launch dispatch ends

        // Opening the navigation menu sends an event that is kept until the dispatcher's alarm goes off.
        ((DrawerLayout) main.findViewById(R.id.drawer_main_layout)).openDrawer(GravityCompat.START, false);
        ShadowLooper.idleMainLooper();
        // A scheduled alarm shows that the event was stored and held, rather than sent at once
        // like the launch batch.
        EditorTest.await(() -> biAlarm() != null);
        assertEquals(1, stored("bi_events.db"));
        assertFalse(biEvent("OpenNavMenu"));
        fire(biAlarm());
        // Waits for both conditions, because the server may receive the event before its row is
        // deleted.
        EditorTest.await(() -> biEvent("OpenNavMenu") && stored("bi_events.db") == 0);
        assertTrue(biEvent("OpenNavMenu"));
        assertEquals(0, stored("bi_events.db"));
    }

    @Test
    @Config(instrumentedPackages = "process.threshold")
    public void fiftyStoredEventsGoInOneBatch() throws Exception {
        settle();
        // The baselines are taken after settle, so later assertions measure only this test's
        // events and POSTs.
        long posts = biPosts(), received = biEvents().size();
        // 49 events stay below the batch size. They are stored, an alarm is set, and no POST is
        // made, as the next three lines check.
        for (int i = 0; i < 49; i++)
            BI.getInstance().sendEvent("OpenNavMenu", "1.0", null);
        EditorTest.await(() -> stored("bi_events.db") == 49 && biAlarm() != null);
        assertEquals(49, stored("bi_events.db"));
        assertEquals(posts, biPosts());

        // The 50th event triggers a dispatch at once: a single POST carries all 50, so received
        // grows by 50 while posts grows by 1.
        BI.getInstance().sendEvent("OpenNavMenu", "1.0", null);
        EditorTest.await(() -> biEvents().size() == received + 50 && stored("bi_events.db") == 0);
        assertEquals(received + 50, biEvents().size());
        assertEquals(posts + 1, biPosts());
        assertEquals(0, stored("bi_events.db"));
        // the dispatch cancelled the alarm
        assertNull(biAlarm());
    }

    @Test
    @Config(instrumentedPackages = "process.error")
    public void eventsKeptOnASendErrorGoWithTheNextDispatch() throws Exception {
        settle();
        int closed;
        // Binding to port 0 takes a free port. Closing the socket leaves nothing listening there,
        // so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // Kept so the JVM-wide default can be restored in finally; other tests share this process.
        ProxySelector direct = ProxySelector.getDefault();
        // the BI server can't be reached: its connections go to a closed port
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only hosts that begin with "bi." are sent to the closed port; every other
                // service still connects directly.
                return Collections.singletonList(!uri.getHost().startsWith("bi.") ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closed)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            BIEvents.sendSkipRegistration(true);
            // The send error is reported as an alert, which is the sign that the failed dispatch
            // has finished.
            EditorTest.await(() -> alerts().contains("BIeventSendError"));
        } finally {
            ProxySelector.setDefault(direct);
        }
        assertTrue(alerts().contains("EventName: SkipRegistration"));
        // The failed event stays in the table instead of being dropped.
        assertEquals(1, stored("bi_events.db"));
        assertFalse(biEvent("SkipRegistration"));

        // the next event's dispatch takes the kept one along
        BIEvents.sendSkipRegistration(false);
        EditorTest.await(() -> stored("bi_events.db") == 0);
        String received = biEvents().toString();
        // Finding both SkipSuccess values on the server shows that the kept event went out along
        // with the new one.
        assertTrue(received.contains("\"SkipSuccess\":\"true\"") && received.contains("\"SkipSuccess\":\"false\""));
        assertEquals(0, stored("bi_events.db"));
    }

    @Test
    @Config(instrumentedPackages = "process.offline")
    public void offlineEventsGoWhenTheNetworkComesBack() throws Exception {
        settle();
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The current network is saved so it can be put back later to simulate reconnection.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network is how the app sees the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        BIEvents.sendSkipRegistration(true);
        // Waits until the event is stored and the dispatcher has registered its connectivity
        // receiver.
        EditorTest.await(() -> stored("bi_events.db") == 1 && listening(app));
        assertTrue(listening(app));
        assertFalse(biEvent("SkipRegistration"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Setting the shadow's network does not broadcast anything by itself, so
        // CONNECTIVITY_ACTION is sent explicitly to wake the receiver.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // After the event is sent, the receiver is unregistered again.
        EditorTest.await(() -> biEvent("SkipRegistration") && !listening(app));
        assertTrue(biEvent("SkipRegistration"));
        assertFalse(listening(app));
        assertEquals(0, stored("bi_events.db"));
    }

    /** Whether the dispatchers' receiver, registered at run time from Android 8 on, waits for connectivity changes. */
    static boolean listening(Application app) {
        // Matches on the action and on a class nested in EventDispatcherNetworkChangeReceiver (its
        // name plus '$'), because the registered receiver object is a nested class, not that class
        // itself.
        return shadowOf(app).getRegisteredReceivers().stream().anyMatch(r -> r.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)
                && r.broadcastReceiver.getClass().getName().startsWith(EventDispatcherNetworkChangeReceiver.class.getName() + "$"));
    }
}
