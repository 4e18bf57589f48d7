/*
 * Stores the six offsets from the last selection update, with each set to -1 until the first
 * update arrives. KeyboardController writes them all at once through setParams, and its setters
 * are protected so that outside the package the values can only be read.
 */
package com.evvofen.writer.internal.controller.keyboard;

public class UpdateSelectionParams {
  private int oldSelStart = -1;
  private int oldSelEnd = -1;
  private int newSelStart = -1;
  private int newSelEnd = -1;
  private int candidatesStart = -1;
  private int candidatesEnd = -1;

  public UpdateSelectionParams() {
  }

  /**
   * The cursor position is taken as the new selection start and is -1 before any update.
   */
  public int getCursorPos() {
    return newSelStart;
  }

  public int getOldSelStart() {
    return oldSelStart;
  }

  protected void setOldSelStart(int aOldSelStart) {
    oldSelStart = aOldSelStart;
  }

  public int getNewSelStart() {
    return newSelStart;
  }

  protected void setNewSelStart(int aNewSelStart) {
    newSelStart = aNewSelStart;
  }

  public int getNewSelEnd() {
    return newSelEnd;
  }

  protected void setNewSelEnd(int aNewSelEnd) {
    newSelEnd = aNewSelEnd;
  }

  public int getCandidatesEnd() {
    return candidatesEnd;
  }

  protected void setCandidatesEnd(int aCandidatesEnd) {
    candidatesEnd = aCandidatesEnd;
  }

  public int getCandidatesStart() {
    return candidatesStart;
  }

  protected void setCandidatesStart(int aCandidatesStart) {
    candidatesStart = aCandidatesStart;
  }

  public int getOldSelEnd() {
    return oldSelEnd;
  }

  protected void setOldSelEnd(int aOldSelEnd) {
    oldSelEnd = aOldSelEnd;
  }

  protected void setParams(int aOldSelStart, int aOldSelEnd,
                         int aNewSelStart, int aNewSelEnd,
                         int aCandidatesStart, int aCandidatesEnd) {
    oldSelStart = aOldSelStart;
    oldSelEnd = aOldSelEnd;
    newSelStart = aNewSelStart;
    newSelEnd = aNewSelEnd;
    candidatesStart = aCandidatesStart;
    candidatesEnd = aCandidatesEnd;
  }

  /**
   * True only for a non-empty selection with a valid start: 3..7 is true, while 5..5 and -1..-1
   * are false.
   */
  public boolean isSelectingText() {
    return newSelStart > -1 && newSelStart < newSelEnd;
  }

  /**
   * The platform reports -1 for the candidate offsets when no composing span exists.
   */
  public boolean isComposingText() {
    return candidatesStart != -1;
  }
}
