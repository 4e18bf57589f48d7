/*
 * Opens the app's web and outward screens and checks what each loads or starts. Some screens are
 * reached from drawer rows through NavigationTest's helpers, some through MainActivity commands,
 * and some through a direct launch with extras. Robolectric's WebView loads nothing, so the tests
 * read the last URL requested from its shadow. When a page's own callback matters, the test calls
 * the WebViewClient by hand. Outward actions such as email and share are checked from the intent
 * that the screen starts.
 */
package com.evvofen.writer;

import static com.evvofen.writer.NavigationTest.click;
import static com.evvofen.writer.NavigationTest.main;
import static com.evvofen.writer.NavigationTest.next;
import static com.evvofen.writer.NavigationTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.evvofen.writer.app.activities.MainActivity;
import com.evvofen.writer.app.activities.NotificationHandlerActivity;
import com.evvofen.writer.app.activities.PersonalDictionaryActivity;
import com.evvofen.writer.app.activities.SpellingBookActivity;
import com.evvofen.writer.app.activities.WebViewActivity;
import com.evvofen.writer.internal.controller.Pref;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Web pages and outward actions: phrase of the day, feedback, spread the word, personal dictionary, spelling book, any page. */
public class WebPagesTest extends HostedApp {

    static WebView web(Activity a) {
        // Every web page screen tested here uses the same R.id.webView id.
        return a.findViewById(R.id.webView);
    }

    static Activity open(Class<? extends Activity> cls, String... extras) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        // Extras are given as key and value pairs. For example, ("url", u, "title", t) puts two
        // extras. An odd count throws when extras[i + 1] is read.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return Host.launch(intent);
    }

    @Test
    public void phraseOfTheDayOpensFromTheDrawer() throws Exception {
        Activity main = click(main(-1).get(), R.id.drawer_menuItem_phraseOfTheDay);
        assertEquals("Phrase of the day", title(main));
        WebView web = web(main);
        String url = "https://www.phrasesite.example/content/phrase-of-the-day/?media=android";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // the list page is recognised: its markup is copied for sharing
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:window.HTMLOUT.processHTML("));
    }

    @Test
    public void feedbackRowStartsAnEmail() throws Exception {
        Activity main = click(main(-1).get(), R.id.drawer_menuItem_feedback);
        Intent mail = next(main);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@vendor.example", mail.getDataString());
        assertEquals("Writer for Android - feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body includes the app version, so this check has to follow the version the build
        // sets.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App Version: 1.0.18"));
    }

    @Test
    public void tellAFriendNotificationSharesTheApp() throws Exception {
        Activity handler = Robolectric.buildActivity(NotificationHandlerActivity.class,
                new Intent().putExtra("share_app", true)).setup().get();
        // NotificationHandlerActivity does not share by itself. It starts MainActivity with cmd 8
        // and finishes.
        Intent forMain = next(handler);
        assertEquals(8, forMain.getIntExtra("cmd", -1));
        assertTrue(handler.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, forMain).setup().get();
        // The share chooser is started only after the main looper is idled, not during setup.
        NavigationTest.idle();
        Intent chooser = next(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT, which is a plain-text message
        // that ends with the download link.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://app-download.example"));
        assertEquals("Write", title(main));
    }

    @Test
    public void personalDictionaryOpensWithTheUserToken() throws Exception {
        // The token set here becomes a path segment of the dictionary URL, between
        // PersonalDictionary/ and ?media=android.
        Pref.getPref().setUserToken("tok42");
        Activity main = click(main(-1).get(), R.id.drawer_menuItem_dictionary);
        Intent intent = next(main);
        assertEquals(PersonalDictionaryActivity.class.getName(), intent.getComponent().getClassName());
        Activity page = Host.launch(intent);
        assertEquals("Personal dictionary", title(page));
        assertEquals("https://www.writer-app.example/PersonalDictionary/tok42/?media=android", shadowOf(web(page)).getLastLoadedUrl());
        Pref.getPref().setUserToken(""); // signed out again for the tests that follow in this JVM
    }

    @Test
    public void spellingBookCommandOpensTheBook() throws Exception {
        // Host.launch returns the activity that was actually started, and command 23 makes
        // MainActivity hand over to SpellingBookActivity.
        Activity book = Host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("cmd", 23));
        assertEquals(SpellingBookActivity.class, book.getClass());
        assertEquals("Spelling book", title(book));
        assertEquals("https://www.spellhelp.example/english-online/spelling-book?media=android", shadowOf(web(book)).getLastLoadedUrl());
    }

    @Test
    public void spellingBookOpensOnlyItsSite() throws Exception {
        // The gingerwriter: link is rewritten to the https site with the same path, and
        // ?media=android is added.
        Activity link = open(SpellingBookActivity.class, "url", "gingerwriter://english-online/spelling-book/misspelling/recieve-receive");
        assertEquals("https://www.spellhelp.example/english-online/spelling-book/misspelling/recieve-receive?media=android",
                shadowOf(web(link)).getLastLoadedUrl());
        // A URL on another host loads nothing, so the WebView's last loaded URL stays null.
        assertNull(shadowOf(web(open(SpellingBookActivity.class, "url", "https://www.other.example/english-online/spelling-book"))).getLastLoadedUrl());
    }

    @Test
    public void webPageCommandShowsThePage() throws Exception {
        // With command 12, MainActivity hands the url extra over to WebViewActivity.
        Activity page = Host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("cmd", 12).putExtra("url", "https://www.example.com/"));
        assertEquals(WebViewActivity.class, page.getClass());
        assertEquals("https://www.example.com/", shadowOf(web(page)).getLastLoadedUrl());
        // The optional "title" extra becomes the screen's title.
        assertEquals("Terms", title(open(WebViewActivity.class, "url", "https://www.example.com/", "title", "Terms")));
        // An empty url is not loaded, and a toast with "url is empty" appears instead.
        open(WebViewActivity.class, "url", "");
        assertEquals("url is empty", ShadowToast.getTextOfLatestToast());
    }
}
