/*
 * Tests WebDialogService the way the keyboard would call it. The test wraps the service's binder
 * with IWebDialogService.Stub.asInterface and calls openDialog with a window token from a plain
 * activity. It checks the dialog's title and the URL its WebView loaded. It then calls closeDialog
 * twice: the first call closes the dialog and returns true, the second finds nothing open and
 * returns false.
 */
package com.evvofen.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.evvofen.writer.webdialog.IWebDialogService;
import com.evvofen.writer.webdialog.WebDialogService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** What the companion keyboard drives in this app: the mini browser that it binds over AIDL. */
public class KeyboardHostTest extends HostedApp {

    @Test
    public void miniBrowserServiceShowsThePageTheKeyboardAsksFor() throws Exception {
        Activity keyboardWindow = Robolectric.buildActivity(Activity.class).setup().get();
        // The explicit intent names the service's class inside the app's own package.
        Intent bind = new Intent().setClassName("com.evvofen.writer", WebDialogService.class.getName());
        IWebDialogService browser = IWebDialogService.Stub.asInterface(
                Robolectric.buildService(WebDialogService.class, bind).create().get().onBind(bind));

        // The window token of keyboardWindow's decor view is passed to openDialog.
        browser.openDialog("https://www.writer.example/offers", "Offers", keyboardWindow.getWindow().getDecorView().getWindowToken());
        // Runs work waiting on the main looper before the dialog is inspected.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Offers", ((TextView) dialog.findViewById(R.id.lblTitle)).getText().toString());
        // The page is the first child of webviewContainer.
        WebView page = (WebView) ((ViewGroup) dialog.findViewById(R.id.webviewContainer)).getChildAt(0);
        assertEquals("https://www.writer.example/offers", shadowOf(page).getLastLoadedUrl());

        assertTrue(browser.closeDialog());
        assertFalse(dialog.isShowing());
        assertFalse(browser.closeDialog()); // nothing left to close
    }
}
