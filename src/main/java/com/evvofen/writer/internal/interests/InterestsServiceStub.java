/*
 * Every hook returns at once with no effect, so this can stand wherever an
 * InterestsServiceInterface is expected.
 */
package com.evvofen.writer.internal.interests;

/**
 * The interests service when it is off: the hooks are kept and do nothing.
 */
public class InterestsServiceStub implements InterestsServiceInterface {
    @Override
    public void onStartInputView(boolean isRestarting) {
    }

    @Override
    public void onFinishInputView() {
    }

    @Override
    public void onUpdateSelection() {
    }
}
