/*
 * Keeps one process-wide InterestManager that holds a combined interest list, a notification
 * counter, and the user id and locations used to build interest web-service request objects. The
 * user and location values live in static fields that start from built-in defaults. Setters take
 * explicit values, and a null argument instead reloads all three from the default shared
 * preferences through readPref. getInterestWSObject refreshes those values from preferences before
 * it stamps a request with the current local time. Count changes go to a single registered
 * listener; the list-updated listener is stored but not called from this class.
 */
package com.evvofen.writer.internal.panel.interests;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evvofen.writer.internal.R;
import com.evvofen.writer.internal.controller.AdvertisingID;
import com.evvofen.writer.internal.controller.AppController;
import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.internal.lib.ws.response.InterestWSObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * A manager for recommended interests
 */
public class InterestManager {

    public static final String TAG = InterestManager.class.getSimpleName();
    private static boolean DBG = false;

    public static final String CATEGORY_TRAVEL = "TRAVEL";
    public static final String CATEGORY_SHOPPING = "SHOPPING";

    /**
     * Static, so these values are shared by every caller and persist until a setter or
     * setValuesFromPref overwrites them.
     */
    private static String iCurrentHomeLocation = "Tel Aviv, Israel";
    private static String iCurrentLocation = "Tel Aviv, Israel";
    private static String iCurrentUser = "aid";

    private OnNotificationsCountChangeListener iOnNotificationsCountChangeListener;
    private OnIntersestsListUpdatedListener iOnIntersestsListUpdatedListener;
    /**
     * The getters hand out this one list object, and loadInterestsFromLists refills it in place,
     * so references returned earlier keep seeing the current contents.
     */
    private IntersetList iIntersetList = new IntersetList("Combined");
    private int iNotificationsCount = 0;
    private static InterestManager instance;

    /**
     * Creates the instance lazily on the first call and returns that same object afterwards.
     */
    public static InterestManager getInstance() {
        if (instance == null) {
            instance = new InterestManager();
        }

        return instance;
    }

    private Context getContext() {
        return AppController.getInstance().getApplicationContext();
    }

    private void IntersestManager() {
    }

    /**
     * Clears first, then copies, so the result holds only aLists' items in their order. If
     * iIntersetList itself is passed in, the clear empties the source before the loop, and the
     * list ends up empty.
     */
    private void loadInterestsFromLists(IntersetList aLists) {
        iIntersetList.intersetObjectList.clear();
        for (IntersetObject lObj : aLists.intersetObjectList) {
            iIntersetList.addInterestObject(lObj);
        }
    }

    /**
     * Returns the live backing list, not a copy, so any change a caller makes alters the manager's
     * state.
     */
    public List<IntersetObject> getCurrentUserInterestsList() {
        return iIntersetList.intersetObjectList;
    }

    public IntersetList getCurrentUserInterests() {
        return iIntersetList;
    }

    public void reloadCurrentUserInterestsFromServer() {
        if (DBG) {
            Log.d(TAG, "getCurrentUserInterestsList");
        }
    }

    public void queryInterest(String aQuery, Context aCtx) {
        if (DBG) {
            Log.d(TAG, "queryInterest: " + aQuery + "|");
        }
    }

    public void onInterestObjectRemoved(IntersetObject aObj) {

    }

    public void setOnNotificationsCountChangeListener(OnNotificationsCountChangeListener aListener) {
        iOnNotificationsCountChangeListener = aListener;
    }

    public void setOnIntersestsListUpdatedListener(OnIntersestsListUpdatedListener aListener) {
        iOnIntersestsListUpdatedListener = aListener;
    }

    /**
     * Re-reads user and locations from preferences on every call, so preference edits show up in
     * the next request. The timestamp uses local time to whole seconds with no zone suffix, and
     * the last-interest slot is always null.
     */
    private InterestWSObject getInterestWSObject(String instertText) {
        setValuesFromPref();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String timestamp = sdf.format(new Date());

        String userId = iCurrentUser;
        String apiVersion = Pref.getPref().getCurrentApp();
        String location = iCurrentLocation;
        String locationHome = iCurrentHomeLocation;
        String lastinterest = null;

        Log.i(TAG, "VALUES ARE -- userId: " + userId + ", homeLocation: " + locationHome + ", currLocation: " + location);

        InterestWSObject interestWSObject = new InterestWSObject(instertText, timestamp, lastinterest, userId, apiVersion, location, locationHome);

        return interestWSObject;
    }

