package com.evvofen.writer.internal.controller;

/**
 * Shows the popups that AppController schedules; set with AppController.setShowPopupsHandler.
 */
public interface ShowPopupsHandler {
    /**
     * Returns true when the share-app popup was shown, false to defer it.
     */
    boolean onShowShareAppPopup();
}
