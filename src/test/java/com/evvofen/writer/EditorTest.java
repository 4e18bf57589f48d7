/*
 * Tests the editor from launch through the correction flow, the ribbon tools, rephrasing, free
 * quotas and the sentence cache, all against StandInServer, whose request log the tests count. The
 * static helpers are shared with the other tests. await and idle interleave real sleeps with
 * main-looper time, so both background threads and posted work can advance. startApp launches the
 * app as a launcher tap, type appends to the editor and returns the correction counter, and texts
 * reads what a view tree shows. Some checks compare request counts before and after an action
 * rather than absolute values.
 */
package com.evvofen.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvofen.writer.app.activities.MainActivity;
import com.evvofen.writer.app.activities.PremiumActivity;
import com.evvofen.writer.app.activities.StartActivity;
import com.evvofen.writer.billing.FeatureCapacityManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** The start and the main job: text typed into the editor is checked by the correction service, and the editor's tools. */
public class EditorTest extends HostedApp {

    /** Lets the app run until done holds, and fails when it does not within 20 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each round; a round sleeps 50 ms on the real clock and
        // then runs 50 ms of main-looper time, so 200 rounds give the 20 s. The final assert
        // evaluates the condition once more, so one that turns true in the last round still
        // passes.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Lets the app run for about aMillis (for checking that something does not happen). */
    static void idle(int aMillis) throws InterruptedException {
        // Runs aMillis / 100 rounds of the same 50 ms sleep plus 50 ms of looper time: idle(400)
        // runs 4 rounds, and anything under 100 runs none.
        for (int i = 0; i < aMillis / 100; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    static Activity startApp() throws Exception {
        // Host.launch returns the activity shown in the end, which the callers expect to be
        // MainActivity.
        return Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), StartActivity.class.getName()));
    }

    /** The visible texts under a view, in order. */
    static List<String> texts(View aView) {
        List<String> out = new ArrayList<>();
        // A view that is not VISIBLE hides its whole subtree; only each view's own flag is read,
        // not its parents'.
        if (aView.getVisibility() != View.VISIBLE) return out;
        // Buttons and EditTexts are TextViews too, so labels and editor content are included;
        // empty texts are skipped.
        if (aView instanceof TextView && ((TextView) aView).getText().length() > 0) out.add(((TextView) aView).getText().toString());
        if (aView instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) aView).getChildCount(); i++) out.addAll(texts(((ViewGroup) aView).getChildAt(i)));
        return out;
    }

    /** How many requests of the stand-in server's log contain aPart. */
    static long requests(String aPart) {
        // Counts log entries, not matches: an entry containing aPart twice counts once.
        return server.StandInServer.requests().stream().filter(r -> r.contains(aPart)).count();
    }

    /** The popup window shown last. */
    static PopupWindow popup() {
        // This may be a window from earlier in the test that is already dismissed, so callers
        // check its content or isShowing.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static TextView type(Activity aMain, String aText) {
        EditText editor = aMain.findViewById(R.id.txtEditor);
        editor.requestFocus();
        // append adds at the end, so several calls build up one text, as the quota and cache tests
        // rely on.
        editor.append(aText);
        // The correction count view, which callers poll for the expected number of mistakes.
        return aMain.findViewById(R.id.tvCorrectionCount);
    }

    @Test
    public void typedTextGetsItsMistakesCountedAndCorrected() throws Exception {
        Activity main = startApp();
        assertEquals(MainActivity.class, main.getClass());
        TextView count = type(main, "This is a simple sentense with a error.");
        // Two mistakes: the misspelling and the article before error.
        await(() -> count.getText().toString().equals("2"));
        assertTrue(requests("/correction/v1/document") > 0);

        // "Correct" opens the corrections window with the server's suggestions, the first one opened
        main.findViewById(R.id.btnCorrect).performClick();
        View window = main.findViewById(R.id.correctionWindow);
        // Correct all appears once the window is filled with suggestions.
        await(() -> texts(window).contains("Correct all"));
        List<String> shown = texts(window);
        // Each mistake shows its wrong word and its suggestion; only the first one's explanation
        // is shown.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("sentense", "sentence", "a", "an")));
        assertTrue(shown.contains("Correct your misspelled word."));
        assertFalse(shown.contains("Correct your grammar mistake."));

        // Next and previous move between the two mistakes, each changing the explanation shown.
        main.findViewById(R.id.btnCwNext).performClick();
        await(() -> texts(window).contains("Correct your grammar mistake."));
        assertFalse(texts(window).contains("Correct your misspelled word."));
        main.findViewById(R.id.btnCwPrev).performClick();
        await(() -> texts(window).contains("Correct your misspelled word."));

        main.findViewById(com.evvofen.writer.internal.R.id.btnApproveAll).performClick();
        EditText editor = main.findViewById(R.id.txtEditor);
        // Approve all applies both suggestions to the editor text.
        await(() -> editor.getText().toString().equals("This is a simple sentence with an error."));
        View undo = window.findViewById(com.evvofen.writer.internal.R.id.btnUndo); // offered after Correct all
        await(undo::isShown);
        idle(400); // the app ignores a tap within 250 ms of the last one
        undo.performClick();
        // Undo restores the text exactly as typed.
        await(() -> editor.getText().toString().equals("This is a simple sentense with a error."));
    }

    @Test
    public void ribbonDictatesReadsAloudCopiesSharesClearsAndPastes() throws Exception {
        Activity main = startApp();
        EditText editor = main.findViewById(R.id.txtEditor);
        editor.requestFocus();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);

        // an empty editor has nothing to copy or read
        main.findViewById(R.id.copyBtn).performClick();
        main.findViewById(R.id.speakerBtn).performClick();
        assertNull(clipboard.getPrimaryClip());
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

        // dictation: the recognizer's result comes back through onActivityResult, capitalised at a sentence start
        main.findViewById(R.id.btnListenButton).performClick();
        // The recognizer is started for a result; receiveResult hands back one result as the
        // recognizer would.
        Intent recognize = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognize.getAction());
        shadowOf(main).receiveResult(recognize, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("hello there"))));
        // The lowercase result arrives capitalised because the editor was empty, which counts as a
        // sentence start.
        await(() -> editor.getText().toString().equals("Hello there"));
        // A second sentence, so reading aloud has two utterances.
        editor.append(". See you soon.");

        // read aloud: one utterance a sentence, once the engine reports it is ready
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        main.findViewById(R.id.speakerBtn).performClick();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test calls the init listener with SUCCESS itself, and only after that are the
        // utterances expected.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The text is split after each period, each sentence keeping its own period.
        await(() -> shadowOf(tts).getSpokenTextList().equals(Arrays.asList("Hello there.", "See you soon.")));

        main.findViewById(R.id.copyBtn).performClick();
        // Copy puts the whole editor text on the clipboard and shows the toast.
        assertEquals("Hello there. See you soon.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());

        // Share starts a chooser wrapping a send intent that carries the editor text.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_share));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Hello there. See you soon.", send.getStringExtra(Intent.EXTRA_TEXT));

        // Clear empties the editor, and paste then refills it from the clip the copy step put
        // there, so these steps depend on that order.
        shadowOf(main).clickMenuItem(R.id.action_clear);
        assertEquals("", editor.getText().toString());
        shadowOf(main).clickMenuItem(R.id.action_paste);
        assertEquals("Hello there. See you soon.", editor.getText().toString());
    }

    @Test
    public void rephraseOffersSentencesAndAppliesTheChosenOne() throws Exception {
        Activity main = startApp();
        View rephrase = main.findViewById(R.id.btnRephrase);
        type(main, "The big car");
        // idle(300) is three rounds, enough for the button check after three words.
        idle(300);
        // fewer than four words: no rephrase button
        assertEquals(View.GONE, rephrase.getVisibility());
        EditText editor = main.findViewById(R.id.txtEditor);
        // Appending makes seven words, so the button must appear.
        type(main, " was very fast.");
        await(() -> rephrase.getVisibility() == View.VISIBLE);

        rephrase.performClick();
        // Polls until the latest popup shows the rephrased sentence.
        await(() -> popup() != null && texts(popup().getContentView()).contains("The large automobile was very fast."));
        PopupWindow window = popup();
        assertTrue(window.isShowing());
        // Exactly one request for the whole sentence, with spaces as '+', so the suggestions come
        // from a single call.
        assertEquals(1, requests("rephrasesrv.writer.example/Rephrase/secured/rephrase?s=The+big+car+was+very+fast."));

        ViewGroup suggestions = window.getContentView().findViewById(com.evvofen.writer.internal.R.id.viewCorrectionsParent);
        // Clicks only the row whose texts include the wanted sentence.
        for (int i = 0; i < suggestions.getChildCount(); i++)
            if (texts(suggestions.getChildAt(i)).contains("The large automobile was very fast."))
                suggestions.getChildAt(i).performClick();
        // The chosen sentence replaces the editor text.
        await(() -> editor.getText().toString().equals("The large automobile was very fast."));

        window.getContentView().findViewById(com.evvofen.writer.internal.R.id.btnCwDismiss).performClick();
        // Dismiss must close the popup.
        await(() -> !window.isShowing());
    }

    @Test
    public void freeQuotasRunOutIntoThePremiumScreen() throws Exception {
        // Declared outside try, so finally can reset whatever counters were reached even when an
        // assertion fails.
        FeatureCapacityManager.Feature corrections = null, rephrases = null;
        try {
            Activity main = startApp();
            // Read after startApp, from the singleton the app uses.
            corrections = FeatureCapacityManager.getInstance().correctionBarFeature;
            rephrases = FeatureCapacityManager.getInstance().rephraseFeature;
            TextView count = type(main, "Her dog runs very fastt.");
            // One mistake, the misspelling, before the quotas are touched.
            await(() -> count.getText().toString().equals("1"));
            View window = main.findViewById(R.id.correctionWindow);

            // from half of the 100 free corrections on, Correct shows the premium screen and no window
            corrections.append(60);
            main.findViewById(R.id.btnCorrect).performClick();
            // getNextStartedActivity takes the premium start off the record; the window must stay
            // hidden after the wait.
            assertEquals(PremiumActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            idle(500);
            assertEquals(View.GONE, window.getVisibility());

            // all used: only the premium screen, and new text is no longer sent for checking
            corrections.append(40);
            main.findViewById(R.id.btnCorrect).performClick();
            assertEquals(PremiumActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            idle(500);
            assertEquals(View.GONE, window.getVisibility());
            // The count before typing; after 3 s of idle the log must hold no new correction
            // request.
            long sent = requests("/correction/v1/document");
            type(main, " Her cat sleeps all dai.");
            idle(3000);
            assertEquals(sent, requests("/correction/v1/document"));

            // all 80 free rephrases used: the premium screen instead of a rephrase
            rephrases.append(80);
            main.findViewById(R.id.btnRephrase).performClick();
            idle(1000);
            // The premium screen is started, and no rephrase request for this text reaches the
            // server.
            assertEquals(PremiumActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            assertEquals(0, requests("/Rephrase/secured/rephrase?s=Her"));
        } finally {
            // the counters live in a process-wide singleton: give the quota back for the other tests
            if (corrections != null) corrections.append(-corrections.getCurrentCapacity());
            if (rephrases != null) rephrases.append(-rephrases.getCurrentCapacity());
        }
    }

    @Test
    public void eachSentenceIsSentOnceAndRepeatsComeFromTheCache() throws Exception {
        Activity main = startApp();
        // Baseline, so the check below counts only this test's requests.
        long before = requests("/correction/v1/document");
        // two sentences, two requests (a sentence that starts with a mistake keeps it)
        TextView count = type(main, "Ths cake is sweet. Ths tea is hot.");
        // Each sentence has one mistake, and a count of 2 means both were answered.
        await(() -> count.getText().toString().equals("2"));
        // One request per sentence.
        assertEquals(before + 2, requests("/correction/v1/document"));

        // a sentence already checked is answered from the cache
        type(main, " Ths cake is sweet.");
        // The repeated sentence adds its mistake, making 3; idle(1000) then gives any late request
        // time to appear.
        await(() -> count.getText().toString().equals("3"));
        idle(1000);
        // Still two: the repeat was answered without asking the server.
        assertEquals(before + 2, requests("/correction/v1/document"));
    }
}
