/*
 * Callbacks the interests service receives as the input view starts, finishes or its selection
 * changes.
 */
package com.evvofen.writer.internal.interests;

/**
 * Input-view life-cycle hooks of the interests service.
 */
public interface InterestsServiceInterface {
    void onStartInputView(boolean isRestarting);

    void onFinishInputView();

    void onUpdateSelection();
}
