// Stand-in for Firebase Crashlytics: no crash service is here, so nothing is uploaded; log lines go to the Android log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static FirebaseCrashlytics instance;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        // Nothing is collected either way: the crash service is not available.
    }

    /**
     * Crashlytics attaches this id to crash reports; here it is only logged.
     */
    public void setUserId(String userId) {
        Log.d(TAG, "user id " + userId);
    }

    public void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
