/*
 * Backs a word prediction strip in which a long press on a suggested word opens a popup with more
 * predictions. The long press asks WPHelper for up to 13 predictions for the text given through
 * setPredictedText. The result is posted back to the view, and the popup is built as rows of
 * items, with an optional "remove word" row on top. Picking an item either disables the
 * long-pressed word or commits the chosen suggestion through the candidate view set with
 * setWPCandidateView. Closing the popup reports the outcome to BIEvents, and touches on this view
 * are swallowed while the popup is showing.
 */
package com.evvofen.writer.internal.view.wp;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.evvofen.writer.bi.BIEvents;
import com.evvofen.writer.internal.R;
import com.evvofen.writer.internal.controller.keyboard.KeyboardController;
import com.evvofen.writer.internal.utils.Utils;
import com.evvofen.writer.internal.utils.ViewUtils;
import com.evvofen.writer.internal.widget.GingerPopupMenu;
import com.evvofen.writer.internal.wp.PredictResult;
import com.evvofen.writer.internal.wp.WPConnector;
import com.evvofen.writer.internal.wp.WPHelper;

import ginger.wordPrediction.interfaces.FieldType;
import ginger.wordPrediction.interfaces.ISuggestion;
import ginger.wordPrediction.interfaces.PredictionContext;
import ginger.wordPrediction.interfaces.PredictionMode;

import java.util.ArrayList;

public class WordPredictionViewWithMore extends WordPredictionView {

    private static final String TAG = WordPredictionViewWithMore.class.getSimpleName();
    private static final boolean DBG = false;
    /**
     * Number of predictions requested on a long press; this counts the suggestions that
     * showMoreSuggestions later skips.
     */
    private static final int MORE_SUGGESTIONS_MAX_COUNT = 13;

    /**
     * Receives the commit and recall calls from popup selections; while it is null, picking a
     * popup item does nothing.
     */
    private GingerWPCandidateView iGingerWPCandidateView = null;
    /**
     * Stays null until setPredictedText is called, so it should be set before a long press can
     * reach WPHelper.predict.
     */
    private String iPredictedText;
    /**
     * Holds whichever popup was opened last, either the more-suggestions popup or the "no more"
     * popup; onTouchEvent and getGingerPopupMenu both read it.
     */
    private GingerPopupMenu iGingerPopupMenu;
    /**
     * Selects the email layout: no suggestions are skipped, items are shown one per row with an
     * icon, and iPredictionContextEmail is used for prediction.
     */
    private boolean iIsPredictEmail = false;
    private PredictionContext iPredictionContextEmail;
    /**
     * Reset to empty each time the popup opens and filled only when a suggestion is committed, so
     * onDismiss can tell whether anything was picked.
     */
    private String iTextSelectedForBi;

    public WordPredictionViewWithMore(Context context) {
        super(context);
    }

