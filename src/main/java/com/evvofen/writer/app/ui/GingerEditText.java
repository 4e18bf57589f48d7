/*
 * Marks grammar mistakes in an editor as clickable background spans, and shows a synonyms and
 * definitions panel when a single word is selected. The candidate-view logic drives the mistake
 * markup through the correction callbacks and reads or changes the text through TextContext. A
 * selection change passes through handleSelectionChanged, which asks for synonyms. The synonyms
 * callback then asks for definitions, and the definitions callback fills the pager fragments and
 * shows the panel. setContexualPanelView must run before any panel method, because the panel,
 * pager and tab fields stay null until it does.
 */
package com.evvofen.writer.app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.evvofen.writer.R;
import com.evvofen.writer.app.AppData;
import com.evvofen.writer.app.activities.MainFragment;
import com.evvofen.writer.app.adapters.ContextualPanelViewPagerAdapter;
import com.evvofen.writer.app.fragments.EditorFragment;
import com.evvofen.writer.app.ws.WSManager;
import com.evvofen.writer.app.ws.contextsynonyms.model.SynonymResponse;
import com.evvofen.writer.app.ws.result.GetDefinitionsResult;
import com.evvofen.writer.bi.BI;
import com.evvofen.writer.internal.controller.keyboard.KeyboardController;
import com.evvofen.writer.internal.lib.ws.response.objects.ContextualElement;
import com.evvofen.writer.internal.lib.ws.response.objects.Correction;
import com.evvofen.writer.internal.utils.AppUtils;
import com.evvofen.writer.internal.utils.GingerTextUtils;
import com.evvofen.writer.internal.utils.NetworkUtils;
import com.evvofen.writer.internal.utils.ToastCentered;
import com.evvofen.writer.internal.utils.Utils;
import com.evvofen.writer.internal.view.cp.GingerCandidateViewLogic;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class used to show the error with the markup.
 */
public class GingerEditText extends AppCompatEditText implements GingerCandidateViewLogic.CorrectionsUpdateEvents, View.OnCreateContextMenuListener, Parcelable, View.OnClickListener, WSManager.ISynonymsResponseCallback, WSManager.IDefineResponseCallback {
    /**
     * Log tag used when setting a span or sending an analytics event fails.
     */
    protected static final String TAG = GingerEditText.class.getSimpleName();
    private static final boolean DBG = false;
    //contextual panel modes.
    public static final int CONTEXTUAL_PANEL_MODE_HIDE = 0;
    public static final int CONTEXTUAL_PANEL_MODE_NORMAL = 1;
    public static final int CONTEXTUAL_PANEL_MODE_LOADING = 2;
    public static final int CONTEXTUAL_PANEL_MODE_RESULTS = 3;
    /**
     * Single adapter bound to this editor, given to the candidate logic through getTextContext.
     */
    private final TextContext iTextContext = new TextContext(this);
    private GingerCandidateViewApp viewGingerCandidate;
    /**
     * True only while super.setText runs, so code reacting to that change can tell a whole-text
     * replacement from typing.
     */
    private boolean iTextUpdatedViaSetText = false;
    private Handler handler;
    private EditorFragment iParentFragment;
    private IContextMenuListener contextMenuListener;
    /**
     * Copy of the mistakes still open, replaced on every add or remove event. It stays null until
     * the first such event, and handleSelectionChanged uses it to keep the lookup off mistake
     * words.
     */
    private ArrayList<Correction> correctionsList;
    /**
     * Shared by every WordSpan, so the latest correction event decides the background color of all
     * mistake spans at once.
     */
    private boolean hasSuggestions;
    /**
     * Selection as of the last handled change, passed as the old selection to the candidate view
     * in onTextChanged.
     */
    private int oldSelStart;
    private int oldSelEnd;
    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    private ViewGroup viewContextualPanel;
    /**
     * Set on ACTION_DOWN and cleared by any scroll, so lifting a finger after a drag-scroll does
     * not count as a tap on a span.
     */
    private boolean iHandleActionUp;
    private SynonymResponse synonymResponse;
    private GetDefinitionsResult definitionResponse;
    /**
     * Created once by createAdapter and reused if the panel is wired again.
     */
    private ContextualPanelViewPagerAdapter adapter;
    /**
     * Pending delayed count notification, kept so a newer count can cancel it before it runs.
     */
    private Runnable runnable;
    /**
     * Colors are resolved once in the constructor and shared by the spans and highlights.
     */
    private final int colorMistakesBG;
    private final int colorNoSuggestionsBG;
    private final int colorMistakesFocusedBG;
    private final int colorText;
    private final int colorDefaultTextSelected;
    private final int colorDefaultHighlightColor;

