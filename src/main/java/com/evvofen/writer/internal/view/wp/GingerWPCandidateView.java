/*
 * Shows up to three word-prediction suggestions above the keyboard, plus a live swipe preview and
 * dictionary-download states in the same panel. predict() stores its inputs in static fields and
 * asks GingerWPCandidateLogic for suggestions. It pads the result and hands it to setSuggestions,
 * which builds SuggestionHolder entries with shift-dependent casing, reorders them, and posts
 * displaySuggestions to bind them into the word views of WordPredictionViewWithMore. Shift changes
 * recase the held texts in place. A tap goes through commitSuggestionWithLogic to the logic
 * object, the OnSuggestionClick listener and usage stats. The swipe and download paths swap the
 * word row for a single text or a retry button and restore it afterwards.
 */
package com.evvofen.writer.internal.view.wp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Handler;
import android.text.Html;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvofen.writer.analytics.GingerAnalytics;
import com.evvofen.writer.bi.BIEvents;
import com.evvofen.writer.internal.R;
import com.evvofen.writer.internal.controller.AppController;
import com.evvofen.writer.internal.controller.keyboard.KeyboardController;
import com.evvofen.writer.internal.settings.WPSettings;
import com.evvofen.writer.internal.theme.KBThemeProps;
import com.evvofen.writer.internal.theme.ThemeProvider;
import com.evvofen.writer.internal.utils.EmojisUtils;
import com.evvofen.writer.internal.utils.FontUtils;
import com.evvofen.writer.internal.utils.GingerTextUtils;
import com.evvofen.writer.internal.utils.NetworkUtils;
import com.evvofen.writer.internal.utils.RecentUtils;
import com.evvofen.writer.internal.utils.ToastCentered;
import com.evvofen.writer.internal.utils.Utils;
import com.evvofen.writer.internal.utils.ViewUtils;
import com.evvofen.writer.internal.view.cp.GingerCandidateView;
import com.evvofen.writer.internal.widget.GingerPopupMenu;
import com.evvofen.writer.internal.wp.PredictResult;
import com.evvofen.writer.internal.wp.WPConnector;
import com.evvofen.writer.internal.wp.WPHelper;

import ginger.wordPrediction.interfaces.ISuggestion;
import ginger.wordPrediction.interfaces.KeyboardSwipeInfo;
import ginger.wordPrediction.interfaces.PredictionMode;

import java.util.ArrayList;
import java.util.List;

/**
 * A FrameLayout whose only child is the inflated prediction panel; every visible state is a matter
 * of toggling the panel's three containers (word row, swipe preview, download area).
 */
public class GingerWPCandidateView extends FrameLayout {

    public static final String TAG = GingerWPCandidateView.class.getName();
    /**
     * Caps how many suggestions become holders in setSuggestions, and is the padding target in
     * predict and setEmptySugguestions; the row can still show fewer when its getWordsCount() is
     * smaller.
     */
    private static final int MAX_SUGGESTIONS = 3;
    /**
     * Stored in each SuggestionHolder and passed through to commitSuggestionWithLogic, which
     * compares it with these two values to pick the writing stat to increment.
     */
    public static final String SUGGESTION_TYPE_NORMAL = "normal";
    public static final String SUGGESTION_TYPE_SWIPE = "swipe";
    private static final int SWIPE_PREDICT_TIME = 500;
    /**
     * Milliseconds between two steps of the download-text dot animation, used as the postDelayed
     * delay on mHandler.
     */
    public static final int TEXT_ANIMATION_DELAY = 1000;

    /**
     * Installed through setOnSuggestionClick; commitSuggestion calls the click method only after
     * the logic object has recorded the choice, and ignores its boolean result.
     */
    public interface OnSuggestionClick {
        public boolean onWordPredictionSuggestionClick(int aIndex, String aText, String aToken, PredictionMode aPredictionMode, String aSuggestionTypeForBi, boolean aAutoReplace, boolean aIsEmoji);
        public void onWordPredictionSuggestionCommitedWithSpace();
    }

    /**
     * Pairs a raw suggestion with the text actually shown for it. The text can differ from
     * suggestion.text() in case, because setSuggestions and onShiftStateChanged recase it.
     */
    public class SuggestionHolder {
        public CharSequence text;
        public ISuggestion suggestion;
        public String type;

        public SuggestionHolder(ISuggestion aSuggestion, CharSequence aText, String aType) {
            this.suggestion = aSuggestion;
            this.text = aText;
            this.type = aType;
        }
    }

    /**
     * Owning candidate view, used for sample mode, the loading indicator, the keyboard language
     * and emoji-recents refresh; the constructor dereferences it through getProps, so it must not
     * be null.
     */
    GingerCandidateView gingerCandidateView;
    private ViewGroup iViewPanel;
    /**
     * The row of word slots; this class fills slots only through getWord(i) with i below
     * getWordsCount().
     */
    private WordPredictionViewWithMore viewSuggestionsParent;
    /**
     * Swipe preview container and its text; shown by displayDuringSwipeResult while the word row
     * is hidden.
     */
    private ViewGroup viewSwipeSuggestionsParent;
    private TextView swipeSuggestionsText;
    /**
     * Download area holding either the animated status text or the retry button, never both, as
     * set by showDownloadWPStart and showWPDownloadStop.
     */
    private ViewGroup viewDownloadWPParent;
    private TextView downloadWPText;
    private TextView downloadWPButton;

    private Context iContext;
    private LayoutInflater iInflater;
    /**
     * Holders in display order, after the middle-slot and emoji moves. Filled by setSuggestions,
     * cleared by removeAllSuggestions, recased by onShiftStateChanged, and returned as-is by
     * getSuggestions.
     */
    private ArrayList<SuggestionHolder> iSuggestionHolders = new ArrayList<SuggestionHolder>();
    private static boolean DBG;
    /**
     * True while the dot animation keeps rescheduling itself; also stops
     * showDownloadWPStartAnimation(true) from starting a second loop.
     */
    private boolean downloadWPTextAnimationFlag = false;

    private OnSuggestionClick iOnSuggestionClick;
    private GingerWPCandidateLogic iLogic;
    /**
     * Best suggestion (the first one before reordering) with display casing applied; null after
     * removeAllSuggestions.
     */
    private Suggestion iDefaultSuggestion;
    /**
     * Copy of the previous default taken in removeAllSuggestions, so callers still see the last
     * best suggestion after the row was cleared.
     */
    private Suggestion iLastDefaultSuggestion;
    private boolean iLanguageSupported = true;
    private boolean iAutoReplaceOn = false;
    private boolean iQuickFix = false;
    private boolean iAutoSpacing = false;
    private boolean iEmojiPredicition = false;
    /**
     * When true, the next displaySuggestions pass leaves auto-replace words unhighlighted and
     * clears autoReplace on the default suggestion; that pass then resets it to false.
     */
    private boolean iAutoReplaceRollback = false;

