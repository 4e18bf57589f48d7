/*
 * Callback that receives a command id, its extra text and a contextual element.
 */
package com.evvofen.writer.internal.view;

import com.evvofen.writer.internal.lib.ws.response.objects.ContextualElement;

public interface CommandHandler {
    boolean onHandleCommand(int commandId, String commandExtra, ContextualElement element);
}
