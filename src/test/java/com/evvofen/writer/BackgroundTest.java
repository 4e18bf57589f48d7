/*
 * Tests what the app does when the platform, not the user, drives it: a referrer broadcast, an
 * alarm that fires and the job it leads to, and a tap on the resulting notification. JobHost
 * records the work items the app enqueues. runJobs then creates the job service and hands it those
 * items through a proxy callback. alarm and fire find and deliver an alarm held by Robolectric's
 * alarm shadow. In the install test, fire must come before runJobs, because the work exists only
 * once the alarm's handling has enqueued it.
 */
package com.evvofen.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Binder;
import android.os.IInterface;
import android.os.PersistableBundle;

import com.evvofen.writer.app.RefferalReceiverForBI;
import com.evvofen.writer.internal.controller.UserUsageAlarm;
import com.evvofen.writer.internal.push.PushIntentLauncherActivity;
import com.evvofen.writer.internal.push.PushService;
import com.evvofen.writer.internal.store.GingerStoreManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Broadcasts, alarms and jobs as the host delivers them. Each test has its own sandbox (a distinct
 * instrumentedPackages entry), so the app's static singletons start anew, as in a new process.
 */
@Config(shadows = BackgroundTest.JobHost.class)
public class BackgroundTest extends HostedApp {

    /** The host's job scheduler keeps the work that JobScheduler.enqueue hands it, for runJobs. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobHost extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static and filled only by enqueue; runJobs takes items out one at a time through
         * dequeueWork, so a test clears it first to see only its own work.
         */
        static final Queue<JobWorkItem> WORK = new ConcurrentLinkedQueue<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            // Recorded before passing the call on, so Robolectric's own bookkeeping of the job is
            // kept as well.
            WORK.add(work);
            return super.enqueue(job, work);
        }
    }

    /** Runs the enqueued work as the host's JobScheduler does: binds the job service and starts the job. */
    static void runJobs(Class<? extends Service> cls) throws Exception {
        // The service is only created, not started; the job is started through the binder that its
        // onBind returns.
        Service service = Robolectric.buildService(cls).create().get();
        Binder callback = new Binder();
        // A dynamic proxy plays the scheduler's side of the job: asBinder returns callback,
        // dequeueWork hands out the next recorded item or null once WORK is empty, completeWork
        // answers true, and every other call returns null.
        IInterface jobCallback = (IInterface) Proxy.newProxyInstance(IJobCallback.class.getClassLoader(),
                new Class<?>[] {IJobCallback.class}, (p, m, a) -> m.getName().equals("asBinder") ? callback
                        : m.getName().equals("dequeueWork") ? JobHost.WORK.poll() : m.getName().equals("completeWork") ? true : null);
        // Attaching the proxy as the binder's local interface makes IJobCallback.Stub.asInterface
        // on callback return the proxy itself, so the service's calls stay in this process without
        // parcelling.
        callback.attachInterface(jobCallback, IJobCallback.class.getName());
        // Stub.asInterface turns the service's binder into its IJobService; startJob gets job id
        // 1, an empty extras bundle and callback.
        IJobService.Stub.asInterface(service.onBind(new Intent())).startJob(new JobParameters(callback, null, 1,
                new PersistableBundle(), null, null, 0, false, false, false, null, null, null));
        // Runs what the job posted to the main looper before the caller checks the outcome.
        ShadowLooper.idleMainLooper();
    }

    /** The alarm set for the receiver with the extra's value, or null. */
    static ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver, String extra, Object value) {
        // Returns the first alarm whose saved intent names the receiver class and carries value
        // under extra. equals is used, so the value's type must match: an Integer 5 does not match
        // a Long 5.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(receiver.getName()) && intent.getExtras().get(extra).equals(value))
                return alarm;
        }
        return null;
    }

    static ShadowAlarmManager alarms() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
    }

    /** Fires the alarm as AlarmManager does when its time comes. */
    static void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The shadow fires the alarm's PendingIntent; idling the main looper then delivers the
        // broadcast to its receiver.
        alarms().fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
    }

    @Test
    @Config(instrumentedPackages = "process.referrer")
    public void installReferrerIsReportedToBi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An explicit broadcast to RefferalReceiverForBI with the referrer extra. await polls
        // until a BI event named InstallReferralInfo exists, and the BI log must carry the
        // referrer as url.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setClass(app, RefferalReceiverForBI.class)
                .putExtra("referrer", "utm_source=newsletter"));
        EditorTest.await(() -> EventsTest.biEvent("InstallReferralInfo"));
        assertTrue(EventsTest.biEvents().toString().contains("\"url\":\"utm_source=newsletter\""));
    }

    @Test
    @Config(instrumentedPackages = "process.install")
    public void installTimerPostsTheStoreCampaignWhoseClickOpensItsLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clears any recorded work first, so runJobs hands the service only what this alarm leads
        // to.
        JobHost.WORK.clear();
        // A fresh install sets a timer for the store campaign; AlarmManager fires it an hour later.
        fire(alarm(UserUsageAlarm.class, "event-name", "lc_push_visit_store"));
        // The test relies on the fired alarm having enqueued work for PushService; runJobs
        // delivers it, and the notification it posts is awaited.
        runJobs(PushService.class);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        EditorTest.await(() -> shadowOf(notifications).size() > 0);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The first posted notification must be on channel 500 with the themes title.
        assertEquals("500", notification.getChannelId());
        assertEquals("New keyboard themes", shadowOf(notification).getContentTitle());

        // Sending the content intent records the activity it starts on the application's shadow.
        // That intent then builds PushIntentLauncherActivity, which must start the link's view and
        // finish.
        notification.contentIntent.send();
        Intent click = shadowOf(app).getNextStartedActivity();
        Activity launcher = Robolectric.buildActivity(PushIntentLauncherActivity.class, click).setup().get();
        assertEquals("gingerwriter://store/themes", shadowOf(launcher).getNextStartedActivity().getDataString());
        assertTrue(launcher.isFinishing());

        // The store prefetch of the start-up stops at the billing service, which is not available
        // here: nothing is loaded and the store server is not asked.
        assertNull(GingerStoreManager.getInstance(app).getExistingStoreProducts());
        assertFalse(server.StandInServer.requests().toString().contains("MobileStore"));
    }
}