    /**
     * Static inputs of the latest predict request, shared by every instance; recallPredict and
     * onFinishLoadingLogic replay them.
     */
    private static String lastKnowComposingTextToPredict = "";
    private static String lastKnowTextToPredict = "";

    private static int lastKnowCursorPosToPredict = 0;
    /**
     * Updated by predict only; predictDuringSwipe changes the text, cursor and composing fields
     * but leaves these two as they were.
     */
    private static KeyboardSwipeInfo lastSwipeInfo;
    private static WPHelper.PredictCallContext lastPredictContext;

    /**
     * Only SHIFT_ON, SHIFT_CAPS_LOCKED and SHIFT_OFF (after caps lock) recase texts in
     * onShiftStateChanged; the other values are only stored.
     */
    public final static int SHIFT_OFF = 0;
    public final static int SHIFT_ON = 1;
    public final static int SHIFT_LOCKED = 2;
    public final static int SHIFT_CAPS = 3;
    public final static int SHIFT_CAPS_LOCKED = 4;

    /**
     * When true and caps lock is off, setSuggestions and capSuggestion capitalize the first
     * letter. Set by SHIFT_ON, and cleared by caps lock, shift-off after caps lock,
     * onStartSwipeShift, and predict when nothing is composed and no swipe is involved.
     */
    private boolean iDuringCapital;
    private int iShiftState = SHIFT_OFF;
    /**
     * Marks a move from caps lock to SHIFT_ON, so that the following SHIFT_OFF lowercases the held
     * texts; reset at every SHIFT_OFF.
     */
    private boolean iShiftFromFullCaps = false;

    /**
     * Word the latest prediction was made for, and whether predict considered the input to be
     * composing; both are exposed by getters.
     */
    private String iLastWord = "";
    private boolean iComposingMode = true;
    /**
     * Created on the constructing thread's looper and used only for the dot animation, so
     * removeCallbacksAndMessages(null) cancels that loop without touching runnables queued with
     * View.post.
     */
    private Handler mHandler = new Handler();

    public void setOnSuggestionClick(OnSuggestionClick aOnSuggestionClick) {
        iOnSuggestionClick = aOnSuggestionClick;
    }

    /**
     * Throws on a null context before touching anything else. Layout: the vertical padding of the
     * row is derived from the theme spacing s (2 dp or 0). For example, with s = 4 px and a
     * progress line plus margin of 6 px, the top padding is 8 px and the bottom padding is 4 + 6 =
     * 10 px.
     */
    public GingerWPCandidateView(Context aContext, GingerCandidateView gingerCandidateView) {
        super(aContext);
        if (aContext == null) {
            throw new IllegalArgumentException("aContext cannot be null !");
        }
        this.gingerCandidateView = gingerCandidateView;
        iContext = aContext;

        iInflater = (LayoutInflater) aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        KBThemeProps props = getProps();

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Inflated with a null root, so the XML root's layout_ attributes are ignored and addView
        // gives it default FrameLayout params.
        iViewPanel = (ViewGroup) iInflater.inflate(R.layout.ginger_sdk_cp_word_prodiction_panel_v2, null);
        addView(iViewPanel);
        viewSuggestionsParent = (WordPredictionViewWithMore) iViewPanel.findViewById(R.id.viewSuggestionsParent);
        // Removes any children the layout declared and makes the row's background transparent; the
        // theme drawables come in through the word styles instead.
        viewSuggestionsParent.removeAllViews();
        viewSuggestionsParent.setBackgroundColor(0);
        // Back-reference from the row to this view.
        viewSuggestionsParent.setWPCandidateView(this);
        setWordsStyle();
        viewSuggestionsParent.setTextMaxSize(getResources().getDimension(R.dimen.text_wp_candidate_word));
        int spaceBetweenWords = ThemeProvider.getSelectedKeyboardThemeProps(getContext()).hasSpacesBetweenKeys() ? Utils.getPixelsFromDps(getContext(), 2) : 0;
        viewSuggestionsParent.setWordsPaddings(spaceBetweenWords);
        int additionalBottomPadding = (int) getResources().getDimension(R.dimen.ginger_sdk_candidate_progress_line_height) + (int) getResources().getDimension(R.dimen.ginger_sdk_candidate_progress_line_bottom_margin);
        viewSuggestionsParent.setVerticalExtraPaddings(spaceBetweenWords * 2, spaceBetweenWords + additionalBottomPadding);

        viewSwipeSuggestionsParent = (ViewGroup) iViewPanel.findViewById(R.id.viewSwipeSuggestionsParent);
        swipeSuggestionsText = (TextView) iViewPanel.findViewById(R.id.swipeSuggestionsText);
        swipeSuggestionsText.setTextColor(props.getColor("wpPrimaryTextColor"));
        swipeSuggestionsText.setTypeface(FontUtils.getTypefaceRobotoMedium(iContext));

        viewDownloadWPParent = (ViewGroup) iViewPanel.findViewById(R.id.viewDownloadWPParent);
        downloadWPText = (TextView) iViewPanel.findViewById(R.id.downloadWPText);
        downloadWPText.setTextColor(props.getColor("keyMainHintColor"));
        downloadWPText.setTypeface(FontUtils.getTypefaceRobotoMedium(iContext));
        downloadWPButton = (TextView) iViewPanel.findViewById(R.id.downloadWPButton);

        // Hides the panel's own background view, leaving the panel transparent.
        iViewPanel.findViewById(R.id.viewBackground).setVisibility(GONE);
        iLogic = new GingerWPCandidateLogic(aContext, this);

        // In sample mode the row shows the fixed preview words instead of predictions.
        if(gingerCandidateView.isSample()){
            viewSuggestionsParent.setIsSample(true);
            setSampleSuggestions();
        }else{
            viewSuggestionsParent.setIsSample(false);
        }

    }

    /**
     * Preview words for sample mode, taken by slot index.
     */
    String[] iPreviewModeText = new String[]{"I", "Love", "Ginger"};

    /**
     * Fills at most min(3, getWordsCount()) slots; the i++ inside the index advances the loop.
     */
    private void setSampleSuggestions(){
        int i = 0;
        while(i < iPreviewModeText.length && i < viewSuggestionsParent.getWordsCount()){
            viewSuggestionsParent.getWord(i).setText(iPreviewModeText[i++]);
        }
    }

