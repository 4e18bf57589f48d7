/*
 * Forwards run to a target that can be set or swapped later; with no target, run does nothing.
 */
package com.evvofen.writer.internal.utils;

public class RunnableWrapper implements Runnable {
    private Runnable iRunnable = null;
    public void setRunnable(Runnable r) {
        iRunnable = r;
    }

    @Override
    public void run() {
        Runnable r = iRunnable;
        if (r!=null)
            r.run();
    }
}
