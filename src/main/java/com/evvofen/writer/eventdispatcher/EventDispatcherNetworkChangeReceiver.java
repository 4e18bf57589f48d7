/*
 * Tracks which event dispatchers are waiting for the network and wakes them when connectivity
 * returns. Each waiting dispatcher id is a key in the PREF_TAGS preferences. The receiver is
 * switched on when an id is added and off once no ids remain. On Oreo and above it is registered
 * at runtime; below that, the manifest component is toggled through PackageManager. init must run
 * first, because broadcasts are ignored until it has.
 */
package com.evvofen.writer.eventdispatcher;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.evvofen.writer.internal.utils.NetworkUtils;
import com.evvofen.writer.internal.utils.Utils;

import java.util.Set;

public class EventDispatcherNetworkChangeReceiver extends BroadcastReceiver
{
    private static final String TAG = EventDispatcherNetworkChangeReceiver.class.getSimpleName();
    private static final boolean DBG = false;

    /**
     * Holds the app version code under "activeInVersion", which init compares to detect an
     * upgrade.
     */
    private static final String PREF_DATA = "EventDispatcherNetworkChangeReceiver_pref_data";
    /**
     * Holds one key per waiting dispatcher id, written as its decimal string; only the key set is
     * read.
     */
    private static final String PREF_TAGS = "EventDispatcherNetworkChangeReceiver_pref_tags";
    private static boolean isInitiated;
    /**
     * Caches the receiver state and is set only after a toggle succeeds.
     */
    private static boolean isEnabled;
    private static BroadcastReceiver sDynamicConnectionChangeReceiver;

    /**
     * Runs once per process. The first run records the version code. After an upgrade it drops all
     * stored tags and switches off an enabled receiver.
     */
    public static void init(Context context)
    {
        if (isInitiated)
        {
            return;
        }
        isInitiated = true;
        // In a new process the runtime check is always false, since the receiver field starts
        // null; below Oreo the manifest component state is read.
        isEnabled = isEnabled(context);

        Integer version = Utils.getApplicationVersionCode(context);
        // Without a version code the upgrade check is skipped, but isInitiated is already set, so
        // broadcasts are still handled.
        if (version == null)
        {
            return;
        }

        SharedPreferences prefs = getSharedPref(context, PREF_DATA);
        int registeredVersion = prefs.getInt("activeInVersion", -1);
        if (registeredVersion == -1)
        {
            getSharedPref(context, PREF_DATA).edit().putInt("activeInVersion", version).commit();
        }
        else if (registeredVersion != version)
        {
            // version updated (somehow), therefore, any registered tags should be dropped and the receiver enabled only if needed
            // it is needed under the assumption that app has been stopped in the middle when the receiver was enabled
            SharedPreferences.Editor editor = getSharedPref(context, PREF_TAGS).edit();
            editor.clear();
            editor.commit();

            getSharedPref(context, PREF_DATA).edit().putInt("activeInVersion", version).commit();

            if (isEnabled)
            {
                enableConnectivityChangeReceiver(context, false);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        onConnectivityChange(context);
    }

    private static void onConnectivityChange(Context context)
    {
        if (!isInitiated)
        {
            return;
        }

        // Connectivity broadcasts also arrive when the network is lost; only an online state
        // triggers dispatching.
        if (!NetworkUtils.isOnline(context))
        {
            return;
        }

        SharedPreferences sharedPreferences = getSharedPref(context, PREF_TAGS);

        Set<String> registeredTags = sharedPreferences.getAll().keySet();
        // A receiver left enabled with no tags to wake is switched off here.
        if (registeredTags.isEmpty())
        {
            // no tag registered.
            enableConnectivityChangeReceiver(context, false);
            return;
        }

        for (String tag : registeredTags)
        {
            // Keys were written with String.valueOf, so parseInt recovers the id, e.g. "1000"
            // gives 1000. Dispatching removes that id's tag through EventDispatcher's
            // unregistering. An id with no live dispatcher in this process is ignored, and its tag
            // stays.
            EventDispatcher.dispatchEventsForId(Integer.parseInt(tag), "onBecomeOnline");
        }
    }

    /**
     * Adds or removes a dispatcher's tag under the class lock and returns whether the receiver
     * state matches the request. A tag is stored only if the receiver is on or can be turned on.
     * For example, with 1000 and 1001 waiting, removing 1000 keeps the receiver on and returns
     * false.
     */
    public static boolean enableConnectivityChangeReceiver(Context context, boolean enable, int dispatcherId)
    {
        synchronized (EventDispatcherNetworkChangeReceiver.class)
        {
            String tag = String.valueOf(dispatcherId);
            if (enable)
            {
                if (isEnabled || enableConnectivityChangeReceiver(context, true))
                {
                    getSharedPref(context, PREF_TAGS).edit().putString(tag, "ON").commit();
                }
            }
            else
            {
                getSharedPref(context, PREF_TAGS).edit().remove(tag).commit();

                if (isEnabled && getSharedPref(context, PREF_TAGS).getAll().isEmpty())
                {
                    enableConnectivityChangeReceiver(context, false);
                }
            }
            return isEnabled == enable;
        }
    }

    /**
     * Only the PackageManager path can report failure; runtime registration always returns true.
     */
    private static boolean enableConnectivityChangeReceiver(Context context, boolean enable)
    {
        if (Utils.isAndroidOreoAndAbove())
        {
            return enableConnectivityChangeReceiverDynamically(context, enable);
        }
        else
        {
            return enableConnectivityChangeReceiverStatically(context, enable);
        }
    }

    private static boolean enableConnectivityChangeReceiverDynamically(Context context, boolean enable)
    {
        // If a receiver is already registered, enabling registers nothing and only sets isEnabled.
        if (enable && sDynamicConnectionChangeReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            sDynamicConnectionChangeReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    onConnectivityChange(context);
                }
            };

            context.registerReceiver(sDynamicConnectionChangeReceiver, intentFilter);
        }
        else if (!enable)
        {
            if (sDynamicConnectionChangeReceiver != null)
            {
                try
                {
                    context.unregisterReceiver(sDynamicConnectionChangeReceiver);
                }
                catch (IllegalArgumentException ignored)
                {
                    // This exception is for safety only. We might unregister the receiver twice if we killed the app when it was dispatching events.
                    // The next time we'll try to unregister the receiver - we'll get this exception (if receiver already unregistered)
                }
                // Cleared even when unregistering threw, so a later enable registers a fresh
                // receiver.
                sDynamicConnectionChangeReceiver = null;
            }
        }

        isEnabled = enable;
        return true;
    }

