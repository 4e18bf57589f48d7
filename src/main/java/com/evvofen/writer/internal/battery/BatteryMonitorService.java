/*
 * Android service that keeps the battery monitor running. start initializes the monitor and starts
 * the service, whose onCreate starts the monitor's receivers. Stopping the service stops them in
 * onDestroy. START_STICKY asks the system to recreate the service after it is killed.
 */
package com.evvofen.writer.internal.battery;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

public class BatteryMonitorService extends Service {
    private static final String TAG = "BatteryMonitorService";

    public static void start(Context context) {
        BatteryMonitor.init(context);
        context.startService(new Intent(context, BatteryMonitorService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, BatteryMonitorService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Repeating init is a no-op after start, but covers the system recreating the service
        // without start being called.
        BatteryMonitor.init(getApplicationContext());
        BatteryMonitor.getInstance().start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BatteryMonitor.getInstance().stop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
