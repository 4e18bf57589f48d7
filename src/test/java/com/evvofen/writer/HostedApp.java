/*
 * Base class for the tests. It runs each test under Robolectric with NewProcess as the
 * application, starts the server once per test class before any app code runs, and binds the app's
 * services before each test. NewProcess clears static singletons through reflection and only then
 * calls GingerApplication.onCreate, so the app rebuilds them as a fresh process would.
 */
package com.evvofen.writer;

import com.evvofen.writer.analytics.SplunkAlert;
import com.evvofen.writer.app.AppData;
import com.evvofen.writer.app.GingerApplication;
import com.evvofen.writer.app.activities.MainActivity;
import com.evvofen.writer.bi.BI;
import com.evvofen.writer.billing.FeatureCapacityManager;
import com.evvofen.writer.billing.PurchasesManager;
import com.evvofen.writer.internal.controller.AppController;
import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.internal.view.rephrase.RephraseWindow;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/** Runs a test in the app as the host runs it: the stand-in server up before the app starts, services bound. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApp.NewProcess.class)
public abstract class HostedApp {

    /** The app as a new process starts it: the singletons that an earlier test left in this JVM are dropped first. */
    public static class NewProcess extends GingerApplication {
        @Override
        public void onCreate() {
            try {
                // Each row gives a class, a static field name and the value to put in it: null for
                // the singletons, and 0L for the timestamp.
                for (Object[] f : new Object[][] {{AppController.class, "self", null}, {Pref.class, "self", null},
                        {BI.class, "sBIManager", null}, {SplunkAlert.class, "sInstance", null},
                        {MainActivity.class, "sMainActivity", null}, {FeatureCapacityManager.class, "sInstance", null},
                        {PurchasesManager.class, "sIsGingerUserPremium", null}, {AppData.class, "sInstance", null},
                        {RephraseWindow.class, "sInstance", null},
                        {PurchasesManager.class, "sCurrentPurchasedIdsRequestedAt", 0L}}) {
                    Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
                    field.setAccessible(true);
                    field.set(null, f[2]);
                }
            } catch (ReflectiveOperationException e) {
                // A field that is missing or cannot be set stops the app from starting, instead of
                // leaving an earlier test's singleton in place.
                throw new IllegalStateException(e);
            }
            // Runs only after the reset, so the application's own start-up builds new singletons.
            super.onCreate();
        }
    }

    @BeforeClass
    public static void serverUp() {
        // Started once per test class, before the application starts.
        server.StandInServer.start();
    }

    @Before
    public void servicesUp() {
        // Runs before each test, after the application has been created.
        Host.up();
    }
}
