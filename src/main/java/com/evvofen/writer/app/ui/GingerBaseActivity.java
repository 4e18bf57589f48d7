/*
 * Base activity that, on each creation, sets up GingerAnalytics, BI and Pref, and enables
 * edge-to-edge drawing on newer platforms. It records once per process whether the app was started
 * from the launcher. It resolves the settings object shared by all activities: an explicitly set
 * instance first, then AppController's, then a default built in the first onCreate. Other code can
 * register window-focus listeners, which are called in registration order on every focus change.
 */
package com.evvofen.writer.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.evvofen.writer.R;
import com.evvofen.writer.analytics.GingerAnalytics;
import com.evvofen.writer.bi.BI;
import com.evvofen.writer.internal.controller.AppController;
import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.internal.settings.GingerSettings;
import com.evvofen.writer.internal.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class GingerBaseActivity extends AppCompatActivity {
    private static final String TAG = "GingerBaseActivity";

    /**
     * Static and set only from the first created activity's intent, so later activities in the
     * process report that first answer.
     */
    private static Boolean     sFromLauncher;
    protected      BI          iBI;
    protected      GingerAnalytics iGA;
    private static GingerSettings  iSettings;
    private static GingerSettings  iDefaultSettings;
    /**
     * Created on the first add and reset to null when the last listener is removed, so null means
     * none are registered.
     */
    private        ArrayList<OnWindowFocusChangedListener>                                                                                                  iFocusChangeListeners;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs first so iGA, iBI and Pref are ready for subclasses that continue their onCreate
        // after super.
        initGingerComponents();
        enableEdgeToEdge();
        if (null == sFromLauncher) {
            sFromLauncher = checkIsLaunchedFromLauncher(getIntent());
        }

        if (iDefaultSettings == null) {
            iDefaultSettings = new GingerSettings();
            iDefaultSettings.setApiKey(Utils.isKindleDevice()
                                       ? "KindleStandalone"
                                       : "AndroidApp");
        }
    }

    protected boolean isLaunchedFromLauncher() {
        // Reads false when no activity has run onCreate yet.
        return sFromLauncher != null ? sFromLauncher : false;
    }

    private void enableEdgeToEdge(){
        // Only on API 35 and later does the window take the title colour as background and the
        // decor view draw behind the system bars.
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.VANILLA_ICE_CREAM) {

            Window window = getWindow();
            int      mColor = ContextCompat.getColor(this, R.color.settings_title_color);
            getWindow().setBackgroundDrawable(new ColorDrawable(mColor));

        // Extend edge to edge
            final View decorView = window.getDecorView();
            WindowCompat.setDecorFitsSystemWindows(window, false);

        // Apply insets
            ViewCompat.setOnApplyWindowInsetsListener(decorView, (v, windowInsets) -> {
                Insets statusBars = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
                Insets bottomBars = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
                Insets imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
                if (imeInsets.bottom > 0) {
                    // Use IME bottom inset
                    v.setPadding(0, statusBars.top, 0, imeInsets.bottom);
                }
                else
                    v.setPadding(0, statusBars.top, 0, bottomBars.bottom);

                    return windowInsets;
                });
            }
        }

    /**
     * Returns null if none of the three sources is set yet, for example before any activity has
     * run onCreate.
     */
    public static GingerSettings getGingerSettings() {
        if (iSettings != null) {
            return iSettings;
        }
        if (AppController.isInstanceCreated())
            return AppController.getInstance().getGingerSettings();
        return iDefaultSettings;
    }

    /**
     * Stored statically, so it applies to every activity and takes precedence in
     * getGingerSettings. Passing null restores the other sources.
     */
    public void setGingerSettings(GingerSettings pGingerSettings) {
        iSettings = pGingerSettings;
    }

    public GingerAnalytics getGA() {
        return iGA;
    }

    public BI getBI() {
        return iBI;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public interface OnWindowFocusChangedListener {
        void onWindowFocusChanged(boolean hasFocus, Activity activity);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initGingerComponents() {
        // Standard Analytic init
        iGA = GingerAnalytics.init(this);
        iBI = BI.getInstance(this);

        Pref.init(this);
    }

    /**
     * Values are "true" or "false" from Pref, which initGingerComponents must already have
     * initialised.
     */
    public static HashMap<String, String> createLaunchParams() {
        final HashMap<String, String> params = new HashMap<>();
        params.put("IsFirstLaunch", String.valueOf(Pref.getPref().isFirstRun()));
        params.put("IsFirstLaunchAfterUpgrade", String.valueOf(Pref.getPref().isAfterUpgrade()));
        return params;
    }

    /**
     * Here first launch means the presence state equals AppFirstLaunch, and the keys differ in
     * case from createLaunchParams.
     */
    protected HashMap<String, String> createLaunchParamsForInstallationWizard() {
        final HashMap<String, String> params = new HashMap<>();
        params.put("Isfirstlaunch", String.valueOf(Pref.PresenceMainState.AppFirstLaunch == Pref.getPref().getPresenceMainState()));
        params.put("IsfirstlaunchAfterUpgrade", String.valueOf(Pref.getPref().isAfterUpgrade()));

        return params;
    }

    /**
     * A true fromLauncher extra wins. Otherwise the intent must be ACTION_MAIN in the launcher
     * category and carry FLAG_ACTIVITY_RESET_TASK_IF_NEEDED. A null intent or action gives false.
     */
    private boolean checkIsLaunchedFromLauncher(Intent aIntent) {
        if (aIntent != null && aIntent.getBooleanExtra("fromLauncher", false)) {
            return true;
        }
        if (aIntent != null && aIntent.getAction() != null) {
            return aIntent.getAction().equals(Intent.ACTION_MAIN) &&
                   aIntent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                   (aIntent.getFlags() & Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) == Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
        }
        return false;
    }

    /**
     * A listener already in the list is not added again, so it is called at most once per focus
     * change.
     */
    public synchronized void addOnWindowFocusChangedListener(OnWindowFocusChangedListener aListener) {
        if (iFocusChangeListeners == null) {
            iFocusChangeListeners = new ArrayList<>();
        }
        if (iFocusChangeListeners.contains(aListener)) {
            return;
        }
        iFocusChangeListeners.add(aListener);
    }

    public synchronized void removeOnWindowFocusChangedListener(OnWindowFocusChangedListener aListener) {
        if (iFocusChangeListeners == null) {
            return;
        }
        iFocusChangeListeners.remove(aListener);
        if (iFocusChangeListeners.isEmpty()) {
            iFocusChangeListeners = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        synchronized (this) {
            if (iFocusChangeListeners == null) {
                return;
            }

            // Iterates over a copy, so a listener may add or remove listeners from its callback
            // without a ConcurrentModificationException. The lock is the same one that the add and
            // remove methods take.
            for (OnWindowFocusChangedListener listener : new ArrayList<>(iFocusChangeListeners)) {
                listener.onWindowFocusChanged(hasFocus, this);
            }
        }
    }
}
