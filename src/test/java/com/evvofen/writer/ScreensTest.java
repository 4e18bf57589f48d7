/*
 * Opens screens that only an intent reaches and checks that each shows, or acts on, what its
 * extras name; an intent without the required extras makes the screen finish at once. It covers
 * the interests pager, the web dialog, the search box that hands off a web-search intent, the
 * search SDK container and the permission request run through PermissionActivity. The widget test
 * installs one app-widget provider and follows WidgetConfigureActivityJB through
 * GingerWidgetPickerActivity back to a saved widget id; it also checks that
 * WidgetConfigureActivity asks the system picker instead.
 */
package com.evvofen.writer;

import static com.evvofen.writer.DeepLinkTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.evvofen.writer.app.activities.GingerWidgetPickerActivity;
import com.evvofen.writer.app.activities.InterestsWebViewActivity;
import com.evvofen.writer.app.activities.WidgetConfigureActivity;
import com.evvofen.writer.app.activities.WidgetConfigureActivityJB;
import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.internal.utils.Utils;
import com.evvofen.writer.internal.view.PermissionActivity;
import com.evvofen.writer.internal.view.WebDialogActivity;
import com.evvofen.writer.internal.view.ab.GingerABSearchActivity;
import com.evvofen.writer.internal.view.ab.YahooSearchActivityContainer;
import com.yahoo.mobile.client.share.search.ui.activity.SearchToLinkActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

/** The screens that only an intent opens: each shows what its intent names. */
public class ScreensTest extends HostedApp {
    private final Application app = RuntimeEnvironment.getApplication();

    private Activity open(Class<? extends Activity> cls, Intent intent) {
        // setClass replaces any component on the intent, so one helper serves both empty and
        // filled intents. setup runs the activity up to resumed.
        return Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup().get();
    }

    @Test
    public void intentOnlyScreensShowWhatTheirIntentNames() throws Exception {
        Activity tabs = open(InterestsWebViewActivity.class, new Intent()
                .putExtra("interests-url-list", new String[] {"https://www.writer.example/a", "https://www.writer.example/b"})
                .putExtra("interests-title-list", new String[] {"Hotels", "Flights"})
                .putExtra("interests-selected-url", "https://www.writer.example/b"));
        ViewPager pager = tabs.findViewById(R.id.pager);
        // The selected URL matches the second entry of the list, so the pager opens on index 1
        // with the matching title.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Flights", pager.getAdapter().getPageTitle(1));
        assertTrue(open(InterestsWebViewActivity.class, new Intent()).isFinishing()); // nothing to show

        Activity web = open(WebDialogActivity.class, new Intent().putExtra("url", "https://www.writer.example/news").putExtra("window-height", 600));
        assertEquals("https://www.writer.example/news", shadowOf((WebView) web.findViewById(R.id.webViewGinger)).getLastLoadedUrl());
        // The window-height extra becomes the window's layout height.
        assertEquals(600, web.getWindow().getAttributes().height);
        web.findViewById(R.id.btnOk).performClick();
        assertTrue(web.isFinishing());
        // A web dialog without a URL finishes immediately.
        assertTrue(open(WebDialogActivity.class, new Intent()).isFinishing());

        Activity search = open(GingerABSearchActivity.class, new Intent());
        EditText box = search.findViewById(R.id.actionBarSearchTextView);
        box.setText("weather today");
        // Firing the IME search action submits the box the way the keyboard's search key would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent web2 = started(search);
        assertEquals(Intent.ACTION_WEB_SEARCH, web2.getAction());
        assertEquals("weather today", web2.getStringExtra(SearchManager.QUERY));
        // The screen only hands the query to a web search and closes itself.
        assertTrue(search.isFinishing());

        Activity yahoo = open(YahooSearchActivityContainer.class, new Intent());
        Intent link = started(yahoo);
        assertEquals(SearchToLinkActivity.class.getName(), link.getComponent().getClassName());
        shadowOf(yahoo).receiveResult(link, Activity.RESULT_CANCELED, null); // the search SDK isn't here
        assertTrue(yahoo.isFinishing());

        AtomicBoolean granted = new AtomicBoolean();
        // askForPermission starts PermissionActivity from the application context and later
        // reports the grant through the callback.
        Utils.askForPermission(app, Manifest.permission.READ_CONTACTS, null, granted::set);
        // The activity is built from the intent the application started, so it gets the requested
        // permission from its extras.
        Activity ask = Robolectric.buildActivity(PermissionActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(ask).getLastRequestedPermission().requestedPermissions[0]);
        // Passing back the request code the activity itself used lets it match the result and pass
        // the grant on to the callback.
        ask.onRequestPermissionsResult(shadowOf(ask).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.READ_CONTACTS}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(granted.get());
    }

    @Test
    public void widgetPickerBindsThePickedWidget() throws Exception {
        // One installed provider, with binding allowed, makes the picker list exactly one widget
        // and bind it without a system prompt.
        AppWidgetProviderInfo clock = new AppWidgetProviderInfo();
        clock.provider = new ComponentName("com.example.clock", "com.example.clock.ClockWidget");
        clock.label = "Clock";
        shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvider(clock);
        shadowOf(AppWidgetManager.getInstance(app)).setAllowedToBindAppWidgets(true);

        Activity configure = open(WidgetConfigureActivityJB.class, new Intent());
        Intent pick = started(configure);
        // Resolving the pick intent proves the manifest routes it to the app's own picker.
        assertEquals(GingerWidgetPickerActivity.class.getName(),
                app.getPackageManager().resolveActivity(pick, 0).activityInfo.name);
        Activity picker = open(GingerWidgetPickerActivity.class, new Intent(pick));
        GridView grid = picker.findViewById(R.id.widget_list);
        // The first cell comes straight from the adapter and is clicked as if tapped, which binds
        // that provider and returns RESULT_OK.
        android.view.View first = grid.getAdapter().getView(0, null, grid);
        assertEquals("Clock", ((TextView) first.findViewById(R.id.widget_text)).getText().toString());
        grid.performItemClick(first, 0, 0);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // The picker's result is handed to the configure screen, which saves exactly one widget id
        // and closes.
        shadowOf(configure).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(1, Pref.getPref().getWidgetId(app).size());
        assertTrue(configure.isFinishing());

        // the other variant asks the system picker for a widget on a freshly allocated id
        Intent system = started(open(WidgetConfigureActivity.class, new Intent()));
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, system.getAction());
        // The id extra shows that an id was allocated before the system picker was asked.
        assertTrue(system.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID));
    }
}
