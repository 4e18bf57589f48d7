// Stand-in for Play services GCM's GcmTaskService: the service whose onRunTask runs each task scheduled for it (see GcmNetworkManager).
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

public abstract class GcmTaskService extends Service {
    private static final String TAG = "GcmTaskService";

    public abstract int onRunTask(TaskParams params);

    /** Called when scheduled tasks were lost; this scheduler loses none while the process lives. */
    public void onInitializeTasks() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Creates the task's service on the main thread, runs onRunTask on a worker thread, then
     * destroys the service on the main thread again.
     */
    static void runTask(Context context, final OneoffTask task) {
        final GcmTaskService service;
        try {
            service = task.service.newInstance();
        } catch (Exception e) {
            Log.e(TAG, "Unable to create " + task.service, e);
            return;
        }
        service.attachBaseContext(context.getApplicationContext());
        service.onCreate();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The returned result is discarded, so asking to reschedule does nothing here,
                    // unlike Play services, which retries such a task.
                    service.onRunTask(new TaskParams(task.tag, task.extras));
                } catch (Throwable t) {
                    Log.e(TAG, "Task " + task.tag + " failed", t);
                } finally {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            service.onDestroy();
                        }
                    });
                }
            }
        }, TAG + " " + task.tag).start();
    }
}