    public WordPredictionViewWithMore(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WordPredictionViewWithMore(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {

        super.init();

        // Created once per init and reused for every email-mode prediction request.
        iPredictionContextEmail = new PredictionContext(FieldType.Email);
    }

    public void setWPCandidateView(GingerWPCandidateView aGCandidateView) {
        iGingerWPCandidateView = aGCandidateView;
    }

    /**
     * Text used as the prediction input when more suggestions are requested.
     */
    public void setPredictedText(String aPredictedText) {
        iPredictedText = aPredictedText;
    }

    @Override
    protected boolean onWordLongClick(final ISuggestion aISuggestion) {

        // The superclass handler always runs first; its return value is ignored, and this method's
        // result depends only on the dialog flag.
        super.onWordLongClick(aISuggestion);

        if (getShowMoreSuggestionsDialog()) {

            WPConnector.OnGetSuggestionsListener predictCallBack = new WPConnector.OnGetSuggestionsListener() {
                @Override
                public void onGetSuggestions(final PredictResult aPredictResult) {
                    // The prediction result may arrive off the UI thread, so the popup work is
                    // queued with View.post to run on the view's thread.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            dismissCurrentWordSelection();
                            showMoreSuggestions(aPredictResult, aISuggestion);
                        }
                    });
                }
            };

            // Both calls request the same maximum of 13; only the email branch passes an explicit
            // email prediction context.
            if (iIsPredictEmail) {
                WPHelper.predict(getContext(), iPredictedText, MORE_SUGGESTIONS_MAX_COUNT, iPredictionContextEmail, predictCallBack);
            }
            else {
                WPHelper.predict(getContext(), iPredictedText, MORE_SUGGESTIONS_MAX_COUNT,predictCallBack);
            }

            // True marks the long press as consumed even though the popup appears later, when the
            // asynchronous callback runs.
            return true;
        } else {
            return false;
        }
    }

    private void showMoreSuggestions (PredictResult aPredictResult, ISuggestion fISuggestionForDeleteWord) { // runs on main thread
        // Outside email mode the first three predictions are skipped. For example, 13 results
        // yield indexes 3 to 12, so 10 items; with 3 or fewer results the "no more suggestions"
        // popup is shown instead.
        int startIndex = iIsPredictEmail ? 0 : 3;
        if (aPredictResult.suggestions().size() <= startIndex) {
            showNoMoreSuggestionDialog();
            return;
        }

        // collect the suggestions after the ones already shown, and their text
        ArrayList<ISuggestion> list = new ArrayList<>();
        String resultsInText = "";
        for (int ii = startIndex; ii < aPredictResult.suggestions().size(); ii++) {
            ISuggestion sug = aPredictResult.suggestions().get(ii);
            list.add(sug);
            resultsInText += (sug.text().toString() + '\n');
        }

        // The last token and prediction mode of this result are captured here so a later selection
        // commits against the same context.
        openMoreSuggestionsPopup(list, aPredictResult.lastToken(), aPredictResult.predictionMode(), fISuggestionForDeleteWord);
    }

    private void openMoreSuggestionsPopup(final ArrayList<ISuggestion> aSuggestions, final String aLastToken,
                                          final PredictionMode aPredictionMode,
                                          final ISuggestion aISuggestionForDeleteWord) {

        // Cleared before the listeners are attached, so a popup closed without any pick reports an
        // empty selection.
        iTextSelectedForBi = "";
        int labelPadding = (int) getResources().getDimension(R.dimen.popup_menu_lbl_padding);
        int leftRightPadding = (int) getResources().getDimension(R.dimen.popup_menu_sides_padding);
        int topBottomPadding = (int) getResources().getDimension(R.dimen.popup_menu_top_down_padding);

        iGingerPopupMenu = new GingerPopupMenu(getContext());
        iGingerPopupMenu.setOnGingerPopupMenuListener(new GingerPopupMenu.GingerPopupMenuListener() {
            @Override
            public void onItemSelected(View view, GingerPopupMenu.ItemData itemData, int buttonIndex) {
                // Every item built by getMatrixData and getMatrixDataForEmail carries its
                // ISuggestion in tag, which makes this cast valid for those items.
                ISuggestion suggestion = (ISuggestion) itemData.tag;
                if (iGingerWPCandidateView != null) {

                    // Compared by reference: the remove row's tag is the long-pressed suggestion
                    // object itself, so a listed suggestion with the same text still commits
                    // instead of removing.
                    if (suggestion == aISuggestionForDeleteWord) {
                        WPConnector.getInstance().disableSuggestion(aISuggestionForDeleteWord);
                        BIEvents.sendDictionaryModification("Remove", suggestion.text(),
                                KeyboardController.getInstance().getInputLanguageParams().getInputLanguage(),
                                aISuggestionForDeleteWord.fromPersonalVocab() ? "Personal" : "Global");
                        iGingerWPCandidateView.recallPredict();
                    } else {
                        // Only a commit records selected text; a removal leaves it empty, so
                        // onDismiss reports a removal as no selection.
                        iTextSelectedForBi = suggestion.text().toString();

                        iGingerWPCandidateView.commitSuggestionWithLogic(0, suggestion.text(), aLastToken,
                                aPredictionMode,
                                suggestion.suggestionTypeForBi(), false,
                                suggestion.isUserTextFallback(),
                                suggestion.fromPersonalVocab(), suggestion.isEmoji(), "normal");
                    }
                }
            }
        });

        iGingerPopupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

                String origText = "";

                // The first word flagged as primary supplies the original text for the report; if
                // none is flagged, an empty string is sent.
                for (int index = 0; index < iWords.length; index++) {
                    if (iWords[index].isPrimery()) {
                        origText = iWords[index].getOrigText();
                        break;
                    }
                }

                // The last argument is true only when a suggestion was committed while this popup
                // was open.
                BIEvents.sendLongTapOnPredictedWord(getContext(),
                        origText,
                        iTextSelectedForBi,
                        !Utils.isEmpty(iTextSelectedForBi));
            }
        });

        if (iKbProps.isDark()) {
            iGingerPopupMenu.setItemSelectedBackgroundColor(0x66FFFFFF);
            iGingerPopupMenu.setItemTextColor(Color.WHITE);
        } else {
            iGingerPopupMenu.setItemSelectedBackgroundColor(0x4C000000);
            iGingerPopupMenu.setItemTextColor(0xB2000000);
        }

        // Definition for item's container popup
        iGingerPopupMenu.setContainerElevation((int) getContext()
                .getResources().getDimension(R.dimen.ginger_popup_menu_container_elevation_size));
        iGingerPopupMenu.setItemVerticalMargin(0);
        iGingerPopupMenu.setItemHorizontalMargin((int)(Utils.getPixelsFromDps(getContext(),4)));
        iGingerPopupMenu.setItemHorizontalPadding(labelPadding);
        iGingerPopupMenu.setItemVerticalPadding(labelPadding);
        iGingerPopupMenu.setiItemCornerRadius((int) getContext()
                .getResources().getDimension(R.dimen.ginger_popup_menu_item_default_corners_raduis_size));
        iGingerPopupMenu.setContainerBackgroundColor(iKbProps.getColor("emojisTopPanel"));
        iGingerPopupMenu.setContainerPadding(leftRightPadding, topBottomPadding);
        // The popup is at least the screen width minus 16 dp, keeping an 8 dp margin on each side
        // if it is centred.
        iGingerPopupMenu.setPopupMinimumWidth(ViewUtils.getScreenWidth(getContext()) - getPixelsFromDps(16));
        iGingerPopupMenu.setItemTextSize(17);

        // Email mode builds its rows without the long-pressed word, so no remove row appears
        // there.
        iGingerPopupMenu.setItems((iIsPredictEmail) ? getMatrixDataForEmail(aSuggestions) : getMatrixData(aSuggestions, aISuggestionForDeleteWord));

        // Focusable so the popup gets touches and outside taps; INPUT_METHOD_NOT_NEEDED keeps it
        // from interacting with the input method window.
        iGingerPopupMenu.setFocusable(true);
        iGingerPopupMenu.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        iGingerPopupMenu.show(this, 0, -Utils.getPixelsFromDps(getContext(), 4));
    }

    /**
     * Builds the popup's rows: an optional full-width remove row, followed by suggestions packed 3
     * per row in portrait or 4 per row in landscape.
     */
    private ArrayList<ArrayList<GingerPopupMenu.ItemData>> getMatrixData(ArrayList<ISuggestion> ginSuggestionsList, ISuggestion aISuggestionForDeleteWord) {

        ArrayList<ArrayList<GingerPopupMenu.ItemData>> itemsData = new ArrayList<ArrayList<GingerPopupMenu.ItemData>>();

        // The remove row shows the localized string with its WORD-TO-DELETE placeholder replaced
        // by the word's text, and it is underlined.
        if (aISuggestionForDeleteWord != null) {
            ArrayList<GingerPopupMenu.ItemData> singleLine = new ArrayList<GingerPopupMenu.ItemData>(1);
            GingerPopupMenu.ItemData data = new GingerPopupMenu.ItemData();
            String str = getContext().getString(R.string.remove_word_in_ginger_popup_string);
            data.text = str.replace("WORD-TO-DELETE", aISuggestionForDeleteWord.text().toString());
            data.tag = aISuggestionForDeleteWord;
            data.underlineStyle = true;
            singleLine.add(data);
            itemsData.add(singleLine);
        }

        int itemsPerRow = Utils.isLandsacpeMode(getContext()) ? 4 : 3;

        ArrayList<GingerPopupMenu.ItemData> singleLine = null;
        for(int index=0;index<ginSuggestionsList.size();index++) {
            if(index % itemsPerRow == 0){
                singleLine = new ArrayList<GingerPopupMenu.ItemData>();
                // In landscape mode show at most two lines
                if(itemsData.size()==2 && Utils.isLandsacpeMode(getContext())){
                    return itemsData;
                }
                itemsData.add(singleLine);
            }
            GingerPopupMenu.ItemData data = new GingerPopupMenu.ItemData();
            data.text = ginSuggestionsList.get(index).text().toString();
            data.tag = ginSuggestionsList.get(index);
            singleLine.add(data);
        }

        return itemsData;
    }

    /**
     * Builds a one-row, one-item matrix with no tag; the "no more" popup sets no item listener, so
     * the missing tag is never read.
     */
    private ArrayList<ArrayList<GingerPopupMenu.ItemData>> getMatrixDataForNoResult(String aNoSuggestionText) {

        ArrayList<ArrayList<GingerPopupMenu.ItemData>> itemsData = new ArrayList<ArrayList<GingerPopupMenu.ItemData>>();

        ArrayList<GingerPopupMenu.ItemData> singleLine = new ArrayList<GingerPopupMenu.ItemData>();
        GingerPopupMenu.ItemData data = new GingerPopupMenu.ItemData();
        data.text = aNoSuggestionText;
        singleLine.add(data);
        itemsData.add(singleLine);

        return itemsData;
    }

    /**
     * Places one suggestion per row with a left-aligned icon; the size check runs before a row is
     * added, so at most 5 rows are built.
     */
    private ArrayList<ArrayList<GingerPopupMenu.ItemData>> getMatrixDataForEmail(ArrayList<ISuggestion> ginSuggestionsList) {

        ArrayList<ArrayList<GingerPopupMenu.ItemData>> itemsData = new ArrayList<ArrayList<GingerPopupMenu.ItemData>>();

        for(int index=0;index<ginSuggestionsList.size();index++) {
            ArrayList<GingerPopupMenu.ItemData> singleLine = new ArrayList<GingerPopupMenu.ItemData>(ginSuggestionsList.size());
            if(itemsData.size() == 5){
                break;
            }
            itemsData.add(singleLine);
            GingerPopupMenu.ItemData data = new GingerPopupMenu.ItemData();
            data.text = ginSuggestionsList.get(index).text().toString();
            data.tag = ginSuggestionsList.get(index);
            data.imageWithTextStyle = true;
            // The icon is chosen from the suggestion text itself, so the lookup depends on that
            // text containing the address's "@domain" part.
            data.imageResId = getEmailIconFromName(data.text);
            data.itemGravity = Gravity.CENTER_VERTICAL|Gravity.LEFT;
            singleLine.add(data);
        }

        return itemsData;
    }
    /**
     * Shows "No more suggestions available"
     */
    private void showNoMoreSuggestionDialog() {

        final int padding = Utils.getPixelsFromDps(getContext(), 8);

        // Replaces the shared popup field, so onTouchEvent also blocks touches while this message
        // is showing.
        iGingerPopupMenu = new GingerPopupMenu(getContext());

        if (iKbProps.isDark()) {
            iGingerPopupMenu.setItemTextColor(Color.WHITE);
        } else {
            iGingerPopupMenu.setItemTextColor(0xB2000000);
        }

        iGingerPopupMenu.setContainerPadding(0, 0);
        ArrayList<String> noSuggestionText = new ArrayList<>();
        noSuggestionText.clear();
        noSuggestionText.add("No more suggestions available");

        iGingerPopupMenu.setItemVerticalPadding(padding);
        iGingerPopupMenu.setItemHorizontalPadding(padding);

        iGingerPopupMenu.setiItemCornerRadius((int) getContext()
                .getResources().getDimension(R.dimen.ginger_popup_menu_item_default_corners_raduis_size));

        iGingerPopupMenu.setContainerBackgroundColor(iKbProps.getColor("emojisTopPanel"));
        iGingerPopupMenu.setItemTextSize(18);

        iGingerPopupMenu.setItems(getMatrixDataForNoResult(noSuggestionText.get(0)));

        iGingerPopupMenu.setContainerElevation((int) getContext()
                .getResources().getDimension(R.dimen.ginger_popup_menu_container_elevation_size));

        // Uses the same focus, input method mode and 4 dp upward offset as the suggestions popup,
        // so both open in the same place.
        iGingerPopupMenu.setFocusable(true);
        iGingerPopupMenu.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        iGingerPopupMenu.show(this, 0, -Utils.getPixelsFromDps(getContext(), 4));
    }

    /**
     * Matches the lowercased address against domain fragments that begin with "@", and the first
     * match wins; null or unmatched text gets a default icon chosen for the dark or light keyboard
     * theme.
     */
    private int getEmailIconFromName(String aEmailToCheck) {

        if (aEmailToCheck == null) {
            aEmailToCheck = "";
        }

        // Lowercasing makes the match case-insensitive, so an upper-case domain gets the same icon
        // as its lower-case form.
        aEmailToCheck = aEmailToCheck.toLowerCase();

        if (aEmailToCheck.contains("@gmail")) {
            return R.drawable.email_icon_gmail;
        }
        else if (aEmailToCheck.contains("@yahoo")) {
            return R.drawable.email_icon_yahoo;
        }
        else if (aEmailToCheck.contains("@outlook") || aEmailToCheck.contains("@hotmail")) {
            return R.drawable.email_icon_outlook_hotmail;
        }
        else if (aEmailToCheck.contains("@mail.ru")) {
            return R.drawable.email_icon_mail_ru;
        }
        else if (aEmailToCheck.contains("@aol")) {
            return R.drawable.email_icon_aol;
        }
        else if (aEmailToCheck.contains("@naver")) {
            return R.drawable.email_icon_mail_naver;
        }
        else if (aEmailToCheck.contains("@libero")) {
            return R.drawable.email_icon_mail_libero;
        }
        else if (aEmailToCheck.contains("@yandex")) {
            return R.drawable.email_icon_mail_yandex;
        }
        else if (aEmailToCheck.contains("@qq")) {
            return R.drawable.email_icon_mail_qq;
        }
        else if (aEmailToCheck.contains("@icloud")) {
            return R.drawable.email_icon_mail_icloud;
        }
        else if (aEmailToCheck.contains("@walla")) {
            return R.drawable.email_icon_mail_walla;
        }

        // default
        return iKbProps.isDark() ? R.drawable.email_icon_default_white : R.drawable.email_icon_default_black;
    }

    /**
     * Returns the most recently created popup, which may be the "no more suggestions" one or may
     * already be dismissed.
     */
    public GingerPopupMenu getGingerPopupMenu() { return iGingerPopupMenu; }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // While a popup is up, every touch on the strip is consumed here so the words underneath
        // cannot be tapped or long-pressed again.
        if (iGingerPopupMenu != null && iGingerPopupMenu.isShowing()) {
            return true;
        }
        return super.onTouchEvent(event);
    }
}
