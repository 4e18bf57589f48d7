/*
 * Schedules and runs one-off Google Play services network tasks that wake a specific event
 * dispatcher. scheduleOneTime files a task tagged per dispatcher id that requires a connected
 * network. onRunTask reads the id from the task extras and triggers dispatching. Scheduling
 * failures are logged and return false, so callers can fall back to another scheduler.
 */
package com.evvofen.writer.eventdispatcher;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.gcm.TaskParams;

public class EventDispatcherGcmTaskService extends GcmTaskService
{
    private static final String TAG = EventDispatcherGcmTaskService.class.getSimpleName();
    private static final boolean DBG = false;

    /**
     * The tag prefix plus the dispatcher id, e.g. "oneoff 1000", must be built identically when
     * scheduling and cancelling.
     */
    public static final String GCM_ONEOFF_TAG = "oneoff ";

    @Override
    public void onInitializeTasks()
    {
        super.onInitializeTasks();
    }

    @Override
    public int onRunTask(TaskParams params)
    {
        Bundle bundle = params.getExtras();
        // getInt returns 0 for a missing key, which dispatchEventsForId ignores. Success is
        // returned regardless, since dispatching runs on its own thread and reports nothing back.
        EventDispatcher.dispatchEventsForId(bundle.getInt("dispatcherId"), "GcmTaskService");

        return GcmNetworkManager.RESULT_SUCCESS;
    }

    public static boolean isGcmApiAvailable(Context context)
    {
        GoogleApiAvailability gaa = GoogleApiAvailability.getInstance();
        // Any status other than SUCCESS, such as an update being required, counts as unavailable.
        return gaa.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static boolean scheduleOneTime(Context context, long windowStart, long windowEnd, int dispatcherId)
    {
        boolean scheduled = false;
        try
        {
            Bundle bundle = new Bundle();
            bundle.putInt("dispatcherId", dispatcherId);

            // setUpdateCurrent(true) replaces a pending task with the same tag instead of adding
            // another. The window is in seconds, so a window of 0 to 600 runs within ten minutes.
            OneoffTask task = new OneoffTask.Builder()
                    .setService(EventDispatcherGcmTaskService.class)
                    .setTag(GCM_ONEOFF_TAG + dispatcherId)
                    .setExecutionWindow(windowStart, windowEnd) // Executes between "windowStart" seconds and "windowEnd" seconds from now
                    .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                    .setRequiresCharging(false)
                    .setExtras(bundle)
                    .setUpdateCurrent(true)
                    .build();

            GcmNetworkManager.getInstance(context).schedule(task);

            scheduled = true;
        }
        catch (Throwable t)
        {
            Log.e(TAG, "Unable to scheduleOneTime", t);
        }

        return scheduled;
    }

    public static void cancelOneTime(Context context, int dispatcherId)
    {
        try
        {
            GcmNetworkManager.getInstance(context).cancelTask(GCM_ONEOFF_TAG + dispatcherId, EventDispatcherGcmTaskService.class);
        }
        catch (Throwable t)
        {
            Log.e(TAG, "Unable to cancelOneTime", t);
        }
    }
}