    private void addNotifications(Context aCtx) {
        if (DBG) {
            Log.d(TAG, "addNotifications");
        }

        // The listener here always receives (0, 1), whatever the counter held before the
        // increment.
        iNotificationsCount++;

        if (iOnNotificationsCountChangeListener != null) {
            Log.i(TAG, "OnNotificationsCountChangeListener ok");
            iOnNotificationsCountChangeListener.OnNotificationsCountChanged(0, 1);
        } else {
            Log.i(TAG, "OnNotificationsCountChangeListener is null !!!");
        }
    }

    /**
     * The old count is saved before the reset so the listener gets (previous, 0), for example (3,
     * 0) after three additions. The callback still fires when the count was already 0.
     */
    public void clearNotifications() {
        int lCount = iNotificationsCount;
        iNotificationsCount = 0;
        if (iOnNotificationsCountChangeListener != null) {
            iOnNotificationsCountChangeListener.OnNotificationsCountChanged(lCount, iNotificationsCount);
        }
    }

    /**
     * A null user re-reads all three values from preferences, which also overwrites both
     * locations, before the reload call.
     */
    public void setCurrentUser(String aCurrUser) {
        if (aCurrUser != null) {
            iCurrentUser = aCurrUser;
        } else {
            setValuesFromPref();
        }
        reloadCurrentUserInterestsFromServer();
    }

    /**
     * Null does not clear the location; it re-reads the user and both locations from preferences.
     */
    public void setCurrentLocation(String aCurrLoc) {
        if (aCurrLoc != null) {
            iCurrentLocation = aCurrLoc;
        } else {
            setValuesFromPref();
        }
    }

    /**
     * As with the current location, null re-reads all three values from preferences, not just the
     * home location.
     */
    public void setCurrentHomeLocation(String aCurrHomeLoc) {
        if (aCurrHomeLoc != null) {
            iCurrentHomeLocation = aCurrHomeLoc;
        } else {
            setValuesFromPref();
        }
    }

    /**
     * The preference value "this device" maps the user to the advertising id, or to the stored
     * UUID when that id is empty. Any other value is used as is. getAdId is expected to return a
     * non-null string here.
     */
    private void setValuesFromPref() {

        String user = readPref("pref_interests_user_id", "pref_custom_id_editor", R.string.interests_user_ids_default_value);
        String androidId = AdvertisingID.getInstance().getAdId();
        if (androidId.isEmpty()) {
            androidId = Pref.getPref().getUUID();
        }
        iCurrentUser = user.equals("this device") ? androidId : user;

        iCurrentHomeLocation = readPref("pref_interests_home_location", "pref_custom_home_location_editor", R.string.interests_home_location_default_value);

        iCurrentLocation = readPref("pref_interests_current_location", "pref_custom_current_location_editor", R.string.interests_location_default_value);
    }

    /**
     * Reads prefKey with the resource string as its default. If the value contains "custom" in any
     * letter case, such as "Custom", it returns the free-text value stored under customPrefKey
     * instead, again defaulting to the resource string.
     */
    private String readPref(String prefKey, String customPrefKey, int defaultValue) {
        Context ctx = AppController.getInstance().getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        String defaultVal = ctx.getResources().getString(defaultValue);
        String value = pref.getString(prefKey, defaultVal);
        if (value.toLowerCase().contains("custom")) {
            value = pref.getString(customPrefKey, defaultVal);
        }
        return value;
    }

    // =============================================================================================

    public interface OnNotificationsCountChangeListener {
        /**
         * Receives the count before and after the change.
         */
        void OnNotificationsCountChanged(int aPrevCount, int aCount);
    }

    public interface OnIntersestsListUpdatedListener {
        void OnIntersestsListUpdated();
    }
}
