/*
 * Hosts the in-app writing screen: one editor whose text drives correction, rephrase, read-aloud,
 * dictation, paste, copy and favourite controls. Text lives in txtEditor and round-trips through
 * AppData, saved in onPause and loaded again in onResume via setTxtEditorTextFromFav and
 * setUpdatedEditorText. Two text watchers, the focus listener and onCorrectionCountChanged all
 * funnel into changeButtonVisibilities, which picks buttons from the word count (four or more
 * enables rephrase) and mistakesCount. Rephrase opens a popup that shrinks the editor and whose
 * dismiss listener undoes that, while TTS callbacks scroll and highlight the sentence being read.
 * onCreateView must look up every view before setLayout runs, because setLayout and
 * recreateCandidateView read those fields.
 */
package com.evvofen.writer.app.fragments;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.inputmethodservice.InputMethodService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.evvofen.writer.R;
import com.evvofen.writer.analytics.GingerAnalytics;
import com.evvofen.writer.app.AppData;
import com.evvofen.writer.app.AppLogic;
import com.evvofen.writer.app.activities.MainActivity;
import com.evvofen.writer.app.activities.MainFragment;
import com.evvofen.writer.app.activities.PremiumActivity;
import com.evvofen.writer.app.tts.ISpeechToText;
import com.evvofen.writer.app.tts.TextToSpeechAPI;
import com.evvofen.writer.app.ui.GingerBaseActivity;
import com.evvofen.writer.app.ui.GingerCandidateViewApp;
import com.evvofen.writer.app.ui.GingerEditText;
import com.evvofen.writer.app.ui.KeyboardVisibilityDetector;
import com.evvofen.writer.bi.BIEvents;
import com.evvofen.writer.billing.FeatureCapacityManager;
import com.evvofen.writer.billing.PurchasesManager;
import com.evvofen.writer.internal.controller.BroadcastUtils;
import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.internal.settings.GingerKeyboardSettings;
import com.evvofen.writer.internal.settings.GingerSettings;
import com.evvofen.writer.internal.utils.AppUtils;
import com.evvofen.writer.internal.utils.GingerTextUtils;
import com.evvofen.writer.internal.utils.InputMethodUtils;
import com.evvofen.writer.internal.utils.KeyboardPopupUtils;
import com.evvofen.writer.internal.utils.NetworkUtils;
import com.evvofen.writer.internal.utils.ToastCentered;
import com.evvofen.writer.internal.utils.Utils;
import com.evvofen.writer.internal.view.cp.GingerCandidateView;
import com.evvofen.writer.internal.view.cp.GingerCandidateViewCorrectionsWindow;
import com.evvofen.writer.internal.view.rephrase.RephraseWindow;
import com.evvofen.writer.ui.ExpandButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements several callback interfaces: the candidate view's text context (many of these methods
 * return null, -1 or do nothing, since setLayout passes no input method service), keyboard
 * visibility, the editor's context menu, the corrections window, speech-to-text results and
 * purchase checks.
 */
