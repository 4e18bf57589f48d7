/*
 * Declares callbacks for text shared through an app, now or later.
 */
package com.evvofen.writer.internal.view;

public interface GingerShareTextDialogListener {
    public void TextSharedViaApp(String appName, String originalText);
    public void TextSharedViaAppLater();
}
