/*
 * Drives the saved-text screens of the app end to end under Robolectric. Each test starts the main
 * screen through EditorTest.startApp and opens saved texts from the drawer or the editor's star.
 * When no user is signed in, that starts a register screen, which signUp builds from the started
 * intent and fills in. Sign-in state is shared across tests through the Pref singleton, so signOut
 * clears it after each test. Network use is checked through EditorTest.requests counts, which grow
 * with every call in a test.
 */
package com.evvofen.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.evvofen.writer.app.activities.MainActivity;
import com.evvofen.writer.app.object.Favorite;
import com.evvofen.writer.internal.controller.AppController;
import com.evvofen.writer.internal.controller.Pref;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Saved texts: for signed-in users only; the editor's star saves a text, the list shows, searches, removes and opens them. */
public class FavoritesTest extends HostedApp {

    /** Signs up with e-mail on the register screen that aRegister starts, as a user would; Android then closes it. */
    @SuppressWarnings("unchecked")
    static void signUp(Intent aRegister, String anEmail) throws Exception {
        // The intent names its target only as a class-name string, so the class is loaded by name
        // and built with that same intent, which keeps its extras such as origion-reg-source.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(aRegister.getComponent().getClassName()), aRegister).setup();
        Activity signin = screen.get();
        signin.findViewById(R.id.register_firstLineText).performClick();
        ((EditText) signin.findViewById(R.id.txtEmailReg)).setText(anEmail);
        ((EditText) signin.findViewById(R.id.txtPasswordReg)).setText("secret123");
        signin.findViewById(R.id.btnSignIn).performClick();
        // The screen finishes only once sign-up completes, so the Pref check below must wait for
        // that rather than follow the click at once.
        EditorTest.await(signin::isFinishing);
        assertTrue(Pref.getPref().isUserSignedIn());
        // Tearing the screen down keeps it from lingering as a live activity for the rest of the
        // test.
        screen.pause().stop().destroy();
    }

    /** The signed-in user is kept in a process-wide singleton: sign out, as Settings does, for the other tests. */
    @After
    public void signOut() {
        // The guard skips signoutUser for tests that never signed anyone in.
        if (Pref.getPref().isUserSignedIn()) AppController.getInstance().signoutUser();
    }

    /**
     * Only the list's attached child views are searched, so a row scrolled out of view is not
     * found; a miss fails with every text the list shows.
     */
    static View row(ListView aList, String aText) {
        for (int i = 0; i < aList.getChildCount(); i++)
            if (EditorTest.texts(aList.getChildAt(i)).contains(aText)) return aList.getChildAt(i);
        throw new AssertionError(aText + " not in " + EditorTest.texts(aList));
    }

    @Test
    public void savedTextsOpenOnceTheUserHasSignedUpForThem() throws Exception {
        MainActivity main = (MainActivity) EditorTest.startApp();
        main.findViewById(R.id.drawer_menuItem_savedText).performClick();
        // Host.controllers maps each activity to its controller. The main screen is paused while
        // the register screen is in front and resumed afterwards, as Android would do, so it can
        // react to the new sign-in.
        ActivityController<? extends Activity> screen = Host.controllers.get(main);
        screen.pause();
        signUp(shadowOf(main).getNextStartedActivity(), "cal@example.com");
        screen.resume();
        EditorTest.await(() -> main.findViewById(R.id.favoritesList) != null);
    }

