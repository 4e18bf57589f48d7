/*
 * Callback that runs an app's action with a context and intent.
 */
package com.evvofen.writer.internal.view.ab;

import android.content.Context;
import android.content.Intent;

public interface AppCustomAction {
    public void startCustomAction(String appName, Context context, Intent intent);
}
