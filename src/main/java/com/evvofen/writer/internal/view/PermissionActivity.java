/*
 * Runs one runtime-permission request in a titleless activity and reports the result to a
 * callback. Callers set the static iPermission and permissionResultListener before starting it;
 * onResume requests once, and the activity finishes on its next resume, on stop, or at once if the
 * permission is already granted. The result is broadcast and passed to the listener, which is
 * cleared after one call, and onDestroy clears iPermission. A per-permission preference flag is
 * checked before requesting whenever no rationale is due.
 */
package com.evvofen.writer.internal.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.evvofen.writer.internal.controller.BroadcastUtils;

public class PermissionActivity extends Activity {
    /**
     * Static, so it must be set before the activity starts; cleared in onDestroy.
     */
    public static String iPermission;
    private boolean permissionGranted = false;
    /**
     * Guards against asking twice: the resume after the system dialog closes sees true and
     * finishes.
     */
    private boolean permissionRequested = false;
    private static final int MY_PERMISSIONS_REQUEST_GENERAL = 101;
    /**
     * Static and cleared after one call, so each request reports at most once; it is not called
     * when the request is skipped.
     */
    public static PermissionResult permissionResultListener;

    private static final String TAG = "PermissionActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "PermissionActivity onResume");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "PermissionActivity onResume");
        super.onResume();

        if (iPermission == null || permissionRequested) {
            Log.d(TAG, "PermissionActivity already called - finishing");
            this.finish();
            return;
        }

        permissionRequested = true;

        getPermission(iPermission, MY_PERMISSIONS_REQUEST_GENERAL);
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "PermissionActivity onStop");
        super.onStop();
        // Finishing on stop ends the request whenever the activity leaves the screen.
        this.finish();
    }
    @Override
    protected void onDestroy() {
        Log.d(TAG, "PermissionActivity onDestroy");
        super.onDestroy();
        iPermission = null;
    }

    private void getPermission(String permission, int requestCode) {
        if (permission == null) {
            return;
        }

        // If the permission is already granted, no request is made and the listener is told at once.
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "checkSelfPermission: -> false -> " + permission);
            if (shouldShowRequestPermissionRationale(permission)) {
                Log.d(TAG, "shouldShowRequestPermissionRationale: -> true -> " + permission);
            } else {
                Log.d(TAG, "shouldShowRequestPermissionRationale: -> false -> " + permission);

                if (!isFirstTimeRequestForPermission(permission)) {
                    //we already asked once for this permission and it was denied
                    return;
                }
            }
            // Records the permission as requested before showing the system dialog.
            setFirstTimeRequestForPermission(permission, true);

            // The answer arrives in onRequestPermissionsResult under this request code.
            requestPermissions(new String[]{permission}, requestCode);

        } else {
            Log.d(TAG, "checkSelfPermission: -> true -> " + permission);
            permissionGranted = true;
            if (permissionResultListener != null) {
                permissionResultListener.gotPermissionResult(permissionGranted);
                permissionResultListener = null;
            }
            this.finish();
            return;
        }
    }

    private void openAppSettings() {
        try {
            //Open the specific App Info page:
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Opens the app details page for this fixed package name; if no activity handles that,
            // the catch opens the list of all apps.
            intent.setData(Uri.parse("package:com.evvofen.android.keyboard"));
            startActivity(intent);

        } catch (ActivityNotFoundException e) {
            //Open the generic Apps page:
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            startActivity(intent);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case MY_PERMISSIONS_REQUEST_GENERAL: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "General permission GRANTED");
                    permissionGranted = true;
                } else {
                    Log.e(TAG, "General permission DENIED");
                    permissionGranted = false;
                }
                // The broadcast goes out for both grant and denial, before the listener is told.
                BroadcastUtils.sendOnPermissionChanged(getApplicationContext());

                if (permissionResultListener != null) {
                    permissionResultListener.gotPermissionResult(permissionGranted);
                    // Cleared so a later result does not reach a stale listener.
                    permissionResultListener = null;
                }

            }
            break;
        }

    }

    private boolean isFirstTimeRequestForPermission(String permission) {
        // Defaults to true, so a permission never recorded counts as a first request.
        return getSharedPref().getBoolean("firstTimeRequest-" + permission, true);
    }

    private SharedPreferences getSharedPref() {
        return getSharedPreferences("permissions-pref", Context.MODE_PRIVATE);
    }

    public void setFirstTimeRequestForPermission(String permission, boolean bool) {
        SharedPreferences sp = getSharedPref();
        // apply() writes the preference asynchronously.
        sp.edit().putBoolean("firstTimeRequest-" + permission, bool).apply();
    }
}