    /**
     * Primary style: medium typeface, primary text colour and primary backgrounds. Alphas come
     * from the theme and default to 0xFF (opaque); the row decides which slots use it.
     */
    private WordPredictionView.WordStyle getWordStylePrimery(KBThemeProps props) {
        WordPredictionView.WordStyle aStyle = new WordPredictionView.WordStyle();
        aStyle.paint = new TextPaint();
        aStyle.paint.setColor(props.getColor("wpPrimaryTextColor"));
        aStyle.paint.setStyle(Paint.Style.FILL);
        aStyle.paint.setTextAlign(Paint.Align.CENTER);
        aStyle.paint.setAntiAlias(true);
        aStyle.paint.setTypeface(FontUtils.getTypefaceRobotoMedium(iContext));
        getContext().getResources();
        aStyle.backgroundNormal = props.getDrawable("word_prediction_primary_normal", getContext());
        aStyle.backgroundPressed = props.getDrawable("word_prediction_primary_pressed", getContext());
        aStyle.alphaNormal = props.optInt("keyAlpha", 0xFF);
        aStyle.alphaPressed = props.optInt("keyPressedAlpha", 0xFF);
        return aStyle;
    }

    /**
     * Same as the primary style except for the regular typeface, the secondary text colour and the
     * secondary drawables.
     */
    private WordPredictionView.WordStyle getWordStyleSecondary(KBThemeProps props) {
        WordPredictionView.WordStyle aStyle = new WordPredictionView.WordStyle();
        aStyle.paint = new TextPaint();
        aStyle.paint.setColor(props.getColor("wpSecondaryTextColor"));
        aStyle.paint.setStyle(Paint.Style.FILL);
        aStyle.paint.setTextAlign(Paint.Align.CENTER);
        aStyle.paint.setAntiAlias(true);
        aStyle.paint.setTypeface(FontUtils.getTypefaceRobotoRegular(iContext));
        getContext().getResources();
        aStyle.backgroundNormal = props.getDrawable("word_prediction_secondary_normal", getContext());
        aStyle.backgroundPressed = props.getDrawable("word_prediction_secondary_pressed", getContext());
        aStyle.alphaNormal = props.optInt("keyAlpha", 0xFF);
        aStyle.alphaPressed = props.optInt("keyPressedAlpha", 0xFF);
        return aStyle;
    }

    /**
     * Replays the last stored request with no listener. If the stored call context has been
     * aborted, predict returns at once and nothing is redrawn.
     */
    public void recallPredict() {
        predict(lastKnowTextToPredict, lastKnowCursorPosToPredict, lastKnowComposingTextToPredict, lastSwipeInfo, lastPredictContext, null);
    }
    /**
     * The inputs are stored before the prediction runs. The callback discards results of an
     * aborted request, records the result, sets iLastWord and iComposingMode, pads the list to
     * three entries and hands it to postPredictResult. A swipe that yields nothing skips the
     * padding and passes show-more as false, so setSuggestions empties the row.
     */
    public void predict(final String aText,final int aCursorPos, final String aComposingText, final KeyboardSwipeInfo aSwipeInfo, final WPHelper.PredictCallContext aCallContext, final WPConnector.OnGetSuggestionsListener aListener) {
        // A null call context never counts as aborted.
        if ((aCallContext != null) && (aCallContext.isAborted())) {
            return;
        }
        if (DBG) {
            Log.d(TAG, "predict: aComposingText " + aComposingText + " , aText: " + aText + " , aCursorPos: " + aCursorPos);
            Log.d(TAG, "predict: lastKnowComposingTextToPredict: " + lastKnowComposingTextToPredict + ",lastKnowTextToPredict: " + lastKnowTextToPredict + ",lastKnowCursorPosToPredict: " + lastKnowCursorPosToPredict);
            if (aSwipeInfo != null) {
                Log.d(TAG, "predict, aSwipeInfo: " + aSwipeInfo.path());
                Log.d(TAG, "predict, firstLetterXPercent: " + aSwipeInfo.firstLetterXPercent() + "," + aSwipeInfo.firstLetterXPercent() + ","
                        + aSwipeInfo.firstLetterYPercent() + "," + aSwipeInfo.lastLetterXPercent() + "," + aSwipeInfo.lastLetterYPercent());
            }
        }
        // Stored even if the request is aborted later, so recallPredict and onFinishLoadingLogic
        // replay the latest input rather than the latest completed one.
        lastKnowComposingTextToPredict = aComposingText;
        lastKnowTextToPredict = aText;
        lastKnowCursorPosToPredict = aCursorPos;
        lastSwipeInfo = aSwipeInfo;
        lastPredictContext = aCallContext;

        iLogic.predict(aText, aCursorPos, aSwipeInfo, new WPConnector.OnGetSuggestionsListener() {
            @Override
            public void onGetSuggestions(PredictResult aPredictResult) {
                // Checked again because the context can be aborted while the logic computes.
                if ((aCallContext != null) && (aCallContext.isAborted())) {
                    return;
                }
                // The shared empty result must not be filled in below; it gets a list of its own.
                if (aPredictResult == PredictResult.EMPTY) aPredictResult = new PredictResult(new ArrayList<ISuggestion>());
                // onSizeChanged uses these to redraw; displaySwipeResult reuses the text.
                iLastPredictResult = aPredictResult;
                iLastPredictText = aText;

                ArrayList<ISuggestion> suggestions = aPredictResult.suggestions();
                // A swipe with no result is reported to BI and shown as an empty row without
                // padding; the listener still gets the empty result.
                if ((aSwipeInfo != null) && (suggestions != null) && (suggestions.size() == 0)){
                    BIEvents.addSwipeUnidentified(iLogic.getCurrentLanguage());
                    postPredictResult(aText, aPredictResult, aListener, false);
                    return;
                }
                if (aComposingText != null) {
                    iLastWord = aComposingText.toString();
                    iComposingMode = true;
                } else {
                    iComposingMode = false;
                    String inputText = iLogic.getInputText();
                    if ((inputText != null) && (inputText.length() > 0)) {
                        // Without composing text, composing mode is on only when the input ends in
                        // an end-of-word character, and the word is taken from the end of the
                        // input text.
                        iComposingMode = GingerTextUtils.isEOWChar(inputText.charAt(inputText.length() - 1));
                    }
                    iLastWord = GingerTextUtils.getWordAtPos(inputText, inputText.length()).sentence;
                }

                // Capitalization is reset only for plain typing with nothing composed.
                // isEmptySwipe is read here before the next line clears it, so a prior empty swipe
                // keeps the capital state for exactly one prediction.
                if (((aComposingText == null) || (aComposingText.length() == 0))&& (aSwipeInfo == null) && (!isEmptySwipe)) {
                    iDuringCapital = false;
                }

                setEmptySwipe(false);

                // Always fill up to MAX_SUGGESTIONS entries; with no suggestions the typed word comes first
                 if (!suggestions.isEmpty()) {
                    // For example, one suggestion gets two empty ones appended, making three.
                    // Longer lists are kept as they are; setSuggestions reads only the first
                    // three. The padding changes the list inside aPredictResult, so the listener
                    // sees the padded list too.
                    int minSuggestionSize = MAX_SUGGESTIONS;
                    while(suggestions.size() < minSuggestionSize){
                        suggestions.add(Suggestion.empty());
                    }
                }else{
                     // For example, composing "helo" with no suggestions gives ["helo", empty,
                     // empty]. After the middle-slot move in setSuggestions, the row shows ["",
                     // "helo", ""].
                     if(aComposingText != null){
                         suggestions.add(new Suggestion(aComposingText, false, false, false, "", false));
                     }else{
                         suggestions.add(new Suggestion(iLastWord, false, false, false, "", false));
                     }
                     suggestions.add(Suggestion.empty());
                     suggestions.add(Suggestion.empty());
                }
                postPredictResult(aText, aPredictResult, aListener, true);
            }
        });
    }

