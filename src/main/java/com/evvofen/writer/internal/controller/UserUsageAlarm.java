/*
 * BroadcastReceiver that schedules, cancels and receives one-shot alarms keyed by an event name.
 * setAlarm and cancelAlarm build the same PendingIntent from the name. When an alarm fires,
 * onReceive reads the name back from the extra and hands it to a UserUsageData, either the live
 * instance or a freshly built one.
 */
package com.evvofen.writer.internal.controller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Alarm target for the UserUsageData timer events. One alarm per event name, which comes back to
 * UserUsageData.onTimer when it fires.
 */
public class UserUsageAlarm extends BroadcastReceiver {
    private static final String EXTRA_EVENT_NAME = "event-name";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The live instance when the app is up, else one loaded from the saved state.
        UserUsageData data = AppController.isInstanceCreated() ? AppController.getInstance().getUserUsageData()
                : new UserUsageData(context.getApplicationContext());
        data.onTimer(intent.getStringExtra(EXTRA_EVENT_NAME));
    }

    /**
     * delay is in milliseconds from now; setting it again for the same name replaces the alarm.
     */
    public static void setAlarm(Context context, long delay, String eventName) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device; for example, a delay of 3600000
        // fires an hour from now.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, getPendingIntent(context, eventName));
    }

    public static void cancelAlarm(Context context, String eventName) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(getPendingIntent(context, eventName));
    }

    // The same component and request code (from the name) match the alarm to cancel.
    private static PendingIntent getPendingIntent(Context context, String eventName) {
        Intent intent = new Intent(context, UserUsageAlarm.class);
        intent.putExtra(EXTRA_EVENT_NAME, eventName);
        // FLAG_UPDATE_CURRENT writes this intent's extra into a matching pending intent.
        // FLAG_IMMUTABLE exists only from API 23, so older versions get no extra flag.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getBroadcast(context, eventName.hashCode(), intent, flags);
    }
}
