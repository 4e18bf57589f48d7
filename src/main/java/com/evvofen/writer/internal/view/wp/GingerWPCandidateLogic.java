/*
 * Bridges the suggestion candidate view to the word-prediction connector. The constructor
 * initializes the connector and registers this object for load callbacks. predict cuts the text at
 * the cursor and asks for suggestions, using an e-mail prediction context when the current editor
 * is an e-mail field. When a language finishes loading, OnLoadWP pushes the view's auto-replace,
 * quick-fix, spacing and emoji settings into the connector and then tells the view. The remaining
 * methods forward straight to the connector.
 */
package com.evvofen.writer.internal.view.wp;

import android.content.Context;

import com.evvofen.writer.internal.controller.keyboard.KeyboardController;
import com.evvofen.writer.internal.settings.WPSettings;
import com.evvofen.writer.internal.utils.Utils;
import com.evvofen.writer.internal.wp.WPConnector;
import com.evvofen.writer.internal.wp.WPConnectorInterface;

import ginger.wordPrediction.interfaces.FieldType;
import ginger.wordPrediction.interfaces.KeyboardSwipeInfo;
import ginger.wordPrediction.interfaces.PredictionContext;

import java.lang.ref.WeakReference;

public class GingerWPCandidateLogic implements WPConnector.OnLoadWPListener {

  private static final String TAG = GingerWPCandidateLogic.class.getSimpleName();
  private static final boolean DBG = false;

  /**
   * Static, so all instances share it and getPersonalVocabularyInfoToBi can use it without one; it
   * is null until the first instance is constructed.
   */
  private static WPConnectorInterface sWPConnector;

  private Context iContext;
  private String iInputText = "";
  /**
   * Held weakly so this object does not keep the view alive; each use here checks it for null
   * first.
   */
  private WeakReference<GingerWPCandidateView> gingerWPCandidateView;
  public WPPersonalVocabilary mWpPersonalVocabilary;
  
  private PredictionContext iPredictionContextEmail;
  
  public GingerWPCandidateLogic(Context aContext, GingerWPCandidateView aView) {
    if (aContext == null) {
      throw new NullPointerException("aContext can not be null!");
    }
    iContext = aContext;
    gingerWPCandidateView = new WeakReference<GingerWPCandidateView>(aView);
    iPredictionContextEmail = new PredictionContext(FieldType.Email);
    
    WPConnector.init(iContext);
    sWPConnector = WPConnector.getInstance();
    sWPConnector.setOnLoadWPListener(this);
  }

  /**
   * Requests suggestions for the text before the cursor position.
   */
  public void predict(String aText, int aCursorPosition, KeyboardSwipeInfo keyboardSwipeInfo, WPConnector.OnGetSuggestionsListener onGetSuggestionsListener) {
    boolean isPredictForEmail = false;
    if (aText == null) {
      aText = "";
    }
    // Clamps the cursor to the text: for "hello world" a cursor of 5 keeps "hello", a negative one
    // gives "", and one past the end keeps the whole text.
    if (aCursorPosition < 0) {
      aCursorPosition = 0;
    }
    if (aCursorPosition < aText.length()) {
      aText = aText.substring(0, aCursorPosition);
    }
    // Stored even when the view is gone and no request is made.
    iInputText = aText;

    GingerWPCandidateView view = gingerWPCandidateView.get();
    if (view != null) {
      if (KeyboardController.isCreated()) {
        if (KeyboardController.getInstance().getEditorInfo().isEmailField()) {
          isPredictForEmail = true;
        } 
      }
      
      // PredictionContext.Default is used whenever no keyboard controller exists or the field is
      // not an e-mail field.
      PredictionContext predictionContext = isPredictForEmail ? iPredictionContextEmail : PredictionContext.Default;
      
      view.getViewSuggestionsParent().setIsPredictEmail(isPredictForEmail);
      sWPConnector.getSuggestions(aText, keyboardSwipeInfo, view.getKeyboardLang(), predictionContext, 3, onGetSuggestionsListener);
      }

  }

  public String getInputText() {
    return iInputText;
  }


  void loadWPLang(String aLocaleName,
                  String aFilePath, boolean aRunFromSettings) {
    // Languages without a dictionary are ignored without calling the connector.
    if (!WPSettings.doesLanguageHaveDictionary(aLocaleName)) {
      return;
    }

    sWPConnector.loadWPLang(aLocaleName, aFilePath, aRunFromSettings);
  }

  /**
   * Loaded means the connector reports a non-empty language name.
   */
  public boolean isWPLoaded() {
    return Utils.hasContent(getCurrentLanguage());
  }

  public String getCurrentLanguage(){
    return sWPConnector.getLoadedLang();
  }

  public String clearCurrentLanguage(){
    return sWPConnector.clearLoadedLang();
  }

  public boolean beenInit() {
    return isWPLoaded();
  }

  /**
   * With no connector yet, the callback still runs and receives null.
   */
  public static void getPersonalVocabularyInfoToBi(WPConnector.OnGetBIData onGetBIData) {
    if (sWPConnector == null) {
      onGetBIData.onGetBIData(null);
      return;
    }
    sWPConnector.getBIData(onGetBIData);
  }

  /**
   * An empty or null string is ignored, leaving both the settings and the view untouched.
   */
  public void OnLoadWP(String success) {
    if (Utils.isEmpty(success)) {
      return;
    }
    if (gingerWPCandidateView.get() != null) {
      setAutoReplaceSettings(
          gingerWPCandidateView.get().isAutoReplaceOn(),
          gingerWPCandidateView.get().isQuickFixOn(),
          gingerWPCandidateView.get().isAutoSpacingOn(),
          gingerWPCandidateView.get().isEmojiPredictionOn()
      );
      gingerWPCandidateView.get().onFinishLoadingLogic();
    }
  }

  public void setEmptySuggestions() {
    if (gingerWPCandidateView.get() != null) {
      gingerWPCandidateView.get().setEmptySugguestions();
    }
  }

  public void savePersonalVocabilary(){
    sWPConnector.savePersonalVocabilary();
  }

  public void onCorrection(String[] input) {
    sWPConnector.onCorrection(input);  
  }

  public void setAutoReplaceSettings(boolean spaceToComplete, boolean quickFix, boolean autoSpacing, boolean emojiPrediction) {
    sWPConnector.setAutoReplaceSettings(spaceToComplete, quickFix, autoSpacing, emojiPrediction);  
  }

  public void userChoseSuggestion(Suggestion suggestion) {
    sWPConnector.userChoseSuggestion(suggestion);
  }

  public boolean isLanguageHasCaps(){  //always true (no functionality)
    return true;
  }

  

}
