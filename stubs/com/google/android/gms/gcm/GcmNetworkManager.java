// Stand-in for Play services GCM's GcmNetworkManager: a working in-process scheduler that runs each one-off task on its GcmTaskService once its window opens.
package com.google.android.gms.gcm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;

    private static final long NETWORK_RETRY_MS = 30 * 1000;
    private static GcmNetworkManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> pending = new HashMap<>();

    private GcmNetworkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new GcmNetworkManager(context);
        }
        return instance;
    }

    /**
     * Runs the task when its window starts (and, if it needs the network, once connected). A
     * pending task with the same service and tag is replaced only when the new one asks to
     * update it; otherwise the new one is dropped.
     */
    public synchronized void schedule(final OneoffTask task) {
        final String key = task.service.getName() + "/" + task.tag;
        Runnable current = pending.get(key);
        if (current != null) {
            if (!task.updateCurrent) return;
            handler.removeCallbacks(current);
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // While offline this re-checks every 30 s instead of waiting for connectivity as
                // Play services does; the pending entry stays, so cancelTask still reaches it.
                if (task.requiredNetwork == Task.NETWORK_STATE_CONNECTED && !isConnected()) {
                    handler.postDelayed(this, NETWORK_RETRY_MS);
                    return;
                }
                synchronized (GcmNetworkManager.this) {
                    if (pending.get(key) != this) return;
                    pending.remove(key);
                }
                GcmTaskService.runTask(context, task);
            }
        };
        pending.put(key, run);
        // Runs at windowStart seconds (negative as 0), not at a time Play services picks within
        // the window.
        handler.postDelayed(run, Math.max(0, task.windowStart) * 1000);
    }

    public synchronized void cancelTask(String tag, Class<? extends GcmTaskService> service) {
        Runnable run = pending.remove(service.getName() + "/" + tag);
        if (run != null) handler.removeCallbacks(run);
    }

    private boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
