package com.evvofen.writer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs a test in the app as the host runs it: the stand-in server up before the app starts, services bound. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedApp {
    @BeforeClass
    public static void serverUp() {
        server.StandInServer.start();
    }

    @Before
    public void servicesUp() {
        Host.up();
    }
}
