/*
 * Fires a one-shot wake-up alarm that makes one event dispatcher send its stored events. setAlarm
 * schedules it at now plus delay, and cancelAlarm withdraws it. onReceive reads the dispatcher id
 * back from the intent and triggers dispatching. Failures are swallowed, and setAlarm reports them
 * only by returning false.
 */
package com.evvofen.writer.eventdispatcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EventDispatcherAlarm extends BroadcastReceiver
{
    private static final String TAG = EventDispatcherAlarm.class.getSimpleName();
    private static final boolean DBG = false;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A missing extra yields 0, which dispatchEventsForId ignores.
        EventDispatcher.dispatchEventsForId(intent.getIntExtra("dispatcherId", 0), "OnAlarm");
    }

    public static boolean setAlarm(Context context, long delay, int dispatcherId)
    {
        boolean scheduled = false;
        try
        {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent i = new Intent(context, EventDispatcherAlarm.class);
            i.putExtra("dispatcherId", dispatcherId);

            // The request code is the dispatcher id, so each dispatcher gets its own
            // PendingIntent. Setting again for the same id replaces that id's pending alarm rather
            // than adding a second one.
            PendingIntent pi = PendingIntent.getBroadcast(context, dispatcherId, i, 0);
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pi);

            scheduled = true;
        }
        catch (Throwable t)
        {
            //nothing
        }

        return scheduled;
    }

    public static void cancelAlarm(Context context, int dispatcherId)
    {
        try
        {
            Intent i = new Intent(context, EventDispatcherAlarm.class);
            i.putExtra("dispatcherId", dispatcherId);

            // The intent class and request code must match setAlarm's, or cancel finds no alarm to
            // remove.
            PendingIntent pi = PendingIntent.getBroadcast(context, dispatcherId, i, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            alarmManager.cancel(pi);

        }
        catch (Throwable t)
        {
            //nothing
        }
    }
}
