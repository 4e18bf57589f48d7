/*
 * Holds at most one listener for each of two writing events and fires them on request. Setting a
 * listener replaces the previous one, and passing null clears it. The send methods call the
 * current listener synchronously on the caller's thread and do nothing when none is set, so an
 * event fired before registration is dropped.
 */
package com.evvofen.writer.internal.controller.keyboard;

public class InputConnectionEvents {
    public interface OnStartWritingListener {
        void onStartWriting();
    }

    public interface OnFinishComposingTextListener {
        void onFinishComposingText();
    }

    private InputConnectionEvents.OnStartWritingListener iOnStartWritingListener;
    private InputConnectionEvents.OnFinishComposingTextListener iOnFinishComposingTextListener;

    public void setOnStartWritingListener(InputConnectionEvents.OnStartWritingListener onStartWritingListener) {
        this.iOnStartWritingListener = onStartWritingListener;
    }

    public InputConnectionEvents.OnStartWritingListener getOnStartWritingListener() {
        return iOnStartWritingListener;
    }

    public void setOnFinishComposingTextListener(InputConnectionEvents.OnFinishComposingTextListener onFinishComposingText) {
        this.iOnFinishComposingTextListener = onFinishComposingText;
    }

    public InputConnectionEvents.OnFinishComposingTextListener getOnFinishComposingTextListener() {
        return iOnFinishComposingTextListener;
    }

    /**
     * Protected, so only code in this package or in subclasses can fire the event, while any code
     * can register a listener.
     */
    protected void sendOnStartWriting() {
        if (iOnStartWritingListener != null) {
            iOnStartWritingListener.onStartWriting();
        }
    }

    protected void sendOnFinishComposingText() {
        if (iOnFinishComposingTextListener != null) {
            iOnFinishComposingTextListener.onFinishComposingText();
        }
    }
}