    private static boolean enableConnectivityChangeReceiverStatically(Context context, boolean enable)
    {
        try
        {
            int state = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

            ComponentName componentName = new ComponentName(context, EventDispatcherNetworkChangeReceiver.class);
            PackageManager packageManager = context.getPackageManager();
            packageManager.setComponentEnabledSetting(componentName, state, PackageManager.DONT_KILL_APP);
            // A failed toggle skips this line and returns false, leaving the cached state and
            // keeping the tag from being stored.
            isEnabled = enable;
            return true;
        }
        catch (Throwable t)
        {
            // we actually want the app to still works in extreme cases - like receiver not enabling/disabling.
            return false;
        }
    }

    private static boolean isEnabled(Context context)
    {
        if (Utils.isAndroidOreoAndAbove())
        {
            return isEnabledDynamically(context);
        }
        else
        {
            return isEnabledStatically(context);
        }
    }

    private static boolean isEnabledStatically(Context context)
    {
        try
        {
            ComponentName componentName = new ComponentName(context, EventDispatcherNetworkChangeReceiver.class);
            PackageManager packageManager = context.getPackageManager();
            // COMPONENT_ENABLED_STATE_DEFAULT, meaning the manifest default, counts as disabled
            // here.
            int state = packageManager.getComponentEnabledSetting(componentName);
            return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        }
        catch (Throwable t)
        {
            // nothing
        }

        return false;
    }

    private static boolean isEnabledDynamically(Context context)
    {
        return sDynamicConnectionChangeReceiver != null;
    }

    private static SharedPreferences getSharedPref(Context context, String prefName)
    {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }
}
