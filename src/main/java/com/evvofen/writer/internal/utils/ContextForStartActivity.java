/*
 * Wraps a Context and adds FLAG_ACTIVITY_NEW_TASK to every intent before delegating all four
 * startActivity and startActivities overloads. This lets code that holds a non-Activity context
 * start activities. The caller's Intent objects are modified in place.
 */
package com.evvofen.writer.internal.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

/**
 * Wraps a Context so that activities are started with {@link android.content.Intent#FLAG_ACTIVITY_NEW_TASK}.
 */
public class ContextForStartActivity extends ContextWrapper {
    public ContextForStartActivity(Context aContext) {
        super(aContext);
    }

    @Override public void startActivity(Intent aIntent) {
        addFlags(aIntent);
        super.startActivity(aIntent);
    }

    @Override public void startActivity(Intent aIntent, Bundle aOptions) {
        addFlags(aIntent);
        super.startActivity(aIntent, aOptions);
    }

    @Override public void startActivities(Intent[] aIntents) {
        for (Intent intent: aIntents) {
            addFlags(intent);
        }
        super.startActivities(aIntents);
    }

    @Override public void startActivities(Intent[] aIntents, Bundle aOptions) {
        for (Intent intent: aIntents) {
            addFlags(intent);
        }
        super.startActivities(aIntents, aOptions);
    }

    /**
     * addFlags ORs the flag in, keeping any flags the caller already set.
     */
    private void addFlags(Intent aIntent) {
        aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

}