    /**
     * Updates this view's state first and then notifies the listener with the same result object,
     * padding included.
     */
    protected void postPredictResult(String aText, PredictResult aPredictResult, WPConnector.OnGetSuggestionsListener aListener, boolean aShowMore) {
        setSuggestions(aText, aPredictResult, SUGGESTION_TYPE_NORMAL, aShowMore);

        if (aListener != null) {
            aListener.onGetSuggestions(aPredictResult);
        }
    }

    /**
     * A single space keeps the preview container visible with blank text.
     */
    public void predictDuringSwipeEmptySuggestions() {
        displayDuringSwipeResult(" ");
    }

    /**
     * Lighter version of predict used during a swipe: no abort check, no padding, and no change to
     * the holders or iLastPredictResult. Only the top suggestion is shown, recased by
     * capSuggestion, or a space when there is none. aPredictDone runs on the UI thread after the
     * preview has been updated.
     */
    public void predictDuringSwipe(final String aText, final int aCursorPos, String aComposingText, KeyboardSwipeInfo aSwipeInfo,
                                   final Runnable aPredictDone) {
        lastKnowComposingTextToPredict = aComposingText;
        lastKnowTextToPredict = aText;
        lastKnowCursorPosToPredict = aCursorPos;

        iLogic.predict(aText, aCursorPos, aSwipeInfo, new WPConnector.OnGetSuggestionsListener() {
            @Override
            public void onGetSuggestions(final PredictResult aPredictResult) {
                final ArrayList<ISuggestion> aSuggestion = aPredictResult.suggestions();
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (aSuggestion.size() > 0) {
                            String predictedText = capSuggestion(aSuggestion.get(0).text());
                            displayDuringSwipeResult(predictedText);
                        } else {
                            displayDuringSwipeResult(" ");
                        }
                        if (aPredictDone != null) {
                            aPredictDone.run();
                        }
                    }
                });
            }
        });
    }

    /**
     * Same casing rule as setSuggestions, with caps lock taking precedence. For example, "hello"
     * becomes "HELLO" under caps lock and "Hello" when iDuringCapital is set; languages without
     * caps are left unchanged.
     */
    public String capSuggestion(CharSequence text) {
        if (text == null) {
            return null;
        }
        if (iShiftState == SHIFT_CAPS_LOCKED) {
                text = toUpper(text);
        } else if (iDuringCapital) {
                text = toCapital(text);
        }
        return text.toString();
    }

    /**
     * Show-more is forced off during a swipe. A null or empty list clears the holders and the
     * views and posts nothing. Otherwise it builds up to three recased holders, records the
     * default suggestion, reorders the holders, and posts displaySuggestions so the views are
     * changed from the UI thread's queue.
     */
    private synchronized void setSuggestions(final String aText, final PredictResult aPredictResult, final String aType, boolean aShowMore) {
        if (DBG) {
            Log.d(TAG, "setSuggestions");
            Log.d(TAG, "iShiftState: " + iShiftState);
            Log.d(TAG, "iDuringCapital: " + iDuringCapital);
        }
        if (swipeStartedFlag) {
            aShowMore = false;
        }
        final ArrayList<ISuggestion> aSuggestion = aPredictResult.suggestions();
        if ((aSuggestion == null) || (aSuggestion.size() == 0)) {
            removeAllSuggestions();
            removeAllSuggestionsViews();
            return;
        }

        // Clearing also copies the outgoing default into iLastDefaultSuggestion before the new one
        // is built below.
        removeAllSuggestions();
        int max = Math.min(aSuggestion.size(), MAX_SUGGESTIONS);
        // For example, 3 suggestions give middle index 1, 2 give 1, and 1 gives 0, where the move
        // below puts the single holder back where it was.
        int middleIndex = max / 2;
        CharSequence text;
        for (int i = 0; i < max; i++) {
            text = aSuggestion.get(i).text();
            if (DBG) {
                Log.d(TAG, "suggestion: " + text);
            }
            if (iShiftState == SHIFT_CAPS_LOCKED) {
                text = toUpper(text);
                if (DBG) {
                    Log.d(TAG, "toUpper: " + text);
                }
            } else if (iDuringCapital) {
                text = toCapital(text);
                if (DBG) {
                    Log.d(TAG, "toCapital: " + text);
                }
            }
            iSuggestionHolders.add(new SuggestionHolder(aSuggestion.get(i), text, aType));
        }
        // Built from holder 0 before any reordering: the best suggestion with display casing, but
        // with the raw suggestion's flags.
        String suggestionText = iSuggestionHolders.get(0).text.toString();
        iDefaultSuggestion = new Suggestion(suggestionText, aSuggestion.get(0).fromPersonalVocab(),
                aSuggestion.get(0).autoReplace(), aSuggestion.get(0).isUserTextFallback(), aSuggestion.get(0).suggestionTypeForBi(), aSuggestion.get(0).isEmoji());

        // The best suggestion is shown in the middle slot
        if (viewSuggestionsParent.getWordsCount() > 1) {
            // For example, [A, B, C] becomes [B, A, C], so the best suggestion A sits in the
            // middle.
            if (middleIndex < iSuggestionHolders.size()) {
                SuggestionHolder suggestionHolder = iSuggestionHolders.remove(0);
                iSuggestionHolders.add(middleIndex, suggestionHolder);
            }
        }
        // An emoji in the first slot is moved to the last one
        if ((iSuggestionHolders.size() >= 3) && (iSuggestionHolders.get(0).suggestion.isEmoji())) {
            SuggestionHolder suggestionHolder1 = iSuggestionHolders.get(0);
            SuggestionHolder suggestionHolder2 = iSuggestionHolders.get(2);
            iSuggestionHolders.set(0, suggestionHolder2);
            iSuggestionHolders.set(2, suggestionHolder1);
        }

        final boolean showMoreSuggestions = aShowMore;
        post(new Runnable() {
            @Override
            public void run() {
                displaySuggestions(aText, aPredictResult, showMoreSuggestions, aType);
            }
        });
    }

    private PredictResult iLastPredictResult = null;
    private String iLastPredictText = null;

    /**
     * Once the view has a non-zero size and a result exists, it redraws from the current holders
     * with show-more on, whatever flag the original display used. The result only supplies the
     * last token and prediction mode. The redraw is posted, so it runs after the current layout
     * pass.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (DBG) {
            Log.e(TAG, "displaySuggestions, onSizeChanged");
        }
        if ((w > 0) && (h > 0) && (iLastPredictResult != null)) {
            post(new Runnable() {
                @Override
                public void run() {
                    displaySuggestions(iLastPredictText, iLastPredictResult, true, SUGGESTION_TYPE_NORMAL);
                }
            });
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Returns the live list, not a copy; callers see later clears and recasing.
     */
    public List<SuggestionHolder> getSuggestions() {
        return iSuggestionHolders;
    }

    public void clear() {
        removeAllSuggestions();
        removeAllSuggestionsViews();
    }

    public void removeAllSuggestionsViews() {
        viewSuggestionsParent.removeAllViews();
    }

    /**
     * Keeps a copy of the outgoing default before it is set to null.
     */
    public synchronized void removeAllSuggestions() {
        iSuggestionHolders.clear();
        if (iDefaultSuggestion != null) {
            iLastDefaultSuggestion = new Suggestion(iDefaultSuggestion.text(),
                    iDefaultSuggestion.fromPersonalVocab(), iDefaultSuggestion.autoReplace(), iDefaultSuggestion.isUserTextFallback(),
                    iDefaultSuggestion.suggestionTypeForBi(), iDefaultSuggestion.isEmoji());
        }
        iDefaultSuggestion = null;

    }

    /**
     * The logic object is told first, using a Suggestion rebuilt from the parameters; the click
     * listener is notified after that.
     */
    private void commitSuggestion(int aIndex, String aText, String aToken, PredictionMode aPredictionMode,
                                  String aSuggestionTypeForBi, boolean aAutoReplace, boolean aIsUserTextFallback, boolean aFromPersonalVocab, boolean aIsEmoji) {
        if (DBG) {
            Log.d("temp tag", "pickSuggestionManually: " + aText);
        }
        iLogic.userChoseSuggestion(new Suggestion(aText, aFromPersonalVocab, aAutoReplace, aIsUserTextFallback, aSuggestionTypeForBi, aIsEmoji));

        if (iOnSuggestionClick != null) {
            iOnSuggestionClick.onWordPredictionSuggestionClick(aIndex, aText, aToken, aPredictionMode, aSuggestionTypeForBi, aAutoReplace, aIsEmoji);
        }

    }

    /**
     * Toggles only the word row; the callers handle the swipe and download containers themselves.
     */
    public void setWordPredicationVisibility(int aVisibility) {
        if (DBG) {
            Log.d("ActionBar", "setWordPredicationVisibility: " + aVisibility);
        }
        viewSuggestionsParent.setVisibility(aVisibility);
    }

    public boolean beenInit() {
        return iLogic.beenInit();
    }

    public boolean isCurrentLanguageSupported() {
        return iLanguageSupported;
    }

    public ISuggestion getDefaultSuggestion() {
        return iDefaultSuggestion;
    }

    public PredictResult getLastPredictResult() {
        return iLastPredictResult;
    }

    public ISuggestion getLastDefaultSuggestion() {
        return iLastDefaultSuggestion;
    }

    public static void onDestoryService() {
    }

    /**
     * A language counts as supported if it has a dictionary or is English. A null language counts
     * as English.
     */
    public void setCurrentInputLanguage(String aLang) {
        iLanguageSupported = WPSettings.doesLanguageHaveDictionary(aLang) || isEnglishLocale(aLang);
        if (DBG) {
            Log.i(TAG, "setCurrentInputLanguage to '" + aLang + "'. Is supported = " + iLanguageSupported);
        }
    }

    /**
     * For example, " EN_us" trims and lowercases to "en_us" and matches, while "eng" does not
     * match.
     */
    private boolean isEnglishLocale(String aLang) {
        if (aLang == null) {
            return true;
        }
        aLang = aLang.trim().toLowerCase();
        return ((aLang.equals("en")) || (aLang.startsWith("en_")));
    }

    public boolean isAutoReplaceOn() {
        return iAutoReplaceOn;
    }

    public boolean isQuickFixOn() {
        return iQuickFix;
    }

    public boolean isAutoSpacingOn() {
        return iAutoSpacing;
    }

    public boolean isEmojiPredictionOn() {
        return iEmojiPredicition;
    }

    /**
     * Kept here for the getters and pushed to the logic object in the same call.
     */
    public void setAutoReplaceSettings(boolean aAutoReplaceOn, boolean aQuickFix, boolean aAutoSpacing, boolean aEmojiPrediction) {
        iAutoReplaceOn = aAutoReplaceOn;
        iQuickFix = aQuickFix;
        iAutoSpacing = aAutoSpacing;
        iEmojiPredicition = aEmojiPrediction;
        iLogic.setAutoReplaceSettings(aAutoReplaceOn, aQuickFix, aAutoSpacing, aEmojiPrediction);
    }

    public String getLastWord() {
        return iLastWord;
    }

    public boolean getComposingMode() {
        return iComposingMode;
    }

    /**
     * These casing helpers leave text unchanged for languages without caps and use the default
     * locale's case rules.
     */
    private CharSequence toUpper(CharSequence text) {
        if (text == null) {
            return null;
        }
        if (!iLogic.isLanguageHasCaps()) {
            return text;
        }
        return text.toString().toUpperCase();
    }

    private CharSequence toLower(CharSequence text) {
        if (text == null) {
            return null;
        }
        if (!iLogic.isLanguageHasCaps()) {
            return text;
        }
        return text.toString().toLowerCase();
    }

    /**
     * Only the first character is changed: "ok" becomes "Ok" and "OK" stays "OK". The
     * concatenation returns a String.
     */
    private CharSequence toCapital(CharSequence text) {
        if (text == null) {
            return null;
        }
        if (!iLogic.isLanguageHasCaps()) {
            return text;
        }
        if (text.length() == 0) {
            return text;
        }
        if (text.length() == 1) {
            return toUpper(text);
        }
        return toUpper(text.subSequence(0, 1)) + text.subSequence(1, text.length()).toString();
    }

    /**
     * If the language has no caps or there are no holders, it only stores the new state. Otherwise
     * it recases every non-empty holder, rebinds each one to its slot, stores the state and
     * redraws. Trace: caps lock gives "HELLO"; SHIFT_ON then sets iShiftFromFullCaps and toCapital
     * keeps "HELLO"; the next SHIFT_OFF lowercases it to "hello".
     */
    public synchronized void onShiftStateChanged(int aOldShiftState, int aNewShiftState) {
        if (DBG) {
            Log.d(TAG, "onShiftStateChanged, old: " + aOldShiftState + ", new: " + aNewShiftState);
            Log.d(TAG, "iShiftState, : " + iShiftState);
        }

        if (!iLogic.isLanguageHasCaps()) {
            iShiftState = aNewShiftState;
            return;
        }

        if ((iSuggestionHolders == null) || (iSuggestionHolders.size() == 0)) {
            iShiftState = aNewShiftState;
            return;
        }

        if ((iShiftState == SHIFT_CAPS_LOCKED) && (aNewShiftState == SHIFT_ON)) {
            if (DBG) {
                Log.d(TAG, "iShiftFromFullCaps, : " + iShiftFromFullCaps);
            }
            iShiftFromFullCaps = true;
        }
        int i = 0;
        for (SuggestionHolder suggestionHolder : iSuggestionHolders) {
            // Empty padding holders are skipped, so iDuringCapital changes only if at least one
            // holder has text.
            if (suggestionHolder.text.length() > 0) {
                if (aNewShiftState == SHIFT_ON) {
                    suggestionHolder.text = toCapital(suggestionHolder.text);
                    iDuringCapital = true;
                } else if (aNewShiftState == SHIFT_CAPS_LOCKED) {
                    suggestionHolder.text = toUpper(suggestionHolder.text);
                    iDuringCapital = false;
                } else if ((aNewShiftState == SHIFT_OFF) && (iShiftFromFullCaps)) {
                    suggestionHolder.text = toLower(suggestionHolder.text);
                    iDuringCapital = false;
                }
            }
            // Holders beyond the row's slot count are recased but not bound to any view.
            if (i < viewSuggestionsParent.getWordsCount()) {
                WordPredictionView.WordView wv = viewSuggestionsParent.getWord(i++);
                if (DBG) {
                    Log.d(TAG, "onShiftStateChanged set: " + suggestionHolder);
                }
                wv.setText(suggestionHolder.text.toString());
                wv.setSuggestion(suggestionHolder.suggestion);
            }
        }
        // Cleared after the loop, because the SHIFT_OFF branch above needs the flag.
        if (aNewShiftState == SHIFT_OFF) {
            iShiftFromFullCaps = false;
        }
        iShiftState = aNewShiftState;
        viewSuggestionsParent.postInvalidate();
    }

    public void onStartSwipeShift() {
        iDuringCapital = false;
    }

    public boolean isEmptySwipe = false;
    /**
     * Setting it to true also shakes the word row. The animation is posted to the row, so it
     * starts from the UI queue.
     */
    public void setEmptySwipe(boolean aIsEmptySwipe) {
        isEmptySwipe = aIsEmptySwipe;
        if (aIsEmptySwipe) {
            viewSuggestionsParent.post(new Runnable() {
                @Override
                public void run() {
                    viewSuggestionsParent.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake_animation));
                }
            });

        }
    }

    public boolean isEmptySwipe() {
        return isEmptySwipe;
    }

    /**
     * Once the logic has loaded, it posts a step that restores the word row if the preview or
     * download area is showing, stops the dot animation, and replays the last stored inputs
     * without swipe info, call context or listener.
     */
    public void onFinishLoadingLogic() {
        post(new Runnable() {
            @Override
            public void run() {
                if ((viewSwipeSuggestionsParent.getVisibility() == VISIBLE) || (viewDownloadWPParent.getVisibility() == VISIBLE)) {
                    viewSwipeSuggestionsParent.setVisibility(GONE);
                    viewDownloadWPParent.setVisibility(GONE);
                    showDownloadWPStartAnimation(false);
                    setWordPredicationVisibility(VISIBLE);
                }
                predict(lastKnowTextToPredict, lastKnowCursorPosToPredict, lastKnowComposingTextToPredict, null, null, null);
            }
        });
    }

    /**
     * Restores the row in the same way as onFinishLoadingLogic but synchronously, then shows three
     * blank slots with no show-more indicator and an empty predicted text.
     */
    public void setEmptySugguestions() {

        if ((viewSwipeSuggestionsParent.getVisibility() == VISIBLE) || (viewDownloadWPParent.getVisibility() == VISIBLE)) {
            viewSwipeSuggestionsParent.setVisibility(GONE);
            viewDownloadWPParent.setVisibility(GONE);
            showDownloadWPStartAnimation(false);
            setWordPredicationVisibility(VISIBLE);
        }

        ArrayList<ISuggestion> aSuggestion = new ArrayList<ISuggestion>();
        for (int i = 0; i < MAX_SUGGESTIONS; i++) {
            aSuggestion.add(Suggestion.empty());
        }
        setSuggestions("", new PredictResult(aSuggestion), SUGGESTION_TYPE_NORMAL, false);
    }

    public void showWPLoading(final boolean aShow) {
        post(new Runnable() {
            @Override
            public void run() {
                gingerCandidateView.showWPLoading(aShow);
            }
        });
    }

    /**
     * Clears the holders and the row before the logic starts loading the new language, so no
     * suggestions from the old language stay visible.
     */
    public void loadWPLang(String aLanguage, String aKeyboardLanguage) {
        removeAllSuggestions();
        removeAllSuggestionsViews();
        iLogic.loadWPLang(aLanguage, aKeyboardLanguage, false);
    }

    /**
     * Checked by displayDuringSwipeResult both before posting and inside the posted step;
     * displaySwipeResult raises it only around hiding the preview container.
     */
    private boolean displayFinalSwipeResult = false;

    /**
     * Ends the swipe display: hides the preview, restores the row, stops the download animation
     * and shows the final result with the swipe type and no show-more indicator. The row's
     * predicted text is the one from the last predict call.
     */
    public void displaySwipeResult(PredictResult aPredictResult) {
        if (DBG) {
            Log.d(TAG, "displaySwipeResult() called with: aPredictResult = [" + aPredictResult + "]");
        }

        displayFinalSwipeResult = true;
        viewSwipeSuggestionsParent.setVisibility(GONE);
        displayFinalSwipeResult = false;

        swipeSuggestionsText.setText("");
        setWordPredicationVisibility(VISIBLE);
        viewDownloadWPParent.setVisibility(GONE);
        showDownloadWPStartAnimation(false);
        setSuggestions(iLastPredictText, aPredictResult, SUGGESTION_TYPE_SWIPE, false);

    }

    /**
     * Both flags are checked again inside the posted step, because the swipe can end before that
     * step runs; a late preview would otherwise hide the row that displaySwipeResult just
     * restored.
     */
    public void displayDuringSwipeResult(final String aPredictedText) {
        if (DBG) {
            Log.d(TAG, "displayDuringSwipeResult() called with: resultToDisplay = [" + aPredictedText + "]");
        }
        if (!displayFinalSwipeResult && swipeStartedFlag) {
            post(new Runnable() {
                @Override
                public void run() {
                    final String resultToDisplay = aPredictedText;
                    if (!displayFinalSwipeResult && swipeStartedFlag) {
                        if (DBG) {
                            Log.d(TAG, "displayDuringSwipeResult() Thread called with: resultToDisplay = [" + resultToDisplay + "]");
                        }
                        setWordPredicationVisibility(GONE);
                        viewDownloadWPParent.setVisibility(GONE);
                        showDownloadWPStartAnimation(false);
                        swipeSuggestionsText.setText(resultToDisplay);
                        viewSwipeSuggestionsParent.setVisibility(VISIBLE);
                    }
                }
            });
        }
    }

    public boolean isWPLoaded() {
        return iLogic.isWPLoaded();
    }

    /**
     * While true, setSuggestions suppresses the show-more indicator and during-swipe previews are
     * allowed; setSwipeStarted hides the indicator whether the swipe starts or ends.
     */
    private boolean swipeStartedFlag = false;
    public void setSwipeStarted(boolean aSwipeStarted) {
        swipeStartedFlag = aSwipeStarted;
        viewSuggestionsParent.setShowMoreSuggestionsIndicator(false);
    }

    public void savePersonalVocabilary() {
        iLogic.savePersonalVocabilary();
    }

    public String getCurrentLanguage() {
        return iLogic.getCurrentLanguage();
    }

    public String clearCurrentLanguage() {
        return iLogic.clearCurrentLanguage();
    }

    public String getKeyboardLang() {
        return gingerCandidateView.getKeyboardLang();
    }

    /**
     * Posted, so measured sizes are read on the UI queue; before the first layout they are 0. The
     * status text is sized to the central view's width and the panel's height. The dot animation
     * only changes the text if the string resource contains one of its dot patterns.
     */
    public void showDownloadWPStart() {
        post(new Runnable() {
            @Override
            public void run() {
                setWordPredicationVisibility(GONE);
                downloadWPButton.setVisibility(GONE);
                downloadWPText.setVisibility(VISIBLE);

                int centralWidth = iViewPanel.findViewById(R.id.viewCenteral).getMeasuredWidth();
                int height = getMeasuredHeight();
                downloadWPText.setWidth(centralWidth);
                downloadWPText.setHeight(height);
                int padding = Utils.getPixelsFromDps(getContext(), 2);
                downloadWPText.setPadding(padding, padding, padding, padding);
                downloadWPText.setText(R.string.download_wp_dictionary);
                viewDownloadWPParent.setVisibility(VISIBLE);
                showDownloadWPStartAnimation(true);
            }
        });
    }

    public WordPredictionViewWithMore getViewSuggestionsParent() {
        return viewSuggestionsParent;
    }

    /**
     * Starting is idempotent while the flag is set. Stopping clears the flag and removes every
     * pending message on mHandler, so no further step runs.
     */
    private void showDownloadWPStartAnimation(boolean aShow) {
        if (aShow) {
            if (!downloadWPTextAnimationFlag) {
                downloadWPTextAnimationFlag = true;
                updateDownloadWPAnimation();
            }
        } else {
            downloadWPTextAnimationFlag = false;
            mHandler.removeCallbacksAndMessages(null);
        }

    }

    // Cycles the trailing dots of the download text: ".  " -> ".. " -> "..."
    private synchronized void updateDownloadWPAnimation() {
        // Without a text view there is nothing to animate, so the loop is stopped rather than
        // rescheduled.
        if (downloadWPText == null) {
            showDownloadWPStartAnimation(false);
            return;
        }
        String text = downloadWPText.getText().toString();
        if (text.contains("...")) {
            text = text.replace("...", ".  ");
        } else if (text.contains(".. ")) {
            text = text.replace(".. ", "...");

        } else if (text.contains(".  ")) {
            text = text.replace(".  ", ".. ");
        }
        downloadWPText.setText(text);
        // A step that is already running after a stop sees the cleared flag and does not
        // reschedule itself.
        if (downloadWPTextAnimationFlag) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    updateDownloadWPAnimation();
                }
            }, TEXT_ANIMATION_DELAY);
        }

    }

    /**
     * Posted like the other download-state changes, so it takes effect in order with them on the
     * UI queue.
     */
    public void removeWPDownload() {
        post(new Runnable() {
            @Override
            public void run() {
                setWordPredicationVisibility(VISIBLE);
                downloadWPText.setText("");
                viewDownloadWPParent.setVisibility(GONE);
                showDownloadWPStartAnimation(false);
            }
        });
    }

    /**
     * Shows a retry button with two-coloured text. Colours are masked to RGB for the font tags;
     * for example, 0xFF336699 becomes "#336699". A click first checks connectivity and shows a
     * toast when offline. Otherwise it broadcasts the download request with aLang and switches
     * back to the animated status text.
     */
    public void showWPDownloadStop(final String aLang) {
        post(new Runnable() {
            @Override
            public void run() {
                setWordPredicationVisibility(GONE);
                downloadWPText.setVisibility(GONE);
                showDownloadWPStartAnimation(false);

                KBThemeProps props = getProps();
                ViewUtils.setBackgroundStates(downloadWPButton, "word_prediction_primary_normal", "word_prediction_primary_pressed", props);
                downloadWPButton.setTextColor(props.getColor("keyMainTextColor"));
                downloadWPButton.setTypeface(FontUtils.getTypefaceRobotoMedium(iContext));

                String space = " ";
                String hexColor1 = String.format("#%06X", 0xFFFFFF & props.getColor("keyMainHintColor"));
                String hexColor2 = String.format("#%06X", 0xFFFFFF & props.getColor("keyMainTextColor"));
                String buttonTextp1 = iContext.getString(R.string.download_wp_retry_p1);
                String buttonTextp2 = iContext.getString(R.string.download_wp_retry_p2);
                String html = "<font color=" + hexColor1 + ">" + buttonTextp1 + "</font>" + space +
                        "<font color=" + hexColor2 + ">" + buttonTextp2 + "</font>";
                if (DBG) {
                    Log.d(TAG, html);
                }
                downloadWPButton.setText(Html.fromHtml(html));
                int centralWidth = iViewPanel.findViewById(R.id.viewCenteral).getMeasuredWidth();
                int height = getMeasuredHeight();
                downloadWPButton.setWidth(centralWidth);
                downloadWPButton.setHeight(height);
                int padding = Utils.getPixelsFromDps(getContext(), 2);
                downloadWPButton.setPadding(padding, padding, padding, padding);
                downloadWPButton.setVisibility(VISIBLE);
                viewDownloadWPParent.setVisibility(VISIBLE);
                downloadWPButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DBG) {
                            Log.d(TAG, "downloadWPButton");
                        }
                        GingerAnalytics.getInstance().sendEvent(GingerAnalytics.DICTIOARY_DOWNLOAD_CATEGORY,"Download Retry by User","Langauge: " + getKeyboardLang(), 0L);

                        if (!NetworkUtils.isConnected(getContext())) {
                            ToastCentered.makeText(getContext(), R.string.lbl_no_internet_connection, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The download itself is done by whichever receiver handles this broadcast
                        // action.
                        Intent intent = new Intent("org.pocketworkstation.pckeyboard.download_language");
                        intent.putExtra("language", aLang);
                        iContext.sendBroadcast(intent);
                        showDownloadWPStart();
                    }
                });
            }
        });
    }

    public void notifyWPOnCorrection(String[] aTokens) {
        iLogic.onCorrection(aTokens);
    }

    public void setAutoReplaceRollback(boolean aAutoReplaceRollback) {
        iAutoReplaceRollback = aAutoReplaceRollback;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        iViews.clear();
    }

    private ArrayList<View> iViews = new ArrayList<View>();
    /**
     * Binds holder i to slot i while both indexes are in range. The rollback flag is cleared after
     * every pass, so it affects only one display. The row's children are removed first, so only
     * the word slots are drawn.
     */
    private synchronized void displaySuggestions(String aText, PredictResult aPredictResult, boolean aShowMore, String aType) {
        if (DBG) {
            Log.d(TAG, "displaySuggestions");
        }
        viewSuggestionsParent.removeAllViews();
        viewSuggestionsParent.setPredictedText(aText);
        viewSuggestionsParent.setShowMoreSuggestionsIndicator(aShowMore);
        if ((iSuggestionHolders == null) || (iSuggestionHolders.size() == 0)) {
            return;
        }
        for (int i=0, j=0; (i < iSuggestionHolders.size()) && (j < viewSuggestionsParent.getWordsCount()); i++, j++) {
            SuggestionHolder suggestionHolder = iSuggestionHolders.get(i);
            setWord(i, suggestionHolder.text.toString(), suggestionHolder.suggestion, aPredictResult.lastToken(),
                    aPredictResult.predictionMode(), aType, suggestionHolder.suggestion.isUserTextFallback());
        }
        iAutoReplaceRollback = false;
        viewSuggestionsParent.postInvalidate();
    }

    /**
     * Highlighting is reset on every bind. An auto-replace suggestion is highlighted unless a
     * rollback is pending, in which case the default suggestion stops auto-replacing instead. The
     * click always commits with autoReplace false.
     */
    private void setWord(final int aIndex, final String aText, final ISuggestion aSuggestion, final String aToken,
                         final PredictionMode aPredictionMode, final String aType, boolean aIsUserTextFallback) {
        WordPredictionView.WordView word = viewSuggestionsParent.getWord(aIndex);
        if(gingerCandidateView.isSample()){
            word.setText(iPreviewModeText[aIndex]);
        }
        word.setHighlight(false);
        if (aSuggestion.autoReplace()) {
            if (iAutoReplaceRollback) {
                iDefaultSuggestion.setAutoReplace(false);
                if (DBG) {
                    Log.d(TAG, "AutoReplaceRollback");
                }
            } else {
                if (DBG) {
                    Log.d(TAG, "AutoReplaceRollback: false");
                }
                word.setHighlight(true);
            }
        }
        word.setUserTextFallback(aIsUserTextFallback);
        word.setText(aText);
        word.setSuggestion(aSuggestion);
        word.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (DBG) {
                        Log.d(TAG, "btnSuggestion - OnClickListener, IsEmoji:" + aSuggestion.isEmoji());
                    }
                    commitSuggestionWithLogic(aIndex, aText, aToken, aPredictionMode, aSuggestion.suggestionTypeForBi(), false,
                            aSuggestion.isUserTextFallback(), aSuggestion.fromPersonalVocab(), aSuggestion.isEmoji(), aType);
                } catch (Throwable e) {
                    Log.e(TAG, "Need to be fixed!", e);
                }
            }
        });
    }

    /**
     * Does nothing when the text has no content. Otherwise it commits the word, counts it as a
     * normal or swipe prediction by type, and, for emoji, updates the recent list, refreshes the
     * emoji recents and reports usage. aType must not be null.
     */
    public void commitSuggestionWithLogic(int aIndex, String aText, String aToken, PredictionMode aPredictionMode, String aSuggestionTypeForBi, boolean aAutoReplace, boolean aIsUserTextFallback, boolean aFromPersonalVocab, boolean aIsEmoji, String aType) {
        if (Utils.hasContent(aText)) {
            commitSuggestion(aIndex, aText, aToken, aPredictionMode, aSuggestionTypeForBi, aAutoReplace, aIsUserTextFallback, aFromPersonalVocab, aIsEmoji);

            if (aType.equals(SUGGESTION_TYPE_NORMAL)) {
                BIEvents.userWritingStatsAddNormalPrediction();
            } else if (aType.equals(SUGGESTION_TYPE_SWIPE)) {
                BIEvents.userWritingStatsAddSwipePrediction();
            }


            if (aIsEmoji) {
                // For host packages matching this check, the recent entry is stored as a file name
                // plus the text, and it is skipped when no file name is found for the emoji.
                if (GingerCandidateView.iPackageName.contains("whatsapp")) {
                    String fileName = EmojisUtils.getWhatsappFileNameByUnicode(iContext, aText);
                    if (fileName != null)
                        RecentUtils.addToRecent(RecentUtils.TYPE_EMOJI_WHATSAPP_V3, iContext, fileName + "," + aText);
                } else {
                    RecentUtils.addToRecent(RecentUtils.TYPE_EMOJI_V2, getContext(), aText);
                }
                gingerCandidateView.iSettings.getImeTextContext().refreshEmojiRecents();
                BIEvents.sendEmojiSelected(KeyboardController.getInstance().getEditorInfo().getInfo().packageName, "PREDICTION_BAR");
                AppController.getInstance().getUserUsageData().onEmojiUse.append(1.0F);
            }
        }
    }

    /**
     * Passing true rebuilds both word styles from the theme. Passing false changes only the
     * alphas, in place on the row's existing style objects.
     */
    public void updateThemeProps(boolean allViews) {
        if (allViews) {
           setWordsStyle();
        } else {
            KBThemeProps props = ThemeProvider.getSelectedKeyboardThemeProps(getContext());
            int normalAlpha = props.optInt("keyAlpha", 0xFF);
            int pressedAlpha = props.optInt("keyPressedAlpha", 0xFF);
            viewSuggestionsParent.getWordStylePrimary().alphaNormal = normalAlpha;
            viewSuggestionsParent.getWordStylePrimary().alphaPressed = pressedAlpha;
            viewSuggestionsParent.getWordStyleSecondary().alphaNormal = normalAlpha;
            viewSuggestionsParent.getWordStyleSecondary().alphaPressed = pressedAlpha;
        }
    }

    public GingerPopupMenu getGingerPopupMenu() {
        return viewSuggestionsParent.getGingerPopupMenu();
    }

    private void setWordsStyle(){
        KBThemeProps props = getProps();
        viewSuggestionsParent.setWordStylePrimary(getWordStylePrimery(props));
        viewSuggestionsParent.setWordStyleSecondary(getWordStyleSecondary(props));
    }

    /**
     * The flag passed is the inverse of sample mode.
     */
    private KBThemeProps getProps() {
        return ThemeProvider.getSelectedKeyboardThemeProps(getContext(), !gingerCandidateView.isSample());
    }

    private int wpFontSize = 0;
    public void setWpFontSize(int fontSize) {
        wpFontSize = fontSize;
    }

}
