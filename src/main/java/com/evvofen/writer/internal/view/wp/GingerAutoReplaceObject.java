/*
 * Holds the record of the latest auto-replacement: the suggestion and its type, the token and the
 * text before and after replacing, and two cursor end offsets. It also keeps flags for a trailing
 * space, a double space, enter and personal-vocabulary origin. The two constructors, a copy and a
 * full positional one, each assign all thirteen fields, so the initial values above are always
 * overwritten. Fields are public and mutable.
 */
package com.evvofen.writer.internal.view.wp;

public class GingerAutoReplaceObject {

  public String mLastAutoReplaceSuggestion = null;
  public String mLastAutoReplaceTokenBefore = null;
  public String mLastAutoReplaceTextBeforeReplace = null;
  public String mLastAutoReplaceTextAfterReplace = null;
  public int mLastAutoReplaceBeforeCursorEnd = -1;
  public int mLastAutoReplaceAfterCursorEnd = -1;
  public boolean mAutoReplaceJustAdded = false;
  public String mCurrentToken = "";
  public String mLastAutoReplaceSuggestionType = "";
  public boolean mLastAutoReplaceHasSpaceAtEnd = false;
  public boolean mLastAutoReplaceDoubleSpace = false;
  public boolean mLastAutoReplaceEnter = false; //used for mLastAutoReplaceDoubleSpace and to differentiate between enter and space
  public boolean mLastAutoReplaceFromPersonalVoc = false;

  /**
   * Copies field by field; strings are immutable, so the copy does not change with the source. A
   * null source throws NullPointerException.
   */
  public GingerAutoReplaceObject(GingerAutoReplaceObject other){
    mLastAutoReplaceSuggestion = other.mLastAutoReplaceSuggestion;
    mLastAutoReplaceTokenBefore = other.mLastAutoReplaceTokenBefore;
    mLastAutoReplaceTextBeforeReplace = other.mLastAutoReplaceTextBeforeReplace;
    mLastAutoReplaceTextAfterReplace = other.mLastAutoReplaceTextAfterReplace;
    mLastAutoReplaceBeforeCursorEnd = other.mLastAutoReplaceBeforeCursorEnd;
    mLastAutoReplaceAfterCursorEnd = other.mLastAutoReplaceAfterCursorEnd;
    mAutoReplaceJustAdded = other.mAutoReplaceJustAdded;
    mCurrentToken = other.mCurrentToken;
    mLastAutoReplaceSuggestionType = other.mLastAutoReplaceSuggestionType;
    mLastAutoReplaceHasSpaceAtEnd = other.mLastAutoReplaceHasSpaceAtEnd;
    mLastAutoReplaceDoubleSpace = other.mLastAutoReplaceDoubleSpace;
    mLastAutoReplaceEnter = other.mLastAutoReplaceEnter;
    mLastAutoReplaceFromPersonalVoc = other.mLastAutoReplaceFromPersonalVoc;

  }
  
  /**
   * Arguments follow field declaration order: the two int offsets come fifth and sixth and the
   * just-added flag seventh. Swapping arguments of the same type still compiles but stores wrong
   * values.
   */
  public GingerAutoReplaceObject(String a_mLastAutoReplaceSuggestion, String a_mLastAutoReplaceTokenBefore, String a_mLastAutoReplaceTextBeforeReplace
    , String a_mLastAutoReplaceTextAfterReplace, int a_mLastAutoReplaceBeforeCursorEnd, int a_mLastAutoReplaceAfterCursorEnd, boolean a_mAutoReplaceJustAdded, String a_mCurrentToken
    , String a_mLastAutoReplaceSuggestionType, boolean a_mLastAutoReplaceHasSpaceAtEnd, boolean a_mLastAutoReplaceDoubleSpace, boolean a_mLastAutoReplaceEnter, boolean a_mLastAutoReplaceFromPersonalVoc){
    mLastAutoReplaceSuggestion = a_mLastAutoReplaceSuggestion;
    mLastAutoReplaceTokenBefore = a_mLastAutoReplaceTokenBefore;
    mLastAutoReplaceTextBeforeReplace = a_mLastAutoReplaceTextBeforeReplace;
    mLastAutoReplaceTextAfterReplace = a_mLastAutoReplaceTextAfterReplace;
    mLastAutoReplaceBeforeCursorEnd = a_mLastAutoReplaceBeforeCursorEnd;
    mLastAutoReplaceAfterCursorEnd = a_mLastAutoReplaceAfterCursorEnd;
    mAutoReplaceJustAdded = a_mAutoReplaceJustAdded;
    mCurrentToken = a_mCurrentToken;
    mLastAutoReplaceSuggestionType = a_mLastAutoReplaceSuggestionType;
    mLastAutoReplaceHasSpaceAtEnd = a_mLastAutoReplaceHasSpaceAtEnd;
    mLastAutoReplaceDoubleSpace = a_mLastAutoReplaceDoubleSpace;
    mLastAutoReplaceEnter = a_mLastAutoReplaceEnter;
    mLastAutoReplaceFromPersonalVoc = a_mLastAutoReplaceFromPersonalVoc;

  }
}