    /**
     * Reads the editor colors and registers the view as its own context-menu and click listener.
     * The same click listener is later attached to the panel's close button, so onClick has to
     * tell the two sources apart by id.
     */
    public GingerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources rcs = context.getResources();
        colorMistakesBG = rcs.getColor(R.color.ginger_app_editor_mistakes_bg_color);
        colorNoSuggestionsBG = rcs.getColor(R.color.ginger_app_editor_correction_no_suggestions_bg_color);
        colorMistakesFocusedBG = rcs.getColor(R.color.ginger_app_editor_mistakes_focused_bg_color);
        colorText = rcs.getColor(R.color.ginger_app_editor_text_color);

        colorDefaultTextSelected = rcs.getColor(R.color.ginger_app_editor_text_selected_color);
        colorDefaultHighlightColor = rcs.getColor(R.color.ginger_app_editor_default_selection_color);
        setOnCreateContextMenuListener(this);
        setTextColor(colorText);
        setOnClickListener((View.OnClickListener) this);

    }

    public void setContextMenuListener(IContextMenuListener listener) {
        this.contextMenuListener = listener;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu);
    }

    //overridden to handle cut.
    @Override
    public boolean onTextContextMenuItem(int id) {
        // super runs first, so the cut has already happened when the listener is told. The
        // listener does not change whether the item counts as consumed.
        boolean isConsumed = super.onTextContextMenuItem(id);
        if (id == android.R.id.cut && contextMenuListener != null)
            contextMenuListener.onCutMethodClicked();
        return isConsumed;
    }


    @Override
    public void onClick(View v) {
        // Clicks on the editor itself also arrive here and are ignored; only the panel's close
        // button hides the panel.
        if (R.id.closeButton == v.getId()) {
            hideContextualOptions(true);
        }
    }

    public void showContextualCloseButton() {
        // Valid only after setContexualPanelView has stored the panel.
        viewContextualPanel.findViewById(R.id.closeButton).setVisibility(View.VISIBLE);
    }

    public void hideContextualCloseButton() {
        viewContextualPanel.findViewById(R.id.closeButton).setVisibility(View.GONE);
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public TextContext getTextContext() {
        return iTextContext;
    }

    /**
     * Turns off add-to-dictionary and rephrase-during-grammar in the candidate logic for this
     * editor.
     */
    public void setGingerCandidateView(GingerCandidateViewApp viewGingerCandidate) {
        this.viewGingerCandidate = viewGingerCandidate;
        viewGingerCandidate.getLogic().setEnableAddToDictionaryFunctionality(false);
        viewGingerCandidate.getLogic().setEnableRephraseDuringGrammar(false);
    }

    /**
     * Wires the close button, pager and tabs of the panel, then starts with the first tab selected
     * and the panel hidden. An adapter from an earlier call is reused instead of building a new
     * one.
     */
    public void setContexualPanelView(ViewGroup viewContextualPanel, FragmentActivity context) {
        this.viewContextualPanel = viewContextualPanel;
        viewContextualPanel.findViewById(R.id.closeButton).setOnClickListener(this);
        ViewPager2 viewPager = this.viewContextualPanel.findViewById(R.id.panelContextual_viewPager);
        this.viewPager = viewPager;

        // Stops the pager from saving and restoring its own state, so the page it shows comes from
        // this setup and from setContextualPanelMode.
        this.viewPager.setSaveEnabled(false);
        this.tabLayout = this.viewContextualPanel.findViewById(R.id.panelContextual_tabs);

        if (adapter != null) {
            this.viewPager.setAdapter(adapter);
        } else {
            this.viewPager.setAdapter(createAdapter(context));
        }
        // Tab titles follow pager positions: 0 is synonyms and 1 is definitions. Any other
        // position gets a placeholder title.
        new TabLayoutMediator(this.tabLayout, this.viewPager,
                (tab, position) -> {
                    switch (position) {
                        case 0:
                            tab.setText(getResources().getString(R.string.Synonyms));
                            break;
                        case 1:
                            tab.setText(getResources().getString(R.string.Definitions));
                            break;
                        default:
                            tab.setText("Add Title");
                    }
                }
        ).attach();
        this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                changeTabTextAppereance(tabLayout, tab.getPosition(), true);
                // Opening the definitions tab makes the editor focusable again, shows the close
                // button and hides the soft keyboard.
                if (tab.getPosition() == 1) {
                    setFocusable(true);
                    viewContextualPanel.findViewById(R.id.closeButton).setVisibility(VISIBLE);
                    GingerEditText.this.setFocusableInTouchMode(true);
                    Utils.hideKeyboard(GingerEditText.this.getContext(), GingerEditText.this.getRootView());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                changeTabTextAppereance(tabLayout, tab.getPosition(), false);
                // Leaving the definitions tab while the panel is shown expands the synonyms
                // fragment again.
                if (viewContextualPanel.getVisibility() == View.VISIBLE) {
                    if (tab.getPosition() == 1) {
                        adapter.getSynonmsFragment().expand(true);
                    }
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                changeTabTextAppereance(tabLayout, tab.getPosition(), true);
            }
        });

        // The listener is added before this select, so tab 0 gets its bold title through
        // onTabSelected or onTabReselected.
        this.tabLayout.getTabAt(0).select();
        hideContextualOptions(false);
    }

    private void changeTabTextAppereance(TabLayout tabLayout, int position, boolean boldText) {
        // Assumes the material tab layout's view tree: the first child is the strip of tab views,
        // and child 1 of a tab view is its text. A different tab layout would break these casts.
        LinearLayout tab = (LinearLayout) ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(position);
        TextView tabTextView = (TextView) tab.getChildAt(1);
        tabTextView.setTypeface(Typeface.defaultFromStyle(boldText ? Typeface.BOLD : Typeface.NORMAL));
    }

    private ContextualPanelViewPagerAdapter createAdapter(FragmentActivity context) {
        // Also stores the adapter in the field that the response callbacks read.
        adapter = new ContextualPanelViewPagerAdapter(context, this);
        return adapter;
    }

    public void setParentActivity(EditorFragment parentActivity) {
        this.iParentFragment = parentActivity;
    }


    /**
     * Replaces the current selection, or the range saved by m when m is given. A start of -1, or a
     * start not below the end, does nothing. Example: range 4..9 replaced by "cat" leaves the
     * cursor at 7 when applySelection is set.
     */
    public void replaceSelectedText(String replacementText, boolean applySelection, MainFragment m) {
        int startIndex = getSelectionStart();
        int endIndex = getSelectionEnd();


        if (m != null) {
            startIndex = m.getTranslateSendBackIndexStart();
            endIndex = m.getTranslateSendBackIndexEnd();
        }

        if (startIndex == -1 || startIndex >= endIndex) {
            return;
        }
        getText().replace(startIndex, endIndex, replacementText);
        if (applySelection) {
            setSelection(startIndex + replacementText.length());
        }
    }


    /**
     * Swaps the word at the cursor for text by rebuilding the whole string. setText installs a
     * fresh Editable, so mistake and highlight spans on the old text are gone afterwards.
     */
    public void replaceSelectedText(String text) {
        String wordToFind = getWordByCurrentCursorPosition();
        int selStart = getSelectionStart();
        String current = getText().toString();
        // Only the occurrence of the word at the cursor is swapped. "cat and cat" with the cursor
        // in the first "cat" and "dog" becomes "dog and cat".
        int wordStart = current.lastIndexOf(wordToFind, selStart);
        if (wordStart == -1) {
            // No occurrence starts at or before the cursor, so the last occurrence anywhere in the
            // text is used.
            wordStart = current.lastIndexOf(wordToFind);
        }
        if (wordStart == -1) {
            return;
        }
        String adjusted = current.substring(0, wordStart) + text + current.substring(wordStart + wordToFind.length());
        setText(adjusted);
        // The cursor lands after the inserted word. setSelection clamps it to the new length.
        setSelection(wordStart + text.length());
    }

    /**
     * Works on the text held in AppData, not on the editor's own content, and replaces every
     * occurrence. A null argument, or an absent or empty stored text, leaves it unchanged.
     */
    public void replaceText(String toReplace, String newString) {
        String old = AppData.getInstance().getCurrentText();

        if (toReplace == null || newString == null || old == null || old.isEmpty()) {
            return;
        }

        String res = old.replace(toReplace, newString);
        AppData.getInstance().setCurrentText(res);

    }

    /**
     * Returns "" for a collapsed cursor or a selection start of -1, otherwise the selected
     * substring.
     */
    public String getSelectedText() {
        int startIndex = getSelectionStart();
        int endIndex = getSelectionEnd();
        if (startIndex == -1 || startIndex >= endIndex) {
            return "";
        }
        return getText().toString().substring(startIndex, endIndex);
    }


    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (viewGingerCandidate != null) {
            // Tells the candidate view the selection moved from the last recorded pair to the
            // current one, with -1 as the composing range. The selection logic then runs without
            // the panel-hiding step of onSelectionChanged.
            viewGingerCandidate.onUpdateSelection(oldSelStart, oldSelEnd, getSelectionStart(), getSelectionEnd(), -1, -1, false, false);
        }
        handleSelectionChanged(getSelectionStart(), getSelectionEnd());
    }

    //allow navigation by arrow keys.
    //overridden.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any D-pad arrow is reported as handled even when super declines it, so the key stays
        // with the editor.
        return super.onKeyDown(keyCode, event) || isArrowKey(keyCode);
    }

    //allow navigation by arrow keys.
    //overridden.
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event) || isArrowKey(keyCode);
    }

    //show contextual panel in edit mode.
    //overridden to handle selection change.
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // When the panel was open and the editor has focus, this change only closes the panel and
        // the selection is not looked up. The next change is handled normally.
        if (hideContextualPanel()) {
            return;
        }
        handleSelectionChanged(selStart, selEnd);
    }

    /**
     * Returns true only when it actually hid the panel. In that case the parent fragment is told
     * as well.
     */
    private boolean hideContextualPanel() {
        if (viewContextualPanel != null && viewContextualPanel.getVisibility() == View.VISIBLE && hasFocus()) {
            viewContextualPanel.setVisibility(View.GONE);
            if (iParentFragment != null) {
                iParentFragment.onHideContextualView();
            }
            return true;
        }
        return false;
    }

    /**
     * Runs the checks in order: rephrase popup, keyboard correction window, then clears the
     * highlight and needs a panel. Only a non-blank selection that is not a known mistake goes on
     * to the lookup. The old selection is stored only on the two paths that reach the mistake
     * check.
     */
    private void handleSelectionChanged(int selStart, int selEnd) {
        if (iParentFragment != null && iParentFragment.isRephrasePopupVisiable()) {
            return;
        }
        if (KeyboardController.isCreated() && KeyboardController.getInstance().isCorrectionWindowShown())
            return;
        setHighlightOff();
        if (viewContextualPanel == null)
            return;
        String[] words = null;
        if (selStart < selEnd) // a selection.
        {
            String selectedText = getSelectedText();
            if (selectedText != null && Utils.hasContent(selectedText.trim()))
                words = GingerTextUtils.getWordsFromSentence(selectedText);
        }
        if (words == null)
            return;
        if (correctionsList != null) {
            for (Correction corr : correctionsList) {
                // Each correction is compared with the same selected word, so the loop amounts to
                // asking whether any open mistake has that text. Example: with "Teh" selected and
                // a mistake "teh", the unknown-word toast is shown and no lookup starts.
                if (corr.mistakeText.equalsIgnoreCase(getSelectedTextContextualElement().word)) {
                    Toast.makeText(getContext(), getContext().getString(R.string.UnknownWord), Toast.LENGTH_SHORT).show();
                    this.oldSelStart = selStart;
                    this.oldSelEnd = selEnd;
                    return;
                }
            }
        }

        // Offline, no request is made and the panel stays as it was.
        if (NetworkUtils.isConnected(getContext()))
            tryShowContextualView();
        this.oldSelStart = selStart;
        this.oldSelEnd = selEnd;
    }

    private void tryShowContextualView() {
        String text = getSelectedText();

        // A null selection passes on; a blank one stops here.
        if (text != null && Utils.isEmpty(text.trim())) {
            return;
        }

        ContextualElement elem = getSelectedTextContextualElement();
        // Asks for synonyms of the selected element's word with fixed arguments. The reply arrives
        // in onSynonymsResponse, which starts the definitions request.
        WSManager.INSTANCE.getSynonyms("en", elem.word, "12", this);

    }

    /**
     * Goes through NORMAL mode, which hides the panel instead when the selection has more than one
     * word.
     */
    private void showContextualOptions() {
        setContextualPanelMode(CONTEXTUAL_PANEL_MODE_NORMAL);
        viewContextualPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Needs the panel to have been wired. It hides the panel and tells the parent fragment.
     */
    public void hideContextualOptions(boolean updateBar) {
        viewContextualPanel.setVisibility(View.GONE);
        if (iParentFragment != null) {
            iParentFragment.onHideContextualView();
        }
    }

    /**
     * Returns the \w+ run whose range holds the cursor, with both ends inclusive, so a cursor just
     * after a word still picks it. Example: "don't", cursor at 4, gives "t". When no run matches,
     * the last space-separated token of the whole text is returned. Example: "a, b" with the
     * cursor at 2 gives "b". Empty text gives "".
     */
    public String getWordByCurrentCursorPosition() {
        String targetWord = "";
        try {
            Spannable spannable = getText();
            int offset = getSelectionStart();
            Matcher matcher = Pattern.compile("\\w+").matcher(spannable);
            while (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();

                if (start <= offset && offset <= end) {
                    targetWord = spannable.subSequence(start, end).toString();
                    break;
                }
            }
            try {
                //no word at the cursor - take the last word of the text.
                if (targetWord.isEmpty() && getText().length() >= offset) {
                    String[] words = getText().toString().split(" ");
                    return words[words.length - 1];
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return targetWord;
    }

    @Override
    public void onCorrectionAdded(int startIndex, int endIndex, View correctionView, boolean hasSuggestions, ArrayList<Correction> mistakesRemain) {
        // The remaining mistakes are copied, so later changes to the caller's list do not show
        // here.
        this.hasSuggestions = hasSuggestions;
        correctionsList = new ArrayList<>(mistakesRemain);
        WordSpan span = new WordSpan(correctionView);
        // Exclusive on both ends, so typing at either edge of a mistake does not stretch its span.
        setSpan(span, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public Editable getEditable() {
        return getText();
    }

    @Override
    public void onCorrectionRemoved(int startIndex, int endIndex, View correctionView, ArrayList<Correction> mistakesRemain) {
        correctionsList = new ArrayList<>(mistakesRemain);

        // Drops every WordSpan overlapping the range, not only the one built for correctionView.
        WordSpan[] spans = getText().getSpans(startIndex, endIndex, WordSpan.class);
        if (spans != null) {
            for (WordSpan span : spans) {
                GingerEditText.this.getText().removeSpan(span);
            }
        }
    }

    @Override
    public void onRemoveAllCorrections() {
        // Removes all mistake spans but leaves correctionsList as it was.
        WordSpan[] spans = getText().getSpans(0, getText().toString().length(), WordSpan.class);
        if (spans != null) {
            for (WordSpan span : spans) {
                GingerEditText.this.getText().removeSpan(span);
            }
        }
    }

    @Override
    public void onCorrectionCountChange(int count) {
        waitAndExecute(count);
    }

    /**
     * Debounces count changes: each call cancels the pending one and posts a new one 1000 ms
     * later. Example: counts 5, 4, 3 within a second deliver only 3. The Handler is bound to the
     * looper of the calling thread.
     */
    private void waitAndExecute(final int count) {
        if (handler != null && runnable != null) {
            this.handler.removeCallbacks(runnable);
        }
        this.handler = new Handler();
        this.runnable = () -> {
            if (contextMenuListener != null)
                contextMenuListener.onCorrectionCountChanged(count);
        };
        this.handler.postDelayed(runnable, 1000);

    }

    public void postHighlight(final int startIndex, final int endIndex, final int bgColor) {
        // Posted to the view's queue, so the highlight is applied after pending UI work. A text
        // color of 0 is passed.
        post(() -> setHighlight(startIndex, endIndex, bgColor, 0));

    }

    public void postHighlightOff() {
        post(this::setHighlightOff);

    }

    public void setHighlight(int startIndex, int endIndex, int bgColor, int textColor) {
        // Clearing first keeps at most one highlight made through this method in the text.
        setHighlightOff();
        setSpan(new HighlightColorSpan(bgColor, textColor), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    protected void setHighlightOff() {
        Editable editable = getEditable();
        HighlightColorSpan[] spans = editable.getSpans(0, editable.length(), HighlightColorSpan.class);
        if (spans != null) {
            for (int i = 0; i < spans.length; i++) {
                editable.removeSpan(spans[i]);
            }
        }
    }

    /**
     * Returns null when there is no highlight, otherwise the range of the first highlight found.
     * TextContext reports this range as the selection.
     */
    private Region getHighlightRegion() {
        Editable editable = getEditable();
        HighlightColorSpan[] spans = editable.getSpans(0, editable.length(), HighlightColorSpan.class);
        if (spans == null || spans.length == 0) {
            return null;
        }
        return new Region(editable.getSpanStart(spans[0]), editable.getSpanEnd(spans[0]));
    }

    /**
     * Flips the visible flag on every mistake span. A hidden span paints with background color 0
     * and ignores clicks.
     */
    public void onCorrectionsBarVisiabilityChanged(boolean visiable) {
        Editable editable = getEditable();
        WordSpan[] spans = editable.getSpans(0, editable.length(), WordSpan.class);
        if (spans == null || spans.length == 0)
            return;
        for (int i = 0; i < spans.length; i++) {
            spans[i].setVisiable(visiable);
        }
    }


    @Override
    public Parcelable onSaveInstanceState() {
        // Clears the highlight before super captures the view state.
        setHighlightOff();
        Parcelable parcelable = super.onSaveInstanceState();
        return parcelable;
    }


    @Override
    public void setText(CharSequence text, BufferType type) {
        iTextUpdatedViaSetText = true;
        super.setText(text, type);
        iTextUpdatedViaSetText = false;
    }

    public boolean isTextUpdatedViaSetText() {
        return iTextUpdatedViaSetText;
    }

    /**
     * A failing setSpan, such as one with an out-of-range index, is only logged and never thrown.
     */
    public void setSpan(Object span, int start, int end, int flags) {
        try {
            getText().setSpan(span, start, end, flags);
        } catch (Throwable t) {
            Log.w(TAG, "unable to set span in the editor !", t);
        }
    }

    /**
     * Does nothing when no parent fragment has been set.
     */
    private void showContextualActionBar(boolean show) {
        if (iParentFragment == null) {
            return;
        }
        iParentFragment.shownContextualActionBar(show);
    }

    //clamps the index to the text length.
    @Override
    public void setSelection(int index) {
        try {
            // An exception from super, such as one for a negative index, is swallowed and the
            // cursor stays where it was.
            super.setSelection(Math.min(index, length()));
        } catch (Exception ignored) {
        }
    }

    //clamps the end index to the text length.
    @Override
    public void setSelection(int start, int stop) {
        super.setSelection(start, Math.min(stop, length()));
    }


    /**
     * Host callbacks: the debounced mistake count, and a notice after a cut.
     */
    public interface IContextMenuListener {
        void onCorrectionCountChanged(int count);

        void onCutMethodClicked();
    }

    /**
     * A text range taken from the highlight span.
     */
    class Region {
        int start; //if the region invalid - this value will be set to -1
        int end;

        public Region(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Bridge for the candidate logic. Text reads and replacements act on the editor, selection
     * reads report the highlight when one exists, and the two-index setSelection draws a highlight
     * instead of moving the real selection.
     */
    public class TextContext implements GingerCandidateViewLogic.TextContextInterface {
        private final GingerEditText iEditText;

        public TextContext(GingerEditText gingerEditText) {
            this.iEditText = gingerEditText;
        }

        @Override
        public String getEntireText() {
            return GingerEditText.this.getText().toString();
        }


        @Override
        public boolean replace(int start, int end, String text) {
            // Reports failure, for example a range outside the text, as false instead of throwing.
            try {
                iEditText.getText().replace(start, end, text);
                return true;
            } catch (Throwable ignored) {
            }
            return false;
        }

        @Override
        public void setText(Spannable text, BufferType type) {
            iEditText.setText(text, type);
        }

        @Override
        public String getCurrentApplicationPackage() {
            return getContext().getApplicationInfo().packageName;
        }

        /**
         * Fixed answers: this editor is never the e-mail editor, and selection is always possible.
         */
        @Override
        public boolean isEmailSamsungEditor() {
            return false;
        }

        @Override
        public boolean isSelectionPossible() {
            return true;
        }

        @Override
        public void onRephraseCountChanged(int mistakesRemaining, int mistakesToCorrectCount) {

        }

        @Override
        public void openRegistrationScreen(String source, Runnable runWhenDone) {
            AppUtils.openRegisterScreen(getContext(), source);
        }

        //display no internet toast.
        @Override
        public void onInternentConnectivityStateChanged(boolean currentState) {
            // Shows the toast only when the connection was lost and the main activity is running.
            // Any failure here, a missing parent fragment included, is only printed.
            try {
                if (iParentFragment.getMainActivity().isRunning()) {
                    if (!currentState) {
                        ToastCentered.makeText(getContext(), R.string.lbl_no_internet_connection, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getSelectionStart() {
            // A valid highlight region is reported as the selection. Otherwise the editor's real
            // selection is reported.
            Region region = getHighlightRegion();
            if (region != null && region.start != -1) {
                return region.start;
            }
            return iEditText.getSelectionStart();
        }

        @Override
        public int getSelectionEnd() {
            Region region = getHighlightRegion();
            if (region != null && region.end != -1) {
                return region.end;
            }
            return iEditText.getSelectionEnd();
        }

        //overridden method
        @Override
        public void setSelection(int index) {
            // Clearing the highlight first makes later selection reads return the real cursor
            // again.
            setHighlightOff();
            if (index > iEditText.length()) {
                index = iEditText.length();
            }
            iEditText.setSelection(index);
        }

        //overridden method
        @Override
        public void setSelection(int start, int stop) {
            // Needs the parent fragment. A preferred background of 0 means no preference, so the
            // default selection colors are used.
            int preferedSelectionColorBG = iParentFragment.getPreferedSelectionColorBG();
            int preferedSelectionColorText = iParentFragment.getPreferedSelectionColorText();

            if (preferedSelectionColorBG != 0) {
                setHighlight(start, stop, preferedSelectionColorBG, preferedSelectionColorText);
            } else {
                setHighlight(start, stop, colorDefaultHighlightColor, colorDefaultTextSelected);
            }
        }

        @Override
        public void scrollToPos(int aoStart) {
        }


        @Override
        public boolean isSelectingText() {
            // Uses the highlight-aware reads above, so an active highlight counts as selecting
            // text.
            int startIndex = getSelectionStart();
            int endIndex = getSelectionEnd();
            return startIndex != -1 && startIndex < endIndex;
        }

        @Override
        public boolean flashRegion(int start, int end) {
            // Flashing a region is not supported; both forms return false.
            return false;
        }

        @Override
        public boolean flashRegion(int index, String word) {
            return false;
        }


    }

    /**
     * Clickable mistake marker painted with one of three backgrounds: mistake, no-suggestions or
     * transparent.
     */
    private class WordSpan extends ClickableSpan {
        private final BackgroundColorSpan bgSpan = new BackgroundColorSpan(colorMistakesBG);
        private final BackgroundColorSpan bgSpanNoSuggestions = new BackgroundColorSpan(colorNoSuggestionsBG);
        private final BackgroundColorSpan bgSpanInvisiable = new BackgroundColorSpan(0);
        private final View iCorrectionView;
        private boolean iVisiable = true;

        public WordSpan(View correctionView) {
            this.iCorrectionView = correctionView;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The text color is always the editor color. The background comes from the matching
            // BackgroundColorSpan: transparent when hidden, otherwise chosen by the shared
            // hasSuggestions flag.
            ds.setColor(colorText);
            if (!iVisiable)
                bgSpanInvisiable.updateDrawState(ds);
            else if (hasSuggestions) {
                bgSpan.updateDrawState(ds);
            } else {
                bgSpanNoSuggestions.updateDrawState(ds);
            }
        }

        @Override
        public void onClick(View widget) {
            // Clicks are ignored while the span is hidden.
            if (iVisiable)
                onWordSpanClicked(WordSpan.this);
        }

        private void selfRender() {
            int startIndex = getText().getSpanStart(this);
            int endIndex = getText().getSpanEnd(this);
            int flags = getText().getSpanFlags(this);
            if (startIndex == -1) {
                return;
            }
            setSpan(this, startIndex, endIndex, flags);
        }

        public void setVisiable(boolean vis) {
            iVisiable = vis;
        }
    }

    /**
     * Finds the span's left-top corner in view coordinates. The line comes from the end offset,
     * and x comes from the start offset. Padding is added and scroll is subtracted. Example: x 40
     * in the layout, left padding 16 and no scroll give 56.
     */
    protected void onWordSpanClicked(WordSpan wordSpan) {
        int startIndex = getText().getSpanStart(wordSpan);
        int endIndex = getText().getSpanEnd(wordSpan);

        Layout layout = getLayout();

        int line = layout.getLineForOffset(endIndex);
        Rect r = new Rect();
        layout.getLineBounds(line, r);

        r.left = (int) layout.getPrimaryHorizontal(startIndex);
        r.right = (int) layout.getPrimaryHorizontal(endIndex);

        Point offsets = new Point(r.left, r.top);
        offsets.x += getTotalPaddingLeft();
        offsets.y += getTotalPaddingTop();
        offsets.x -= getScrollX();
        offsets.y -= getScrollY();

        postDelayed(() -> {
        }, 100);
    }

    @Override
    protected void onScrollChanged(int horiz, int vert, int oldHoriz, int oldVert) {
        super.onScrollChanged(horiz, vert, oldHoriz, oldVert);
        // Any scroll cancels the pending tap.
        iHandleActionUp = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean superRetVal = super.onTouchEvent(event);
        // Reports the event as handled when either super or the span-tap logic handled it.
        return handleTouchEvent(getText(), event) | superRetVal;
    }

    /**
     * A tap counts only when there was no scroll since the finger went down and the cursor is
     * collapsed. The touch point is turned into a text offset by subtracting padding and adding
     * scroll, the reverse of onWordSpanClicked. The first clickable span there gets the click, and
     * every such tap also tries to close the panel. It returns true only when a span was clicked.
     */
    private boolean handleTouchEvent(Spannable spannable, MotionEvent event) {
        boolean retValue = false;
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            iHandleActionUp = true;
        } else if (action == MotionEvent.ACTION_UP && iHandleActionUp) {
            retValue = true;
            if (getSelectionStart() == getSelectionEnd()) {

                int x = (int) event.getX();
                int y = (int) event.getY();

                x -= getTotalPaddingLeft();
                y -= getTotalPaddingTop();

                x += getScrollX();
                y += getScrollY();

                Layout layout = getLayout();
                int line = layout.getLineForVertical(y);
                int offset = layout.getOffsetForHorizontal(line, x);

                ClickableSpan[] spans = spannable.getSpans(offset, offset, ClickableSpan.class);

                if (spans.length != 0) {
                    spans[0].onClick(this);
                } else {
                    retValue = false;
                }
                hideContextualPanel();
            }

        }
        return retValue;
    }

    /**
     * Builds the lookup element from the selected text, the full text and the selection start.
     */
    public ContextualElement getSelectedTextContextualElement() {
        String selectedText = getSelectedText();
        ContextualElement elem = ContextualElement.createSelectedTextContextualElement(selectedText, getText().toString(), getSelectionStart());
        return elem;
    }

    public void setContextualPanelMode(int mode) {
        // A selection holding a space is treated as several words and only closes an open panel.
        // Example: "big dog", or " dog" with a leading space, both split into two parts.
        String[] selectedTextWord = getSelectedText().split(" ");
        if (selectedTextWord.length > 1) {
            hideContextualPanel();
            return;
        }
        // The action bar is turned off first and turned on again for NORMAL, LOADING and RESULTS.
        // NORMAL also resets the pager to the synonyms page and shows the panel. LOADING and
        // RESULTS keep the panel hidden, and HIDE leaves both hidden.
        showContextualActionBar(false);
        if (mode == CONTEXTUAL_PANEL_MODE_NORMAL) {
            viewPager.setCurrentItem(0);
            showContextualActionBar(true);
            viewContextualPanel.setVisibility(VISIBLE);
        } else if (mode == CONTEXTUAL_PANEL_MODE_LOADING) {
            showContextualActionBar(true);
            viewContextualPanel.setVisibility(GONE);
        } else if (mode == CONTEXTUAL_PANEL_MODE_RESULTS) {
            showContextualActionBar(true);
            viewContextualPanel.setVisibility(GONE);
        } else if (mode == CONTEXTUAL_PANEL_MODE_HIDE) {
            viewContextualPanel.setVisibility(GONE);
        }
    }

    /**
     * Only the four D-pad arrows count.
     */
    private boolean isArrowKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return true;
        }
        return false;
    }


    /**
     * Sends an analytics event with fixed tool, location and language values plus the replaced
     * text. A failure is only logged.
     */
    public void trackBI_AppToolsUsageSynonyms(String sugToReplace) {
        try {
            HashMap<String, String> extraInfo = new HashMap<>();
            extraInfo.put("tool", "Synonyms");
            extraInfo.put("location", "contextMenu");
            extraInfo.put("OriginalLanguage", "unknown");
            extraInfo.put("TextReplaced", sugToReplace);
            BI.getInstance().sendEvent("AppToolsUsage", "1.0",
                    extraInfo
            );
        } catch (Throwable e) {
            Log.e(TAG, "Unable to generate BI event for AppToolsUsage Editor !", e);
        }
    }

    @Override
    public void onSynonymsResponse(SynonymResponse response) {
        // Keeps the reply and passes it to the synonyms fragment when that exists. Definitions are
        // then always requested for the word at the cursor, found by
        // getWordByCurrentCursorPosition rather than from the selected element.
        this.synonymResponse = response;
        if (adapter.getSynonmsFragment() != null) {
            adapter.getSynonmsFragment().setSynonyms(this.synonymResponse);
        }

        WSManager.INSTANCE.getDefine(getContext(), getWordByCurrentCursorPosition(), this);
    }

    @Override
    public void onDefineResponse(GetDefinitionsResult response) {
        this.definitionResponse = response;
        // Stops only when both replies are empty. Example: no synonym results and a defsByWord of
        // length 0 show nothing. If either has content, the definitions are passed on and the
        // panel opens in NORMAL mode.
        if (synonymResponse == null || synonymResponse.getResults() == null) {
            if (definitionResponse == null || definitionResponse.defsByWord == null || definitionResponse.defsByWord.length <= 0) {
                return;
            }
        }
        if (adapter.getDefinitionsFragment() != null) {
            adapter.getDefinitionsFragment().setDefinitions(this.definitionResponse);
        }

        //Show Contextual panel when both definitions and synonyms responses arrived
        showContextualOptions();
    }


    /**
     * Options a contextual menu can offer.
     */
    public enum ContextualMenuOptions {
        Translate,
        Define,
        Synonyms,


    }

}
