/*
 * Asks for word predictions through WPConnector, the same connector the editor's candidate view
 * uses, and checks completions, the language rule and learning of a user's word. predict turns the
 * callback API into a blocking call by waiting until the callback has stored a result. The @Config
 * instrumentedPackages value gives the test its own sandbox, so WPConnector's singleton starts
 * anew. The service must first load a language, so the test waits for getLoadedLang before it
 * asks.
 */
package com.evvofen.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvofen.writer.internal.view.wp.Suggestion;
import com.evvofen.writer.internal.wp.PredictResult;
import com.evvofen.writer.internal.wp.WPConnector;
import com.evvofen.writer.internal.wp.WPConnectorInterface;

import org.junit.Test;
import org.robolectric.annotation.Config;

import ginger.wordPrediction.interfaces.ISuggestion;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Word prediction from the app's process, through the connector that the keyboard library's
 * candidate views use, to the word-prediction service. The test has its own sandbox (a distinct
 * instrumentedPackages entry), so the app's static singletons start anew, as in a new process.
 */
public class WordPredictionTest extends HostedApp {

    static PredictResult predict(WPConnectorInterface wp, String text, String lang) throws InterruptedException {
        AtomicReference<PredictResult> result = new AtomicReference<>();
        // The callback may come on another thread, so the result is kept in an AtomicReference and
        // read after the wait. The second argument is passed as null.
        wp.getSuggestions(text, null, lang, result::set);
        EditorTest.await(() -> result.get() != null);
        return result.get();
    }

    @Test
    @Config(instrumentedPackages = "process.wp")
    public void aPrefixGetsCompletionsAndAChosenWordIsLearned() throws Exception {
        // the editor's candidate view connects to the service, which loads the default language
        EditorTest.startApp();
        // startApp runs first because opening the editor connects the candidate view to the
        // service. The default language "en" loads after that, so the test waits for it.
        WPConnectorInterface wp = WPConnector.getInstance();
        EditorTest.await(() -> "en".equals(wp.getLoadedLang()));

        PredictResult completions = predict(wp, "I am hap", "en");
        assertEquals("hap", completions.lastToken());
        assertTrue(completions.suggestions().size() > 1);
        for (ISuggestion suggestion : completions.suggestions())
            assertTrue(suggestion.text(), suggestion.text().toLowerCase().startsWith("hap"));
        // a language that isn't loaded gets nothing
        assertTrue(predict(wp, "I am hap", "fr").suggestions().isEmpty());

        // a word of the user's own, chosen twice, is learned into the personal vocabulary
        Suggestion typed = new Suggestion("Zorblax", false, false, true, "fallback", false);
        // The same suggestion is chosen twice. Afterwards "zor" gets "Zorblax" as its first
        // suggestion, the prefix matching without regard to case, and the suggestion is marked as
        // coming from the personal vocabulary.
        wp.userChoseSuggestion(typed);
        wp.userChoseSuggestion(typed);
        ISuggestion first = predict(wp, "see zor", "en").suggestions().get(0);
        assertEquals("Zorblax", first.text());
        assertTrue(first.fromPersonalVocab());
    }
}
