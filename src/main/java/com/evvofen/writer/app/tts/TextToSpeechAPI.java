/*
 * Speaks text sentence by sentence through Android's TextToSpeech engine and reports progress with
 * each sentence's position. init creates the engine; the engine's status is posted to the main
 * thread, where onEngineInit sets US English, the saved speed and a progress listener, then calls
 * onTTSInit. speakOut splits the text, stores the sentences in iSentences and queues one utterance
 * per sentence, using the sentence's index as its id. The engine's progress callbacks go through
 * postSentenceEvent, which moves them to the main thread and maps each id back to iSentences.
 * iSentences is replaced by every speakOut and stop, and iTTS becomes null on shutdown, which
 * silences late callbacks.
 */
package com.evvofen.writer.app.tts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.internal.utils.GingerTextUtils;

import java.util.Locale;
import java.util.Vector;

/**
 * Reads text aloud with Android's TextToSpeech, one sentence after the other, and reports the
 * progress of each sentence. Call init and wait for onTTSInit before speakOut. All events arrive on
 * the main thread; after shutdown none arrive.
 */
public class TextToSpeechAPI {

    public interface OnAppTTSEvents {
        void onTTSInit(TextToSpeechAPI aAPI, boolean isSuccess, String aFailureMessage);

        void onTTSStartText(TextToSpeechAPI aAPI);

        void onTTSStartSentense(TextToSpeechAPI aAPI, GingerTextUtils.SentenceInfo aSentence);

        void onTTSEndSentense(TextToSpeechAPI aAPI, GingerTextUtils.SentenceInfo aSentence);

        void onTTSErrorSentense(TextToSpeechAPI aAPI, GingerTextUtils.SentenceInfo aSentence);

        void onTTSEndText(TextToSpeechAPI aAPI);

        void onTTSStop(TextToSpeechAPI aAPI);
    }

    private final Context iContext;
    private final OnAppTTSEvents iListener;
    /**
     * Every listener call goes through this handler, which runs on the main thread.
     */
    private final Handler iMainHandler = new Handler(Looper.getMainLooper());
    private TextToSpeech iTTS;
    /**
     * The sentences being read; the utterance id of each is its index here.
     */
    private Vector<GingerTextUtils.SentenceInfo> iSentences = new Vector<>();

    public TextToSpeechAPI(Context aContext, OnAppTTSEvents aListener) {
        iContext = aContext;
        iListener = aListener;
    }

    public void init() {
        // Posting the status keeps onEngineInit, and the listener calls it makes, on the main
        // thread.
        iTTS = new TextToSpeech(iContext, status -> iMainHandler.post(() -> onEngineInit(status)));
    }

    private void onEngineInit(int aStatus) {
        // If shutdown ran before the engine finished init, iTTS is null and no onTTSInit is sent.
        if (iTTS == null) {
            return;
        }
        if (aStatus != TextToSpeech.SUCCESS) {
            iListener.onTTSInit(this, false, "Text to speech engine is not available");
            return;
        }
        int langResult = iTTS.setLanguage(Locale.US);
        // Missing data and an unsupported language both count as failure; any other result goes
        // on.
        if (langResult == TextToSpeech.LANG_MISSING_DATA || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
            iListener.onTTSInit(this, false, "English is not supported by the text to speech engine");
            return;
        }
        // The speed is read only here, so a later change to the preference takes effect only after
        // a new init.
        iTTS.setSpeechRate(Pref.getPref().getTtsSpeed(iContext));
        iTTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                postSentenceEvent(utteranceId, 0);
            }

            @Override
            public void onDone(String utteranceId) {
                postSentenceEvent(utteranceId, 1);
            }

            @Override
            public void onError(String utteranceId) {
                postSentenceEvent(utteranceId, 2);
            }
        });
        iListener.onTTSInit(this, true, null);
    }

    /**
     * aEvent: 0 started, 1 done (the last sentence done also ends the text), 2 error.
     */
    private void postSentenceEvent(final String anUtteranceId, final int aEvent) {
        iMainHandler.post(() -> {
            // Ids are the decimal indexes set in speakOut; for example, "3" is the fourth
            // sentence.
            int index = Integer.parseInt(anUtteranceId);
            // After shutdown, or after stop has emptied iSentences, every event is dropped.
            if (iTTS == null || index >= iSentences.size()) {
                return;
            }
            GingerTextUtils.SentenceInfo sentence = iSentences.get(index);
            if (aEvent == 0) {
                iListener.onTTSStartSentense(this, sentence);
            } else if (aEvent == 1) {
                iListener.onTTSEndSentense(this, sentence);
                // Only the done event of the last sentence ends the text; an error event never
                // does. Example: with three sentences, done for id "2" sends the sentence end and
                // then the text end.
                if (index == iSentences.size() - 1) {
                    iListener.onTTSEndText(this);
                }
            } else {
                iListener.onTTSErrorSentense(this, sentence);
            }
        });
    }

    public void speakOut(String aText) {
        speakOut(aText, 0);
    }

    /**
     * Reads aText, which starts at aPosition of the caller's text: the sentences reported back are
     * placed in the caller's text.
     */
    public void speakOut(String aText, int aPosition) {
        // Sentences are split and trimmed; their offsets are relative to aText until the loop
        // below shifts them.
        iSentences = GingerTextUtils.getTrimmedSentences(GingerTextUtils.splitToSentencesForRephrase(aText));
        for (GingerTextUtils.SentenceInfo sentence : iSentences) {
            // Example: with aPosition 100, a sentence at offset 5 of aText is reported at 105.
            sentence.offsetInText += aPosition;
        }
        iListener.onTTSStartText(this);
        // Text with no sentences still sends the start event and then the end event at once, so
        // the listener always gets a pair.
        if (iSentences.isEmpty()) {
            iListener.onTTSEndText(this);
            return;
        }
        for (int i = 0; i < iSentences.size(); i++) {
            // QUEUE_FLUSH on the first utterance drops anything still queued from an earlier call;
            // the rest are added after it with QUEUE_ADD.
            iTTS.speak(iSentences.get(i).trimmedSentence, i == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD,
                    null, String.valueOf(i));
        }
    }

    public void stop() {
        if (iTTS != null) {
            iTTS.stop();
            // The fresh empty list makes postSentenceEvent drop callbacks from the stopped
            // utterances. onTTSStop is sent only when an engine exists.
            iSentences = new Vector<>();
            iListener.onTTSStop(this);
        }
    }

    public void shutdown() {
        if (iTTS != null) {
            iTTS.stop();
            iTTS.shutdown();
            // Null marks the engine as shut down, so late init and progress callbacks return
            // early. Calling init again creates a new engine.
            iTTS = null;
        }
    }
}