public class EditorFragment extends BaseFragment implements GingerCandidateView.ImeTextContext,
        KeyboardVisibilityDetector.OnKeyboardVisibilityChanged, GingerEditText.IContextMenuListener,
        GingerCandidateViewCorrectionsWindow.CorrectionNotifyListener, ISpeechToText, PurchasesManager.Callback {

    private static final String TAG = "EditorFragment";

    private static final boolean DBG = false;
    /**
     * Preference key for the time in millis written whenever the rephrase feature has exactly one
     * use left; -1 means it was never written, which onRephraseClicked uses to flag the first time
     * the limit is reached.
     */
    private static final String REPHRASE_ONEDAY_TIMESTAMP = "rephrase_oneday_timestamp";

    /**
     * Set by setOpenInEditMode and consumed once in onResume, where true forces the keyboard to
     * open even on tablets; it is reset to false straight after.
     */
    private boolean iOpenInEditMode = false;
    private ViewGroup viewContextualPanel;
    private GingerEditText txtEditor;
    private View txtEditorContainer;
    private ScrollView txtEditorSV;
    /**
     * txtEditorSVHeight is read in createRephraseWindow to shrink the editor; txtEditorSVResized
     * stays true while the popup has shrunk it, so the dismiss listener only restores the layout
     * after a real resize.
     */
    private int txtEditorSVHeight;
    private boolean txtEditorSVFillViewport;
    private boolean txtEditorSVResized;
    private GingerCandidateViewApp viewCandidate;
    /**
     * Height reported by the last keyboard-shown event.
     */
    private int iLastKeyboardHeight;
    /**
     * Read by showOrHideCorrectionBarForMode to tie the correction bar to the keyboard on phones.
     */
    private boolean iIsKeyboardVisibile;
    private GingerKeyboardSettings iKeyboardSettings;
    private RephraseWindow iRephrasePopup;
    /**
     * Armed when the view is created and whenever the keyboard appears; the first edit that does
     * not come from setText clears it and fires the start-writing tracking hook once.
     */
    private boolean iStartingToWrite;
    /**
     * Copied from AppData on resume; while true, the delayed edit-mode focus in onViewCreated is
     * skipped and setUpdatedEditorText leaves the cursor where it is. onTTSEndText clears it.
     */
    private boolean iReadOnStartup;
    private ViewGroup layoutCorrectionsBar;
    private View btnCorrectionBarMenu;
    private View btnClearText;
    private ImageView micBtn;
    private ImageView speakerBtn;
    /**
     * Background colours for sentence highlights: colorHighlightSST marks the sentence being read
     * aloud, and colorHighlightRephrase is swapped by the rephrase popup when a suggestion is
     * chosen or undone.
     */
    private int colorHighlightSST;
    private int colorHighlightRephrase;

    /**
     * Selection saved in onPause and used by setTxtEditorTextFromFav to put the cursor back after
     * a discard prompt.
     */
    private int iSelStart;
    private int iSelEnd;
    private Toolbar toolbar;
    private boolean isTextBeenAddedToFavorites = false;
    /**
     * Copy of the text taken just before the menu's clear action empties the editor.
     */
    private String iUndoText = "";
    private AlertDialog iTipDialog;
    /**
     * Last enable state applied to the toolbar actions; setToolBarButtons skips work when it is
     * already enabled and should stay enabled. setTabletLandscapeLayout resets it to false after
     * reinflating the menu so the new items get their state.
     */
    private boolean lastEnableFlag = false;
    /**
     * Chooses between the collapsed and expanded menu resources for the toolbar and the
     * correction-bar popup.
     */
    private boolean toolbarMenuCollapsed = true;
    /**
     * Latest count from onCorrectionCountChanged; zero hides the corrections button and makes
     * showCorrections show a toast instead of the window.
     */
    private int mistakesCount = 0;

    /**
     * Public no-argument constructor, which the framework needs to re-create the fragment.
     */
    public EditorFragment() {
    }

    public EditorFragment(MainActivity activity) {
        super(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * In tablet landscape only the done menu is used, because the fragment's own toolbar carries
     * the editing actions (see setTabletLandscapeLayout).
     */
    @Override
    public int getMenuResId() {
        if (isOnTabletMode() && Utils.isLandsacpeMode(iContext)) {
            return R.menu.done_menu;
        }
        return R.menu.editor_menu;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Static callback slot: when a premium check finishes, onPremiumCheckCompleted refreshes
        // the rephrase button's lock state.
        PurchasesManager.callback = this;
        // Stored first because every lookup below goes through iContentView.
        iContentView = inflater.inflate(R.layout.fragment_editor, container, false);

        btnClearText = findViewById(R.id.btnClearText);
        if (btnClearText != null) {
            // Clearing from this button does not prompt and does not touch AppData or the
            // favourite id, unlike the menu's clear action.
            btnClearText.setOnClickListener(v -> {
                onClearInputText();
                txtEditor.hideContextualOptions(true);
            });
        }

        // These four ribbon buttons get their listeners here; setMicVoiceButtonsVisibility later
        // swaps them to null and back as the editor empties and fills.
        micBtn = (ImageView) iContentView.findViewById(R.id.micBtn);
        micBtn.setOnClickListener(micButtonOnClickListener);
        speakerBtn = (ImageView) iContentView.findViewById(R.id.speakerBtn);
        speakerBtn.setOnClickListener(speakerButtonOnClickListener);
        copyBtn = (ImageView) iContentView.findViewById(R.id.copyBtn);
        copyBtn.setOnClickListener(copyButtonOnClickListener);
        favBtn = (ImageView) iContentView.findViewById(R.id.favBtn);
        favBtn.setOnClickListener(favButtonOnClickListener);

        btnNewRephrase = (ExpandButton) iContentView.findViewById(R.id.btnRephrase);
        btnNewCorrections = (ExpandButton) iContentView.findViewById(R.id.btnCorrect);
        btnListenButton = iContentView.findViewById(R.id.btnListenButton);
        btnPasteButton = iContentView.findViewById(R.id.btnPasteButton);
        correctionsView = (LinearLayout) iContentView.findViewById(R.id.correctionsView);
        correctionWindow = (LinearLayout) iContentView.findViewById(R.id.correctionWindow);
        buttonsLayout = (LinearLayout) iContentView.findViewById(R.id.buttonsLayout);
        tvCorrectionCount = (TextView) iContentView.findViewById(R.id.tvCorrectionCount);
        btnCwDismiss = (ImageView) iContentView.findViewById(R.id.btnCwDismiss);
        btnCwToggleSize = (ImageView) iContentView.findViewById(R.id.btnCwToggleSize);
        btnCwNext = (ImageView) iContentView.findViewById(R.id.btnCwNext);
        btnCwPrev = (ImageView) iContentView.findViewById(R.id.btnCwPrev);
        ttsActionLayout = iContentView.findViewById(R.id.ttsActionLayout);

        // detect the soft keyboard by the height it takes from the visible frame
        layoutContentParent = (ConstraintLayout) findViewById(R.id.layoutContentParent);
        // Keyboard height is taken as the root view height minus the bottom of the visible frame.
        // For example, root 2000 px and visible bottom 1200 px gives 800 px, which is above 15%
        // (300 px), so the keyboard counts as showing. animateTtsView reads the resulting flag.
        layoutContentParent.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            layoutContentParent.getWindowVisibleDisplayFrame(r);
            int screenHeight = layoutContentParent.getRootView().getHeight();
            int keypadHeight = screenHeight - r.bottom;
            Log.d(TAG, "keypadHeight = " + keypadHeight);
            if (keypadHeight > screenHeight * 0.15) {
                if (!isKeyboardShowing) {
                    isKeyboardShowing = true;
                }
            } else if (isKeyboardShowing) {
                isKeyboardShowing = false;
            }
        });

        // While speech is running this button acts as Stop: it flips the label back to Dismiss,
        // stops the engine, clears startedSpeakOut and stops again 2 seconds later on whatever
        // iSpeakAPI holds then. When nothing is playing it closes the TTS panel.
        ttsActionLayout.findViewById(R.id.ttsAction_rightActionLayout).setOnClickListener(v -> {
            if (startedSpeakOut) {
                changeTtsRightActionButton(true);
                if (iSpeakAPI != null) {
                    iSpeakAPI.stop();
                }
                startedSpeakOut = false;
                new Handler().postDelayed(() -> {
                    if (iSpeakAPI != null) {
                        iSpeakAPI.stop();
                    }
                }, 2000);
            } else {
                animateTtsView(false);
            }
        });
        ttsVoiceSpeedSeekBar = (SeekBar) ttsActionLayout.findViewById(R.id.ttsActionView_seekBar);
        ttsVoiceRightActionImage = (ImageView) ttsActionLayout.findViewById(R.id.ttsActionView_rightButtonImage);
        ttsVoiceRightActionText = (TextView) ttsActionLayout.findViewById(R.id.ttsActionView_rightButtonText);
        ttsVoiceSpeedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The speed is saved only when the thumb is released: progress 0 is treated as 1,
                // then 10 is added and the sum is divided by 100. Progress 0 gives 0.11, 50 gives
                // 0.60 and 100 gives 1.10.
                int progress;
                if (seekBar.getProgress() == 0) {
                    progress = 1;
                } else {
                    progress = seekBar.getProgress();
                }
                progress += 10;
                Pref.getPref().setTtsSpeed(iContext, progress / 100.0f);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
        });
        // The starting thumb position is the stored speed times 100, so a stored 0.6 shows as 60.
        ttsVoiceSpeedSeekBar.setProgress((int) (Pref.getPref().getTtsSpeed(iContext) * 100.0f));

        // Keeps the corrections view's params object and its original height; showCorrections
        // resets to this height before adjusting it, and toggleCorrectionsWindowSize changes the
        // same object.
        correctionsWindowLayoutParams = correctionsView.getLayoutParams();
        initialLayoutParamsHeight = correctionsView.getLayoutParams().height;
        // Needs btnNewRephrase, which was looked up just above.
        decideRephraseButtonState();

        // Under four words only a toast is shown. Otherwise the keyboard is hidden and
        // onRephraseClicked runs 250 ms later, after the hide request, so the popup measures the
        // layout without the keyboard.
        btnNewRephrase.setOnClickListener(v -> {
            if (txtEditor != null && GingerTextUtils.getWordsFromSentence(txtEditor.getText().toString()).length < 4) {
                Toast.makeText(getActivity(), getResources().getString(R.string.rephrase_no_text), Toast.LENGTH_SHORT).show();
                return;
            }
            changeButtonVisibilities();
            getMainActivity().getMainFragment().hideKeyboard();
            getView().postDelayed(this::onRephraseClicked, 250);
        });
        btnNewCorrections.setOnClickListener(v -> showCorrections());
        btnListenButton.setOnClickListener(v -> startSpeechToText());
        btnPasteButton.setOnClickListener(v -> pasteTextFromClipboard());
        btnCwDismiss.setOnClickListener(v -> hideCorrections());
        btnCwToggleSize.setOnClickListener(v -> toggleCorrectionsWindowSize());
        btnCwNext.setOnClickListener(v -> nextCorrectionTapped());
        btnCwPrev.setOnClickListener(v -> prevCorrectionTapped());

        // These views must be found before setLayout is called below, because setLayout and
        // recreateCandidateView use txtEditor, txtEditorContainer, layoutContextualBarContainer,
        // layoutCorrectionsBar and btnCorrectionBarMenu.
        layoutContextualBarContainer = (ViewGroup) findViewById(R.id.layoutContextualBarContainer);
        txtEditor = (GingerEditText) findViewById(R.id.txtEditor);
        txtEditor.setContextMenuListener(this);
        txtEditorContainer = findViewById(R.id.txtEditorContainer);
        txtEditorSV = (ScrollView) findViewById(R.id.txtEditorScrollView);
        txtEditorSV.setSmoothScrollingEnabled(true);
        findViewById(R.id.txtEditorLinearLayout)
                .setOnClickListener(v -> Utils.showKeyboard(iContext, txtEditor, true));
        layoutCorrectionsBar = (ViewGroup) findViewById(R.id.layoutCorrectionsBar);
        btnCorrectionBarMenu = findViewById(R.id.btnCorrectionBarMenu);

        setLayout();
        getResources();
        colorHighlightSST = ContextCompat.getColor(getContext(), R.color.ginger_app_editor_tts_bg_color);
        colorHighlightRephrase = ContextCompat.getColor(getContext(), R.color.ginger_app_editor_rephrase_bg_color);

        // Runs after every edit: the first typed change fires the start-writing hook, then the
        // toolbar or main-menu enable states are refreshed, Kindle devices get the spell-checker
        // tip once, and finally the ribbon buttons are recomputed.
        txtEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (!txtEditor.isTextUpdatedViaSetText() && iStartingToWrite) {
                    iStartingToWrite = false;
                    trackBI_startWritingGingerPage();
                }
                if (toolbar != null && toolbar.isShown()) {
                    setToolBarButtons();
                } else {
                    setButtonsVisibility(true);
                }
                if (AppLogic.isKindleDevice() && !AppData.isAlreadyShowenEditorTipDialog(iContext)) {
                    AppData.saveIsAlreadyShowenEditorTipDialog(iContext, true);
                    showTipDialog();
                }
                changeButtonVisibilities();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // While the editor has focus its text context is published to GingerCandidateView's static
        // slot, and it is cleared on blur. Any focus change closes an open rephrase popup.
        txtEditor.setOnFocusChangeListener((v, hasFocus) -> {
            setButtonsVisibility(hasFocus);
            if (hasFocus) {
                GingerCandidateView.setOtherTextContext(txtEditor.getTextContext());
            } else {
                GingerCandidateView.setOtherTextContext(null);
            }
            if (iRephrasePopup != null) {
                iRephrasePopup.dismiss();
            }
        });
        // A tap stops read-aloud and shows the cursor again, which startTextToSpeech hides.
        txtEditor.setOnClickListener(v -> {
            shutdownSpeakAPI();
            txtEditor.setCursorVisible(true);
        });
        // Any change means the text no longer matches the saved favourite, so the star is reset.
        txtEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateFavoritesButtonOnToolbar(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        // The main fragment's layout transition is kept so shownContextualActionBar can restore it
        // later; setLayoutsTransitionsForMode applies it only in tablet mode.
        iLayoutTransition = getMainActivity().getMainFragment().getAnimationLayoutTransition(false);
        setLayoutsTransitionsForMode(iLayoutTransition);
        changeButtonVisibilities();
        return iContentView;
    }

    /**
     * Expand and collapse are ignored while the main fragment is animating. Otherwise they switch
     * the side-fragment mode and reinflate the toolbar menu through setTabletLandscapeLayout. All
     * other items go to onMenuButtonSelected. Every path returns false.
     */
    public boolean handleMenuClick(MenuItem item) {
        if (item.getItemId() == R.id.action_expand) {
            if (getMainActivity().getMainFragment().isAnimationRunning()) {
                return false;
            }
            toolbarMenuCollapsed = false;

            getMainActivity().getMainFragment().setSideFragmentMode(false, true, true);
            setTabletLandscapeLayout();

            toolbar.invalidate();

            return false;
        } else if (item.getItemId() == R.id.action_collapse) {
            if (getMainActivity().getMainFragment().isAnimationRunning()) {
                return false;
            }
            toolbarMenuCollapsed = true;
            getMainActivity().getMainFragment().setSideFragmentMode(true, true, true);
            setTabletLandscapeLayout();

            toolbar.invalidate();
            return false;
        }
        onMenuButtonSelected(item);
        return false;
    }

    /**
     * Does nothing when the state is unchanged; otherwise it reinflates the toolbar menu for the
     * new state.
     */
    public void setToolbarIsCollapsed(boolean collapsed) {
        if (toolbarMenuCollapsed == collapsed) {
            return;
        }

        toolbarMenuCollapsed = collapsed;
        setTabletLandscapeLayout();
    }

    /**
     * Actions are enabled only when the trimmed text is non-empty, so a text of only spaces
     * disables them. The early return skips redundant enabling, but a switch to disabled is always
     * applied.
     */
    private void setToolBarButtons() {
        if (toolbar == null || !toolbar.isShown()) {
            return;
        }

        boolean buttonsShouldBeEnabled = txtEditor.getText().toString().trim().length() != 0;
        if (lastEnableFlag && buttonsShouldBeEnabled) {
            return;
        }
        lastEnableFlag = buttonsShouldBeEnabled;

        toolbar.getMenu().findItem(R.id.action_share).setEnabled(buttonsShouldBeEnabled);
        toolbar.getMenu().findItem(R.id.action_copy).setEnabled(buttonsShouldBeEnabled);
        toolbar.getMenu().findItem(R.id.action_favorite).setEnabled(buttonsShouldBeEnabled);
        toolbar.getMenu().findItem(R.id.action_text_reader).setEnabled(buttonsShouldBeEnabled);
        toolbar.invalidate();
    }


    /**
     * Undoes the keyboard-visibility registration made in onViewCreated and clears the activity's
     * settings reference.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        txtEditor.hideContextualOptions(true);
        getMainActivity().removeKeyboardVisibilityDetector();
        iMainActivity.setGingerSettings(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registers this fragment for onKeyboardVisibilityChanged; onDestroyView removes the
        // registration.
        getMainActivity().putKeyboardVisibilityDetector(null, this);

        iStartingToWrite = true;

        // 250 ms later the editor is focused and the keyboard opened, unless the screen was opened
        // to read aloud.
        iContentView.postDelayed(() -> {
            if (!iReadOnStartup) {
                handleOpenInEditMode();
            }
        }, 250);
        MainFragment fragment = getMainActivity().getMainFragment();

        // A result from a contextual menu action replaces the selected text 500 ms later, only if
        // the fragment is still attached. The mode is cleared at once, so the replacement happens
        // a single time.
        if (fragment.getContextualMenuMode() != null && fragment.getContextualMenuResult() != null) {
            String result = fragment.getContextualMenuResult();
            iContentView.postDelayed(() -> {
                if (isAdded()) {
                    txtEditor.replaceSelectedText(result, true, fragment);
                }
            }, 500);

        }
        fragment.setContextualMenuMode(null);
    }

    /**
     * Focuses the editor and shows the cursor now, then opens the keyboard 200 ms later if the
     * fragment is still attached.
     */
    private void handleOpenInEditMode() {
        if (txtEditor == null) {
            return;
        }
        txtEditor.requestFocus();
        txtEditor.setCursorVisible(true);
        txtEditor.postDelayed(() -> {
            if (!isAdded()) {
                return;
            }

            Utils.showKeyboard(iContext, txtEditor, false);
        }, 200);
    }

    /**
     * With an empty editor the speaker, copy and favourite buttons lose their listeners and show
     * inactive icons. The mic stays active only when the large listen button is hidden. Non-empty
     * text restores all listeners and active icons. Any exception is printed and ignored.
     */
    private void setMicVoiceButtonsVisibility() {
        try {
            if (txtEditor != null) {
                if (txtEditor.getText().toString().isEmpty()) {
                    if (micBtn != null) {

                        if (btnListenButton.getVisibility() == View.GONE) {
                            micBtn.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_ic_mic));
                            micBtn.setOnClickListener(micButtonOnClickListener);
                        } else {
                            micBtn.setOnClickListener(null);
                            micBtn.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_ic_mic_inactive));
                        }
                    }
                    if (speakerBtn != null) {
                        speakerBtn.setOnClickListener(null);
                        speakerBtn.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_ic_speaker_inactive));
                    }
                    copyBtn.setOnClickListener(null);
                    copyBtn.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_ic_copy_inactive));
                    favBtn.setOnClickListener(null);
                    favBtn.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_ic_star_inactive));
                } else {
                    if (micBtn != null) {
                        micBtn.setOnClickListener(micButtonOnClickListener);
                        micBtn.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_ic_mic));
                    }
                    if (speakerBtn != null) {
                        speakerBtn.setOnClickListener(speakerButtonOnClickListener);
                        speakerBtn.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_ic_speaker));
                    }
                    copyBtn.setOnClickListener(copyButtonOnClickListener);
                    copyBtn.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_ic_copy));
                    favBtn.setOnClickListener(favButtonOnClickListener);
                    favBtn.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_ic_star));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First resets the favourite star: if the flag was set, updateFavoritesButtonOnToolbar(false)
     * clears it and restores the plain icon. The menu comes from the main fragment, and the icons
     * are refreshed only when that menu exists. Items are disabled when the text is blank, or on
     * tablets when isShowing is false.
     */
    private void setButtonsVisibility(boolean isShowing) {
        updateFavoritesButtonOnToolbar(false);
        isTextBeenAddedToFavorites = false;
        MenuItem speak = null;
        MenuItem clean = null;
        MenuItem share = null;
        MenuItem favorites = null;
        MenuItem copy = null;
        MainFragment frag = iMainActivity.getMainFragment();
        Menu menu = frag.getMenu();

        if (menu != null) {
            share = menu.findItem(R.id.action_share);
            favorites = menu.findItem(R.id.action_favorite);
            speak = menu.findItem(R.id.action_text_reader);
            speak = menu.findItem(R.id.action_text_reader);
            copy = menu.findItem(R.id.action_copy);
            clean = menu.findItem(R.id.action_clear);

            setMicVoiceButtonsVisibility();
        }

        if (txtEditor.getText().toString().trim().length() == 0 || !isShowing && isOnTabletMode()) {
            if (share != null)
                share.setEnabled(false);
            if (favorites != null)
                favorites.setEnabled(false);
            if (speak != null)
                speak.setEnabled(false);
            if (speak != null)
                speak.setEnabled(false);
            if (copy != null)
                copy.setEnabled(false);
            if (clean != null)
                clean.setEnabled(false);
        } else {
            if (speak != null)
                speak.setEnabled(true);
            if (share != null)
                share.setEnabled(true);
            if (favorites != null)
                favorites.setEnabled(true);
            if (speak != null)
                speak.setEnabled(true);
            if (copy != null)
                copy.setEnabled(true);
            if (clean != null)
                clean.setEnabled(true);
        }

        showPasteButton();
    }

    /**
     * Unregisters the receiver registered in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        BroadcastUtils.unregisterLocal(iContext, iBroadcastReceiver);
        if (isOnTabletMode()) {
            getMainActivity().getMainFragment().hideKeyboard();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver closes the contextual action bar when its broadcast arrives.
        BroadcastUtils.registerToOpenRephraseDialog(iContext, iBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The steps run in this order: input type, analytics, toolbar layout, read-on-startup
        // flag, corrections listener, restoring the text, button states and the saved favourite
        // state; only then is either read-aloud started or the keyboard opened.
        setKeyboardInputType();

        GingerAnalytics.getInstance().sendEvent("write", "open", "");
        GingerAnalytics.getInstance().setScreenName("/write");
        setTabletLandscapeLayout();

        iReadOnStartup = AppData.getInstance().getStartReadOn();
        if (viewCandidate != null) {
            viewCandidate.getLogic().setCorrectionsUpdateListener(txtEditor);
        }

        setTxtEditorTextFromFav();
        setButtonsVisibility(true);

        isTextBeenAddedToFavorites = AppData.getInstance().getIsSavedToFavorites();

        if (isTextBeenAddedToFavorites && toolbar != null && toolbar.isShown()) {
            // The first toolbar menu item is treated as the favourite action.
            toolbar.getMenu().getItem(0).setIcon(ContextCompat.getDrawable(iContext, R.drawable.favorite_btn_selected));
        }

        // Read-aloud starts from the beginning and the flag is cleared; the early return also
        // skips the toolbar invalidation below.
        if (AppData.getInstance().getStartReadOn()) {
            startTextToSpeech(0);
            AppData.getInstance().setStartReadOn(false);
            return;
        } else {
            showKeyboard(iOpenInEditMode);
            iOpenInEditMode = false;
        }
        if (toolbar != null)
            toolbar.invalidate();
    }

    /**
     * Marks the text as coming from the smart bar, so the next favourite save creates a new entry
     * instead of updating the current one. Empty text is ignored. When the editor's stored text is
     * empty the new text loads directly; otherwise the user is asked to discard, and answering No
     * only saves AppData.
     */
    public void setTxtEditorTextFromSmartBarOpen(String partialText) {
        isTextFromSmartBar = true;
        if (!Utils.isEmpty(partialText)) {
            Runnable run = () -> {
                AppData.getInstance().setCurrentText(partialText);
                AppData.getInstance().save(iContext);
                setUpdatedEditorText(false);
                handleOpenInEditMode();
            };
            Runnable onFinish = () -> {
                AppData.getInstance().save(iContext);
            };
            if (Utils.isEmpty(AppData.getInstance().getCurrentText()) == true) {
                run.run();
            } else {
                runDoCleanDialog(run, onFinish);
            }
        }
    }

    /**
     * Focus is requested at once; the keyboard opens 250 ms later if the fragment is still
     * attached, and on tablets only when alwaysOn is true.
     */
    private void showKeyboard(boolean alwaysOn) {
        txtEditor.requestFocus();
        txtEditor.postDelayed(() -> {
            if (!isAdded()) {
                return;
            }

            if (getMainActivity() != null && (alwaysOn || isOnTabletMode() == false)) {
                Utils.showKeyboard(iContext, txtEditor, false);
            }
        }, 250);
    }

    /**
     * Tablets return before calling super, so this handler does nothing there. On phones, gaining
     * focus republishes the text context and opens the keyboard unless read-aloud set the
     * skip-once flag; losing focus cancels the rephrase popup.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (isOnTabletMode()) {
            return;
        }
        super.onWindowFocusChanged(hasFocus);

        setButtonsVisibility(hasFocus);
        if (hasFocus) {
            if (txtEditor != null) {
                GingerCandidateView.setOtherTextContext(txtEditor.getTextContext());
                if (ignoreFocusOnceSinceTTSWasUsed) {
                    ignoreFocusOnceSinceTTSWasUsed = false;
                } else {
                    showKeyboard(true);
                }
            }
        } else {
            if (iRephrasePopup != null) {
                iRephrasePopup.cancel();
            }
        }
    }

    /**
     * Multi-line text with sentence capitalisation and no suggestions, applied again on every
     * resume.
     */
    private void setKeyboardInputType() {
        if (txtEditor == null) {
            return;
        }
        txtEditor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    /**
     * Persists the text and the favourite flag so onResume can restore them, and keeps the
     * selection for setTxtEditorTextFromFav.
     */
    @Override
    public void onPause() {
        super.onPause();

        AppData.getInstance().setCurrentText(getText());
        AppData.getInstance().save(iContext);
        AppData.getInstance().setIsSavedToFavorites(isTextBeenAddedToFavorites);

        iSelStart = txtEditor.getSelectionStart();
        iSelEnd = txtEditor.getSelectionEnd();
    }

    /**
     * Back first closes an open rephrase popup and consumes the event.
     */
    @Override
    public boolean onBackPressed() {
        if (iRephrasePopup != null) {
            iRephrasePopup.cancel();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public String getEditorId() {
        return "";
    }

    /**
     * Both this and isCandidateShown report only whether the candidate view has been created.
     */
    @Override
    public boolean isKeyboardShown() {
        return viewCandidate != null;
    }

    @Override
    public boolean isCandidateShown() {
        return viewCandidate != null;
    }

    /**
     * Builds the keyboard settings from the global API key and language, with the editor as input
     * view, no input method service and this fragment as text context. The contextual panel is
     * inflated, handed to the editor and inserted at index 1 of its container, after the candidate
     * view is created.
     */
    private void setLayout() {
        GingerSettings settings = GingerBaseActivity.getGingerSettings();
        iKeyboardSettings = new GingerKeyboardSettings();
        iKeyboardSettings.setApiKey(GingerBaseActivity.getGingerSettings().getApiKey());

        iKeyboardSettings.setLanguage(GingerBaseActivity.getGingerSettings().getLanguage());
        iKeyboardSettings.setInputView(txtEditor);
        iKeyboardSettings.setInputMethodService(null);

        iKeyboardSettings.setImeTextContext(this);

        viewContextualPanel = (ViewGroup) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.panel_contextual_text_options, null);

        recreateCandidateView();

        txtEditor.setContexualPanelView(viewContextualPanel, getActivity());
        txtEditor.setParentActivity(this);

        layoutContextualBarContainer.addView(viewContextualPanel, 1);
        showOrHideCorrectionBarForMode();

        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        float density = dm.density;
    }

    /**
     * Any previous candidate view is destroyed before a new one is built. The new view is hidden
     * while voice search is active, attached to the editor and added to the corrections bar
     * container.
     */
    private void recreateCandidateView() {
        if (viewCandidate != null) {
            viewCandidate.onDestoryCandidatesView();
            viewCandidate = null;
        }

        viewCandidate = new GingerCandidateViewApp(iContext, iKeyboardSettings, getMainActivity(),
                this.txtEditor.getTextContext(), null);

        viewCandidate.setVisibility(
                (!InputMethodUtils.isOnVoiceSearch(iContext)) ?
                        View.VISIBLE : View.GONE);

        txtEditor.setGingerCandidateView(viewCandidate);
        ViewGroup vg = layoutCorrectionsBar.findViewById(R.id.layoutCorrectionsBarContainer);
        vg.addView(viewCandidate);

        // On tablets the editor container is aligned to the bottom and the corrections bar to the
        // top (passing 0 removes its bottom rule), and the bar's menu button is shown.
        if (isOnTabletMode()) {
            {
                ViewGroup.LayoutParams params = txtEditorContainer.getLayoutParams();
                RelativeLayout.LayoutParams rparams = (RelativeLayout.LayoutParams) params;
                rparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                txtEditorContainer.setLayoutParams(rparams);
            }
            if (true) {
                ViewGroup.LayoutParams params = layoutCorrectionsBar.getLayoutParams();
                RelativeLayout.LayoutParams rparams = (RelativeLayout.LayoutParams) params;
                rparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                rparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0); //override
                layoutCorrectionsBar.setLayoutParams(rparams);
            }
            if (true) {
                btnCorrectionBarMenu.setVisibility(View.VISIBLE);
                btnCorrectionBarMenu.setOnClickListener(iOnCorrectionBarMenuClick);
            }
        }
    }

    /**
     * When the keyboard appears the corrections window is closed, the height recorded, the
     * start-writing hook re-armed, the cursor shown and speech stopped; when it hides the editor
     * loses focus.
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean aVisible, int aKeyboardHeight) {
        iIsKeyboardVisibile = aVisible;
        getMainActivity().onKeyboardShown(aVisible);
        showOrHideCorrectionBarForMode();
        if (aVisible) {
            hideCorrections();
            iLastKeyboardHeight = aKeyboardHeight;
            iStartingToWrite = true;
            txtEditor.setCursorVisible(true);
            showFTUE();
            shutdownSpeakAPI();
        } else {
            txtEditor.clearFocus();
        }
    }

    /**
     * Clearing the favourite id makes the next favourite save a new entry; the old text is kept in
     * iUndoText before cleanText empties it.
     */
    private void onNewClicked() {
        AppData.getInstance().setCurrentFavoriteId("");
        isTextBeenAddedToFavorites = false;
        iUndoText = txtEditor.getText().toString();
        cleanText();
    }

    /**
     * Yes loads the stored text into the editor (clearing the correction ignore list when it came
     * from favourites), saves it and enters edit mode; No reopens the favourites screen.
     */
    private void cleanTextWithPrompt(boolean fromFavorites) {
        runDoCleanDialog(() -> {
            setUpdatedEditorText(fromFavorites);
            AppData.getInstance().setCurrentText(getText());
            AppData.getInstance().save(iContext);
            handleOpenInEditMode();
        }, () -> {
            iMainActivity.getMainFragment().openDictionaryFavorits(false);
        });
    }

    /**
     * No runs onNo 200 ms later on the main looper; Yes runs run immediately inside the click.
     */
    private void runDoCleanDialog(Runnable run, Runnable onNo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(iContext);
        builder.setMessage(R.string.discard_message_alert);
        builder.setNegativeButton("No", (dialog, which) -> {
            Handler mainHandler = new Handler(iContext.getMainLooper());
            Runnable myRunnable = () -> {
                onNo.run();
            };
            mainHandler.postDelayed(myRunnable, 200);
        });
        builder.setPositiveButton("Yes", (dialog, which) -> run.run());
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * The word count is sent to analytics using English word splitting, and errors there are
     * ignored. Both the editor and the stored text are then emptied.
     */
    private void cleanText() {
        try {
            GingerAnalytics.getInstance().sendEvent("write", "words", String.valueOf(Utils.getWords(txtEditor.getText().toString(), "en").size()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        txtEditor.setText("");
        AppData.getInstance().setCurrentText("");
        AppData.getInstance().save(iContext);
    }

    /**
     * Nothing happens for empty text, text already saved or no network. Text from the smart bar is
     * saved with an empty id, so it becomes a new favourite; the success callback marks it saved
     * and selects the star.
     */
    private void onFavoritesClicked() {
        if (isEmpty()) {
            return;
        }

        if (isTextBeenAddedToFavorites) {
            return;
        }

        if (!NetworkUtils.isConnected(iContext)) {
            ToastCentered.makeText(iContext, R.string.lbl_no_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }

        String favoriteId = AppData.getInstance().getCurrentFavoriteId();
        if (isTextFromSmartBar) {
            isTextFromSmartBar = false;
            favoriteId = "";
        }

        AppLogic.getInstance().addToFavorites(getMainActivity(), null, getText().trim(),
                "editor", "EditorRibbon", favoriteId,
                () -> {
                    isTextBeenAddedToFavorites = true;
                    updateFavoritesButtonOnToolbar(true);
                });
    }

    /**
     * Does nothing when neither the flag nor the argument is set. For example, with the flag true,
     * passing false clears the flag and shows the plain star; passing true sets the flag and shows
     * the selected star.
     */
    private void updateFavoritesButtonOnToolbar(boolean textWasAddedToFavs) {
        if (!isTextBeenAddedToFavorites && !textWasAddedToFavs) {
            return;
        }
        isTextBeenAddedToFavorites = textWasAddedToFavs;
        favBtn.setImageDrawable(
                ContextCompat.getDrawable(
                        iContext, textWasAddedToFavs ?
                                R.drawable.favorite_btn_selected :
                                R.drawable.ic_ic_star));
    }

    private boolean isEmpty() {
        return Utils.isEmpty(getText());
    }

    private void rephraseUpgradeWindow() {
        startActivity(new Intent(getContext(), PremiumActivity.class));
    }

    /**
     * For non-premium users a reached limit opens the premium screen and stops. A used capacity at
     * or above the maximum also opens it, but the rephrase still continues. A second popup is
     * never opened while one exists.
     */
    private void onRephraseClicked() {
        GingerAnalytics.getInstance().recordRephraseEvent("Click on Rephrase button", "");

        if (!NetworkUtils.isConnected(iContext)) {
            ToastCentered.makeText(iContext, R.string.lbl_no_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }

        FeatureCapacityManager.Feature rephraseFeature = FeatureCapacityManager.getInstance().rephraseFeature;
        if (!PurchasesManager.isUserPremium(getContext())) {
            if (rephraseFeature.isReachedLimit()) {
                rephraseUpgradeWindow();
                return;
            } else if (rephraseFeature.getCurrentCapacity() >= rephraseFeature.getMaxCapacity()) {
                rephraseUpgradeWindow();
            }
        }

        if (isEmpty()) {
            return;
        }

        if (iRephrasePopup != null) {
            return;
        }

        // A backward selection is normalised; for example start 10 and end 4 become 4 and 10.
        int start = txtEditor.getTextContext().getSelectionStart();
        int end = txtEditor.getTextContext().getSelectionEnd();
        if (start > end) {
            int t = start;
            start = end;
            end = t;
        }

        boolean selectedText = false;
        String currentText = getText();
        // Only a real range is rephrased. If substring throws, currentText keeps the whole text
        // and selectedText stays false.
        if (start < end) {
            try {
                currentText = currentText.substring(start, end);
                selectedText = true;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        if (currentText == null || currentText.length() == 0) {
            return;
        }

        // On phones the correction bar is hidden during rephrase.
        if (!isCorrectionBarShownAlways() && isCorrectionBarShownUponKeyboardShown()) {
            setCorrectionsBarVisible(false);
        }
        Vector<GingerTextUtils.SentenceInfo> iRephrase_sententences = GingerTextUtils.splitToSentencesForRephrase(currentText);
        iRephrase_sententences = GingerTextUtils.getTrimmedSentences(iRephrase_sententences);
        GingerTextUtils.SentenceInfo[] sentences = new GingerTextUtils.SentenceInfo[iRephrase_sententences.size()];
        iRephrase_sententences.toArray(sentences);
        if (sentences.length == 0) {
            return;
        }
        // The popup's start position is the cursor, or 0 when there is none.
        int p = txtEditor.getTextContext().getSelectionStart();
        if (p == -1) {
            p = 0;
        }
        RephraseWindow.RephraseWindowInfo rwi = new RephraseWindow.RephraseWindowInfo(sentences, p);
        rwi.useCachedSentencesOnly = false;
        if (selectedText) {
            rwi.selectedText = true;
            rwi.selectedTextStartingPosition = p;
        }

        GingerAnalytics.getInstance().sendEvent("write", "rephrase", String.valueOf(currentText.length()));

        SharedPreferences defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(iContext);
        long timestamp = defaultSharedPref.getLong(REPHRASE_ONEDAY_TIMESTAMP, -1);
        // True only on the first call that finds exactly one use left, because that same call
        // writes the timestamp and later calls then find it set.
        boolean firstTimeLimitReached = rephraseFeature.getLeftCapacity() == 1 && timestamp == -1;
        if (rephraseFeature.getLeftCapacity() == 1) {
            defaultSharedPref.edit()
                    .putLong(REPHRASE_ONEDAY_TIMESTAMP, Calendar.getInstance().getTimeInMillis()).apply();
        }
        // The popup is stored so later clicks, back presses and focus changes can reach it; the
        // dismiss listener clears it and shows the button row again.
        iRephrasePopup = createRephraseWindow(iContext, findViewById(R.id.layoutContentParent), GingerBaseActivity.getGingerSettings(), rwi);
        iRephrasePopup.setFirstTimeLimitReached(firstTimeLimitReached);
        iRephrasePopup.start();

        // hide other UI elements while in rephrase mode
        buttonsLayout.setVisibility(View.GONE);
    }

    /**
     * Registers this fragment as listener; the recognised text arrives in speechToTextSuccess.
     */
    private void startSpeechToText() {
        getMainActivity().setSpeechToTextListener(this);
        getMainActivity().startSpeechToText();
    }

    /**
     * startHere == -1 means start at the cursor. A missing cursor, or a cursor at the very end,
     * restarts from 0.
     */
    private void startTextToSpeech(int startHere) {
        if (isEmpty()) {
            return;
        }

        ignoreFocusOnceSinceTTSWasUsed = true;
        txtEditor.setCursorVisible(false);
        // -1 means start at the cursor
        if (startHere == -1) {
            startHere = txtEditor.getSelectionStart();
            if (startHere == -1) {
                startHere = 0;
            }
            if (startHere == getText().length()) {
                startHere = 0;
            }
        }
        // When the start is not an end-of-word character, it moves back until the previous
        // character is one, so reading begins at the start of a word.
        if (!GingerTextUtils.isEOWChar(getText().charAt(startHere))) { //not beginning of word
            while (startHere > 0 && GingerTextUtils.isEOWChar(getText().charAt(startHere - 1)) == false) {
                startHere--;
            }
        }
        String toReadText;

        // With a selection, reading stops at the selection end; otherwise it runs to the end of
        // the text.
        if (txtEditor.hasSelection()) {
            int selectionEnd = txtEditor.getSelectionEnd();
            toReadText = getText().substring(startHere, selectionEnd);
        } else {
            toReadText = getText().substring(startHere);
        }
        String trimed = toReadText.trim();
        // A first non-blank character above 255, outside Latin-1, shows an unsupported-language
        // toast and nothing is read.
        if (trimed.length() > 0 && trimed.charAt(0) > 255) {
            ToastCentered.makeText(iContext, R.string.error_message_tts_not_supported_language, Toast.LENGTH_LONG).show();
            return;
        }
        // This flag makes the panel's right button act as Stop until onTTSEndText clears it.
        startedSpeakOut = true;
        speakOut(toReadText, startHere);
        changeTtsRightActionButton(false);
    }

    private String getText() {
        if (txtEditor != null) {
            return txtEditor.getText().toString();
        }
        return "";
    }

    /**
     * Scrolls the sentence into view. lineStart is the top of its first line and lineEnd the
     * bottom of its last line, and delta is how far that bottom lies past the visible height. For
     * example, height 500, no padding, scrollY 100 and lineEnd 700 give delta 100, so it scrolls
     * down by 100; a sentence starting above scrollY scrolls up to its top instead.
     */
    @Override
    public void onTTSStartSentense(GingerTextUtils.SentenceInfo aInfo) {
        Layout layout = this.txtEditor.getLayout();

        if (layout != null) {
            int lineStart = layout.getLineTop(layout.getLineForOffset(aInfo.getStart()));
            int lineEnd = layout.getLineBottom(layout.getLineForOffset(aInfo.getEnd()));
            int scrollY = txtEditor.getScrollY();

            int delta = lineEnd - (txtEditor.getHeight() - (txtEditor.getPaddingTop() - txtEditor.getPaddingBottom()) + scrollY);

            if (delta > 0) {
                txtEditor.scrollBy(0, delta);
            } else if (lineStart < scrollY) {
                txtEditor.scrollTo(0, lineStart);
            }
        }

        txtEditor.postHighlight(aInfo.getStart(), aInfo.getEnd(), colorHighlightSST);
    }

    @Override
    public void onTTSEndSentense(GingerTextUtils.SentenceInfo aInfo) {
        txtEditor.postHighlightOff();
    }

    /**
     * A sentence error ends the whole reading session.
     */
    @Override
    public void onTTSErrorSentense(GingerTextUtils.SentenceInfo aInfo) {
        onTTSEndText();
    }

    /**
     * Resets the state to not speaking, shows the Dismiss button, clears the highlight and ends
     * read-on-startup mode.
     */
    @Override
    public void onTTSEndText() {
        startedSpeakOut = false;
        changeTtsRightActionButton(true);

        txtEditor.postHighlightOff();
        iReadOnStartup = false;
    }

    /**
     * true shows Dismiss with a close icon; false shows Stop with a stop icon.
     */
    private void changeTtsRightActionButton(boolean result) {
        ttsVoiceRightActionText.setText(result ? R.string.Dismiss : R.string.Stop);
        ttsVoiceRightActionImage.setImageDrawable(ContextCompat.getDrawable(iContext, result ? R.drawable.ic_close_icon : R.drawable.ic_stop));
    }

    /**
     * Builds the rephrase popup wired to the editor through the interface below, then sizes it
     * from the fragment's position. With a 2000 px screen and a fragment at y 100 with height
     * 1800, newY is 1900, the height is 1000 minus 100, which is 900, and newY becomes 1000, so
     * the popup's bottom meets the fragment's bottom.
     */
    private RephraseWindow createRephraseWindow(final Context context, View aParentView, final GingerSettings settings, final RephraseWindow.RephraseWindowInfo info) {
        RephraseWindow rph = new RephraseWindow(context, settings, txtEditor.getTextContext(), info, getMainActivity(), new RephraseWindow.RephraseWindowInterface() {
            @Override
            public String getEntireText() {
                return txtEditor.getText().toString();
            }

            @Override
            public int inquireCursorPos() {
                return txtEditor.getSelectionStart();
            }

            @Override
            public void replace(int start, int end, String aNewText) {
                txtEditor.getText().replace(start, end, aNewText);
            }

            //highlight color used once a suggestion is selected
            @Override
            public void onSuggestionSelected() {
                // Switches the highlight used while the popup is visible, and redraws the editor
                // so getPreferedSelectionColorBG takes effect.
                colorHighlightRephrase = Color.parseColor("#9CEEFC");
                txtEditor.invalidate();
            }

            //reset color to default
            //it is used when user undo correction
            @Override
            public void onUndoSuggestionSelection() {
                try {
                    colorHighlightRephrase = getActivity().getColor(R.color.ginger_app_editor_rephrase_bg_color);
                    txtEditor.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Any running speech engine is replaced by a new one that speaks only this sentence
            // once initialised. Init failure shows a toast and shuts it down; errors and the end
            // of text shut it down and reuse the fragment's own end handlers.
            @Override
            public void listen(final String sentence) {
                shutdownSpeakAPI();
                iSpeakAPI = new TextToSpeechAPI(getActivity().getApplicationContext(), new TextToSpeechAPI.OnAppTTSEvents() {

                    @Override
                    public void onTTSStartText(TextToSpeechAPI aSpeakOutAPI) {
                    }

                    @Override
                    public void onTTSInit(TextToSpeechAPI aSpeakOutAPI, boolean success, String error) {
                        if (!success) {
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), "Failed to initiate text to speech service", Toast.LENGTH_LONG).show();
                            }
                            shutdownSpeakAPI();
                        } else {
                            //start speaking right away
                            iSpeakAPI.speakOut(sentence);
                        }
                        EditorFragment.this.onTTSInit(success, error);
                    }

                    @Override
                    public void onTTSErrorSentense(TextToSpeechAPI aSpeakOutAPI, GingerTextUtils.SentenceInfo aInfo) {
                        shutdownSpeakAPI();
                        EditorFragment.this.onTTSErrorSentense(aInfo);
                    }

                    @Override
                    public void onTTSEndText(TextToSpeechAPI aSpeakOutAPI) {
                        shutdownSpeakAPI();
                        EditorFragment.this.onTTSEndText();
                    }

                    @Override
                    public void onTTSStop(TextToSpeechAPI aSpeakOutAPI) {
                        EditorFragment.this.onTTSEndText();
                    }

                    @Override
                    public void onTTSEndSentense(TextToSpeechAPI aSpeakOutAPI, GingerTextUtils.SentenceInfo aInfo) {
                    }

                    @Override
                    public void onTTSStartSentense(TextToSpeechAPI aSpeakOutAPI, GingerTextUtils.SentenceInfo aInfo) {
                    }
                });
                iSpeakAPI.init();
            }

            @Override
            public void upgradeClicked() {
                rephraseUpgradeWindow();
            }

            @Override
            public void goToUpgradePage() {
                iMainActivity.goToUpgradePage();
            }

            @Override
            public void moveEditTextCursorTo(int newPosition) {
            }
        });
        rph.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(iContext, R.color.rephrase_window_bottom_color)));
        rph.setTouchable(true);
        rph.setFocusable(false);
        // Restores the screen: buttons come back, corrections are refreshed, the popup field is
        // cleared so a new rephrase can open, the scroll view gets MATCH_PARENT back only if it
        // was resized, the cursor goes to the end, the keyboard reopens and the lock badge is
        // recomputed.
        rph.setOnDismissListener(() -> {
            if (btnNewRephrase != null) {
                changeButtonVisibilities();
            }
            if (iRephrasePopup != null) {
                viewCandidate.getLogic().refreshCorrections();
                iRephrasePopup = null;
            }
            if (txtEditorSV != null && txtEditorSVResized == true) {
                txtEditorSV.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
                txtEditorSV.requestLayout();
            }
            if (buttonsLayout != null) {
                buttonsLayout.setVisibility(View.VISIBLE);
            }

            if(txtEditor != null){
                txtEditor.setSelection(txtEditor.getText().length());
                Utils.showKeyboard(getContext(), txtEditor, true);
            }
            decideRephraseButtonState();
            txtEditorSVResized = false;
        });

        rph.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        // Half the screen height in pixels is the starting estimate; it is reduced below by the
        // space under the fragment.
        final int REPHRASE_HEIGH_ESTIMATE = (int) (getScreenSize().y * 0.5);
        rph.setHeight(REPHRASE_HEIGH_ESTIMATE);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.ginger_sdk_rephrase_popup, null);
        rph.setWidth(getView().getWidth());
        int ids[] = new int[2];
        getView().getLocationInWindow(ids);
        int newX = ids[0];
        int newY = ids[1] + getView().getHeight();
        rph.setHeight(REPHRASE_HEIGH_ESTIMATE - (getScreenSize().y - newY));

        newY -= rph.getHeight();
        txtEditorSVHeight = txtEditorSV.getHeight();
        // The editor is shrunk by the popup height plus 8 dp, and fill-viewport is switched off so
        // the scroll view does not stretch it back.
        txtEditor.getLayoutParams().height = txtEditorSVHeight - rph.getHeight() - Utils.getPixelsFromDps(getContext(), 8);
        txtEditorSVFillViewport = txtEditorSV.isFillViewport();
        txtEditorSV.setFillViewport(false);
        txtEditorSV.requestLayout();
        txtEditorSVResized = true;

        View popupMainView = contentView.findViewById(R.id.layoutContent);
        popupMainView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        rph.setContentView(contentView);
        rph.setAnimationStyle(android.R.style.Animation_Dialog);
        // Popup defaults are adjusted by KeyboardPopupUtils before it is shown.
        KeyboardPopupUtils.fixPopupsDefaultProperties(rph);

        rph.showAtLocation(aParentView, Gravity.TOP | Gravity.LEFT, newX, newY);
        return rph;


    }


    private Point getScreenSize() {
        WindowManager wm = iMainActivity.getWindowManager();
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * Share sends the trimmed text, while copy sends it untrimmed. Returns true for the five
     * handled items and false otherwise.
     */
    @Override
    public boolean onMenuButtonSelected(MenuItem aMenuItem) {
        String str = txtEditor.getText().toString().trim();

        if (aMenuItem.getItemId() == R.id.action_copy) {
            GingerAnalytics.getInstance().recordWorkflowEvent("Click on Copy text", "");
            AppLogic.copyText(getMainActivity(), getText(), true, "contextMenu", "Editor");
            return true;
        } else if (aMenuItem.getItemId() == R.id.action_share) {
            GingerAnalytics.getInstance().recordWorkflowEvent("Click on Share text", "");
            AppUtils.shareText(iContext, str);
            return true;
        } else if (aMenuItem.getItemId() == R.id.action_favorite) {
            GingerAnalytics.getInstance().sendEvent("write", "favorite", "tap");
            onFavoritesClicked();
            return true;
        } else if (aMenuItem.getItemId() == R.id.action_clear) {
            GingerAnalytics.getInstance().sendEvent("write", "clear", "tap");
            onNewClicked();
            return true;
        } else if (aMenuItem.getItemId() == R.id.action_paste) {
            GingerAnalytics.getInstance().sendEvent("write", "paste", "tap");
            pasteTextToEditor();
            return true;
        }
        return false;
    }

    public void setOpenInEditMode(boolean open) {
        iOpenInEditMode = open;
    }


    /**
     * In insert mode the stored text is inserted through updateEditorText and the flag cleared.
     * Otherwise the editor is replaced only when it differs, and the cursor moves to the end
     * unless reading on startup; for example, a stored "Hi there" puts the cursor at 8.
     */
    private void setUpdatedEditorText(boolean cleanIgnoreListForCorrection) {
        if (cleanIgnoreListForCorrection) {
            if (viewCandidate != null) {
                viewCandidate.clearIgnoreList();
            }
        }
        String currentText = AppData.getInstance().getCurrentText();
        int pos = -1;
        if (AppData.getInstance().isInsertMode()) {
            AppData.getInstance().setInsertMode(false);
            updateEditorText(currentText);
        } else if (!getText().equals(currentText)) {
            if (txtEditor != null)
                txtEditor.setText(currentText);

            pos = currentText.length();
            if (txtEditor != null)
                txtEditor.requestFocus();
        }

        if (iReadOnStartup == false && pos != -1) {
            if (txtEditor != null)
                txtEditor.setSelection(pos);
        }
    }

    /**
     * Without a selection the new text is always appended at the end, with a space added if the
     * last character is not one: "Hello" plus "world" gives "Hello world". With a selection it
     * replaces the range: "abcdef" with 2..4 replaced by "X" gives "abXef".
     */
    public void updateEditorText(String s) {
        int start = txtEditor.getSelectionStart();
        int end = txtEditor.getSelectionEnd();
        String text = txtEditor.getText().toString();
        if (start == end) {
            if( text.length() > 0 ) {
                GingerAnalytics.getInstance().recordWorkflowEvent("Speak in pre-filled text box", "");

                char lastChar = text.charAt(text.length() - 1);
                if (lastChar != ' ') {
                    text = text + " ";
                }
            }
            else{
                GingerAnalytics.getInstance().recordWorkflowEvent("Speak in empty text box", "");
            }

            text = text + s;
        } else {
            text = text.substring(0, start) + s + text.substring(end);
        }
        txtEditor.setText(text);
        setRephraseBtnMode();
    }

    /**
     * Also true when any RephraseWindow instance reports itself shown, even one not held here.
     */
    public boolean isRephrasePopupVisiable() {
        return (iRephrasePopup != null && iRephrasePopup.isShowing()) ||
                RephraseWindow.isInstanceShown();
    }

    /**
     * The rephrase highlight colour applies only while a rephrase popup is visible; otherwise 0 is
     * returned.
     */
    public int getPreferedSelectionColorBG() {
        if (isRephrasePopupVisiable()) {
            return colorHighlightRephrase;
        }
        return 0;
    }

    public int getPreferedSelectionColorText() {
        return 0;
    }

    /**
     * The transferred-from-favourites flag is consumed once. If it is set and the editor holds
     * different non-empty text, the user is asked to discard, and the cursor goes back to the
     * saved start when a range had been selected. Otherwise the stored text loads directly.
     */
    public void setTxtEditorTextFromFav() {
        boolean tranferredFromFavorites = AppData.getInstance().getIsTransferredFromFavorites();
        String currentText = AppData.getInstance().getCurrentText();
        if (tranferredFromFavorites) {
            AppData.getInstance().setIsTransferredFromFavorites(false);
        }
        if (tranferredFromFavorites && getText().length() > 0 && !currentText.equals(getText().trim())) {
            cleanTextWithPrompt(tranferredFromFavorites);
            if (iSelStart != -1 && iSelStart < iSelEnd) {
                txtEditor.setSelection(iSelStart);
            }
            return;
        }

        setUpdatedEditorText(tranferredFromFavorites);

    }

    /**
     * Policy switches read by showOrHideCorrectionBarForMode and onRephraseClicked: never always
     * shown, and tied to the keyboard on phones.
     */
    private boolean isCorrectionBarShownAlways() {
        return false;
    }

    private boolean isCorrectionBarShownUponKeyboardShown() {
        return !isOnTabletMode();
    }

    public void onKeyboardWillHide() {
        showOrHideCorrectionBarForMode();
    }

    private void showFTUE() {
    }

    private void trackBI_startWritingGingerPage() {
    }

    /**
     * Animated layout changes are used only in tablet mode; phones get none.
     */
    public void setLayoutsTransitionsForMode(LayoutTransition layoutTransition) {
        if (isOnTabletMode()) {
            setLayoutsTransitions(layoutTransition);
        } else {
            setLayoutsTransitions(null);
        }
    }

    /**
     * Also refreshes the toolbar field. The corrections bar does not reuse the given transition:
     * it gets a fresh one from the main fragment (or none), applied recursively through the
     * candidate view.
     */
    public void setLayoutsTransitions(LayoutTransition layoutTransition) {
        LinearLayout fragmentEditorLinearLayout = (LinearLayout) findViewById(R.id.fragmentEditorLinearContainer);
        ConstraintLayout layoutContentParent = (ConstraintLayout) findViewById(R.id.layoutContentParent);

        {
            toolbar = (Toolbar) findViewById(R.id.editorFragmentToolbar);
            if (toolbar != null) {
                toolbar.setLayoutTransition(layoutTransition);
            }
        }

        fragmentEditorLinearLayout.setLayoutTransition(layoutTransition);
        layoutContentParent.setLayoutTransition(layoutTransition);

        {
            RelativeLayout layoutCorrectionsBar = (RelativeLayout) findViewById(R.id.layoutCorrectionsBar);
            LayoutTransition usedTransition;

            if (layoutTransition != null) {
                usedTransition = getMainActivity().getMainFragment().getAnimationLayoutTransition(false);
            } else {
                usedTransition = null;
            }
            layoutCorrectionsBar.setLayoutTransition(usedTransition);
            if (viewCandidate != null) {
                setLayoutTransitionRecursive(usedTransition, viewCandidate);
            }

            FrameLayout layoutCorrectionsBarContainer = (FrameLayout) findViewById(R.id.layoutCorrectionsBarContainer);
            layoutCorrectionsBarContainer.setLayoutTransition(usedTransition);
        }
    }

    /**
     * Descends into every nested ViewGroup, so all levels of the candidate view share the same
     * transition.
     */
    private void setLayoutTransitionRecursive(LayoutTransition transition, ViewGroup child) {
        Log.d(TAG, "setLayoutTransitionRecursive() called with: " + child);
        child.setLayoutTransition(transition);
        for (int i = 0; i < child.getChildCount(); ++i) {
            View childAt = child.getChildAt(i);
            if (childAt instanceof ViewGroup) {
                setLayoutTransitionRecursive(transition, (ViewGroup) childAt);
            }
        }
    }

    /**
     * In tablet landscape the toolbar menu is reinflated in its collapsed or expanded form, its
     * clicks are routed to handleMenuClick, and the enable state is reapplied; in any other
     * configuration the toolbar is hidden.
     */
    private void setTabletLandscapeLayout() {
        {
            toolbar = (Toolbar) findViewById(R.id.editorFragmentToolbar);
            if (toolbar == null) {
                return;
            }

            boolean tabletLandscapeMode = isOnTabletMode() && Utils.isLandsacpeMode(iContext);

            if (tabletLandscapeMode) {
                toolbar.getMenu().clear();
                toolbar.inflateMenu(toolbarMenuCollapsed ?
                        R.menu.editor_fragment_inner_menu_collapsed :
                        R.menu.editor_fragment_inner_menu_expanded);
                toolbar.setOnMenuItemClickListener(this::handleMenuClick);

                lastEnableFlag = false;
                setToolBarButtons();
                toolbar.setVisibility(View.VISIBLE);
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tablet correction-bar menu: hides the keyboard, inflates the variant matching
     * toolbarMenuCollapsed, sets enable states and titles, and sends clicks to handleMenuClick.
     */
    View.OnClickListener iOnCorrectionBarMenuClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getMainActivity().getMainFragment().hideKeyboard();

            PopupMenu popup = new PopupMenu(iContext, v);
            popup.setOnMenuItemClickListener(menuPopUp);
            if (true) {
                popup.inflate(
                        toolbarMenuCollapsed ?
                                R.menu.editor_fragment_inner_menu_correction_bar_collapsed :
                                R.menu.editor_fragment_inner_menu_correction_bar_expanded);
                Menu menu = popup.getMenu();
                prepareMenuActions(menu);
            }
            popup.show();
        }
    };
    PopupMenu.OnMenuItemClickListener menuPopUp = this::handleMenuClick;

    /**
     * Transitions are turned off while the layout is rearranged and restored on the next frame. On
     * tablets showing the bar pins it to the top with a 16 px bottom margin and places the editor
     * below it; hiding it moves the editor back to the top. The bar and the button row swap
     * visibility.
     */
    public void shownContextualActionBar(boolean show) {
        if (layoutContextualBarContainer == null) {
            return;
        }

        setLayoutsTransitions(null);

        if (show) {
            if (isOnTabletMode()) {
                {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    params.bottomMargin = 16;
                    layoutContextualBarContainer.setLayoutParams(params);
                }
                {
                    LinearLayout fragmentEditorContainer = (LinearLayout) findViewById(R.id.fragmentEditorLinearContainer);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                    params.addRule(RelativeLayout.BELOW, layoutContextualBarContainer.getId());
                    fragmentEditorContainer.setLayoutParams(params);
                }
            }
        } else {
            {
                LinearLayout fragmentEditorContainer = (LinearLayout) findViewById(R.id.fragmentEditorLinearContainer);
                if (fragmentEditorContainer != null) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.BELOW, 0);
                    params.bottomMargin = 16;
                    fragmentEditorContainer.setLayoutParams(params);
                }
            }
        }

        layoutContextualBarContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        txtEditor.hideContextualCloseButton();
        buttonsLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        layoutContextualBarContainer.post(() -> {
            setLayoutsTransitionsForMode(iLayoutTransition);
        });
    }

    /**
     * Tablets pan the window for the keyboard, while phones resize it, so the visible frame
     * shrinks there.
     */
    @Override
    public int getSoftInputMode() {
        if (isOnTabletMode()) {
            return WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        }
        return WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    /**
     * Returns "" when there is no clip, no item, neither plain-text nor HTML type, or no text.
     * Only the first item is read, and any exception also returns "".
     */
    private String getTextFromClipboard() {
        try {
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager == null) {
                return "";
            }

            if (clipboardManager.getPrimaryClip() == null
                    || clipboardManager.getPrimaryClip().getItemCount() == 0
                    || clipboardManager.getPrimaryClipDescription() == null) {
                return "";
            }

            if (!clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) &&
                    !clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)) {
                return "";
            }

            if(clipboardManager.getPrimaryClip() == null){
                return "";
            }

            ClipData.Item item = clipboardManager.getPrimaryClip().getItemAt(0);
            if (item == null || item.getText() == null) {
                return "";
            }
            return item.getText().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Existing text gets the clipboard appended after one space ("Hi" plus "there" gives "Hi
     * there"), and the cursor moves to the end.
     */
    private void pasteTextFromClipboard() {
        if (!txtEditor.getText().toString().isEmpty()) {
            txtEditor.setText(String.format("%s %s", txtEditor.getText().toString(), getTextFromClipboard()));
        } else {
            GingerAnalytics.getInstance().recordWorkflowEvent("Paste text in empty text box", "");
            txtEditor.setText(getTextFromClipboard());
        }
        int length = txtEditor.length();
        Selection.setSelection(txtEditor.getText(), length);
        setRephraseBtnMode();
    }

    /**
     * Inserts at the selection start, or at the end when there is no cursor, without removing
     * selected text. For example "abc" with the cursor at 1 and clip "XY" gives "aXYbc" with the
     * cursor at 3.
     */
    private void pasteTextToEditor() {
        StringBuilder builder = new StringBuilder(txtEditor.getText().toString());
        int selectionStart = txtEditor.getSelectionStart();
        if(selectionStart == -1){
            selectionStart = builder.length();
        }
        final String clipboardText = getTextFromClipboard();
        builder.insert(selectionStart, clipboardText);
        txtEditor.setText(builder.toString());
        txtEditor.setSelection(selectionStart + getTextFromClipboard().length());
    }

    /**
     * Overlay dialog that places copies of the rephrase action and the toolbar navigation icon
     * over their screen positions, subtracting the status bar height from each screen y.
     */
    private void showFTUEAsDialog() {
        Dialog dialog = new Dialog(iContext, R.style.ftue_dialog);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setBackgroundDrawable(new ColorDrawable(0xb2000000));

        dialogWindow.getAttributes().windowAnimations = R.style.editor_ftue_animation;

        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.setContentView(R.layout.popup_window_ftue_content_layout);

        int statusbarHeight = Utils.getStatusbarHeight(getMainActivity());

        View view;
        int[] location = new int[2];
        view = getMainActivity().findViewById(R.id.action_rephrase);
        View rephraseViewParent = dialog.findViewById(R.id.rephraseParent);
        if (view != null) {
            view.getLocationOnScreen(location);
            int x = location[0];
            int y = location[1];
            int width = view.getWidth();
            int height = view.getHeight();
            dialog.findViewById(R.id.rephraseImage).setLayoutParams(new RelativeLayout.LayoutParams(width, height));
            rephraseViewParent.setX(x);
            rephraseViewParent.setY(y - statusbarHeight);
        } else {
            rephraseViewParent.setVisibility(View.GONE);
        }

        Toolbar toolbar = getMainActivity().findViewById(R.id.main_fragment_toolbar);

        if (toolbar != null) {
            view = getToolbarNavigationIcon(toolbar);
            view.getLocationOnScreen(location);
            int x = location[0];
            int y = location[1];
            int width = view.getWidth();
            int height = view.getHeight();
            View navigationImageViewParent = dialog.findViewById(R.id.navigationViewImageParent);
            ImageView navigationImageView = dialog.findViewById(R.id.navigationViewImage);
            navigationImageView.setImageDrawable(toolbar.getNavigationIcon());
            navigationImageViewParent.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
            View navigationViewImageContainer = dialog.findViewById(R.id.navigationViewImageContainer);
            navigationViewImageContainer.setX(x);
            navigationViewImageContainer.setY(y - statusbarHeight);
        } else {
            dialog.findViewById(R.id.navigationViewImageContainer).setVisibility(View.GONE);
        }

        // location still holds the last view measured: the navigation icon when the toolbar
        // exists, else the rephrase action, else zeros.
        dialog.findViewById(R.id.correctParentContainer).setX(location[0]);
        dialog.findViewById(R.id.correctParentContainer).setY(location[1] - statusbarHeight);


        View.OnClickListener listener = v -> dialog.dismiss();
        Button btnOkay = dialog.findViewById(R.id.btnGotIt);
        btnOkay.setOnClickListener(listener);
        dialog.show();
    }

    /**
     * Finds the navigation button by giving the toolbar a temporary content description and
     * searching for views with it; the description is reset to null afterwards if there was none.
     * Returns null when nothing matches.
     */
    private View getToolbarNavigationIcon(Toolbar toolbar) {
        boolean hadContentDescription = !TextUtils.isEmpty(toolbar.getNavigationContentDescription());
        String contentDescription = !hadContentDescription ? "navigationIcon" : (String) toolbar.getNavigationContentDescription();
        toolbar.setNavigationContentDescription(contentDescription);
        ArrayList<View> potentialViews = new ArrayList<>();
        toolbar.findViewsWithText(potentialViews, contentDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        View navIcon = null;
        if (potentialViews.size() > 0) {
            navIcon = potentialViews.get(0);
        }
        if (!hadContentDescription) {
            toolbar.setNavigationContentDescription(null);
        }
        return navIcon;
    }

    @Override
    public EditText getFragmentEditText() {
        return this.txtEditor;
    }


    /**
     * On phones the bar follows the keyboard, with that choice inverted on landscape phablets.
     */
    private void showOrHideCorrectionBarForMode() {
        if (layoutCorrectionsBar == null) {
            return;
        }
        if (isCorrectionBarShownAlways()) {
            setCorrectionsBarVisible(true);
        } else if (isCorrectionBarShownUponKeyboardShown()) {
            boolean shouldBeVisiable = iIsKeyboardVisibile;
            if (Utils.isLandsacpeMode(iContext) && Utils.isPhablet(iContext)) {
                shouldBeVisiable = !shouldBeVisiable;
            }
            setCorrectionsBarVisible(shouldBeVisiable);
        } else {
            setCorrectionsBarVisible(true);
        }
    }

    private void setCorrectionsBarVisible(boolean aVisible) {
        if (layoutCorrectionsBar == null) {
            return;
        }

        if (layoutCorrectionsBar.getVisibility() != View.GONE) {
            layoutCorrectionsBar.setVisibility(View.GONE);
        }
    }

    /**
     * Records whether the tip dialog is open, so restoreInstanceStateForFragment can show it
     * again.
     */
    @Override
    public void onSaveInstanceStateForFragment(Bundle outState) {
        super.onSaveInstanceStateForFragment(outState);

        boolean showingTipDialog = iTipDialog != null && iTipDialog.isShowing();
        outState.putBoolean("TipDialogShowing", showingTipDialog);
    }

    @Override
    public void restoreInstanceStateForFragment(Bundle savedInstanceState) {
        boolean showingTipDialog = savedInstanceState.getBoolean("TipDialogShowing", false);
        if (showingTipDialog == true) {
            showTipDialog();
        }
    }

    /**
     * Shown 500 ms later as a non-cancelable dialog, kept in iTipDialog for state saving.
     */
    private void showTipDialog() {
        iContentView.postDelayed(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(iContext);
            builder.setTitle("Tip");
            builder.setMessage(Html.fromHtml("For an optimal experience, please turn off your default spell checker.\n" +
                    "Go to your device <b>Settings > Language & Keyboard > Keyboard Settings.\n" +
                    "Set \"Check Spelling\" to Off</b>"));
            builder.setCancelable(false);

            builder.setPositiveButton("Close", (dialog, which) -> {
            });

            iTipDialog = builder.create();
            iTipDialog.show();

        }, 500);
    }

    /**
     * Empty text hides the corrections and rephrase buttons, shows listen, fades the clear button
     * to 0.4 and resets the badge to 0. Other text restores full opacity, shows rephrase from four
     * words and corrections only with mistakes, and hides listen. Icons, the paste button and the
     * rephrase expansion follow.
     */
    private void changeButtonVisibilities() {
        if (txtEditor != null && btnNewRephrase != null) {
            String txtEditorText = txtEditor.getText().toString();
            if (txtEditorText.isEmpty()) {
                btnNewCorrections.setVisibility(View.GONE);
                btnListenButton.setVisibility(View.VISIBLE);
                if ((Utils.isTabletLarge(getContext()) || Utils.isTabletXLarge(getContext()))) {
                    buttonsLayout.setGravity(Gravity.END);
                }
                btnNewCorrections.setExpanded(true);
                onCorrectionCountChanged(0);
                btnClearText.setAlpha(0.4f);
                // Margins are reset for a LinearLayout or ConstraintLayout parent. The class is
                // compared exactly, so any other params type goes to the ConstraintLayout cast.
                if (buttonsLayout.getLayoutParams().getClass() == LinearLayout.LayoutParams.class) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) buttonsLayout.getLayoutParams();
                    params.setMargins(0, 0, 0, 0);
                    buttonsLayout.setLayoutParams(params);
                } else {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) buttonsLayout.getLayoutParams();
                    params.setMargins(0, 0, 0, 0);
                    buttonsLayout.setLayoutParams(params);
                }
                btnNewRephrase.setVisibility(View.GONE);
            } else {
                buttonsLayout.setGravity(Gravity.END);
                if (buttonsLayout.getLayoutParams().getClass() == LinearLayout.LayoutParams.class) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) buttonsLayout.getLayoutParams();
                    params.setMargins(0, 0, 0, 0);
                    buttonsLayout.setLayoutParams(params);
                } else {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) buttonsLayout.getLayoutParams();
                    params.setMargins(0, 0, 0, 0);
                    buttonsLayout.setLayoutParams(params);
                }
                btnClearText.setAlpha(1.0f);
                if (GingerTextUtils.getWordsFromSentence(txtEditorText).length >= 4) {
                    if (buttonsLayout != null) {
                        buttonsLayout.setVisibility(View.VISIBLE);
                    }
                    btnNewRephrase.setVisibility(View.VISIBLE);

                    // With the TTS panel open, the keyboard is moved back to the editor once;
                    // toggled prevents repeating this.
                    if (ttsActionLayout.getVisibility() == View.VISIBLE && !toggled)
                        toggleKeyboard();
                } else {
                    btnNewRephrase.setVisibility(View.GONE);
                }
                btnNewCorrections.setExpanded(false);
                setRephraseBtnMode();
                if (mistakesCount == 0) {
                    btnNewCorrections.setVisibility(View.GONE);
                } else {
                    btnNewCorrections.setVisibility(View.VISIBLE);
                }
                btnListenButton.setVisibility(View.GONE);
            }
            setMicVoiceButtonsVisibility();

            showPasteButton();
        }
        setRephraseBtnMode();
    }

    /**
     * Paste shows only when the editor is empty and the clipboard has text, and then replaces the
     * listen button; otherwise paste hides and listen shows only for an empty editor.
     */
    private void showPasteButton(){
        if(getTextFromClipboard().isEmpty() || !txtEditor.getText().toString().isEmpty()){
            btnPasteButton.setVisibility(View.GONE);
            if(txtEditor.getText().toString().isEmpty()){
                btnListenButton.setVisibility(View.VISIBLE);
            }
        }else{
            btnPasteButton.setVisibility(View.VISIBLE);
            btnListenButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sets toggled so this runs once per TTS panel opening; animateTtsView(false) and
     * showCorrections clear it.
     */
    private void toggleKeyboard() {
        toggled = true;
        Utils.hideKeyboard(iContext, ttsActionLayout);
        Utils.showKeyboard(iContext, txtEditor, true);
    }

    public void onHideContextualView() {
        changeButtonVisibilities();
    }

    /**
     * A positive count shows the badge and button. Zero clears the badge, hides the button when
     * there is text, and closes an open corrections window one second later.
     */
    @Override
    public void onCorrectionCountChanged(int newCount) {
        mistakesCount = newCount;
        if (btnNewCorrections != null) {
            if (newCount > 0) {
                btnNewCorrections.setBadgeText(String.valueOf(newCount));
                btnNewCorrections.setBadgeVisible(true);
                btnNewCorrections.setVisibility(View.VISIBLE);

                if (ttsActionLayout.getVisibility() == View.VISIBLE && !toggled)
                    toggleKeyboard();
            } else {
                btnNewCorrections.setBadgeText("");
                btnNewCorrections.setBadgeVisible(false);
                if (txtEditor != null && !txtEditor.getText().toString().isEmpty()) {
                    btnNewCorrections.setVisibility(View.GONE);
                }
                new Handler().postDelayed(() -> {
                    if (correctionWindow != null && correctionWindow.getVisibility() == View.VISIBLE) {
                        hideCorrections();
                    }
                }, 1000);
            }
        }
        if (tvCorrectionCount != null) {
            tvCorrectionCount.setText(String.valueOf(newCount));
        }
    }

    /**
     * Non-premium users are sent to the premium screen once the limit is reached or the used
     * capacity reaches half the maximum, using integer division (a max of 10 blocks from 5 uses, a
     * max of 5 from 2). With no mistakes only a toast is shown.
     */
    private void showCorrections() {
        FeatureCapacityManager.Feature correctionBarFeature = FeatureCapacityManager.getInstance().correctionBarFeature;
        if (!PurchasesManager.isUserPremium(getContext())) {
            if (correctionBarFeature.isReachedLimit()) {
                startActivity(new Intent(getContext(), PremiumActivity.class));
                return;
            } else if (correctionBarFeature.getCurrentCapacity() >= correctionBarFeature.getMaxCapacity() / 2) {
                startActivity(new Intent(getContext(), PremiumActivity.class));
                return;
            }
        }
        if (mistakesCount == 0) {
            Toast.makeText(getActivity(), getResources().getString(R.string.correction_no_mistakes), Toast.LENGTH_SHORT).show();
            return;
        }

        Utils.hideKeyboard(getContext(), txtEditor);
        viewCandidate.getLogic().setParentView(correctionsView);
        viewCandidate.getLogic().getWindow().setNotifyListener(this);

        correctionWindow.setVisibility(View.VISIBLE);
        viewCandidate.setVisibility(View.VISIBLE);

        buttonsLayout.setVisibility(View.GONE);
        // After the free usage is used up, the height becomes the initial height minus 50 dp in
        // either branch; the arrow icon follows isCorrectionWindowExpanded.
        if (!viewCandidate.getLogic().isPurchased() && viewCandidate.getLogic().isFreeUsageLimitDone()) {
            correctionsWindowLayoutParams.height = initialLayoutParamsHeight;
            if (isCorrectionWindowExpanded) {
                correctionsWindowLayoutParams.height -= Utils.getPixelsFromDps(getContext(), 50);
                btnCwToggleSize.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_but_ref_up));
            } else {
                correctionsWindowLayoutParams.height += Utils.getPixelsFromDps(getContext(), -50);
                btnCwToggleSize.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_but_ref_down));
            }
        }
        correctionsView.setLayoutParams(correctionsWindowLayoutParams);
        // The window is shown 10 ms later, after the new layout params, and then the arrows are
        // updated. An open TTS panel is closed.
        new Handler().postDelayed(() -> {
            viewCandidate.getLogic().showCorrectionsWindow(true);
            setNextPrevCorrectionButtons();
        }, 10);
        if (ttsActionLayout.getVisibility() == View.VISIBLE){
            ttsActionLayout.setVisibility(View.GONE);
            toggled = false;
        }

    }

    /**
     * Reverses showCorrections: the editor is back to wrap content, the buttons return, the cursor
     * goes to the end and the keyboard opens.
     */
    private void hideCorrections() {
        txtEditor.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        correctionWindow.setVisibility(View.GONE);
        buttonsLayout.setVisibility(View.VISIBLE);
        txtEditor.setSelection(txtEditor.getText().length());
        Utils.showKeyboard(getContext(), txtEditor, true);
    }

    /**
     * After the free usage is used up only the arrow icon changes; otherwise the height grows or
     * shrinks by 100 dp (for example, 600 px at density 2 becomes 800 px). The flag flips at the
     * end.
     */
    private void toggleCorrectionsWindowSize() {
        if (!viewCandidate.getLogic().isPurchased() && viewCandidate.getLogic().isFreeUsageLimitDone()) {
            if (isCorrectionWindowExpanded) {
                btnCwToggleSize.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_but_ref_up));
            } else {
                btnCwToggleSize.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_but_ref_down));
            }
        } else {
            if (isCorrectionWindowExpanded) {
                correctionsWindowLayoutParams.height -= Utils.getPixelsFromDps(getContext(), 100);
                btnCwToggleSize.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_but_ref_up));
            } else {
                correctionsWindowLayoutParams.height += Utils.getPixelsFromDps(getContext(), 100);
                btnCwToggleSize.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_but_ref_down));
            }
        }
        correctionsView.setLayoutParams(correctionsWindowLayoutParams);
        new Handler().postDelayed(() -> {
            viewCandidate.getLogic().showCorrectionsWindow(true);
            setNextPrevCorrectionButtons();
        }, 10);
        isCorrectionWindowExpanded = !isCorrectionWindowExpanded;
    }

    private void nextCorrectionTapped() {
        if (viewCandidate != null) {
            viewCandidate.getLogic().getWindow().nextItemTapped();
        }
        setNextPrevCorrectionButtons();
    }

    private void prevCorrectionTapped() {
        if (viewCandidate != null) {
            viewCandidate.getLogic().getWindow().prevItemTapped();
        }
        setNextPrevCorrectionButtons();
    }

    /**
     * Arrow states follow the expanded item's position: none, or one item, disables both; the
     * first item disables previous and the last disables next. Screens 320 dp wide or less hide
     * both arrows, for example 720 px at density 2.25.
     */
    private void setNextPrevCorrectionButtons() {
        if (viewCandidate != null) {
            int correctionIndex = viewCandidate.getLogic().getWindow().getExpandedPosition();
            int itemCount = viewCandidate.getLogic().getWindow().getItemCount();
            if (itemCount <= 1) {
                setButtonStateForCorrectionButton(btnCwNext, false);
                setButtonStateForCorrectionButton(btnCwPrev, false);
            } else if (correctionIndex == 0) {
                setButtonStateForCorrectionButton(btnCwNext, true);
                setButtonStateForCorrectionButton(btnCwPrev, false);
            } else if (itemCount - 1 == correctionIndex) {
                setButtonStateForCorrectionButton(btnCwNext, false);
                setButtonStateForCorrectionButton(btnCwPrev, true);
            } else {
                setButtonStateForCorrectionButton(btnCwNext, true);
                setButtonStateForCorrectionButton(btnCwPrev, true);
            }
        }
        final DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        float screenWidthDp = metrics.widthPixels / metrics.density;
        if (screenWidthDp <= 320) {
            btnCwPrev.setVisibility(View.GONE);
            btnCwNext.setVisibility(View.GONE);
        }
    }

    private void setButtonStateForCorrectionButton(ImageView button, boolean state) {
    }

    /**
     * Called by the corrections window when its item changes, to refresh the arrows.
     */
    @Override
    public void changed() {
        setNextPrevCorrectionButtons();
    }

    /**
     * Applied on the main looper. The first letter is capitalised when the editor is empty or ends
     * with ".", "?" or "!" (optionally followed by a space): "Hi." plus "how are you" gives "Hi.
     * How are you".
     */
    @Override
    public void speechToTextSuccess(String text) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (text.length() > 0 && txtEditor != null) {
                if (txtEditor.getText().toString().isEmpty() || txtEditor.getText().toString().endsWith(".") || txtEditor.getText().toString().endsWith("?") || txtEditor.getText().toString().endsWith("!")
                        || txtEditor.getText().toString().endsWith(". ") || txtEditor.getText().toString().endsWith("? ") || txtEditor.getText().toString().endsWith("! ")
                ) {
                    updateEditorText(text.substring(0, 1).toUpperCase() + text.substring(1));
                } else {
                    updateEditorText(text);
                }
            }
        });
    }

    @Override
    public void speechToTextFailed(String error) {

    }

    @Override
    protected int getFragmentStyle(boolean fullSettingsContext) {
        return 1;
    }

    @Override
    public void setRephraseButtonState(boolean state, boolean enable) {

    }

    @Override
    public void openRephrase() {

    }

    @Override
    public String getComposingText() {
        return null;
    }

    @Override
    public void setComposingText(String aString, String aWordBreaks) {

    }

    @Override
    public String getInputLocale(InputMethodService aService) {
        return null;
    }

    @Override
    public void refreshEmojiRecents() {

    }

    @Override
    public void openGingerZone() {

    }

    @Override
    public String getDefaultToken() {
        return null;
    }

    @Override
    public void setCandidatesViewShownForGinger(boolean aShow) {

    }

    @Override
    public int getLastKeyPressed() {
        return -1;
    }

    @Override
    public void openRegistrationScreen(String aURL, Runnable aOnSuccessRunnable) {
    }

    /**
     * On tablets the fragment's toolbar menu is prepared instead of the given one when the toolbar
     * exists.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (isOnTabletMode()) {
            if (toolbar != null) {
                menu = toolbar.getMenu();
            }
        }

        prepareMenuActions(menu);
    }

    /**
     * The favourite title is "Update Favorite" when a current favourite id exists, otherwise "Add
     * Favorite". Share, favourite, read-aloud and clear are enabled only for non-blank text.
     */
    private void prepareMenuActions(Menu menu) {
        MenuItem shareItem = menu.findItem(R.id.action_share);
        MenuItem addToFavorites = menu.findItem(R.id.action_favorite);

        boolean favoritesItemSelected = Utils.isEmpty(AppData.getInstance().getCurrentFavoriteId());
        favoritesItemSelected = !favoritesItemSelected;
        if (addToFavorites != null) {
            String title = favoritesItemSelected ?
                    "Update Favorite" : "Add Favorite";
            addToFavorites.setTitle(title);
        }
        MenuItem tts = menu.findItem(R.id.action_text_reader);
        MenuItem clean = menu.findItem(R.id.action_clear);

        boolean enable = true;
        if (txtEditor == null || txtEditor.getText().toString().trim().length() <= 0) {
            enable = false;
        }

        if (shareItem != null) {
            shareItem.setEnabled(enable);
        }
        if (addToFavorites != null) {
            addToFavorites.setEnabled(enable);
        }
        if (tts != null) {
            tts.setEnabled(enable);
        }
        if (clean != null) {
            clean.setEnabled(enable);
        }
    }

    /**
     * Registered in onStart and unregistered in onStop.
     */
    private final BroadcastReceiver iBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            shownContextualActionBar(false);
        }
    };
    private LinearLayout correctionsView;
    private LinearLayout correctionWindow;
    /**
     * Flipped by every size toggle; showCorrections reads it to pick the arrow icon.
     */
    private boolean isCorrectionWindowExpanded = false;
    private ViewGroup.LayoutParams correctionsWindowLayoutParams;
    private int initialLayoutParamsHeight;
    private LinearLayout buttonsLayout;
    private TextView tvCorrectionCount;
    private ImageView btnCwDismiss;
    private ImageView btnCwToggleSize;
    private ImageView btnCwNext;
    private ImageView btnCwPrev;
    /**
     * Set when text arrives from the smart bar, and cleared when the next favourite save uses an
     * empty id.
     */
    private boolean isTextFromSmartBar;

    public void replaceSelectedText(String oldText, String newText) {
        txtEditor.replaceText(oldText, newText);
    }

    // TTS VIEW SECTION
    private View ttsActionLayout;
    private ImageView ttsVoiceRightActionImage;
    private TextView ttsVoiceRightActionText;
    private SeekBar ttsVoiceSpeedSeekBar;
    /**
     * True from the start of read-aloud until onTTSEndText or a Stop tap.
     */
    boolean startedSpeakOut;
    private boolean toggled = false;

    @Override
    public void onPremiumCheckCompleted() {
        decideRephraseButtonState();
    }

    /**
     * 500 ms fade on the TTS panel. Closing it clears toggled and, when the keyboard is showing,
     * moves it back to the editor.
     */
    private void animateTtsView(boolean open) {
        Transition transition = new Fade();
        transition.setDuration(500);
        transition.addTarget(R.id.ttsActionLayout);
        TransitionManager.beginDelayedTransition((ViewGroup) iContentView, transition);

        ttsActionLayout.setVisibility(open ? View.VISIBLE : View.GONE);
        if (open == false) {
            toggled = false;
            if (isKeyboardShowing) {
                Utils.hideKeyboard(iContext, ttsActionLayout);
                Utils.showKeyboard(iContext, txtEditor, true);
            }
        }
    }

    private final View.OnClickListener micButtonOnClickListener = v -> startSpeechToText();
    private final View.OnClickListener copyButtonOnClickListener = v -> {
        GingerAnalytics.getInstance().recordWorkflowEvent("Click on Copy text", "");
        AppLogic.copyText(getMainActivity(), getText(), true, "contextMenu", "Editor");
    };
    private final View.OnClickListener favButtonOnClickListener = v -> {
        GingerAnalytics.getInstance().sendEvent("write", "favorite", "tap");
        onFavoritesClicked();
    };
    /**
     * Reads from the cursor and opens the TTS panel.
     */
    private final View.OnClickListener speakerButtonOnClickListener = v -> {
        GingerAnalytics.getInstance().sendEvent("write", "pronunce", "tap");
        BIEvents.sendTextToSpeech("EditorRibbon");
        startTextToSpeech(-1);
        animateTtsView(true);
    };

    /**
     * Measured after layout: the rephrase button expands when the editor's bottom lies above the
     * button's bottom minus 60 dp. For example, a button at y 1500 with height 100 and 60 dp of
     * 180 px gives 1420, so an editor ending at 1000 expands it.
     */
    private void setRephraseBtnMode() {
        btnNewRephrase.post(() -> {
            if (canShowRephraseButton() == true) {
                final int buttons[] = {0, 0};
                btnNewRephrase.getLocationOnScreen(buttons);
                int CLOSE_TO_KEYPAD = 0;
                try {
                    CLOSE_TO_KEYPAD = Utils.getPixelsFromDps(getContext(), 60);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                int REPHRASE_EXPANDED_POS = buttons[1] + btnNewRephrase.getHeight() - CLOSE_TO_KEYPAD;

                int[] texts = {0, 0};
                txtEditor.getLocationOnScreen(texts);
                int REPHRASE_EXPANDED = texts[1] + txtEditor.getHeight();
                btnNewRephrase.setExpanded(REPHRASE_EXPANDED < REPHRASE_EXPANDED_POS);
            }
        });
    }

    private boolean canShowRephraseButton() {
        return GingerTextUtils.getWordsFromSentence(txtEditor.getText().toString()).length >= 4;
    }

    /**
     * Premium or purchased users get the normal background and no badge; otherwise a reached limit
     * shows the lock badge and disabled background, and in every other case the button is left
     * unchanged.
     */
    private void decideRephraseButtonState() {
        FeatureCapacityManager.Feature rephraseFeature = FeatureCapacityManager.getInstance().rephraseFeature;
        if (PurchasesManager.isUserPremium(getContext())
                || PurchasesManager.checkIfPurchased(iContext, "com.evvofen.writer.all_features.")) {
            btnNewRephrase.setBackgroundRefId(R.drawable.button_background_shadow);
            btnNewRephrase.setBadgeDrawableVisible(false);
        } else if (rephraseFeature.isReachedLimit()) {
            btnNewRephrase.setBadgeDrawable(R.drawable.ic_lock_icon);
            btnNewRephrase.setBadgeDrawableBackground(R.drawable.badge_drawable_background_disabled);
            btnNewRephrase.setBackgroundRefId(R.drawable.button_background_disabled_new);
            btnNewRephrase.setBadgeDrawableVisible(true);
        }
    }

    private ExpandButton btnNewRephrase;
    private ExpandButton btnNewCorrections;
    private View btnListenButton;
    private View btnPasteButton;
    /**
     * Set by startTextToSpeech so the next window-focus gain does not reopen the keyboard; cleared
     * on that gain.
     */
    private boolean ignoreFocusOnceSinceTTSWasUsed = false;

    private void onClearInputText() {
        GingerAnalytics.getInstance().sendEvent("write", "clear", "tap");
        txtEditor.setText("");
        Utils.showKeyboard(getContext(), txtEditor, true);
    }

    /**
     * Finds the run of word characters containing the cursor, inclusive at both ends, so "hello
     * world" with the cursor at 5 gives "hello". When no run matches, the last space-separated
     * token of the whole text is returned. Errors are printed and the value found so far returned.
     */
    public String getWordByCurrentCursorPosition() {
        String bb = "";
        try {
            Spannable str = txtEditor.getText();

            String selectedText = "";
            int selectionPosition = txtEditor.getSelectionStart();
            String pattern = "\\w+";
            Pattern p = Pattern.compile(pattern);
            Matcher matcher = p.matcher(str);
            // check all occurrences
            while (matcher.find()) {
                if (matcher.start() <= selectionPosition && selectionPosition <= matcher.end()) {
                    CharSequence word = str.subSequence(matcher.start(), matcher.end());
                    selectedText = word.toString();
                    bb = selectedText;
                    break;
                }
            }

            if ((bb == null || bb.isEmpty()) && txtEditor.getText().length() >= selectionPosition) {
                String text = txtEditor.getText().toString();
                String[] words = text.split(" ");
                bb = words[words.length - 1];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bb;

    }

    /**
     * Keyboard show up detection
     */
    private ConstraintLayout layoutContentParent;
    private ViewGroup layoutContextualBarContainer;
    private ImageView copyBtn;
    private ImageView favBtn;
    /**
     * Updated by the global layout listener in onCreateView.
     */
    boolean isKeyboardShowing = false;

    /**
     * Sends the word count before a cut, ignoring errors.
     */
    @Override
    public void onCutMethodClicked() {
        try {
            GingerAnalytics.getInstance().sendEvent("write", "words", String.valueOf(Utils.getWords(txtEditor.getText().toString(), "en").size()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
