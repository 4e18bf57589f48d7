/*
 * Plays Android's side around the app under Robolectric. up and playBilling register binders with
 * ShadowApplication, so the app's bindService calls get a working service. HostedApp calls up
 * before every test. launch builds an activity, then each activity it starts in turn, and records
 * every controller in controllers, so tests can pause and resume screens. texts and screenshot
 * read an activity's view tree, as a list of strings or as a PNG.
 */
package com.evvofen.writer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.evvofen.writer.internal.wp.WPService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The host's part under Robolectric: the stand-in server, service binding, starting activities as Android would. */
public final class Host {
    private Host() {}

    /** Connects the app's own services to their bind intents (the stand-in server is up before the app starts). */
    public static void up() {
        Application app = RuntimeEnvironment.getApplication();
        // The action and package here must match the intent the app binds with, because the shadow
        // hands the binder only to an intent that matches this one.
        Intent bind = new Intent("com.evvofen.android.keyboard.wp_service.ACTION_BIND").setPackage(app.getPackageName());
        // create() runs the service's onCreate before onBind is asked for its binder.
        WPService service = Robolectric.buildService(WPService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, WPService.class), service.onBind(bind));
    }

    /** Puts Google Play's billing service (the stand-in) on the device, where the billing library finds and binds it. */
    public static void playBilling() {
        Application app = RuntimeEnvironment.getApplication();
        // Three registrations are needed: the service component in the package manager, an intent
        // filter so BIND resolves to it, and the binder for the explicit bind intent.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(play.PlayBilling.SERVICE);
        shadowOf(app.getPackageManager()).addIntentFilterForService(play.PlayBilling.SERVICE, new IntentFilter(play.PlayBilling.BIND));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(play.PlayBilling.BIND).setPackage(play.PlayBilling.SERVICE.getPackageName()).setComponent(play.PlayBilling.SERVICE),
                play.PlayBilling.SERVICE, new play.PlayBilling());
    }

    /** The controller of each activity that launch started, for pausing and resuming it as Android does. */
    static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    /** Starts the activity the intent names, then each activity it starts in turn; returns the last one on screen. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        Activity shown = null;
        // At most five hops, ending once nothing more is started. For example, if StartActivity
        // finishes and starts MainActivity, the first pass shows StartActivity, the second
        // replaces it with MainActivity, and the third has a null intent and stops.
        for (int i = 0; intent != null && i < 5; i++) {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            ShadowLooper.idleMainLooper();
            Activity a = c.get();
            controllers.put(a, c);
            // A finishing activity is returned only when nothing else has been shown yet.
            if (!a.isFinishing() || shown == null) shown = a;
            intent = shadowOf(a).getNextStartedActivity();
            // An intent without a component, such as an implicit one, cannot be built by class
            // name, so the chain stops there.
            if (intent != null && intent.getComponent() == null) break;
        }
        return shown;
    }

    /** The visible texts of the activity's view tree, in order. */
    public static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    static void collect(View v, List<String> out) {
        // Views that are not visible are skipped together with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped. Children are visited depth-first, so texts come out in tree
        // order.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity a, String file) throws IOException {
        View root = a.getWindow().getDecorView();
        // EXACTLY specs force a 1080 by 1920 layout whatever the window's real size is, and layout
        // has to run before draw.
        int w = 1080, h = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
