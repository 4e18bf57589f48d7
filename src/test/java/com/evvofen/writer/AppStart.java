/*
 * Runs the app under Robolectric from a single test method. It builds a launch intent from system
 * properties, starts it through Host.launch and lets the app run. It then clicks the named views
 * one by one, prints the texts of the shown activity and of any dialog still showing, and writes a
 * screenshot. Every click and the final output come after the wait set by start.wait, so they see
 * the screen as it stands then.
 */
package com.evvofen.writer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.evvofen.writer.app.activities.StartActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The start command (see README): starts the app under Robolectric the way Android would, prints the
 * visible texts of the screen and saves a screenshot. System properties choose another entry point:
 * start.component (class name), start.action, start.data, start.type, start.extras (k=v;k:int=1;k:bool=true),
 * start.click (view ids to click in turn, e.g. btnCorrect), start.png (screenshot file).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends HostedApp {
    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String component = System.getProperty("start.component", StartActivity.class.getName());
        intent.setClassName(RuntimeEnvironment.getApplication(), component);
        // A custom action replaces the launcher action and drops the launcher category, so the
        // intent no longer reads as a home-screen start.
        if (System.getProperty("start.action") != null) {
            intent.setAction(System.getProperty("start.action"));
            intent.removeCategory(Intent.CATEGORY_LAUNCHER);
        }
        String data = System.getProperty("start.data"), type = System.getProperty("start.type");
        // setDataAndType sets both at once, so giving only start.type leaves the data null and
        // giving only start.data leaves the type null.
        if (data != null || type != null) intent.setDataAndType(data == null ? null : Uri.parse(data), type);
        // Each entry splits at its first '=', so a value may itself hold '='; e.g.
        // n:int=3;on:bool=true;s=a=b puts n as 3, on as true and s as a=b. Entries without '=' or
        // with an empty key are skipped, including the single empty entry of an unset property.
        for (String kv : System.getProperty("start.extras", "").split(";")) {
            int eq = kv.indexOf('=');
            if (eq <= 0) continue;
            String key = kv.substring(0, eq), value = kv.substring(eq + 1);
            if (key.endsWith(":int")) intent.putExtra(key.substring(0, key.length() - 4), Integer.parseInt(value));
            else if (key.endsWith(":bool")) intent.putExtra(key.substring(0, key.length() - 5), Boolean.parseBoolean(value));
            else intent.putExtra(key, value);
        }
        // Boolean.getBoolean is true only when the start.play system property is set to true.
        if (Boolean.getBoolean("start.play")) Host.playBilling();
        Activity shown = Host.launch(intent);
        // start.wait is in milliseconds, default 2000; idle(2000) runs 20 rounds of a 50 ms sleep
        // plus 50 ms of main-looper time.
        EditorTest.idle(Integer.getInteger("start.wait", 2000)); // what the screen loads from the server
        for (String id : System.getProperty("start.click", "").split(",")) {
            if (id.isEmpty()) continue;
            // Ids are looked up by name in the shown activity's package and searched in that
            // activity only; each click gets the same wait before the next one.
            shown.findViewById(shown.getResources().getIdentifier(id, "id", shown.getPackageName())).performClick();
            EditorTest.idle(Integer.getInteger("start.wait", 2000));
        }
        System.out.println("=== " + shown.getClass().getName() + " shows:");
        for (String text : Host.texts(shown)) System.out.println("  " + text);
        // Only the newest dialog is read, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            List<String> texts = new ArrayList<>();
            Host.collect(dialog.getWindow().getDecorView(), texts);
            System.out.println("=== its dialog shows:");
            for (String text : texts) System.out.println("  " + text);
        }
        String png = System.getProperty("start.png", "target/screen.png");
        Host.screenshot(shown, png);
        System.out.println("=== screenshot: " + png);
    }
}