    @Test
    public void savedTextsNeedAnAccountAndGoBackToTheEditor() throws Exception {
        MainActivity main = (MainActivity) EditorTest.startApp();
        main.findViewById(R.id.drawer_menuItem_savedText).performClick();
        // With no user signed in, the drawer item starts the register screen instead of the list,
        // tagging it with the source "Favorites".
        assertEquals("Favorites", shadowOf(main).getNextStartedActivity().getStringExtra("origion-reg-source"));

        // the star asks for an account too, and saves the text once the user has signed up
        EditorTest.type(main, "My first saved text.");
        main.findViewById(R.id.favBtn).performClick();
        Intent register = shadowOf(main).getNextStartedActivity();
        assertEquals("Favorites", register.getStringExtra("origion-reg-source"));
        signUp(register, "ann@example.com");
        // The star's save goes out only after sign-up finishes, so the first add request is
        // awaited. The count is cumulative: it reaches 2 after the second save, which needs no
        // sign-up.
        EditorTest.await(() -> EditorTest.requests("favorites-api.example/fav/add/") == 1);
        EditorTest.await(() -> "Saved to your texts".equals(ShadowToast.getTextOfLatestToast()));

        // Clearing first keeps the second note from being appended to the first.
        shadowOf(main).clickMenuItem(R.id.action_clear);
        EditorTest.type(main, "Another note about cars.");
        main.findViewById(R.id.favBtn).performClick();
        EditorTest.await(() -> EditorTest.requests("favorites-api.example/fav/add/") == 2);

        main.findViewById(R.id.drawer_menuItem_savedText).performClick();
        // The list view may not exist yet, so the null check must come before reading its texts.
        EditorTest.await(() -> main.findViewById(R.id.favoritesList) != null
                && EditorTest.texts(main.findViewById(R.id.favoritesList)).contains("My first saved text."));
        ListView list = main.findViewById(R.id.favoritesList);
        assertTrue(EditorTest.texts(list).contains("Another note about cars."));

        SearchView search = (SearchView) main.getMainFragment().getMenu().findItem(R.id.action_search).getActionView();
        // Submitting sends exactly one search request, and the filtered list drops the note
        // without "cars". An empty, unsubmitted query then brings the full list back.
        search.setQuery("cars", true);
        EditorTest.await(() -> !EditorTest.texts(list).contains("My first saved text."));
        assertTrue(EditorTest.texts(list).contains("Another note about cars."));
        assertEquals(1, EditorTest.requests("favorites-api.example/fav/search/"));
        search.setQuery("", false);
        EditorTest.await(() -> EditorTest.texts(list).contains("My first saved text."));

        row(list, "Another note about cars.").findViewById(R.id.favoritesMoreButton).performClick();
        EditorTest.popup().getContentView().findViewById(R.id.fav_more_delete).performClick();
        EditorTest.await(() -> !EditorTest.texts(list).contains("Another note about cars."));
        assertTrue(EditorTest.texts(list).contains("My first saved text."));

        // opening a saved text in the editor asks before it replaces the editor's text
        row(list, "My first saved text.").performClick();
        // Picking a row does not replace the editor text at once. It shows a dialog first, and its
        // positive button confirms the replacement.
        EditorTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        EditText editor = main.findViewById(R.id.txtEditor);
        EditorTest.await(() -> editor.getText().toString().equals("My first saved text."));

        // a search and its count come back when Android recreates the process, their state read from a parcel
        main.findViewById(R.id.drawer_menuItem_savedText).performClick();
        EditorTest.await(() -> main.getMainFragment().getMenu().findItem(R.id.action_search) != null);
        SearchView searchAgain = (SearchView) main.getMainFragment().getMenu().findItem(R.id.action_search).getActionView();
        searchAgain.setQuery("first", true);
        // The result layout becomes visible once the search has returned.
        EditorTest.await(() -> main.findViewById(R.id.resultLayout).getVisibility() == View.VISIBLE);
        Bundle state = new Bundle();
        ActivityController<? extends Activity> screen = Host.controllers.get(main);
        screen.saveInstanceState(state);
        // Writing the bundle to a parcel and reading it back with Favorite's class loader makes
        // the saved state pass through real parcelling, as after process death. The rewind to
        // position 0 is needed before reading.
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        state = parcel.readBundle(Favorite.class.getClassLoader());
        parcel.recycle();
        // The old activity is destroyed before the new one is built from the saved state.
        screen.pause().stop().destroy();
        MainActivity recreated = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(state).get();
        EditorTest.await(() -> recreated.findViewById(R.id.resultLayout) != null);
        assertEquals(View.VISIBLE, recreated.findViewById(R.id.resultLayout).getVisibility());
        // Only "My first saved text." matches "first", because the car note was deleted, so the
        // restored counter must read 1.
        assertEquals("1", ((TextView) recreated.findViewById(R.id.lblResultCounter)).getText().toString());
    }
}
