/*
 * Callback contract for a keyboard: it mirrors input-method lifecycle events (input view start and
 * finish, selection updates, candidate view creation and removal, configuration change) and adds
 * app-specific events for starting to write, changing language and pressing rephrase.
 */
package com.evvofen.writer.internal.view;

import android.content.res.Configuration;
import android.view.View;

public interface GingerKeyboardInterface {

    // Default callbacks
    void onFinishInputView(boolean onHide);
    void onStartInputView(View inputView, int CurrentInputType, boolean restarting);
    void onConfigurationChanged(Configuration aNewConfig);
    void onCreateCandidatesView();
    /**
     * Receives the old and new selection bounds, the candidate range, a composing flag and an
     * online status flag.
     */
    void onUpdateSelection(int oldSelStart, int oldSelEnd,
                           int newSelStart, int newSelEnd,
                           int candidatesStart, int candidatesEnd,
                           boolean inComposing, boolean onlineStatus);
    
    void onDestoryCandidatesView();

    // Custom callbacks
    void onStartWriting();
    void onLanguageChanged(String language) ;
    
    void onRephrasePressed(boolean status) ;
}
