/*
 * A callback pair for dictation: the recognised text on success, or an error message on failure.
 */
package com.evvofen.writer.app.tts;

/**
 * Receives the outcome of a dictation started by MainActivity: the recognised text, or a failure.
 */
public interface ISpeechToText {
    void speechToTextSuccess(String text);

    void speechToTextFailed(String error);
}
