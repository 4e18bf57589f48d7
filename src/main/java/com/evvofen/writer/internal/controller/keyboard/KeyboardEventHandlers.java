package com.evvofen.writer.internal.controller.keyboard;

import java.util.ArrayList;

/**
 * Back handlers are asked newest first, and the first one that returns true stops the rest.
 */
public class KeyboardEventHandlers {
  public interface OnBackPressedHandler {
    /**
     * Called once when Back button is pressed.
     * @return True if back button should be swallowed, false if it should be passed to the next handler
     */
    public boolean handleBackPressed();
  }

  private final ArrayList<OnBackPressedHandler> iOnBackPressedHandlers =
      new ArrayList<OnBackPressedHandler>();

  public void addOnBackPressedHandler(OnBackPressedHandler aHandler) {
    if (iOnBackPressedHandlers.contains(aHandler)) return;
    // Inserted at the front so the latest registration is asked first; a handler already present
    // is not added again.
    iOnBackPressedHandlers.add(0, aHandler);
  }

  public void removeOnBackPressedHandler(OnBackPressedHandler aHandler) {
    iOnBackPressedHandlers.remove(aHandler);
  }

  public boolean handleBackPressed() {
    for (OnBackPressedHandler handler : iOnBackPressedHandlers) {
      if (handler.handleBackPressed()) return true;
    }
    return false;
  }

  protected void clearAllHandlers() {
    iOnBackPressedHandlers.clear();
  }
}
