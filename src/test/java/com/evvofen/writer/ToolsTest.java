/*
 * Exercises the word tools through the app's main screen, using helpers from EditorTest,
 * NavigationTest and FavoritesTest. find and first walk a view tree depth-first so the tests can
 * reach views that have no id. Define and Translate start the register screen until a user is
 * signed up, so one test signs up through FavoritesTest.signUp. The @After method signs out again,
 * so the next test does not start signed in.
 */
package com.evvofen.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvofen.writer.app.activities.MainActivity;
import com.evvofen.writer.app.fragments.BaseFragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;

/** The word tools: the editor's contextual panel and the Synonyms, Define and Translate screens. */
public class ToolsTest extends HostedApp {

    @After
    public void signOut() {
        // A new FavoritesTest is created only to run its sign-out.
        new FavoritesTest().signOut();
    }

    /** The first visible view under aRoot that shows aText, or whose tag is aText. */
    static View find(View aRoot, String aText) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree, even where
        // its children are VISIBLE.
        if (aRoot.getVisibility() != View.VISIBLE) return null;
        // The tag is tested before the text, and && binds tighter than ||, so a container tagged
        // aText is returned before any of its children.
        if (aText.equals(aRoot.getTag()) || aRoot instanceof TextView && aText.equals(((TextView) aRoot).getText().toString()))
            return aRoot;
        // The search is depth-first in child order, and the first match wins. It returns null when
        // nothing matches.
        if (aRoot instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) aRoot).getChildCount(); i++) {
                View found = find(((ViewGroup) aRoot).getChildAt(i), aText);
                if (found != null) return found;
            }
        return null;
    }

    static <T extends View> T first(View aRoot, Class<T> aClass) {
        // Unlike find, this ignores visibility. The root itself is returned if it is of the class.
        if (aClass.isInstance(aRoot)) return aClass.cast(aRoot);
        if (aRoot instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) aRoot).getChildCount(); i++) {
                T found = first(((ViewGroup) aRoot).getChildAt(i), aClass);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void selectedWordShowsSynonymsAndDefinitionsAndASynonymReplacesIt() throws Exception {
        Activity main = EditorTest.startApp();
        View screen = main.getWindow().getDecorView();
        EditText editor = main.findViewById(R.id.txtEditor);
        EditorTest.type(main, "I am happy today, so happy.");
        editor.setSelection(5, 10);
        EditorTest.await(() -> EditorTest.texts(screen).contains("glad"));
        assertTrue(EditorTest.texts(screen).contains("felicitous"));
        // Exactly one synonym request is made for the selected word, with the limit of 12.
        assertEquals(1, EditorTest.requests("contextsynonyms.writer.example/api/synonyms/en?text=happy&limit=12"));

        TabLayout tabs = main.findViewById(R.id.panelContextual_tabs);
        tabs.getTabAt(1).select();
        EditorTest.await(() -> EditorTest.texts(screen).contains("enjoying or showing or marked by joy or pleasure"));

        tabs.getTabAt(0).select();
        EditorTest.await(() -> find(screen, "glad") != null);
        // find can return a text view inside the row that shows "glad". The loop climbs the
        // parents to the view tagged "glad", which is the one that is clicked.
        View glad = find(screen, "glad");
        while (!"glad".equals(glad.getTag())) glad = (View) glad.getParent();
        glad.performClick();
        // The second "happy" is left alone, so only the selected range is replaced.
        assertEquals("I am glad today, so happy.", editor.getText().toString()); // only the selected word
    }

    @Test
    public void toolScreensShowResultsForTheTextTypedIn() throws Exception {
        MainActivity main = (MainActivity) EditorTest.startApp();
        View screen = main.getWindow().getDecorView();

        main.findViewById(R.id.drawer_menuItem_synonms).performClick();
        EditorTest.idle(300);
        BaseFragment tool = main.getMainFragment().getCurrentFragment();
        // an empty word is not looked up
        find(tool.getView(), "Search").performClick();
        // The count is 0 for a query with an empty text parameter, which shows that an empty word
        // sends no request.
        EditorTest.idle(500);
        assertEquals(0, EditorTest.requests("contextsynonyms.writer.example/api/synonyms/en?text=&"));
        tool.getFragmentEditText().setText("happy");
        find(tool.getView(), "Search").performClick();
        EditorTest.await(() -> EditorTest.texts(screen).contains("glad"));
        assertTrue(EditorTest.texts(screen).contains("unhappy"));

        // Define and Translate need an account: the register screen comes first
        main.findViewById(R.id.drawer_menuItem_define).performClick();
        // Without an account, the Define row starts the sign-in activity instead of showing its
        // screen. The next line's Translate row does the same, and that intent is used to sign up.
        assertTrue(shadowOf(main).getNextStartedActivity().getComponent().getClassName().contains("Signin"));
        main.findViewById(R.id.drawer_menuItem_translate).performClick();
        FavoritesTest.signUp(shadowOf(main).getNextStartedActivity(), "bob@example.com");

        main.findViewById(R.id.drawer_menuItem_define).performClick();
        EditorTest.idle(300);
        BaseFragment define = main.getMainFragment().getCurrentFragment();
        define.getFragmentEditText().setText("happy");
        find(define.getView(), "Define").performClick();
        EditorTest.await(() -> EditorTest.texts(screen).contains("1. enjoying or showing or marked by joy or pleasure"));

        main.findViewById(R.id.drawer_menuItem_translate).performClick();
        EditorTest.idle(300);
        BaseFragment translate = main.getMainFragment().getCurrentFragment();
        // The first Spinner in the Translate screen is taken as the target language.
        Spinner into = first(translate.getView(), Spinner.class);
        // The spinner's adapter is filled later, so the test waits for it before reading items.
        EditorTest.await(() -> into.getAdapter() != null);
        // Items are matched by equals against a String, so if "Spanish" is not among them the
        // selection stays as it was.
        for (int i = 0; i < into.getAdapter().getCount(); i++)
            if ("Spanish".equals(into.getAdapter().getItem(i))) into.setSelection(i);
        translate.getFragmentEditText().setText("Good morning, my friend.");
        find(translate.getView(), "Translate").performClick();
        EditorTest.await(() -> EditorTest.texts(translate.getView()).contains("Buenos días, mi amigo."));
        // The request carries the language code es and the text form-encoded, with a space as "+".
        assertEquals(1, EditorTest.requests("toLanguage=es&textToTranslate=Good+morning"));
    }
}
