package com.evvofen.writer.internal.view.cp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvofen.writer.bi.BIEvents;
import com.evvofen.writer.internal.R;
import com.evvofen.writer.internal.controller.AppController;
import com.evvofen.writer.internal.controller.KeyboardViewsProvider;
import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.internal.controller.automation.ComponentViewsProvider;
import com.evvofen.writer.internal.controller.automation.ViewRef;
import com.evvofen.writer.internal.controller.keyboard.CurrentInputConnection;
import com.evvofen.writer.internal.controller.keyboard.EditingUtils;
import com.evvofen.writer.internal.controller.keyboard.EditorInfoEx;
import com.evvofen.writer.internal.controller.keyboard.KeyboardController;
import com.evvofen.writer.internal.interests.InterestsServiceInterface;
import com.evvofen.writer.internal.interests.InterestsServiceStub;
import com.evvofen.writer.internal.lib.GeneralTrackerListener;
import com.evvofen.writer.internal.lib.ui.ProgressLine;
import com.evvofen.writer.internal.lib.ws.GingerWS;
import com.evvofen.writer.internal.lib.ws.response.GetNextMessageResult;
import com.evvofen.writer.internal.settings.GingerKeyboardSettings;
import com.evvofen.writer.internal.settings.GingerSettings;
import com.evvofen.writer.internal.settings.WPSettings;
import com.evvofen.writer.internal.theme.KBThemeProps;
import com.evvofen.writer.internal.theme.SdkThemes;
import com.evvofen.writer.internal.theme.ThemeProvider;
import com.evvofen.writer.internal.utils.AppUtils;
import com.evvofen.writer.internal.utils.EmojisUtils;
import com.evvofen.writer.internal.utils.GingerTextUtils;
import com.evvofen.writer.internal.utils.InputMethodUtils;
import com.evvofen.writer.internal.utils.KeyboardPopupUtils;
import com.evvofen.writer.internal.utils.NetworkUtils;
import com.evvofen.writer.internal.utils.RunnableWrapper;
import com.evvofen.writer.internal.utils.Utils;
import com.evvofen.writer.internal.utils.ViewUtils;
import com.evvofen.writer.internal.view.CommandHandler;
import com.evvofen.writer.internal.view.GingerKeyboardInterface;
import com.evvofen.writer.internal.view.PanelRotator;
import com.evvofen.writer.internal.view.PermissionResult;
import com.evvofen.writer.internal.view.WebDialogActivity;
import com.evvofen.writer.internal.view.ab.GingerABCandidateView;
import com.evvofen.writer.internal.view.rephrase.RephraseWindow;
import com.evvofen.writer.internal.view.wp.GingerAutoReplaceObject;
import com.evvofen.writer.internal.view.wp.GingerWPCandidateView;
import com.evvofen.writer.internal.wp.PredictResult;
import com.evvofen.writer.internal.wp.WPConnector;
import com.evvofen.writer.internal.wp.WPHelper;

import ginger.wordPrediction.interfaces.ISuggestion;
import ginger.wordPrediction.interfaces.KeyboardSwipeInfo;
import ginger.wordPrediction.interfaces.PredictionMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 *
 * This candidateView is responsible of:
 * <ul>
 * <li>to intercept all candidateView events and instructions from the IME
 * <li> return Ginger Corrections to GingerLogic
 * </ul>
 */
public class GingerCandidateView extends LinearLayout implements GingerKeyboardInterface, GingerCandidateViewLogic.TextContextInterface, GingerWPCandidateView.OnSuggestionClick, PermissionResult {
    /**
     * Spacing for the speed-dial animation: 1000*60*60*24 = 86,400,000 ms. onStartInputView adds
     * it to the static timestamp of the last animation and suppresses the animation while that sum
     * is still at or after the current time.
     */
    private static final long ANIMATE_SPEED_DIAL_EACH = 1000 * 60 * 60 * 24; //Animate every 24 hours
    /**
     * Delay before the speed-dial animation starts. postAnimateSpeedDial removes any pending run
     * before posting, so each call restarts the 5,000 ms countdown.
     */
    private static final int ANIMATE_SPEED_DIAL_AFTER = 1000 * 5; // 5 sec
    /**
     * The end-of-animation listener increments its counter after each "out" animation and restarts
     * "in" only while the counter is below this value, so exactly two in/out pairs play.
     */
    private static final int ANIMATE_REPEAT_COUNT = 2;
    /**
     * how many times the keyboard was opened
     */
    private static int sKeyboardOpenCount;
    /**
     * Static, so it is shared by every instance. It starts at 0, so the 24-hour check passes the
     * first time the open count reaches 3, and iAnimateSpeedDialRunnable sets it when an animation
     * actually starts.
     */
    private static long sLastTimeSpeedDialAnimationHappened;

    private static final boolean SHOW_CONNECTION_ERROR_ICON = false;
    protected static final int ASCII_ENTER = '\n';
    /**
     * Delay in ms applied to the prediction that follows a selection-driven prediction. Picking a
     * suggestion switches the delay to 0, so the prediction right after a pick is posted without
     * waiting.
     */
    private static final int POST_PREDICT_DELAY_ON_UPDATE_SELECTION = 100;
    private static final int POST_PREDICT_DELAY_ON_PICK_SUGGESTION = 0;
    /**
     * Read by postPredict as the delay for the next prediction. It starts at 0, becomes 100 after
     * each selection-driven prediction, and is set back to 0 by a suggestion click or by
     * setNoDelayForTheNextPostPredict.
     */
    private int iDelayForTheNextPostPredict;

    /**
     * a delayed task scheduled on keyboard open is still pending
     */
    private boolean iCurrentlyDoingDelayedTaskOnKeyboardOpen;

    /**
     * Special keycode for delete button
     */
    protected static final int KEYCODE_DELETE = -5;

    /**
     * Special keycode for double space
     */
    protected static final int KEYCODE_DOUBLE_SPACE_PERIOD_ACTION = -7;

    /**
     * Log tag built from the fully qualified class name.
     */
    public static final String TAG = GingerCandidateView.class.getName();
    /**
     * Private and never assigned in this class, so it keeps its default of false and every
     * DBG-guarded log call is skipped.
     */
    private static boolean DBG;
    public static boolean EnableGATracking = true;
    /**
     * Static auto-replace record shared by all instances. updateLastAutoReplaceText and
     * clearAutoReplaceText replace it whole, the double-space and added-character methods change
     * it in place, and setComposingRegionOfToken reads its last suggestion when rolling back a
     * replacement.
     */
    public static GingerAutoReplaceObject mAR = new GingerAutoReplaceObject(null, null, null, null, -1, -1, false, "", "", false, false, false, false);
    /**
     * Editor text between the candidate start and end offsets, captured by postPredict.
     * updateLastAutoReplaceText puts it in front of the current token when the incoming record has
     * no token-before.
     */
    private static String mLastToken = "";
    /**
     * Static second text context. setSelection and connectivity changes are forwarded to it when
     * it is set.
     */
    private static GingerCandidateViewLogic.TextContextInterface sOtherTextContext;
    public static final int SamsungEmailVer20 = 200000;
    public static final int SamsungEmailVer40 = 400000;
    public static final int SamsungEmailVer42 = 420000;
    public static final int SamsungEmailVer_unknown = 0;
    /**
     * Cached result of getEmailSamsungAppVersion. Because 0 means "not read yet", a failed package
     * lookup leaves it at 0 and the next call tries again.
     */
    static int iSamsungEmailVer = SamsungEmailVer_unknown;
    private boolean iIsOnUrlField;
    private boolean iIsOnSearchField;
    /**
     * Static copy of the search-or-URL test, recomputed on every onStartInputView.
     */
    public static boolean sIsOnSearchOrUrlField;
    private boolean iIsInsideWebForm;
    private boolean iIsLGG2EmailApp;
    private boolean iIsLGG3EmailApp;
    /**
     * Static package name of the current editor. onStartInputView compares its previous value with
     * the new one to detect an app switch.
     */
    public static String iPackageName = "";
    private String iBrand = "";
    public String iBefore;
    private Dialog iEnableContactsDialog;
    /**
     * Time of the last spell-checker dialog check. The delayed open-keyboard task updates it only
     * when 60,000 ms have passed since the stored value.
     */
    private long iSpellCheckerDialogOpenedAt;
    private View iContactPermissionView;

    /**
     * Created in the constructor on the constructing thread. Predictions and the speed-dial
     * runnable are posted to it, so they run on that thread's looper.
     */
    private Handler iUIHandler;

    /**
     * Starts true, so the first onStartInputView counts as a keyboard open. onFinishInputView sets
     * it back to true and onStartInputView clears it, so a restart without a finish in between
     * does not raise the open count.
     */
    private boolean iKeyboardFinished = true;

	/**
	 * Callbacks into the hosting service. This view uses them to ask whether the keyboard and
	 * candidates are shown, to read and set composing text, to get the input locale and editor id,
	 * and to drive the rephrase button and zone opening.
	 */
	public interface ImeTextContext
    {
        boolean isCandidateShown();
        boolean isKeyboardShown();
        String getDefaultToken();
        String getComposingText();
        void setComposingText(String composingText, String defToken);
        String getInputLocale(InputMethodService aInputMethodService);
        void setRephraseButtonState(boolean aEnabled, boolean aShowFTUEText);
        public void openRephrase();
        public void openRegistrationScreen(String source, Runnable onCreate);
        public int getLastKeyPressed();
        void openGingerZone();

        /**
         *
         * @return the selected keyboard Editor-Id
         */
        String getEditorId();
        /**
         * Receives p_show || p_input_type_ok from setCandidatesViewShown, so it can be true for a
         * non-numeric password field even though the strip itself is then hidden.
         */
        void setCandidatesViewShownForGinger(boolean forGinger);
        void refreshEmojiRecents();
    }

    /**
     * Settings with connectivities to Ginger Web Service
     */
    public GingerKeyboardSettings iSettings;

    /**
     * Ginger Pen ImageView in WP Panel
     */
    protected ImageView btnModesToggleImageView;
    /**
     * Inflated layout that holds candidateViewContainer and btnSpeedDial. addWordPredictionPanel
     * puts it inside layoutCandidatesContainer when that exists, otherwise it is appended to this
     * view.
     */
    private LinearLayout gingerZoneLayout;
    private ImageView btnSpeedDial;
    private TextView lblSpeedDialCounter;

    /**
     * Scaling parameters for better arrangement of the ImageView
     */
    private final float btnModesToggleImageViewScale = 0.8f;
    /**
     * Resting alpha of the toggle. startSpellCheckAnimUpCount raises the alpha to 1.0 during a
     * bounce and restores this value when the bounce ends.
     */
    public final float btnModesToggleImageViewAlpha = 0.95f;

    /**
     * ginger corrections panel (buttons under WP panel)
     */
    private ViewGroup iGingerPanel;
    /**
     * Ginger CandidateView logic of Ginger Corrections
     */
    protected GingerCandidateViewLogic candidateImpl;

    /**
     * updateLoadingLine picks its background drawable from the online state, the correction count
     * and whether the corrections panel is visible.
     */
    protected ProgressLine viewProgressLine;

    /**
     * May be null if the layout lacks the id; addWordPredictionPanel picks where gingerZoneLayout
     * goes based on this.
     */
    private ViewGroup layoutCandidatesContainer;
    protected View imageNoConnection;

    /**
     * Toggle width in pixels (getDimension converts the dimen). updateToggleButton uses it as a
     * translationX offset to slide the toggle out of view when there are no corrections, and
     * startNewCorrectionsAnim slides it in from that offset.
     */
    private float btnModesToggleImageViewWidth;

    /**
     * Shows the correction count, or a small "+" followed by 9 for counts above 9, and is coloured
     * by importance in updateCorrectionsCount.
     */
    protected TextView lblCorrectionsCount;

    /**
     * whether or not to show network error when 'No Internet' message
     */
    private boolean iCanShowNoConnectivityToast = true;
    /**
     * The type of the current keyboard
     */
    public String ikeyboardType = "";

    /**
     * FrameLayout in which the corrections panel, the word-prediction bar and the action bar are
     * stacked. Only the visibility changes decide which one the user sees.
     */
    private FrameLayout candidateViewContainer;
    private boolean iEnableWordPrediction;
    /**
     * While true, prediction is skipped in onUpdateSelectionImpl. It is cleared there once
     * iSwipeWPBackspaceHandeled is also true, and both flags are then reset together.
     */
    private boolean iPauseWP = false;
    private boolean iSwipeWPBackspaceHandeled = false;
    private GingerCandidateViewLogic.CorrectionsInfo iPrevCorrectionInfo;

    private Animation iStartAnimationSpeedDial;
    private Animation iEndAnimationSpeedDial;
    private int iSpeedDialAnimationRepeatCount;
    /**
     * Icon the speed-dial button showed before an animation swapped it.
     * resetSpeedDialButtonDrawable puts it back and then nulls it.
     */
    private Drawable iSpeedDialDrawable;
    private boolean iSpeedDialCounterSizeBeenSet;


    /**
     * the moment that Keyboard onCreateCandidatesView() was called last time (not onCreateInputView() !!)
     */
    private long iOnCreateCandidatesView;
    /**
     * Debounce clock for suggestion clicks. A click less than 250 ms after this time is swallowed,
     * and setNoDelayForTheNextPostPredict also refreshes it.
     */
    private long iTimeStampForDisablingWpButton = 0;


    /**
     * the tracking listener
     */
    private GeneralTrackerListener iGATracker;
    /**
     * True when online, or always true for sample views at construction. It gates the correction
     * animation, the loading-line drawable and the toggle's enabled state.
     */
    private boolean iOnlineState;
    private GingerWPCandidateView iWP;
    private GingerABCandidateView iAB;
    /**
     * Non-null while a rephrase popup is open. openRephraseWindow refuses to open a second one,
     * and the popup's dismiss listener sets it back to null.
     */
    private RephraseWindow iRephrasePopup;
    /**
     * One-shot flag: the next setComposingRegionOfToken clears it and returns without touching the
     * composing region.
     */
    private boolean iSwipeTextWaitingToBeCommited;
    private KeyboardSwipeInfo iLastKeyboardSwipeInfo;
    private String iLastSwipeText = "";
    private boolean iShowConnectivityWindow;
    /**
     * Defaults to true. setActionBarEnabled changes it and re-lays out the bars only when the
     * value actually changes.
     */
    private boolean isActionBarEnabled = true;
    public boolean wasCorrectionPressed;
    private boolean iHandlingReplaceRollback;
    private boolean ignoreNextAutoReplace;
    /**
     * Set through setAutoReplaceRevert. The next selection-driven prediction passes it to
     * postPredict as the rollback flag and then clears it.
     */
    private boolean iDidJustRevertAutoReplace;
    /**
     * True while a selection update is being processed, from onUpdateSelectionImpl until
     * onFinishOnUpdateSelectionImpl. That can span an asynchronous prediction.
     */
    private boolean iOnUpdateSelectionWorking;
    /**
     * Set when an update arrives while one is already being processed.
     * onFinishOnUpdateSelectionImpl then replays a single update from the stored selection fields.
     */
    private boolean iOnUpdateSelectionShouldWork;
    /**
     * Set when postPredict predicts for a swipe-backspace. The next onUpdateSelection whose end
     * equals the stored end returns early, so the same position is not predicted twice.
     */
    private boolean iJustPredictedForSwipe;
    /**
     * Cached selection and candidate range. All start at -1 until onStartInputView or
     * onUpdateSelection stores real offsets, and getSelectionStart and getSelectionEnd return
     * these cached values, not a fresh editor query.
     */
    private int iNewSelStart = -1;
    private int iNewSelEnd = -1;
    private int iOldSelStart = -1;
    private int iOldSelEnd = -1;

    private int iCandidatesStart = -1;
    private int iCandidatesEnd = -1;
    private boolean iComposingFlag;

    /**
     * Approve-all presses counted during one keyboard session. onFinishInputView reports the count
     * and resets it, and onStartInputView resets it too.
     */
    private int iCounterOfButtonApproveAll;
    private CommandHandler iCommandHandler = null;

    /**
     * Did the user just pick suggestion (rapidly), if this is true, the next
     * onupdateselection won't issue new wp
     */
    private boolean iDiscardPostPredictOnNextUpdateSelection;

    /**
     * this flag indicates if WPBar button(in hub) is active even when the
     * candidateview is hidden
     */
    private boolean iRemainWPActiveWhenHidden;

    /**
     * Set by preidctForBackspace and consumed once by the next postPredict runnable, which then
     * predicts on the stored swipe text and swipe info.
     */
    private boolean iPredictForSwipe;

    /**
     * One reusable wrapper, so cancelPredict can remove whatever prediction is pending by
     * identity. postOnHandler swaps in the new body before posting.
     */
    RunnableWrapper iPostPredictRunnable = new RunnableWrapper();

    /**
     * Registered on the progress line in the constructor. Its callback body is empty.
     */
    private ProgressLine.OnCycleEndedListener iOnProgressLineCycleEnded = new ProgressLine.OnCycleEndedListener() {
        @Override
        public void OnCycleEnded() {
        }
    };

    /**
     * Created lazily by initPanelRotator. It handles the swipe gestures that rotate between
     * panels, using the panel order from getRotatorPanels.
     */
    PanelRotator iPanelRotator;
    /**
     * Time of the last correction animation. updateCorrectionsCount skips the count-up bounce when
     * less than 2,000 ms have passed since then.
     */
    private long iLastCorrectionsAnimTime;

    @SuppressWarnings("unused")
    private GingerCandidateView(final Context aContext) {
        // Leaves every field unset; the rest of the class assumes the six-argument constructor has
        // run.
        super(aContext);
    }

    @SuppressWarnings("unused")
    private GingerCandidateView(final Context aContext, final AttributeSet attrs) {
        // Same as the one-argument constructor: no panels, settings or logic are created here.
        super(aContext, attrs);
    }

    /**
     * Marks a sample view: it is treated as online at construction, getProps asks for theme props
     * with !mIsSample, and the flag is passed on to the action bar.
     */
    private boolean mIsSample;
    /**
     * Creates the candidate view
     *
     * @param aContext   the Context
     * @param aSettings  Gingers settings
     * @param aGATracker
     * @param aCommandHandler
     * @param isSample
     * @param iEnableWordPrediction
     */
    public GingerCandidateView(final Context aContext, final GingerKeyboardSettings aSettings, final GeneralTrackerListener aGATracker, CommandHandler aCommandHandler, boolean isSample, boolean iEnableWordPrediction) {
        super(aContext);
        if (DBG) {
            Log.i(TAG, "GingerCandidateView - CTOR()");
        }
        // Children are stacked top to bottom: first the candidates view, then the
        // contact-permission view if it is added later.
        setOrientation(VERTICAL);
        iUIHandler = new Handler();
        iSettings = aSettings;
        mIsSample = isSample;
        iCommandHandler = aCommandHandler;
        this.iEnableWordPrediction = iEnableWordPrediction;

        // These argument checks run after the fields are assigned. Any null settings or text
        // context stops construction before a panel is inflated from them.
        if (aContext == null) {
            throw new IllegalArgumentException("aContext cannot be null !");
        }
        if (aSettings == null) {
            throw new IllegalArgumentException("aSettings cannot be null !");
        }
        // The text context is used during construction (input locale, language) and by almost
        // every later callback, so construction fails early without it.
        if (iSettings.getImeTextContext() == null)
        {
            throw new IllegalArgumentException("GingerKeyboardSettings.getImeTextContext() cannot return null. Did you forgot to call setImeTextContext() ? ");
        }
        iGATracker = aGATracker;
        this.iScreenWidth = ViewUtils.getScreenWidth(getContext());

        LayoutInflater factory = (LayoutInflater)aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // main Ginger panel
        iGingerPanel = (ViewGroup) factory.inflate(R.layout.ginger_sdk_cp_corrections_panel, null);
        // Theme props are read once here for the speed-dial icon and for the colours of the count
        // label and the toggle.
        KBThemeProps props = getProps();

        // gingerZone top layout, holding the candidate view and the speed-dial opening button
        gingerZoneLayout = (LinearLayout) factory.inflate(R.layout.ginger_sdk_cp_ginger_zone, null);
        candidateViewContainer = (FrameLayout) gingerZoneLayout.findViewById(R.id.candidateViewContainer);
        // corner speed-dial for quick opening of the speed-dial while writing
        btnSpeedDial = (ImageView) gingerZoneLayout.findViewById(R.id.btnSpeedDial);
        Drawable img = props.getDrawable("content_icon", aContext);
        boolean isThisSpeedDialButtonDrawableInvisible = false;
        // A themed custom icon is dropped only when the keyboard background colour is set
        // (non-zero) and equals both the key text colour and Color.BLACK. For example, black
        // background and black text give img = null with the invisible flag set, so the white icon
        // on a dark background is used instead.
        if (img != null) {
            // optInt falls back to 0, so a theme without this key skips the colour check and keeps
            // its custom icon.
            int color = props.optInt("keyboardBackgroundColor", 0);
            if (color != 0) {

                int keyMainTextColor = props.optColor("keyMainTextColor", 0);
                if (color == keyMainTextColor && color == Color.BLACK) {
                    isThisSpeedDialButtonDrawableInvisible = true;
                    img = null;
                }
            }

        }

        // Without a usable custom icon, the white icon on the dark background is used for dark
        // themes or the black-on-black case, and the black icon on the light background otherwise.
        if (img == null) {
            // default button
            boolean isDark = props.isDark();
            if (isThisSpeedDialButtonDrawableInvisible || isDark) {
                //support dark themes
                btnSpeedDial.setImageDrawable(getContext().getResources().getDrawable(R.drawable.content_icon_white));
                ViewUtils.setBackground(btnSpeedDial, getContext().getResources().getDrawable(R.drawable.btn_general_ginger_dark));
            } else {
                btnSpeedDial.setImageDrawable(getContext().getResources().getDrawable(R.drawable.content_icon_black));
                ViewUtils.setBackground(btnSpeedDial, getContext().getResources().getDrawable(R.drawable.btn_general_ginger));
            }
        } else {
            //when a custom graphic is defined create a round button with dark background
            btnSpeedDial.setImageDrawable(img);
            ViewUtils.setBackground(btnSpeedDial, getContext().getResources().getDrawable(R.drawable.btn_general_ginger_dark));
        }
        // Clicking cancels both the pending and the running speed-dial animation before opening
        // the zone, so the button's original icon is restored.
        btnSpeedDial.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                cancelAnimateSpeedDial();
                cancelCurrentSpeedDialAnimation();
                iSettings.getImeTextContext().openGingerZone();
            }

        });
        //speed dial button's counter
        lblSpeedDialCounter = (TextView) gingerZoneLayout.findViewById(R.id.lblSpeedDialCounter);
        // The counter label starts empty and hidden.
        lblSpeedDialCounter.setText("");
        lblSpeedDialCounter.setVisibility(GONE);
        iTheme = SdkThemes.getInstance().getCurrentTheme();

        // A clickable panel consumes touches on its empty areas, so they do not pass through to
        // the views stacked beneath it in the frame.
        iGingerPanel.setClickable(true);
        iCandidatesView = factory.inflate(R.layout.ginger_sdk_ginger_candidates_view_layout, null);
        layoutCandidatesContainer   = (ViewGroup) iCandidatesView.findViewById(R.id.layoutCandidatesContainer);
        lblCorrectionsCount         = (TextView)iCandidatesView.findViewById(R.id.lblCorrectionsCount);
        viewProgressLine            = (ProgressLine)iCandidatesView.findViewById(R.id.viewProgressLine);

        imageNoConnection           = (View)iCandidatesView.findViewById( R.id.imageNoConnection);
        imageNoConnection.setVisibility(GONE);

        btnModesToggleImageView     = (ImageView) iCandidatesView.findViewById(R.id.btnModesToggleImageView);
        // getDimension returns pixels. This value is later used as the slide-out translation.
        btnModesToggleImageViewWidth = getResources().getDimension(R.dimen.ginger_sdk_candidate_pen_imageview_width);
        btnModesToggleImageView.setScaleX(btnModesToggleImageViewScale);
        btnModesToggleImageView.setScaleY(btnModesToggleImageViewScale);
        btnModesToggleImageView.setAlpha(btnModesToggleImageViewAlpha);

        KBThemeProps panelProps = getProps();

        setModesToggleButtonImageView(props);

        // add listener to switch between action-bar and CP
        btnModesToggleImageView.setOnClickListener(btnModesToggleOnClick);
        // add a beacon to know when countdown cycle has ended
        viewProgressLine.setOnCycleEndedListener(iOnProgressLineCycleEnded);

        // set background on all views
        ViewUtils.setBackground(iCandidatesView.findViewById(R.id.candidateMainRelative), "correction_panel_background", panelProps);
        ViewUtils.setBackground(imageNoConnection, "correction_panel_no_connection_icon", panelProps);

        lblCorrectionsCount.setTextColor(props.getColor("cpNumberTextColor"));

        // Fills candidateViewContainer so the panel covers the same area as the other stacked
        // bars.
        iGingerPanel.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        if (candidateViewContainer != null)
            candidateViewContainer.addView(iGingerPanel);
        addView(iCandidatesView);
        // Reads as offline only when this is not a sample and NetworkUtils reports no network. A
        // sample view always starts online.
        iOnlineState = !mIsSample && !NetworkUtils.isOnline(aContext) ? false : true;
        // Clears the counts that updateToggleButton and updateLoadingLine read later in this
        // constructor.
        iCurrentCorrectionInfo.reset();

        // This view is passed both as host and as the text-context interface, so the logic reads
        // selection and text through the methods defined here.
        candidateImpl = new GingerCandidateViewLogic(this, getContext(), iSettings, iGingerPanel, this, iGATracker, true);
        // Each approve-all press raises the session counter that onFinishInputView reports.
        candidateImpl.setOnApproveAllEventListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ++iCounterOfButtonApproveAll;
            }
        });
        candidateImpl.enableErrorIndicationVisibility(false);

        // Orientation at construction. onConfigurationChanged compares incoming configurations
        // against this value.
        iOrientation = aContext.getResources().getConfiguration().orientation;
        // Both panels must exist before the visibility calls below, because
        // setVisibilityGingerPanel reads iWP and setVisibilityActionBar reads iAB.
        addWordPredictionPanel();
        addActionBarPanel();


        // Initial state: corrections panel and action bar hidden, word-prediction bar visible.
        setVisibilityGingerPanel(false);
        setVisibilityActionBar(false, false);
        iWP.setVisibility(VISIBLE);

        // Needs iWP and iAB, because isWordPredictionEnabled reads both.
        updateToggleButton();

        // The settings language changes only when the input locale maps to a supported language;
        // otherwise the previous language stays.
        GingerSettings.Language lang = GingerSettings.getLanguageFromLocale(aSettings.getImeTextContext().getInputLocale(aSettings.getInputMethodService()));
        if (lang != null) {
            iSettings.setLanguage(lang);
        }

        // Before layout, getWidth and getHeight are 0, so the rotator starts with zero size. The
        // global layout listener calls initPanelRotator again, which only updates the size once
        // the rotator exists.
        initPanelRotator();
        // re-init the panel rotator whenever the layout changes
        mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                initPanelRotator();
            }
        };
        iPanelRotator.restartTouchVars();
        iInterestsService = new InterestsServiceStub();

        // With the action bar still hidden at this point, this sets the prediction bar visible and
        // stores the flag.
        enableWordPrediction(iEnableWordPrediction);

        // Registers two view providers under fixed string keys. Each provider lists tappable views
        // only while its panel is shown.
        KeyboardViewsProvider.getInstance().setComponentViewsProvider("GingerCorrectionBar", iComponentViewsProviderForCorrectionBar);
        KeyboardViewsProvider.getInstance().setComponentViewsProvider("GingerCandidateView", iComponentViewsProviderForGingerCandidateView);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The layout listener is added on attach and removed on detach, so rotator resizing only
        // happens while the view is in a window.
        getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
    }
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
        // Detaching also stops any pending or running speed-dial animation and restores the
        // button's icon.
        cancelAnimateSpeedDial();
        cancelCurrentSpeedDialAnimation();
    }

    public void setGingerKeyboardSettings(GingerKeyboardSettings aSettings)
    {
        iSettings = aSettings;
    }

    /**
     * implements <code>InputMethodService.onCreateCandidatesView()</code>
     */
    @Override
    public void onCreateCandidatesView()
    {
        // A View can have only one parent, so the strip is removed from its previous container
        // before the service attaches it to a new one.
        ViewParent p = this.getParent();
        if (p != null && p instanceof ViewGroup)
        {
            ((ViewGroup)p).removeView(this);
        }
        iOnCreateCandidatesView = System.currentTimeMillis();
    }

    /**
     *
     * @param  aInputView                       InputMethodService.onCreateInputView()
     * @param aSelStart
     */
    @Override
    public void onStartInputView(final View aInputView, int aSelStart, boolean isRestarting) {
        if (DBG) {
            Log.i(TAG, "onStartInputView(" + aInputView + ")");
        }

        if (aInputView == null) {
            throw new IllegalArgumentException("aInputView cannot be null !");
        }

        // The cursor is taken as collapsed at aSelStart until the first onUpdateSelection gives
        // the real range.
        iNewSelStart = aSelStart;
        iNewSelEnd = aSelStart;
        // Inside the editor matched by isInsideLGEmailEditor, prediction runs even while text is
        // composing.
        iPredictRegardlessComposingState = KeyboardController.getInstance().getEditorInfo().isInsideLGEmailEditor();
        initPanelRotator();
        // A restart of the same input keeps the correction popups; a fresh start dismisses them.
        if (!isRestarting)
            candidateImpl.dismissPopups();
        // Stores the input view. Dialog window tokens, height measurement and the delayed open
        // task all read it back from the settings.
        iSettings.setInputView(aInputView);
        iCounterOfButtonApproveAll = 0;
        final EditorInfo editorInfo = iSettings.getInputMethodService().getCurrentInputEditorInfo();
        // Previous package, compared with the new one below to detect an app switch.
        String pre = iPackageName;

        iBrand = Build.BRAND != null ? Build.BRAND : "";

        iPackageName = editorInfo != null && editorInfo.packageName != null ? editorInfo.packageName : "";
        iIsInsideWebForm = KeyboardController.getInstance().getEditorInfo().isInsideWebForm();
        //trace brand on start - android.os.build
        if (DBG)
            Log.i(TAG, "Brand: " + iBrand + ", PackageName: " + iPackageName);

        // The orientation flag is consumed here. After a rotation it is reset and no open event is
        // tracked; otherwise the current app is recorded and a KeyboardOpened event is sent.
        boolean orientationChange = Pref.getPref().isOrientationChange();
        if (orientationChange) {
            Pref.getPref().setOrientationChange(false);
        } else {
            Pref.getPref().setCurrentApp(editorInfo.packageName);
            iGATracker.trackEvent("KeyboardOpened", editorInfo.packageName, null);
        }

        if (DBG) {
            Log.i(TAG, "[" + editorInfo.packageName + "] " + "0x" + Integer.toHexString(editorInfo.inputType));
        }

        // Shows the strip only when the locale is supported by corrections or has a prediction
        // dictionary.
        setCandidatesViewShown(isCurrentLanguageSupported()); //init the candidate view only if the current language is supported by Ginger, otherwise init only the word prediction.

        // Switching apps closes the rephrase popup and allows the connectivity notice again.
        if (!pre.equals(iPackageName))
        {
            onAppSwitched(pre, iPackageName);
        }
        candidateImpl.onStartInputView(orientationChange, isRestarting);

        // search field ?
        iIsOnSearchField = (editorInfo.imeOptions & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) == EditorInfo.IME_ACTION_SEARCH;

        // A URL field is detected by the text variation bits alone. Either kind of field turns off
        // capitalization in the corrections logic.
        iIsOnUrlField = (editorInfo.inputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_URI;
        sIsOnSearchOrUrlField = iIsOnSearchField || iIsOnUrlField;
        candidateImpl.setAvoidCapitalization(sIsOnSearchOrUrlField);

        // Counts only real opens, because iKeyboardFinished is true only after onFinishInputView
        // or before the first start.
        if (iKeyboardFinished) // means, that orientation change has not happened here
            ++sKeyboardOpenCount; // <-- increment counter

        // The speed-dial hint is considered from the third open onward, and never in search or URL
        // fields.
        iShouldAnimateSpeedDial = sKeyboardOpenCount >= 3 && !iIsOnSearchField && !iIsOnUrlField;

        if (iShouldAnimateSpeedDial)
        {
            long now = System.currentTimeMillis();
            // For example, if the last animation was at time T and now is T + 3,600,000 ms, the
            // next allowed time T + 86,400,000 is still ahead, so the animation is suppressed.
            long nextAnimationTime = sLastTimeSpeedDialAnimationHappened + ANIMATE_SPEED_DIAL_EACH;
            if (nextAnimationTime >= now) // means - more time has to pass before
            // next animation
            {
                iShouldAnimateSpeedDial = false;
            }
        }

        if (isActionBarEnabled && iAB != null) {
            iAB.onStartInputView();
        }

        // update rephrase button state
        if (getVisibility() != VISIBLE)
        {
            // not visible - force disable
            iSettings.getImeTextContext().setRephraseButtonState(false, true);
        } else if (candidateImpl.hasSentencesWithRephrase() || Pref.getPref().getRephraseWeeklyApprovalsLeft() == 0) {
            // The rephrase button is enabled when the logic has sentences with rephrases or when
            // weekly approvals left are exactly 0; in both cases the first-use text is hidden.
            iSettings.getImeTextContext().setRephraseButtonState(true, false);
        } else {
            // Otherwise the button is disabled, and the first-use text is shown unless
            // enableRephraseFTUE returns true.
            iSettings.getImeTextContext().setRephraseButtonState(false, !AppController.getInstance().enableRephraseFTUE());
        }

        // The flag stops repeated starts within the 100 ms window from stacking delayed tasks. It
        // is cleared in finally, so an exception inside the task still lets the next start
        // schedule one.
        if (!iCurrentlyDoingDelayedTaskOnKeyboardOpen)
        {
            iCurrentlyDoingDelayedTaskOnKeyboardOpen = true;
            iSettings.getInputView().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    try {
                        Context ContextOfInputView = iSettings.getInputView().getContext();
                        String url = Pref.getPref().getCurrentMessage();
                        // A pending message URL is shown only in portrait, in WebDialogActivity. A
                        // broadcast first asks other listening activities to finish.
                        if (Utils.hasContent(url) && !isInLandscapeMode())
                        {
                            Intent i = new Intent(getContext(), WebDialogActivity.class);
                            // close any other activities
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.gingerkeyboard.FINISH_ACTIVITIES");
                            LocalBroadcastManager.getInstance(ContextOfInputView).sendBroadcast(broadcast);

                            // NEW_TASK is needed because the activity is started from the input
                            // view's context rather than from an activity.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            i.putExtra("url", url);
                            // The dialog activity receives the keyboard height plus this strip's
                            // height as "window-height".
                            int keyboardHeightPlusTopBar = getKeyboardHeight(true);
                            i.putExtra("window-height", keyboardHeightPlusTopBar);
                            ContextOfInputView.startActivity(i);
                            // Cleared after launch so the same message opens only once.
                            Pref.getPref().setCurrentMessage(null); // don't show it anymore
                        } else
                        {
                            // only if we're not showing a new message update, try to show the dialog
                            if (!Pref.getPref().getDontShowDisableSpellChecker() && Utils.getCurrentSpellCheckerId(ContextOfInputView) != null)
                            {
                                // The spell-checker check only records a time, and only when at
                                // least 60,000 ms have passed since the last recorded time.
                                if (iSpellCheckerDialogOpenedAt + 60 * 1000 < System.currentTimeMillis())
                                { // allow opening window only if 60 seconds have
                                    // passed since last time
                                    iSpellCheckerDialogOpenedAt = System.currentTimeMillis();
                                }

                            }
                        }
                    } finally {
                        iCurrentlyDoingDelayedTaskOnKeyboardOpen = false;
                    }
                }
            }
            , 100);

        } // endif (!iCurrentlyDoingDelayedTaskOnKeyboardOpen)
        // Both flags use the same package test and split on one specific inputType value, so at
        // most one of them is true.
        iIsLGG2EmailApp = InputMethodUtils.isInsideEmailLGApp(iBrand, iPackageName) && editorInfo.inputType != 180385;
        iIsLGG3EmailApp = InputMethodUtils.isInsideEmailLGApp(iBrand, iPackageName) && editorInfo.inputType == 180385;

        // Runs after the selection fields were set above, so a cursor at 0 can bring up the action
        // bar right away.
        checkForActionBarOnSelection();
        if (iShouldAnimateSpeedDial) {
            postAnimateSpeedDial();
        }
        // Marks the session as started, so a restart before the next finish does not count as
        // another open.
        iKeyboardFinished = false;
        checkToShowSuggestionPrompt();
        // The interests service is told about every start, restarts included.
        iInterestsService.onStartInputView(isRestarting);
    }

    private void onAppSwitched(final String aPrevious, final String aCompoing) {

        // Both parameters are ignored; the switch only closes the rephrase popup and re-allows the
        // connectivity notice.
        closeRephrase();

        iCanShowNoConnectivityToast = true;
    }

    /**
     * check if screen is in landscape mode
     *
     * @return true if landscape mode
     */
    protected boolean isInLandscapeMode() {
        return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public void onFinishInputView(final boolean finishingInput) {
        // Lets the next onStartInputView count as a new keyboard open.
        iKeyboardFinished = true;
        candidateImpl.dismissPopups();
        if(iEnableContactsDialog != null) {
            iEnableContactsDialog.dismiss();
            iEnableContactsDialog = null;
        }
        // The approve-all count is reported only when the finish is not caused by a rotation, but
        // the counter below is reset either way.
        if (!Pref.getPref().isOrientationChange()) {
            iGATracker.trackEvent("CounterOfButtonApproveAll", null, (long) iCounterOfButtonApproveAll);
        }
        iCounterOfButtonApproveAll = 0;


        // On a real close, rephrase tracking is reset and the popup is left alone; on a rotation,
        // the popup is closed instead.
        if (!Pref.getPref().isOrientationChange()) {
            RephraseWindow.resetTrackingInfo();
        } else
        {
            closeRephrase();
        }
        // Stops the speed-dial hint and goes back to the writing bar, so the next open starts from
        // the prediction bar.
        iShouldAnimateSpeedDial = false;
        cancelAnimateSpeedDial();
        cancelCurrentSpeedDialAnimation();
        toggleToWritingBar();
        iInterestsService.onFinishInputView();

    }

    @Override
    public void onLanguageChanged(String locale) {

        // The settings language changes only for locales the corrections support. Visibility also
        // accepts dictionary-only locales, and the action-bar margin follows corrections support
        // alone.
        GingerSettings.Language lang = GingerSettings.getLanguageFromLocale(locale);

        if (lang != null) {
            iSettings.setLanguage(lang);
        }

        setCandidatesViewShown(isLanguageSupported(locale));

        iWP.setCurrentInputLanguage(locale);
        boolean gingerSupportLanguage = lang != null;
        iAB.addCPMargin(gingerSupportLanguage);

    }

    public void setSwipeTextWaitingToBeCommitedState(boolean aSwipeTextWaitingToBeCommited) {
        // Picked up once by setComposingRegionOfToken, which clears it and skips that one
        // composing-region update.
        iSwipeTextWaitingToBeCommited = aSwipeTextWaitingToBeCommited;
    }

    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart,
            int newSelEnd, int candidatesStart, int candidatesEnd,
            boolean iComposingFlag, boolean isSwipeStatus)
    {
        // The interests service is notified before either early return below.
        iInterestsService.onUpdateSelection();
        // skipping early stage because keyboard is not open, and there is no point to go any further
        // isShown() indicates if this view is shown (within the InputMethodService), on the screen
        // ALSO check that keyboard is shown
        if (!isShown() && !iSettings.getImeTextContext().isKeyboardShown()) {
            return;
        }

        if ( !iSettings.getImeTextContext().isCandidateShown () )
        {
            if ( DBG )
            {
                Log.d ( TAG, "isCandidateShown() == false" );
            }
            return;
        }

        if (DBG) {
            Log.d(TAG, "onUpdateSelection oldSelEnd: " + oldSelEnd + ", newSelStart: " + newSelStart);
        }
        // Each selection change reposts the speed-dial runnable, so the hint fires 5,000 ms after
        // the last change, not after the first.
        if(iShouldAnimateSpeedDial) {
            postAnimateSpeedDial();
        }
        if (iJustPredictedForSwipe) {
            iJustPredictedForSwipe = false;
            // One-shot guard after a swipe-backspace prediction. For example, if that prediction
            // left the end at 12 and this update also reports 12, nothing is stored and no
            // prediction runs.
            if(iNewSelEnd == newSelEnd) {
                Log.e("temp tag", "Stopping double prediction after swipe backspace");
                return;
            }
        }

        // Stored before anything else, because a queued run replays from these fields, not from
        // the arguments.
        this.iNewSelStart = newSelStart;
        this.iNewSelEnd = newSelEnd;
        this.iOldSelStart = oldSelStart;
        this.iOldSelEnd = oldSelEnd;
        this.iComposingFlag = iComposingFlag;
        this.iCandidatesStart = candidatesStart;
        this.iCandidatesEnd = candidatesEnd;

        checkForActionBarOnSelection();
        // During a swipe the fields and action-bar state are updated, but no prediction or
        // correction update runs.
        if(isSwipeStatus) {
            return;
        }
        // run now, or once the current run has finished
        if (!iOnUpdateSelectionWorking)
            onUpdateSelectionImpl(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd, iComposingFlag);
        else {
            // Only one replay is queued. Later updates overwrite the stored fields, so after
            // updates to 5, 6 and 7 arrive while busy, only position 7 is processed.
            iOnUpdateSelectionShouldWork = true;
        }
    }

    private void onUpdateSelectionImpl(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd, boolean iComposingFlag) {
        iOnUpdateSelectionWorking = true;
        // Length of the selection. Only a collapsed cursor (0) leads to correction updates and
        // prediction.
        int selectedText = newSelEnd - newSelStart;
        if (DBG) Log.e(TAG, "onUpdateSelectionImpl");
        boolean predicted = false;
        if (selectedText == 0) {

            candidateImpl.onUpdateSelection(newSelStart);

            // The discard flag is consumed by the first update after it was set, whether or not
            // prediction would have run.
            boolean discard = iDiscardPostPredictOnNextUpdateSelection;
            iDiscardPostPredictOnNextUpdateSelection = false;

            // Prediction is skipped while composing, unless iPredictRegardlessComposingState was
            // set for the current editor.
            boolean skip = !iPredictRegardlessComposingState && iComposingFlag;
            if (iEnableWordPrediction && !iPauseWP && !discard && !skip && iCandidatesView.getVisibility() == View.VISIBLE && isWordPredictionAvailable()) {
                String contextToUseForWP;
                // At offset 0 there is no context, so prediction runs on an empty string without
                // asking the editing utils.
                if (newSelStart == 0) {
                    contextToUseForWP = "";
                } else {
                    contextToUseForWP = KeyboardController.getInstance().getEditingUtils().getContextTextForWP().toString();
                }
                // When true, completion is left to postPredict, whose runnable or callback calls
                // onFinishOnUpdateSelectionImpl on every path.
                predicted = true;
                postPredict(contextToUseForWP, contextToUseForWP.length(), iDidJustRevertAutoReplace);
                if (iDidJustRevertAutoReplace)
                    iDidJustRevertAutoReplace = false;
                ignoreNextAutoReplace = false;
                // Later selection-driven predictions wait 100 ms, so rapid updates collapse into
                // one.
                iDelayForTheNextPostPredict = POST_PREDICT_DELAY_ON_UPDATE_SELECTION;
            }

            // A pause is lifted only after the swipe backspace has been marked handled; both flags
            // are cleared together.
            if (iPauseWP) {
                if (iSwipeWPBackspaceHandeled) {
                    setPauseWP(false);
                    setWPBackspaceHandeled(false);
                }
            }
        }

        if (btnModesToggleImageView != null && iEnableWordPrediction) {
            btnModesToggleImageView.setClickable(true);
        }
        // With no prediction pending, the busy flag is released at once and any queued update is
        // replayed.
        if (!predicted)
            onFinishOnUpdateSelectionImpl();
    }

    private void onFinishOnUpdateSelectionImpl() {
        if (DBG) Log.e("temp tag", "onFinishOnUpdateSelectionImpl");
        iOnUpdateSelectionWorking = false;

        // The replay uses the stored fields, so it processes the most recent selection seen while
        // busy.
        if (iOnUpdateSelectionShouldWork) {
            iOnUpdateSelectionShouldWork = false;
            onUpdateSelectionImpl(iOldSelStart, iOldSelEnd, iNewSelStart, iNewSelEnd, iCandidatesStart, iCandidatesEnd, iComposingFlag);
        }
    }

    private void postPredict( final String aText, final int aSelectionStart,
            final boolean aAutoReplaceRollback ) {
        // Published before posting, so isHandlingReplaceRollback reflects it right away. Every
        // exit path of the runnable clears it except the non-rollback prediction callback.
        iHandlingReplaceRollback = aAutoReplaceRollback;

        if (DBG) {
            Log.d("temp tag", "postPredict: " + aText);
            Log.d("temp tag", "newSelStart: " + aSelectionStart);
        }

        // The token is taken only when 0 <= start < end <= text length. For example, text "hello
        // wor" with candidates 6..9 gives "wor".
        if ( this.iCandidatesStart >= 0 && this.iCandidatesEnd <= aText.length() && this.iCandidatesStart<this.iCandidatesEnd )
            mLastToken = aText.substring ( this.iCandidatesStart, this.iCandidatesEnd );

        // postOnHandler cancels any prediction still pending, so only the last one scheduled
        // within the delay runs.
        postOnHandler ( new Runnable() {

            @Override public void run() {
                // A paused bar with prediction inactive skips prediction and still releases the
                // update guard.
                if (iPauseWP && !isWordPredictionActive()) {
                    if (DBG) {
                        Log.i("temp tag", "no need to call predict (WP not active)");
                    }
                    iHandlingReplaceRollback = false;
                    onFinishOnUpdateSelectionImpl();
                    return;
                }
                String mCurrComposing = iSettings.getImeTextContext().getComposingText();
                if (DBG) {
                    Log.i("temp tag", "composingText: " + mCurrComposing);
                }
                // Existing composing text skips prediction unless this is a rollback; the guard is
                // released either way.
                if (Utils.hasContent(mCurrComposing) && !aAutoReplaceRollback) {
                    iHandlingReplaceRollback = false;
                    onFinishOnUpdateSelectionImpl();
                    return;
                }
                if (DBG) {
                    Log.d(TAG, "predict from GingerCandidateView.onUpdateSelection() to " + aText.substring(0, aText.length()));
                }

                //Added for auto-replace rollback feature
                if (aAutoReplaceRollback) {
                    iWP.setAutoReplaceRollback(true);
                }

                final String predictString;
                final KeyboardSwipeInfo keyboardSwipeInfo;
                // Swipe mode predicts on the stored swipe text and swipe info instead of the
                // context. It also marks the swipe guard and drops any queued update, so the
                // update that follows does not repeat the prediction.
                if (iPredictForSwipe) {
                    iPredictForSwipe = false;
                    predictString = iLastSwipeText;
                    keyboardSwipeInfo = iLastKeyboardSwipeInfo;
                    iJustPredictedForSwipe = true;
                    iOnUpdateSelectionShouldWork = false;
                    if (DBG) {
                        Log.i("temp tag", "predict for swipe!");
                    }
                } else {
                    predictString = aText;
                    keyboardSwipeInfo = null;
                }

                // The suggestions callback is posted back to this view's thread before touching
                // state. Both branches end with onFinishOnUpdateSelectionImpl.
                iWP.predict ( predictString, aSelectionStart, mCurrComposing, keyboardSwipeInfo, null,
                        new WPConnector.OnGetSuggestionsListener() {

                            @Override
                            public void onGetSuggestions(final PredictResult aPredictResult ) {
                                if ( DBG )
                                {
                                    Log.d ( TAG, "predict returned to GingerCandidateView.onGetSuggestions()" );
                                    Log.d ( "temp tag", "predict returned to GingerCandidateView.onGetSuggestions()" );
                                }
                                post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // A rollback prediction only re-flags rollback on the bar
                                        // and skips setting the composing region.
                                        if (aAutoReplaceRollback) {
                                            iWP.setAutoReplaceRollback(true);
                                            iHandlingReplaceRollback = false;
                                            onFinishOnUpdateSelectionImpl();
                                        }
                                        else
                                        {
                                            setComposingRegionOfToken(predictString, aPredictResult, aAutoReplaceRollback);
                                            onFinishOnUpdateSelectionImpl();
                                        }
                                    }
                                });
                            }
                        } );
            }
        }, iDelayForTheNextPostPredict);
    }

    private void cancelPredict ()
    {
        // Removes by identity, which works because every prediction is posted through the same
        // wrapper instance.
        iUIHandler.removeCallbacks ( iPostPredictRunnable );
    }

    private void postOnHandler ( final Runnable aRunnable, int aDelay )
    {
        // Cancelling first keeps at most one prediction queued. A zero delay still posts, so the
        // body always runs later, never inline.
        cancelPredict ();
        iPostPredictRunnable.setRunnable ( aRunnable );
        if ( aDelay > 0 )
            iUIHandler.postDelayed( iPostPredictRunnable, aDelay );
        else
            iUIHandler.post ( iPostPredictRunnable );
    }

    /** Chooses the last word before cursor and his relevant part in the text & set it as the composing region. \n
     * If prediction mode is completion, it represents the last word before cursor (otherwise these don't match).
     *
     * @param aText
     * @param aQuery
     * @param aReplaceRollback
     */
    private void setComposingRegionOfToken( String aText, PredictResult aQuery, boolean aReplaceRollback )
    {
        if ( DBG )
        {
            Log.d( TAG, "setComposingRegionOfToken()" );
        }

        // composing-region is disabled inside web forms
        if ( iIsInsideWebForm )
        {
            return;
        }

        // Web forms and the editor matched by isEmailSamsungEditor never get a composing region
        // from here.
        if ( isEmailSamsungEditor() )
        {
            return;
        }

        if ( DBG )
        {
            Log.d ( TAG, "currComposing" );
        }
        // Consumes the one-shot swipe flag and skips this update.
        if ( iSwipeTextWaitingToBeCommited )
        {
            if ( DBG )
            {
                Log.d ( "temp tag", "iSwipeTextWaitingToBeCommited:" + iSwipeTextWaitingToBeCommited );
            }
            iSwipeTextWaitingToBeCommited = false;
            return;
        }

        // An existing composing span is left alone.
        if ( Utils.hasContent(iSettings.getImeTextContext().getComposingText() ) )
            return;

        if ( DBG )
        {
            Log.d ( TAG, "before PredictionMode()" );
        }

        // Only completion results re-mark the last word; prediction results, which follow a
        // finished word, do not.
        PredictionMode predictionMode = aQuery.predictionMode();
        if ( predictionMode != PredictionMode.Completion )
            return;

        if ( DBG )
        {
            Log.d ( TAG, "before Token()" );
        }

        //Add token and compare to auto replace
        String token = aReplaceRollback ? mAR.mLastAutoReplaceSuggestion : aQuery.lastToken();

        // The token comes from the auto-replace record when rolling back, otherwise from the
        // result's last token. Nothing happens when the token is empty.
        if ( Utils.isEmpty ( token ) )
            return;

        if ( DBG )
        {
            Log.d ( TAG, "after token" );
        }

        InputConnection ic = KeyboardController.getInstance().getCurrentInputConnection();
        if ( ic == null ) return;
        // Reads exactly token.length() characters before the cursor. Null or empty text, for
        // example at offset 0, ends here.
        CharSequence beforeCursor = ic.getTextBeforeCursor( token.length(), 0 );
        if ( beforeCursor == null || beforeCursor.length() == 0 ) // null here too
            return;

        if( DBG )
        {
            Log.d ( TAG, "before init" );
        }

        // The comparison ignores case, so token "wor" matches editor text "Wor".
        if ( token.equalsIgnoreCase( beforeCursor.toString() ) )
        {
            if ( DBG )
            {
                Log.d ( TAG, "reinit the composing region" );
            }
            // Uses the cached selection start. For example, start 9 and token "wor" mark region
            // 6..9, and with aText "hello wor" the text before the token is "hello ".
            final int start = getSelectionStart();
            String betweenPreviousComposing = aText.substring( 0, aText.length() - token.length() );
            ic.setComposingRegion( start - token.length(), start);
            iSettings.getImeTextContext().setComposingText( betweenPreviousComposing, token);
            if ( DBG )
            {
                Log.d ( TAG, "setComposingRegionOfToken: " + token + ",s: " + (start - token.length()) + ", e: " + start );
            }
        }
    }

    /**
     * this method notifies on Ginger zone start writing
     */
    @Override
    public void onStartWriting()
    {
        candidateImpl.onStartWriting();
    }

    /**
     * check if this text should show the ginger zone
     *
     * @param aText the text to check
     * @return true if text and current locale is supported by Ginger, otherwise returns false
     */
    private boolean isTextGingerable(final String aText)
    {
        // True only for non-empty text while the current locale is supported by corrections or has
        // a dictionary.
        if (aText == null || aText.length() == 0 || !isCurrentLanguageSupported())
            return false;
        else
            return true;
    }

    protected void setCandidatesViewShown(boolean p_show)
    {
        if (DBG)
            Log.d("CPView", "setCandidatesViewShown: " + p_show);

        // p_input_type_ok records that the field is not numeric; it stays true for password fields
        // even though p_show turns false for them.
        boolean p_input_type_ok = false;
        boolean p_is_valid_status = false;
        if (p_show) {
            //skip numeric input classes
            EditorInfo tEditor = iSettings.getInputMethodService().getCurrentInputEditorInfo();
            // Numeric test by bitwise AND with TYPE_CLASS_NUMBER (2). TYPE_CLASS_PHONE (3) also
            // gives 3 & 2 = 2 and is hidden, while TYPE_CLASS_DATETIME (4) gives 0 and passes.
            p_show = (tEditor.inputType & InputType.TYPE_CLASS_NUMBER) != InputType.TYPE_CLASS_NUMBER;
            if (p_show) {
                //check for visible password
                p_show = EditorInfoEx.checkIsPasswordField(tEditor) == false;
                p_input_type_ok = true;
            }

        }
        //check if the editor email
        p_is_valid_status = KeyboardController.getInstance().getEditorInfo().isEmailField() == false;
        // Corrections count as valid only outside email fields and when the input locale maps to a
        // corrections language.
        if (p_is_valid_status) {
            //check if the current keyboard is supported by ginger - else don't show CP
            GingerSettings.Language lang = GingerSettings.getLanguageFromLocale(iSettings.getImeTextContext().getInputLocale(iSettings.getInputMethodService()));
            p_is_valid_status = lang != null;
        }

        // The strip is hidden only when prediction, corrections and the action bar are all
        // unavailable.
        if (iEnableWordPrediction == false &&  p_is_valid_status == false && isActionBarEnabled == false) {
            if (DBG)
                Log.d(TAG, "WP not enabled - hide CP");

            p_show = false;
        }

        iSettings.getImeTextContext().setCandidatesViewShownForGinger( p_show || p_input_type_ok );
        // The logic reports whether it initialised, and only then is it asked to re-check the
        // current text.
        boolean init = candidateImpl.onCandidateViewShown( p_is_valid_status );

        if (p_is_valid_status && init) {
            candidateImpl.triggerGingerOnUpdatedText();
        }

        // When shown, corrections refresh at once unless the logic is set to wait for a delay;
        // when hidden, the rephrase button is disabled.
        if (p_show) {
            if (candidateImpl.gingerTheTextAfterDelayOnly() == false)
                candidateImpl.refreshCorrections();
        } else {
            iSettings.getImeTextContext().setRephraseButtonState(false, true);
        }


        // With neither prediction nor corrections but the action bar enabled, the action bar is
        // forced visible in place of the empty bars.
        if (iEnableWordPrediction == false && p_is_valid_status == false && isActionBarEnabled) {
            // Show action bar because it may be not shown
            showActionBar(false);
            return;
        }
    }

    /**
     * Same as {@link #isCurrentLanguageSupported()}, but for the given locale.
     * @param language the locale to check, or null for the current one
     * @return true if it is supported, otherwise false
     */
    private boolean isLanguageSupported(String language)
    {
        // Null means the service's current input locale. Either a corrections language or a
        // prediction dictionary counts as support.
        String locale = language == null ? iSettings.getImeTextContext().getInputLocale(iSettings.getInputMethodService()) : language;
        return GingerSettings.getLanguageFromLocale(locale) != null || WPSettings.doesLanguageHaveDictionary(locale);
    }

    /**
     * check if the current locale is supported by Ginger or has a word prediction dictionary
     *
     * @return true if current locale supported, else false
     */
    private boolean isCurrentLanguageSupported()
    {
        return isLanguageSupported(null);
    }

    @Override
    public int getSelectionStart()
    {
        return iNewSelStart;
    }

    @Override
    public int getSelectionEnd()
    {
        return iNewSelEnd;
    }

    private boolean isKingsoftOfficeEditor()
    {
        // Prefix match on the current package name.
        return iPackageName.startsWith("cn.wps.moffice");
    }

    @Override
    public boolean isEmailSamsungEditor()
    {
        return InputMethodUtils.isInsideEmailSamsungEditor(iBrand, iPackageName, iSettings.getInputMethodService().getCurrentInputEditorInfo());
    }

    public boolean isEmailHTCEditor()
    {
        // True only when the package test passes and the current editor is multiline.
        if (InputMethodUtils.isInsideEmailHTCApp(iBrand, iPackageName) == false) {
            return false;
        }

        return isCurrentEditorMultiline();
    }

    public boolean isEmailLGEditor() {
        if (!InputMethodUtils.isInsideEmailLGApp(iBrand, iPackageName)) {
            return false;
        }
        return true ;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void setSelection(int pos)
    {
        if (DBG) Log.i(TAG, "setSelection=" + pos);
        try {
            InputConnection ic;
            // In the editor matched by isEmailHTCEditor, the character before pos is selected,
            // rewritten through a temporary "," and then its own text, and composing is finished.
            // This leaves the cursor after it without changing the text.
            if (isEmailHTCEditor()) {
                ic = KeyboardController.getInstance().getCurrentInputConnection();
                ic.setSelection(pos - 1 , pos);
                String selectedText = ic.getSelectedText(0).toString();
                ic.setComposingRegion(pos - 1 , pos);
                ic.setComposingText(",", 1);
                ic.setComposingText(selectedText, 1);
                ic.finishComposingText();

            }
            else
            {
                setSelection(pos, pos);
            }
        }
        catch ( Throwable t )
        {
            // Any failure, such as a null connection or null selected text, is logged and not
            // rethrown.
            Log.w(TAG, "Unable to set cursor pos to=" + pos, t );
        }
    }

    @Override
    public void setSelection(int start, int end)
    {
        if (DBG) Log.i(TAG, "setSelection=" + start + ", " + end);
        InputConnection ic = KeyboardController.getInstance().getCurrentInputConnection();
        if ( ic != null )
        {
            // For a real range in the editor matched by isEmailSamsungEditor, the cursor is
            // collapsed to 0 before the range is applied.
            if (start<end&&isEmailSamsungEditor() ) {
                ic.setSelection(0, 0);
            }
            ic.setSelection(start, end);
        }

        // The same range is mirrored to the second text context when one is set.
        if (sOtherTextContext != null) {
            sOtherTextContext.setSelection(start, end);
        }
    }

    @Override
    public void scrollToPos(int pos)
    {
        if (DBG) Log.i(TAG, "scrollToPos=" + pos);
    }

    @Override
    public String getEntireText()
    {
        // Returns null before the keyboard controller exists; otherwise returns the cached
        // connection's full text.
        if (!KeyboardController.isCreated()) return null;

        return KeyboardController.getInstance().getCachedInputConnection().getEntireText();
    }


    @Override
    public boolean replace(int fromPos, int toPos, String text)
    {
        // Returns false before the controller exists; otherwise the editing utils perform the
        // replacement and report the outcome.
        if (!KeyboardController.isCreated()) return false;

        return KeyboardController.getInstance().getEditingUtils().replace(fromPos, toPos, text);
    }


    @Override
    public boolean flashRegion(int from, int to)
    {
        if (!KeyboardController.isCreated()) return false;

        CurrentInputConnection cic = (CurrentInputConnection)KeyboardController.getInstance().getCurrentInputConnection();
        if (cic == null) return false;

        return cic.flashRegion(from, to);
    }

    @Override
    public boolean flashRegion(int selStart, String aText)
    {
        if (!KeyboardController.isCreated()) return false;

        CurrentInputConnection cic = (CurrentInputConnection)KeyboardController.getInstance().getCurrentInputConnection();
        if (cic == null) return false;

        return cic.flashRegion(selStart, aText);
    }



    @Override
    public boolean isSelectingText()
    {
        if (!KeyboardController.isCreated()) return false;

        return KeyboardController.getInstance().getUpdateSelectionParams().isSelectingText();
    }

    @Override
    public void setText(Spannable text, TextView.BufferType type)
    {
        Toast.makeText(getContext(), "needed?", Toast.LENGTH_LONG).show();

    }

    @Override
    public String getCurrentApplicationPackage()
    {
        // Falls back to the live editor info only when the cached package is empty.
        String p = iPackageName;
        if (Utils.isEmpty(p))
        {
            InputMethodService ims = iSettings.getInputMethodService();
            if (ims != null)
            {
                EditorInfo info = ims.getCurrentInputEditorInfo();
                if (info != null && info.packageName != null)
                {
                    p = info.packageName;
                }
            }
        }

        return p;
    }

    @Override
    public void onRephrasePressed(boolean auto) {
	// Ignored while the strip is hidden. The auto flag is not used.
	if (getVisibility() != VISIBLE) return;

        Context ctx = iSettings.getInputView().getContext();

        // Exactly 0 weekly approvals left shows a capacity dialog; any other count opens the
        // window.
        if (Pref.getPref().getRephraseWeeklyApprovalsLeft() == 0) {
            showDialog("You have reached the allowed rephrase capacity in Ginger's free version.To get more capacity upgrade to our premium version or contact us for more details: support@vendor.example", null);
        } else {
            openRephraseWindow(ctx);
        }

    }

    private void openRephraseWindow(Context ctx) {
        // Only one rephrase popup at a time; the dismiss listener sets the field back to null.
        if (iRephrasePopup != null) {
            return;
        }

        // get text sentences
        String text = null;
        boolean selText = false;
        // Selected text is rephrased when there is any; otherwise the whole editor text is used.
        CharSequence selectedText = KeyboardController.getInstance().getCachedInputConnection().getSelectedText(0);
        if (selectedText != null && selectedText.length() > 0) {
            text = selectedText.toString();
            selText = true;
        } else  {
            text = KeyboardController.getInstance().getEditingUtils().getEntireText();
        }

        if (text == null || text.length() == 0)  {
            return;
        }

        // Text is split into sentences, then trimmed. If no sentences are left, no window opens.
        Vector<GingerTextUtils.SentenceInfo> tSentencesVector = GingerTextUtils.getTrimmedSentences( GingerTextUtils.splitToSentencesForRephrase (text) );

        GingerTextUtils.SentenceInfo[] sentences = new GingerTextUtils.SentenceInfo[tSentencesVector.size()];
        tSentencesVector.toArray(sentences);
        if (sentences.length == 0)
            return; // no text to rephrase


        int selectionStart = getSelectionStart();
        // Before the first selection update the start is -1, so 0 is used.
        if (selectionStart == -1)
        {
            selectionStart = 0;
        }
        RephraseWindow.RephraseWindowInfo aInfo = new RephraseWindow.RephraseWindowInfo(sentences, selectionStart);
        aInfo.useCachedSentencesOnly = false;
        if (selText) {
            aInfo.selectedText = true;
            aInfo.selectedTextStartingPosition = selectionStart;
        }

        iRephrasePopup = createRephraseWindow(ctx, GingerCandidateView.this, iSettings, aInfo);
        iRephrasePopup.start();
    }

    private RephraseWindow createRephraseWindow(Context ctx, View aOwner, GingerSettings aSettings, RephraseWindow.RephraseWindowInfo aInfo) {
        KBThemeProps props = getProps();
        // Only text reading, cursor query and replace are wired to the editing utils; the other
        // hooks do nothing here.
        final RephraseWindow pw = new RephraseWindow(ctx, aSettings, this, aInfo, iGATracker, new RephraseWindow.RephraseWindowInterface() {
            @Override
            public String getEntireText() {
                return KeyboardController.getInstance().getCachedInputConnection().getEntireText();
            }

            @Override
            public int inquireCursorPos() {
                return KeyboardController.getInstance().getEditingUtils().inquireCursorPos();
            }

            @Override
            public void replace(int fromPos, int toPos, String text) {
                KeyboardController.getInstance().getEditingUtils().replace(fromPos, toPos, text);
            }

            @Override
            public void goToUpgradePage() {
            }

            @Override
            public void listen(String text) {
            }

            @Override
            public void moveEditTextCursorTo(int pos) {
            }

            @Override
            public void onSuggestionSelected() {
            }

            @Override
            public void onUndoSuggestionSelection() {
            }

            @Override
            public void upgradeClicked() {
            }
        });
        pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pw.setTouchable(true);
        // Not focusable, so the popup does not take focus from the editor. With outside touch on,
        // a tap outside arrives as ACTION_OUTSIDE and cancels it.
        pw.setFocusable(false);
        pw.setOutsideTouchable(true);
        // a touch outside the window cancels it
        pw.setTouchInterceptor(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    pw.cancel();
                    return true;
                }
                return false;
            }
        });
        // On dismiss, corrections refresh if any rephrase was applied, and the field is cleared so
        // a new popup can open.
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (iRephrasePopup.getRephraseSelectedCount() > 0) {
                    candidateImpl.refreshCorrections();
                }
                iRephrasePopup = null;
            }
        });
        pw.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        // Height covers the keyboard plus this strip, so the popup covers both.
        pw.setHeight(getKeyboardHeight(true));

        View content = ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ginger_sdk_rephrase_popup, null);
        ViewUtils.setBackground(content.findViewById(R.id.imageFooter), "rephrase_window_footer_panel", props);
        content.findViewById(R.id.layoutUpperButtonsPanelNew).setBackgroundColor(props.getColor("rephraseBackground"));
        content.findViewById(R.id.layoutCenteralView).setBackgroundColor(props.getColor("rephraseBackground"));
        content.findViewById(R.id.layoutLowerPanel).setBackgroundColor(props.getColor("rephraseBackground"));
        content.findViewById(R.id.layoutContent).measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        pw.setContentView(content);
        pw.setAnimationStyle(android.R.style.Animation_Dialog);
        // Shown at the top-left of the owner with zero offset.
        KeyboardPopupUtils.showAtLocation(pw, aOwner, Gravity.TOP | Gravity.LEFT, 0, Utils.getPixelsFromDps(ctx, 0.0f));
        return pw;
    }

    @Override
    public void onRephraseCountChanged(int oldCount, int newCount) {
        if (getVisibility() != VISIBLE) {
            iSettings.getImeTextContext().setRephraseButtonState(false, true);
            return;
        }

        // For example, old 0, new 2 and credits 5 enable the button; old 3, new 0 and credits 5
        // disable it; old 2, new 3 and credits 5 leave it unchanged. With 0 credits the first
        // branch always wins.
        int currCreditsLeft = Pref.getPref().getRephraseWeeklyApprovalsLeft();

        if ((oldCount == 0 && newCount > 0 && currCreditsLeft != 0) || Pref.getPref().getRephraseWeeklyApprovalsLeft() == 0)
        {
            iSettings.getImeTextContext().setRephraseButtonState(true, false);
        }
        else if ((oldCount > 0 && newCount == 0) || currCreditsLeft == 0)
        {
            iSettings.getImeTextContext().setRephraseButtonState(false, !AppController.getInstance().enableRephraseFTUE());
        }

        // The open popup, if any, also gets the count change.
        if (iRephrasePopup != null)
            iRephrasePopup.onRephraseCountChanged(oldCount, newCount);

    }

    private void showDialog(String msg, DialogInterface.OnClickListener ok) {
        // The dialog uses the input view's context and window token, with the attached-dialog
        // type, so it can show over the keyboard window.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(iSettings.getInputView().getContext());

        alertDialogBuilder.setTitle(R.string.ginger_sdk_general_message_title);
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setPositiveButton(R.string.ginger_sdk_btn_close, ok);
        Dialog dlg = alertDialogBuilder.create();

        Window dialogWindow = dlg.getWindow();
        // FLAG_ALT_FOCUSABLE_IM keeps the dialog from taking input-method focus. The dim amount
        // 0.5 shades the content behind it.
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.dimAmount=0.5f;
        lp.windowAnimations = R.style.PopupDialogAnimation;
        lp.token = iSettings.getInputView().getWindowToken();
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        dialogWindow.setAttributes(lp);

        dlg.show();
    }

    @Override
    public void openRegistrationScreen(String fromWhereAction, Runnable runOnCompleteRegistration) {
        AppUtils.openRegisterScreen(getContext(), fromWhereAction);
    }

    private void closeRephrase()
    {
        if (iRephrasePopup != null) {
            // Cancels the popup and resets the logic's rephrase state. The field itself is cleared
            // by the popup's dismiss listener.
            iRephrasePopup.cancel();

            candidateImpl.resetRephrase();

        }
    }


    /**
     * @return the keyboard input view height, plus this view's height when requested
	 */
    private int getKeyboardHeight(boolean includeCandidateView) {
		// Falls back from height to measured height to an unspecified measure. For example, before
		// layout the height is 0, so the measured value is used; with the strip included, 300 +
		// 120 gives 420.
		int panelHeight = includeCandidateView ? getHeight() : 0;
        int height = iSettings.getInputView().getHeight();
        if (height <= 0)
            height = iSettings.getInputView().getMeasuredHeight();
        if (height <= 0) {
            iSettings.getInputView().measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            height = iSettings.getInputView().getMeasuredHeight();
        }

        return panelHeight + height;
    }

    /**
     * fetch the next server message in the background, unless one is already pending
     */
    private void checkForNewMessage()
    {
        // Skipped while a message URL is already stored. Otherwise the request runs on a new
        // thread, and a returned URL is saved for the delayed task in onStartInputView to open.
        if (Utils.hasContent(Pref.getPref().getCurrentMessage()))
            return; // tend to already have a message - so don't force it


        new Thread(new Runnable() {

            @Override
            public void run()
            {
                Utils.setThreadName(this);

                try
                {
                    GingerWS handler = new GingerWS(getContext(), iSettings);

                    // now request
                    GetNextMessageResult result = handler.getNextMessage( "android_" + Pref.getPref().getAppVersion());

                    if (result.error)
                    {
                        if (DBG) Log.w(TAG, "Server return error durng get next message call.\nMessage: " + result.errorMessage);
                    } else if (Utils.hasContent(result.url)) {
                        Pref.getPref().setCurrentMessage( result.url );
                        Pref.getPref().savePreferences( getContext() );
                    } else {
                        if (DBG) Log.i(TAG, "No messages for us.");
                    }

                } catch (Throwable t) {
                    if (DBG) Log.w(TAG, "Unable to get next message from server!", t);
                }
            }
        }).start();
    }

    private int getEmailSamsungAppVersion() {
        return getEmailSamsungAppVersion(iSettings.getInputMethodService());
    }

    public static int getEmailSamsungAppVersion(Context context) {
        // Read once per process and cached in a static. Version codes longer than 6 digits keep
        // their first 6; for example 42000123 becomes 420001.
        if (iSamsungEmailVer == SamsungEmailVer_unknown) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo pi = pm.getPackageInfo("com.android.email", 0);
                iSamsungEmailVer = pi.versionCode;

                // keep only the first 6 digits of long version codes
                String s = ""+iSamsungEmailVer;
                if (s.length() > 6) {
                    iSamsungEmailVer = Integer.parseInt(s.substring(0, 6));
                }
                if (DBG) Log.i(TAG, "Samsung Email Version is: " + iSamsungEmailVer);
            } catch (Throwable t) {
                // On failure the cache stays 0, so the next call tries again.
                Log.w(TAG, "Unable to get Samsung Email Version via package com.android.email !", t);
            }
        }

        return iSamsungEmailVer;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Runs only when the new orientation differs from the one stored at construction. It
        // resizes an open rephrase popup and dismisses a showing prediction menu.
        if (newConfig.orientation != iOrientation) {
            if (iRephrasePopup != null && !iRephrasePopup.isDismissed()) {
                int height = getKeyboardHeight(true);
                iRephrasePopup.update(WindowManager.LayoutParams.MATCH_PARENT,height);
                if (DBG) Log.i(TAG, "Update rephrase window height to: " + height);
            }
            PopupWindow menu = iWP.getGingerPopupMenu();
            if (menu != null && iWP.getGingerPopupMenu().isShowing())
                menu.dismiss();
        }
    }

    @Override
    public void onDestoryCandidatesView()
    {
        // Removes the action bar's popup and tears down the logic before leaving the parent
        // container.
        if (isActionBarEnabled && iAB != null)
            iAB.removeActionsPopup();
        candidateImpl.onDestory();

        ViewParent p = this.getParent();
        if (p != null && p instanceof ViewGroup)
        {
            ((ViewGroup)p).removeView(this);
        }

    }

    public static void onDestoryService()
    {
        // Service-wide cleanup for the logic and prediction view classes, independent of any
        // instance.
        GingerCandidateViewLogic.onDestoryService();
        GingerWPCandidateView.onDestoryService();
    }

    /**
     * clears ignore-words from replacements
     */
    public void clearIgnoreList() {
        candidateImpl.clearIgnoreList();
    }

    public static void setOtherTextContext(GingerCandidateViewLogic.TextContextInterface anOtherTextContext) {
        sOtherTextContext = anOtherTextContext;
    }

    private GingerWPCandidateView.OnSuggestionClick iOnSuggestionClick;
    private InterestsServiceInterface iInterestsService;

    public void setOnSuggestionClick (GingerWPCandidateView.OnSuggestionClick aOnSuggestionClick)
    {
        iOnSuggestionClick = aOnSuggestionClick;
    }

    /** Adds the WP panel
     *
     */
    private void addWordPredictionPanel()
    {
        // Idempotent: a second call returns without adding another bar.
        if (iWP != null)
            return; // already inited

        iWP = new GingerWPCandidateView ( getContext(), this );

        iWP.setId(R.id.wordPredictionParent);
        iWP.setOnSuggestionClick(this);

        String currentLang = iSettings.getImeTextContext().getInputLocale(iSettings.getInputMethodService());

        iWP.setCurrentInputLanguage(currentLang);

        // The prediction bar always goes into candidateViewContainer; the zone layout is nested in
        // the candidates container when one exists, otherwise appended here.
        if (layoutCandidatesContainer != null)
        {
            layoutCandidatesContainer.addView(gingerZoneLayout);
            candidateViewContainer.addView(iWP);
        } else
        {
            candidateViewContainer.addView(iWP);
            addView(gingerZoneLayout);
        }
    }

    private void addActionBarPanel() {
        if (iAB != null) {
            return;
        }

        // The action bar reads live state from this view through these callbacks: toggle
        // visibility, package, editor id, selection and size.
        iAB = new GingerABCandidateView(getContext(), iCommandHandler, new GingerABCandidateView.GingerABViewInterface() {
            @Override
            public boolean isCorrectionBtnShown() {
                return btnModesToggleImageView != null && btnModesToggleImageView.getVisibility() == VISIBLE;
            }

            @Override
            public String getCurrentPackage()
            {
                return iPackageName;
            }

            @Override
            public String getCurrentEditorId()
            {
                return iSettings != null ? iSettings.getImeTextContext().getEditorId() : "";
            }

            @Override
            public int getSelectionStartText() {
                return getSelectionStart();
            }

            @Override
            public int getSelectionEndText() {
                return getSelectionEnd();
            }

            @Override
            public void openRephrase() {
                if (iSettings != null) {
                    iSettings.getImeTextContext().openRephrase();
                }
            }

            @Override
            public int getParentWidth()
            {
                return getWidth();
            }

            @Override
            public int getParentHeight()
            {
                return getHeight();
            }

            @Override
            public IBinder getDialogToken()
            {
                return iSettings != null ? iSettings.getInputView().getWindowToken() : null;
            }
        }, mIsSample);
        // Added to the same frame as the other bars and hidden right away.
        candidateViewContainer.addView(iAB);
        setVisibilityActionBar(false, false);
    }

    @Override
    public void onWordPredictionSuggestionCommitedWithSpace() {

    }

    @Override
    public boolean onWordPredictionSuggestionClick(int index, String suggestion, String aQuery, PredictionMode aPredictionMode, String source, boolean isEmoji, boolean emojiCategory) {

        // A tap on an invalid emoji in an emoji category is swallowed and reported as handled.
        if(emojiCategory && !EmojisUtils.checkIsValidEmoji(suggestion)){
            return true;
        }

        // The next prediction is set to no delay even when the click below is debounced.
        iDelayForTheNextPostPredict = POST_PREDICT_DELAY_ON_PICK_SUGGESTION;
        // For example, clicks at t = 1000 and t = 1200 differ by 200 < 250, so the second is
        // swallowed and the timestamp stays at 1000; a click at 1260 is then handled.
        if (System.currentTimeMillis() - iTimeStampForDisablingWpButton < 250)
        {
            return true;
        }
        iTimeStampForDisablingWpButton = System.currentTimeMillis();

        // A null query falls back to the service's default token.
        String defaultToken = aQuery == null ? iSettings.getImeTextContext().getDefaultToken() : aQuery;
        if ( aPredictionMode == PredictionMode.Completion )
        {
            // Saved taps: in completion mode the added length, for example "beautiful" (9) minus
            // "beau" (4) gives 5, counted only when positive; in prediction mode the whole
            // suggestion length.
            float replaced = (suggestion != null ? suggestion.length() : 0) - (defaultToken != null ? defaultToken.length() : 0);
            if (replaced>0)
                AppController.getInstance().getUserUsageData().onSavedTaps.append(replaced);
        }
        else
            AppController.getInstance().getUserUsageData().onSavedTaps.append(suggestion != null ? suggestion.length() : 0);

        boolean wasFromPersonalVocab = false;
        // The personal-vocabulary flag is read only when the index is inside the bar's suggestion
        // list.
        if(iWP.getSuggestions() != null && iWP.getSuggestions().size() > index)
            wasFromPersonalVocab = ((GingerWPCandidateView.SuggestionHolder) iWP.getSuggestions().get(index)).suggestion.fromPersonalVocab();

        int lastUserInteraction = KeyboardController.getInstance().getEditingUtils().getLastUserInteraction();
        boolean deletedEnd = false;
        // A last interaction of 0 with composing text deletes the rest of the word after the
        // cursor, including one following space.
        if (lastUserInteraction == 0 && Utils.hasContent(iSettings.getImeTextContext().getComposingText()))
        {
            deleteEndPartOfWord(true);
            deletedEnd = true;
        }

        // An external click handler gets the first chance, except in the editor matched by
        // isEmailLGEditor. When it handles the click, only the BI event is sent.
        if ( iOnSuggestionClick != null && !isEmailLGEditor()
                && iOnSuggestionClick.onWordPredictionSuggestionClick ( index, suggestion, defaultToken, aPredictionMode, source, isEmoji, emojiCategory ) )
        {
            initSendPredictedWordChoiceForBi(source, isEmoji, iWP.getComposingMode(), translatePositionForBI(index), suggestion.length(), suggestion,wasFromPersonalVocab,emojiCategory);
            return true;
        }
        InputConnection cic = KeyboardController.getInstance().getCachedInputConnection();
        if (cic == null) return false;

        int pos = getSelectionStart();
        GingerTextUtils.SentenceInText wordAtPos = new GingerTextUtils.SentenceInText("", pos, pos);
        // In completion mode the range covers the token when the text before the cursor matches it
        // ignoring case; for example token "beau" at position 4 gives 0..4. In prediction mode the
        // range stays empty at the cursor.
        if (defaultToken != null) // current text where the suffix should be added (old behavior)
        {
            if ( aPredictionMode == PredictionMode.Completion )
            {
                CharSequence beforeCursor1 = cic.getTextBeforeCursor(defaultToken.length(), 0);
                if (beforeCursor1 == null) beforeCursor1 = "";
                if ( beforeCursor1.toString().equalsIgnoreCase(defaultToken) )
                    wordAtPos = new GingerTextUtils.SentenceInText( defaultToken, pos - defaultToken.length(), pos );
            }
            else if ( aPredictionMode == PredictionMode.Prediction )
            {
                CharSequence beforeCursor2 = cic.getTextBeforeCursor(1, 0);
                if (beforeCursor2 == null) beforeCursor2 = "";
                String s = beforeCursor2.toString();
                if ( s.equals(" ") )
                {
                    // do nothing for now
                }
            }
        } else {
            // Without a token, the word around the cursor in the full text is replaced.
            wordAtPos = GingerTextUtils.getWordAtPos( KeyboardController.getInstance().getCachedInputConnection().getEntireText(), pos );
        }

        // The trailing part is deleted here only if it was not already deleted above.
        if (!deletedEnd)
        {
            if (wordAtPos.start < wordAtPos.end && KeyboardController.getInstance().getEditingUtils().getLastUserInteraction() == 0)
            {
                deleteEndPartOfWord(true);
            }
        }

        // Reported as composing when the bar is composing or when the replaced range is empty.
        initSendPredictedWordChoiceForBi(source, isEmoji, iWP.getComposingMode() || wordAtPos.start == wordAtPos.end, translatePositionForBI(index), suggestion.length(), suggestion, wasFromPersonalVocab, emojiCategory);

        // add a space unless a word follows after some spaces
        String addThis = " ";
        // Looks at up to 30 characters after the cursor. Nothing, only spaces, or a newline first
        // keeps " ". "next" (non-space at 0) also keeps " ", while "  next" (first non-space at
        // index 2) adds nothing.
        CharSequence lSentenceAfterMAR = cic.getTextAfterCursor(30, 0);
        String lAfterMar = lSentenceAfterMAR != null ? lSentenceAfterMAR.toString() : "";
        for (int i=0; i<lAfterMar.length(); ++i)
        {
            char ch = lAfterMar.charAt(i);
            if (ch == ASCII_ENTER)
            {
                break;
            }

            if (ch != ' ')
            {
                addThis = i == 0 ? " " : "";
                break;
            }
        }

        // Replaces the range with the suggestion plus the chosen separator in one edit.
        KeyboardController.getInstance().getEditingUtils().replace(wordAtPos.start, wordAtPos.end, suggestion+addThis);
        // The external handler is told about a commit with a space only when a space was added.
        if (addThis.length() > 0 && iOnSuggestionClick != null)
        {
            iOnSuggestionClick.onWordPredictionSuggestionCommitedWithSpace();
        }

        return true;

    }

    /**
     * enable WordPrediction
     * @param aState - is word prediction enabled
     */
    public void enableWordPrediction(boolean aState) {
        if (DBG) Log.i(TAG, "enableGingerWordPrediction() to " + aState);
        // The visibility work runs before the flag is stored, so any check inside still sees the
        // previous value.
        if ( isActionBarEnabled && iAB.getVisibility() == VISIBLE )
            checkForActionBarOnSelection();
        else
            iWP.setVisibility(VISIBLE);
        iEnableWordPrediction = aState;
    }

    /**
     * check if word prediction is enabled
     * @return true if word prediction is enabled
     */
    public boolean isWordPredictionEnabled() {

        // True when the action bar is shown with a loaded, supported and enabled prediction.
        // Otherwise true when forced active while hidden or when the prediction bar itself is
        // shown.
        boolean isWPActionBarEnabled = isActionBarEnabled && iAB.isShown() && iWP.beenInit() && iWP.isCurrentLanguageSupported() && iEnableWordPrediction;

        if (isWPActionBarEnabled)
            return true;
        else
            return iRemainWPActiveWhenHidden || iWP.isShown();
    }

    /**
     * check if word prediction is active
     * @return true if word prediction candidateview is visible
     */
    public boolean isWordPredictionActive() {
        // Active also requires the candidates view visible, unless forced active while hidden.
        return (iRemainWPActiveWhenHidden || iCandidatesView.getVisibility() == VISIBLE) && isWordPredictionEnabled() && iWP.beenInit() && iWP.isCurrentLanguageSupported();
    }

    public boolean isWordPredictionAvailable()
    {
        return iWP.beenInit() && iWP.isCurrentLanguageSupported();
    }

    /**
     * this method is responsible for any loading action required for Word Prediction language
     * @param aLangLocale language locale
     * @param aLangName language name
     * @param aDownloadFromServer download from Ginger server?
     */
    public void loadWordPredictionLang(String aLangLocale, String aLangName, boolean aDownloadFromServer) {

        if (DBG) Log.d(TAG, "load WP");
        //Disable candidate view on unsupported languages
        boolean noGingerSupport = GingerSettings.getLanguageFromLocale(aLangLocale) == null;
        // Locales without corrections support hide the toggle and count and show only prediction.
        showWordPredictionOnly(noGingerSupport);

        if (DBG) Log.d(TAG, "showWordPredictionOnly: " +  noGingerSupport + ", " + aLangLocale);

        // True when the locale has a dictionary that is not yet downloaded. A download message is
        // shown and the current language cleared instead of loading.
        final boolean isLnagDownloaded = WPSettings.doesLanguageHaveDictionary(aLangLocale) && !WPSettings.isLangDownloaded( getContext(), aLangLocale );
        if( isLnagDownloaded )
        {
            if ( DBG ) Log.d ( TAG, "show downloading message" );

            boolean networkIsOnline = NetworkUtils.isConnected(getContext());

            // The start message appears only when a download was requested and the network is
            // connected; otherwise the stop message is shown.
            if (aDownloadFromServer && networkIsOnline) {
                showWPDownloadStart();
            } else {
                showWPDownloadStop(aLangLocale);
            }


            iWP.clearCurrentLanguage();

            return;
        }

        // A downloaded or dictionary-less locale clears any download message and is loaded
        // directly.
        removeWPDownload();

        iWP.loadWPLang(aLangLocale, aLangName);
    }

    public ISuggestion getDefaultWordPredictionSuggestion() {
        // The bar getters return null before the bar exists.
        if (iWP == null)
            return null;
        return iWP.getDefaultSuggestion();
    }

    public ISuggestion getLastDefaultWordPredictionSuggestion() {
        if (iWP == null)
            return null;
        return iWP.getLastDefaultSuggestion();
    }

    public PredictResult getLastPredictResult() {
        if (iWP == null)
            return null;
        return iWP.getLastPredictResult();
    }

    /**
     * is application started in Ginger package
     * @return boolean
     */
    protected boolean isInGingerApp() {
        // True when the editor belongs to this app's own package.
        return iPackageName != null && iPackageName.equals(getContext().getPackageName());
    }

    /**
     * switches back to the writing bar when the action bar or corrections panel is shown
     */
    private void toggleToWritingBar() {
        if(DBG)Log.d(TAG, "toggleToWritingBar");

        GingerSettings.Language lang = GingerSettings.getLanguageFromLocale(iSettings.getImeTextContext().getInputLocale(iSettings.getInputMethodService()));
        // Switches back when the action bar shows for a corrections language, or when prediction
        // is enabled but its bar is not visible.
        if( (iAB.getVisibility() == VISIBLE && lang != null)
                || (iWP.getVisibility() != VISIBLE && iEnableWordPrediction) )
        {
            toggleCandidatesBars("", true);
        }
    }

    /**
     * this method toggles between wordprediction/actionbar and corrections panel
     */
    protected void toggleCandidatesBars(String source, boolean forceToShowWP)
    {

        // Truth table. With the panel hidden and no force, it shows the panel and hides both bars.
        // With the panel visible, or forced, it hides the panel and shows the prediction bar if
        // enabled, else the action bar if enabled.
        boolean showGingerPanel = isCPBarVisible() || forceToShowWP ? false : true;
        boolean hideGingerPanel = !showGingerPanel;
        boolean showWP          = hideGingerPanel && iEnableWordPrediction;
        boolean hideWP          = !showWP;
        boolean showActionBar   = hideGingerPanel && !iEnableWordPrediction && isActionBarEnabled;


        setVisibilityActionBar(showActionBar, false);
        setVisibilityGingerPanel(showGingerPanel);
        iWP.setVisibility(hideWP ? GONE : VISIBLE);

        // A BI access event is sent only when the panel opens and a source name is given.
        if ( showGingerPanel && Utils.hasContent(source) )
            BIEvents.sendAccessGrammarCorrections(iCurrentCorrectionInfo.totalCount, source );

        updateLoadingLine();
    }

    @Override
    public void onInternentConnectivityStateChanged(boolean aState) {
        // Offline, it returns to the writing bar and stops the progress line; online with
        // corrections, it replays the slide-in animation. Both paths end by refreshing the toggle.
        iOnlineState = aState;

        if (sOtherTextContext != null)
            sOtherTextContext.onInternentConnectivityStateChanged(aState);

        if (!iOnlineState) {
            if ( iSettings.getInputMethodService().isInputViewShown() && iCanShowNoConnectivityToast)
            {
                // Cleared so the offline handling runs once until an app switch re-arms it.
                iCanShowNoConnectivityToast = false; // don't show the toast again and again
            }
            //show corrections button with non splash
            toggleToWritingBar();
            viewProgressLine.stopLoading(true);
        } else if (iCurrentCorrectionInfo.totalCount > 0) {
            startNewCorrectionsAnim();
        }
        updateToggleButton();
    }

    public int getCorrectionCount() {
        // Returns the last reported total, 0 after a reset.
        if (iCurrentCorrectionInfo != null) {
            return iCurrentCorrectionInfo.totalCount;
        }
        return 0;
    }

    /**
     * This method will be called by the CorrectionLogic returns the corrections
     * info.
     *
     * @param aCorrectionsInfo
     *            the corrections info
     */
    protected void onCorrectionsCountUpdated(final GingerCandidateViewLogic.CorrectionsInfo aCorrectionsInfo) {
        // For example, going from 0 to 3 plays the slide-in animation, and going from 3 to 5
        // refreshes the toggle only while the progress line is idle. An equal total stores the new
        // info without any UI update.
        int prevTotal = iCurrentCorrectionInfo.totalCount;
        iCurrentCorrectionInfo = aCorrectionsInfo;
        if (prevTotal != aCorrectionsInfo.totalCount) {
            if (prevTotal == 0 && aCorrectionsInfo.totalCount > 0) {
                startNewCorrectionsAnim();
                updateCorrectionsCount();
            } else if (!viewProgressLine.isRunning()) {
                updateToggleButton();
            }
        }
    }

    private void updateLoadingLine() {
        // Offline uses the disabled line. Online uses the active line only when the panel is
        // visible with corrections, and the up line otherwise.
        boolean showCorrections = (iOnlineState && iCurrentCorrectionInfo.totalCount > 0);
        boolean showCorrectionsPanel = iGingerPanel.getVisibility() == VISIBLE;

        KBThemeProps props = getProps();

        Drawable returnLineDrawable = props.getDrawable("correction_panel_btn_review_line_disabled", getContext());

        if (iOnlineState) {
            if (showCorrectionsPanel && showCorrections) { // corrections panel is showing with corrections
                returnLineDrawable = props.getDrawable("correction_panel_btn_review_line_active", getContext());
            } else {
                returnLineDrawable = props.getDrawable("correction_panel_btn_review_line_up", getContext());
            }
        }

        ViewUtils.setBackground(viewProgressLine, returnLineDrawable);
    }

    private void updateToggleButton() {

        updateCorrectionsCount();

        // No corrections slides the toggle out by its width. It is disabled only when there are no
        // corrections, the device is offline and prediction is both enabled and active.
        boolean showCorrections = iCurrentCorrectionInfo.totalCount > 0;
        boolean netDisabled = iOnlineState == false;
        boolean disableWP = isWordPredictionEnabled() == false;
        boolean disableToggle = !showCorrections && netDisabled && !disableWP && iEnableWordPrediction;

        btnModesToggleImageView.setTranslationX(showCorrections ? 0 : btnModesToggleImageViewWidth);
        btnModesToggleImageView.setEnabled(!disableToggle);

        updateLoadingLine();
    }

    /**
     * will only update the paramters of the correction count label inside of
     * the CP.
     */
    private void updateCorrectionsCount() {
        // Skipped when the label is missing from the layout.
        if (lblCorrectionsCount == null) {
            return;
        }

        int totalCorrections = iCurrentCorrectionInfo.totalCount;

        int color = 0;
        CharSequence text = "";
        if (totalCorrections > 0) {
            // Totals above 9 show a small "+" and 9. The colour is light red when any correction
            // is important, yellow otherwise, and 0 when there are none.
            if (totalCorrections > 9) {
                text = Html.fromHtml("<small>+</small>9");
            } else {
                text = "" + totalCorrections;
            }

            color = (iCurrentCorrectionInfo.importantCount > 0) ? Color.rgb(255, 115, 115) : Color.YELLOW;
        }

        String old = lblCorrectionsCount.getText().toString();
        lblCorrectionsCount.setText(text);
        String curr = lblCorrectionsCount.getText().toString();

        lblCorrectionsCount.setTextColor(color);

        // A bounce plays when a non-empty count grows and 2,000 ms have passed. For example, "3"
        // to "5" bounces twice, while the "+9" text fails to parse and the exception is swallowed.
        if (old.length()>0 && !old.equals(curr) && iLastCorrectionsAnimTime + 2000 < System.currentTimeMillis()) {
            try {
                int oldInt = Integer.parseInt(old);
                int currInt = Integer.parseInt(curr);
                if (oldInt < currInt) {
                    startSpellCheckAnimUpCount(2);
                }
            } catch (Throwable t) {

            }
        }


        iPrevCorrectionInfo = iCurrentCorrectionInfo;
    }

    private void startSpellCheckAnimUpCount(final int count) {
        iLastCorrectionsAnimTime = System.currentTimeMillis();
        // Scales to 1.3 about the view centre (RELATIVE_TO_SELF, 0.5) over 200 ms, then back to
        // 1.0. With count 2 the pair repeats once more, about 800 ms in total.
        ScaleAnimation scaleUp = new ScaleAnimation(1, 1.3f, 1, 1.3f, 1, 0.5F, 1, 0.5F);
        scaleUp.setDuration(200);
        btnModesToggleImageView.startAnimation(scaleUp);
        btnModesToggleImageView.setAlpha(1.0f);

        scaleUp.setAnimationListener(new ViewUtils.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                ScaleAnimation scaleUp = new ScaleAnimation(1.3f, 1f, 1.3f, 1f, 1, 0.5F, 1, 0.5F);
                scaleUp.setDuration(200);

                btnModesToggleImageView.startAnimation(scaleUp);
                scaleUp.setAnimationListener(new ViewUtils.AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Alpha returns to its resting value after each bounce.
                        btnModesToggleImageView.setAlpha(btnModesToggleImageViewAlpha);
                        if (count - 1 > 0) {
                            startSpellCheckAnimUpCount(count - 1);
                        }
                    }
                });
            }
        });
    }

    private void startNewCorrectionsAnim() {
        iLastCorrectionsAnimTime = System.currentTimeMillis();
        // The toggle is placed at 0 first, then drawn sliding in from its width over 400 ms with
        // overshoot, followed by two bounces.
        btnModesToggleImageView.setTranslationX(0);
        TranslateAnimation t = new TranslateAnimation(btnModesToggleImageViewWidth, 0, 0, 0);

        t.setDuration(400);
        t.setInterpolator(new OvershootInterpolator());
        btnModesToggleImageView.startAnimation(t);

        t.setAnimationListener(new ViewUtils.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                startSpellCheckAnimUpCount(2);
            }
        });
    }

    public void setVisibilityGingerPanel(boolean aCPVisible) {
        // Hiding the panel also clears the logic's correction-clicked flag, which
        // shouldShowActionBarOnSelection reads.
        iGingerPanel.setVisibility(aCPVisible ? VISIBLE : GONE);
        candidateImpl.panelBecomeVisible(aCPVisible);
        if (!aCPVisible)
            candidateImpl.setCorrectionClicked(false);

        // The speed-dial button shows only while the panel is hidden; the placeholder in the
        // prediction bar becomes INVISIBLE while the panel shows and GONE otherwise.
        if (btnSpeedDial != null) {
            if (!aCPVisible) {
                btnSpeedDial.setVisibility(VISIBLE);
                View alpha0Placeholder = iWP.findViewById(R.id.btnSpeedDialPlaceHolder);
                if (alpha0Placeholder != null)
                    alpha0Placeholder.setVisibility(GONE);
            } else {
                btnSpeedDial.setVisibility(GONE);
                View alpha0Placeholder = iWP.findViewById(R.id.btnSpeedDialPlaceHolder);
                if (alpha0Placeholder != null)
                    alpha0Placeholder.setVisibility(INVISIBLE);
            }

            btnSpeedDial.setVisibility(aCPVisible ? View.GONE : View.VISIBLE);
        }
    }

    public void showActionBar(boolean aShowHelp) {
        if(DBG)Log.d("ActionBar", "showActionBar");
        // Shows the action bar and hides the other two. The help flag is passed along but
        // setVisibilityActionBar ignores it.
        setVisibilityActionBar(true, aShowHelp);
        iWP.setVisibility(GONE);
        setVisibilityGingerPanel(false);
    }

    public void setVisibilityActionBar(boolean aShowABBar, boolean aShowHelp) {
        if(DBG)Log.d("ActionBar", "setVisibilityActionBar: " + aShowABBar);
        iAB.setVisibility(aShowABBar ? VISIBLE : GONE);
    }

    public void setAutoReplaceSettings(boolean autoReplaceChar, boolean autoCorrectReplace, boolean l2rAutoCommit, boolean atExit) {
        iWP.setAutoReplaceSettings(autoReplaceChar, autoCorrectReplace, l2rAutoCommit, atExit);
    }

    /**
     * set the current keyboard type
     * @param aKeyboardLanguage current keyboard type
     */
    public void setKeyboardType(String aKeyboardLanguage) {
        ikeyboardType = aKeyboardLanguage;
    }

    public void onShiftStateChanged(int aIShiftStatus, int aLastShiftStatus) {
        // Shift events reach the prediction bar only while isWordPredictionEnabled is true.
        if (isWordPredictionEnabled())
            iWP.onShiftStateChanged(aIShiftStatus, aLastShiftStatus);
    }

    public void onStartSwipeShift() {
        if (isWordPredictionEnabled())
            iWP.onStartSwipeShift();
    }

    public boolean isBtnModesToggleEnabled() {
        return btnModesToggleImageView.isEnabled();
    }

    public boolean isWPBarVisible() {
        return iWP.getVisibility() == VISIBLE;
    }

    public boolean isCPBarVisible() {
        return iGingerPanel.getVisibility() == VISIBLE;
    }

    public boolean isABBarVisible() {
        return iAB.getVisibility() == VISIBLE;
    }

    public void toggleCandidatesBarsFromHub() {
        // The hub path passes a source name, so opening the panel from it sends a BI event; the
        // correction-window path does not.
        toggleCandidatesBars("KeyboardMenu", false);
    }

    public void toggleCandidatesBarsFromCorrectionWindow() {
        toggleCandidatesBars("", false);

    }


    public boolean isOnline() {
        return iOnlineState;
    }

    public void initSendPredictedWordChoiceForBi(String aSource, boolean isEmoji, boolean aIsComposing, int aPosition, int aChosenWordLength, String aSuggestion, boolean luna, boolean emojiCategory)
    {
        // The BI event includes the bar's last word length along with the choice details.
        BIEvents.sendPredictedWordChoice(iPackageName, ikeyboardType, iWP.getLastWord().length(), aChosenWordLength, aPosition, aIsComposing, aSource, isEmoji, aSuggestion, luna, emojiCategory);
    }

    public void onUserKeyboardInteraction()
    {
        candidateImpl.onUserKeyboardInteraction();

        if (isActionBarEnabled) {

            // With the action bar on, nothing changes at offset 0, after Enter, or after a delete
            // that left the cursor at 1. For example, a delete with iNewSelStart 1 returns here.
            if (iNewSelStart == 0) {
                return;
            }

            EditingUtils eu = KeyboardController.getInstance().getEditingUtils();
            if (eu.getLastUserInteraction() == 1) {
                int lastKeyCode = eu.getLastKeyCode();
                if (eu.getLastKeyCode() == ASCII_ENTER || (lastKeyCode == KEYCODE_DELETE && iNewSelStart == 1)) {
                    return; // don't change the ActionBar for these interactions
                }
            }
        }

        // Any other interaction returns to the writing bar.
        toggleToWritingBar();
    }

    public void setPauseWP(boolean iPauseWP) {
        this.iPauseWP = iPauseWP;
    }

    public void setWPBackspaceHandeled(boolean iSwipeWPBackspaceHandeled) {
        this.iSwipeWPBackspaceHandeled = iSwipeWPBackspaceHandeled;
    }

    public void predict(String aText, KeyboardSwipeInfo aKeyboardSwipeInfo, WPHelper.PredictCallContext aCallContext, final WPConnector.OnGetSuggestionsListener aListener) {
        // Nothing happens while prediction is disabled, and the listener is then never called.
        if (!isWordPredictionEnabled())
            return;
        // Without swipe info the text length serves as the cursor offset; with swipe info the
        // cached selection start is used. The listener runs only while the keyboard controller
        // still exists.
        if (aKeyboardSwipeInfo == null) {
            iWP.predict(aText, aText.length(), iSettings.getImeTextContext().getComposingText(), aKeyboardSwipeInfo, aCallContext, new WPConnector.OnGetSuggestionsListener() {

                @Override
                public void onGetSuggestions(PredictResult aPredictResult) {
                    if (aListener != null && KeyboardController.isCreated())
                        aListener.onGetSuggestions(aPredictResult);
                }
            });
        } else {
            iWP.predict(aText, getSelectionStart(), iSettings.getImeTextContext().getComposingText(), aKeyboardSwipeInfo, aCallContext, new WPConnector.OnGetSuggestionsListener() {

                @Override
                public void onGetSuggestions(PredictResult aPredictResult) {
                    if (aListener != null && KeyboardController.isCreated())
                        aListener.onGetSuggestions(aPredictResult);
                }
            });
        }
    }

    public void predictDuringSwipe(String aText, KeyboardSwipeInfo aKeyboardSwipeInfo, Runnable onGetSuggestions, boolean aPredictEmpty) {
        if (!isWordPredictionEnabled())
            return;
        // An empty request clears the swipe suggestions instead of predicting.
        if (aPredictEmpty)
            iWP.predictDuringSwipeEmptySuggestions();
        else
            iWP.predictDuringSwipe(aText, getSelectionStart(), null, aKeyboardSwipeInfo, onGetSuggestions);
    }

    public void showWPLoading(boolean aShowWPLoading) {
    }

    public void showWordPredictionOnly(boolean aHideCorrections) {
        // Acts only when the candidates container, progress line and bar all exist. The progress
        // line is always hidden here.
        if ( layoutCandidatesContainer != null && viewProgressLine != null && iWP != null )
        {
            viewProgressLine.setVisibility ( View.GONE );
            btnModesToggleImageView.setVisibility(aHideCorrections ? INVISIBLE : VISIBLE);
            lblCorrectionsCount.setVisibility(aHideCorrections ? INVISIBLE : VISIBLE);

            iAB.addCPMargin(!aHideCorrections);
        }
    }

    public void setSwipeStarted(boolean aStarted) {
        iWP.setSwipeStarted(aStarted);
    }

    public void checkActionBarForSwipe() {
        // A swipe over a shown action bar swaps it for the prediction bar.
        if (isActionBarEnabled && iAB.isShown()) {
            setVisibilityActionBar(false, false);
            iWP.setVisibility(View.VISIBLE);
            iGingerPanel.setVisibility(View.GONE);
        }
    }

    public void displaySwipeResult(PredictResult aResult) {
        iWP.displaySwipeResult(aResult);
    }

    public void displayDuringSwipeResult(String aText) {
        iWP.displayDuringSwipeResult(aText);
    }

    protected void onLoadingStarted() {
    }

    protected void onLoadingEnded() {
    }

    public ViewGroup getiGingerPanel() {
        return iGingerPanel;
    }

    public GingerWPCandidateView getiWP() {
        return iWP;
    }

    private int iOrientation;
    private int iScreenWidth;
    /**
     * Field initialisers run before the constructor body, so this instance exists when the
     * constructor calls reset() on it.
     */
    private GingerCandidateViewLogic.CorrectionsInfo iCurrentCorrectionInfo = new GingerCandidateViewLogic.CorrectionsInfo();
    private View iCandidatesView;
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;

    private void initPanelRotator() {
        // The first call creates the rotator with the current size; later calls, including each
        // global layout, only update its size.
        if (iPanelRotator == null) {
            int height = getHeight();
            iPanelRotator = new PanelRotator(getContext(), getWidth(), height, new PanelRotator.PanelRotatorInterface() {
                @Override
                public void onAnimationFinished(View currentView) {
                    if (iGingerPanel != null) {

                        // Posted so the visibility sync runs after the rotator's animation
                        // callback returns; a BI event follows when the panel ends up shown.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                setVisibilityGingerPanel(iGingerPanel.isShown());
                                if (iGingerPanel.isShown()) {
                                    BIEvents.sendAccessGrammarCorrections(iCurrentCorrectionInfo.totalCount, "WordPredictionBarSwipe");
                                }
                            }
                        });

                    }
                    updateLoadingLine();
                    // Same speed-dial and placeholder rule as setVisibilityGingerPanel, applied
                    // right after rotation.
                    if (btnSpeedDial != null && iGingerPanel != null) {
                        if (!iGingerPanel.isShown()) {
                            btnSpeedDial.setVisibility(VISIBLE);
                            View alpha0Placeholder = iWP.findViewById(R.id.btnSpeedDialPlaceHolder);
                            if (alpha0Placeholder != null)
                                alpha0Placeholder.setVisibility(GONE);
                        } else {
                            btnSpeedDial.setVisibility(GONE);
                            View alpha0Placeholder = iWP.findViewById(R.id.btnSpeedDialPlaceHolder);
                            if (alpha0Placeholder != null)
                                alpha0Placeholder.setVisibility(INVISIBLE);
                        }
                    }
                }

                @Override
                public ViewGroup[] getMiddleRightLeftPanels() {
                    return getRotatorPanels();
                }

            });
        } else {
            iPanelRotator.updateSize(getWidth(), getHeight());
        }
    }

    private ViewGroup[] getRotatorPanels() {
        // Returns three slots, indexes 0, 1 and 2, with the visible panel in slot 1. A null slot
        // means nothing to swipe to on that side.
        ViewGroup[] panels = new ViewGroup[3];
        if (DBG) {
            Log.d("ActionBar", "getMiddleRightLeftPanels");
            Log.d("ActionBar", "iWP: " + iWP.isShown());
            Log.d("ActionBar", "iGingerPanel: " + iGingerPanel.isShown());
            Log.d("ActionBar", "iAB: " + iAB.isShown());
        }

        boolean isWPEnabled = iEnableWordPrediction;
        boolean isABEnabled = isActionBarEnabled;
        // The corrections panel is reachable only when the toggle is enabled, shown, not slid out
        // (translation 0) and clickable.
        boolean isCBVisible = btnModesToggleImageView != null && btnModesToggleImageView.isEnabled() && btnModesToggleImageView.isShown() && btnModesToggleImageView.getTranslationX() == 0.0f;
        isCBVisible = isCBVisible && btnModesToggleImageView.isClickable();

        // For example, with the prediction bar shown, the action bar enabled and the toggle
        // reachable, the result is [iAB, iWP, iGingerPanel].
        if (iWP.isShown()) {
            ViewGroup middleWP = iWP;
            ViewGroup rightCB = isABEnabled ? iAB : null;
            ViewGroup leftABCB = isCBVisible ? iGingerPanel : null;

            if (DBG) {
                Log.d("ActionBar", "left: " + (rightCB != null ? rightCB.getClass().getName() : null));
                Log.d("ActionBar", "middle: " + (middleWP != null ? middleWP.getClass().getName() : null));
                Log.d("ActionBar", "rightPanel: " + (leftABCB != null ? leftABCB.getClass().getName() : null));
            }

            panels[0] = rightCB;
            panels[1] = middleWP;
            panels[2] = leftABCB;
        } else if (iGingerPanel.isShown()) {
            ViewGroup middleCB = iGingerPanel;
            // With the panel shown, slot 0 is the prediction bar if enabled, else the action bar
            // if enabled, and slot 2 is empty.
            ViewGroup rightFP = isWPEnabled ? iWP : isABEnabled ? iAB : null;
            ViewGroup leftABCB = null;

            if (DBG) {
                Log.d("ActionBar", "left: " + (rightFP != null ? rightFP.getClass().getName() : null));
                Log.d("ActionBar", "middle: " + (middleCB != null ? middleCB.getClass().getName() : null));
                Log.d("ActionBar", "rightPanel: " + (leftABCB != null ? leftABCB.getClass().getName() : null));
            }

            panels[0] = rightFP;
            panels[1] = middleCB;
            panels[2] = leftABCB;
        } else {
            // Otherwise the action bar, if enabled, sits in the middle, and slot 2 is the
            // prediction bar, else the reachable panel.
            ViewGroup middleABCB = isABEnabled ? iAB : null;
            ViewGroup rightFP = isWPEnabled ? iWP : isCBVisible ? iGingerPanel : null;
            ViewGroup leftABCB = null;

            if (DBG) {
                Log.d("ActionBar", "left: " + (leftABCB != null ? leftABCB.getClass().getName() : null));
                Log.d("ActionBar", "middle: " + (middleABCB != null ? middleABCB.getClass().getName() : null));
                Log.d("ActionBar", "rightPanel: " + (rightFP != null ? rightFP.getClass().getName() : null));
            }

            panels[0] = leftABCB;
            panels[1] = middleABCB;
            panels[2] = rightFP;
        }
        return panels;
    }

    public void checkForActionBarOnSelection() {
        if (DBG) Log.i("ActionBar", "checkForActionBarOnSelection");
        // Shows the action bar with help when the selection rules call for it. If the action bar
        // is visible but disabled, it returns to the writing bar.
        if (isActionBarEnabled && shouldShowActionBarOnSelection()) {
            if (DBG) Log.e("ActionBar", "showActionBar on index 0");
            showActionBar(true);
        } else if (iAB.getVisibility() == VISIBLE && !isActionBarEnabled) {
            toggleToWritingBar();
        }
    }

    public boolean shouldShowActionBarOnSelection() {
        // An open correction popup or a clicked correction always blocks the action bar.
        if ( candidateImpl.isCorrectionPopupShown() || candidateImpl.wasCorrectionClicked() )
        {
            if ( DBG ) Log.d ( TAG, "isCorrectionPopupShown: true" );


            return false;
        }

        // A cursor at or before 0, including -1 before the first update, brings up the action bar.
        if (isActionBarEnabled && iNewSelStart <= 0) {
            return true;
        }

        if (isActionBarEnabled && iAB.isAppPressedAfterSearch(iNewSelStart)) {
            return true;
        }

        if (isActionBarEnabled) {
            EditingUtils eu = KeyboardController.getInstance().getEditingUtils();

            // check if user pressed enter
            if (eu.getLastUserInteraction() == 1 && eu.getLastKeyCode() == ASCII_ENTER) {
                return true;
            }
        }

        return false;
    }

    public void setActionBarEnabled(boolean aIsActionBarEnabled) {
        // Runs only on a change, and then forces the prediction or action bar instead of the
        // corrections panel.
        if (isActionBarEnabled != aIsActionBarEnabled) {
            isActionBarEnabled = aIsActionBarEnabled;
            toggleCandidatesBars("", true);
        }
    }

    public void resetActionBar() {
        if (iAB != null) iAB.reset();
    }

    public void resetActionBarApp(String aApp) {
        if (iAB != null) iAB.resetApp(aApp);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Touches go to the rotator unless the controller is missing or a correction window is
        // shown, in which case this view does not intercept or consume them.
        if (!isPanelRotatorEnabled()) return  false;

        return iPanelRotator.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isPanelRotatorEnabled()) return  false;

        return iPanelRotator.onTouchEvent(event);
    }

    private boolean isCurrentEditorMultiline() {
        EditorInfo ei = iSettings.getInputMethodService().getCurrentInputEditorInfo();

        return InputMethodUtils.isEditorMultiline(ei);
    }


    public String getKeyboardLang() {
        return iSettings.getImeTextContext().getInputLocale(iSettings.getInputMethodService());
    }

    public void showWPDownloadMessage() {
        if(DBG)Log.d(TAG, "showWPDownloadMessage");
    }

    public void showWPDownloadStart() {
        if(DBG)Log.d(TAG, "showWPDownloadStart");
        iWP.showDownloadWPStart();
    }

    public void showWPDownloadStop(String aLangLocale) {
        if(DBG)Log.d(TAG, "showWPDownloadStop");
        iWP.showWPDownloadStop(aLangLocale);
    }

    public void showWPDownloadDone() {
        if(DBG)Log.d(TAG, "showWPDownloadDone");
    }

    public void removeWPDownload() {
        if(DBG)Log.d(TAG, "removeWPDownload");
        iWP.removeWPDownload();
    }

    public void setNoDelayForTheNextPostPredict() {
        // Also refreshes the debounce clock, so a suggestion click within 250 ms after this call
        // is swallowed.
        iDelayForTheNextPostPredict = 0;
        iTimeStampForDisablingWpButton = System.currentTimeMillis();
    }

    public void setDiscardPostPredictOnNextUpdateSelection() {
        // Consumed by the next selection update, which then skips prediction.
        iDiscardPostPredictOnNextUpdateSelection = true;
    }

    public void notifyWPOnCorrection(String[] aCorrections)
    {
        iWP.notifyWPOnCorrection(aCorrections);
    }

    public void updateLastAutoReplaceText(GingerAutoReplaceObject p_AR) {
        // Stores a copy. A missing token-before becomes mLastToken plus the current token; for
        // example "he" and "llo" give "hello".
        GingerCandidateView.mAR = new GingerAutoReplaceObject(p_AR);
        boolean p_create_last_token_before = p_AR.mLastAutoReplaceTokenBefore == null;
        GingerCandidateView.mAR.mLastAutoReplaceTokenBefore = p_create_last_token_before ?
                GingerCandidateView.mLastToken + p_AR.mCurrentToken :
                p_AR.mLastAutoReplaceTokenBefore;
    }

    public void clearAutoReplaceText() {
        // Resets to an empty record with -1 positions and all flags false.
        GingerCandidateView.mAR = new GingerAutoReplaceObject(null, null, null, null, -1, -1, false, "", "", false, false, false, false);
    }

    public void setAutoReplaceRevert(boolean aDidJustRevert) {
        iDidJustRevertAutoReplace = aDidJustRevert;
    }



    public GingerCandidateViewLogic getLogic() {
        return candidateImpl;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE && isActionBarEnabled && iAB != null)
        {
            iAB.resetAppsOnActionBar();
        }
    }

    public boolean isHandlingReplaceRollback() {
        return iHandlingReplaceRollback;
    }

    public void setHandlingReplaceRollback(boolean aHandlingReplaceRollback) {
        iHandlingReplaceRollback = aHandlingReplaceRollback;
    }

    public void updateAutoReplaceOnDoubleSpace() {
        // Runs once per record: it marks the double space and appends "." to the text after
        // replace and to the token before. For example "the" becomes "the.".
        if (mAR.mLastAutoReplaceDoubleSpace) {
            return;
        }
        mAR.mLastAutoReplaceHasSpaceAtEnd = true;
        mAR.mLastAutoReplaceDoubleSpace = true;
        mAR.mLastAutoReplaceTextAfterReplace += ".";
        mAR.mLastAutoReplaceTokenBefore += ".";

    }

    public void addCharToAutoReplaceRevertWord(char c) {
        // Characters are appended only when a token-before exists, and each one marks a space at
        // the end.
        if (mAR.mLastAutoReplaceTokenBefore != null) {
            mAR.mLastAutoReplaceTokenBefore += c;
            mAR.mLastAutoReplaceHasSpaceAtEnd = true;
        }

        if (DBG) {
            Log.d("temp tag", "addCharToAutoReplaceRevertWord: " + c);
            Log.d("temp tag", "new word: " + mAR.mLastAutoReplaceTokenBefore);
        }
    }

    public void preidctForBackspace(String aText, KeyboardSwipeInfo isKeyboardSwipeInfo) {
        // Nothing is predicted here; the next postPredict runnable uses these values once.
        iPredictForSwipe = true;
        iLastSwipeText = aText;
        iLastKeyboardSwipeInfo = isKeyboardSwipeInfo;
    }

    private void setModesToggleButtonImageView(KBThemeProps props) {
        Drawable pDrawableCB = getResources().getDrawable(R.drawable.check_spelling_white);
        // MULTIPLY tints the white icon toward the theme's text colour.
        pDrawableCB.setColorFilter(props.getColor("cpTextColor"), PorterDuff.Mode.MULTIPLY);
        ViewUtils.setBackground(btnModesToggleImageView, pDrawableCB);
    }

    // ------------------------------------ OnClickListener Section
    // ---------------------------------//

    /**
     * Correction Bar ImageButton touch listener.
     */
    OnClickListener btnModesToggleOnClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // A toggle tap switches bars, sends a BI event when opening the panel, and refreshes
            // the toggle.
            toggleCandidatesBars("WordPredictionBarClick", false);
            updateToggleButton();
        }
    };

    private void postAnimateSpeedDial() {
        // Cancelling first keeps only one pending run and restarts the 5,000 ms delay.
        cancelAnimateSpeedDial();
        iUIHandler.postDelayed(iAnimateSpeedDialRunnable, ANIMATE_SPEED_DIAL_AFTER);
    }

    Runnable iAnimateSpeedDialRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs only while the button is shown. It saves the current icon, loads fresh in and
            // out animations and resets the repeat counter.
            if(btnSpeedDial != null && btnSpeedDial.isShown()) {
                iSpeedDialDrawable = btnSpeedDial.getDrawable();
                iStartAnimationSpeedDial = AnimationUtils.loadAnimation(getContext(), R.anim.speed_dial_anim_effect_in);
                iEndAnimationSpeedDial = AnimationUtils.loadAnimation(getContext(), R.anim.speed_dial_anim_effect_out);
                Animation.AnimationListener listener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The "in" animation swaps in the alternate icon: the theme's own if
                        // present, otherwise white or black by theme darkness.
                        if (animation == iStartAnimationSpeedDial) {
                            KBThemeProps props = getProps();
                            Drawable img = props.getDrawable("content_icon_v2", getContext());
                            boolean isSpeedDialDrawableOK = false;
                            if (img != null) {
                                isSpeedDialDrawableOK = true;
                            }

                            if (img == null || !isSpeedDialDrawableOK) {
                                // default button
                                boolean isDark = props.isDark();
                                if (isDark) {
                                    //support dark themes
                                    btnSpeedDial.setImageDrawable(getContext().getResources().getDrawable(R.drawable.content_icon_white_v2));
                                } else {
                                    btnSpeedDial.setImageDrawable(getContext().getResources().getDrawable(R.drawable.content_icon_black_v2));
                                }
                            } else {
                                btnSpeedDial.setImageDrawable(img);
                            }
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Cancelling the animations sets this flag first, so an end callback
                        // triggered by the cancel does not continue the chain.
                        if (iSpeedDialAnimationCanceled) {
                            return;
                        }
                        if (animation == iStartAnimationSpeedDial) {
                            btnSpeedDial.startAnimation(iEndAnimationSpeedDial);
                        } else {
                            // Trace: counter 0, "in" ends and "out" starts; "out" ends, counter
                            // becomes 1, "in" restarts; after the second "out" the counter reaches
                            // 2, the chain stops and the icon is restored.
                            if (++iSpeedDialAnimationRepeatCount < ANIMATE_REPEAT_COUNT) {
                                btnSpeedDial.startAnimation(iStartAnimationSpeedDial);
                            } else {
                                iStartAnimationSpeedDial = null;
                                iEndAnimationSpeedDial = null;
                                resetSpeedDialButtonDrawable();
                            }
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                };

                iSpeedDialAnimationCanceled = false;
                iSpeedDialAnimationRepeatCount = 0;
                iStartAnimationSpeedDial.setAnimationListener(listener);
                iEndAnimationSpeedDial.setAnimationListener(listener);
                btnSpeedDial.startAnimation(iStartAnimationSpeedDial);
                // Marks the hint as done for this session and records the static time for the
                // 24-hour check.
                iShouldAnimateSpeedDial = false;
                sLastTimeSpeedDialAnimationHappened = System.currentTimeMillis();
            }
        }
    };

    private boolean iShouldAnimateSpeedDial;
    private boolean iSpeedDialAnimationCanceled;

    private void cancelAnimateSpeedDial() {
        // Removes only the pending start; a running animation is stopped by
        // cancelCurrentSpeedDialAnimation.
        iUIHandler.removeCallbacks(iAnimateSpeedDialRunnable);
    }

    private void cancelCurrentSpeedDialAnimation() {
        // Flag first, so listener callbacks fired by the cancel calls stop the chain, then the
        // saved icon is restored.
        iSpeedDialAnimationCanceled = true;
        if (iStartAnimationSpeedDial != null) {
            iStartAnimationSpeedDial.cancel();
            iStartAnimationSpeedDial = null;
        }

        if (iEndAnimationSpeedDial != null) {
            iEndAnimationSpeedDial.cancel();
            iEndAnimationSpeedDial = null;
        }

        resetSpeedDialButtonDrawable();
    }



    private void resetSpeedDialButtonDrawable() {
        if(btnSpeedDial != null && iSpeedDialDrawable != null) {
            // The icon is restored 10 ms later and the saved reference is cleared. Nothing happens
            // when no icon was saved.
            btnSpeedDial.postDelayed(new Runnable() {
                @Override
                public void run() {
                    btnSpeedDial.setImageDrawable(iSpeedDialDrawable);
                    iSpeedDialDrawable = null;
                }
            }, 10);

        }
    }

    private void deleteEndPartOfWord(boolean aDeleteSpaceAsWell) {
        InputConnection ic = KeyboardController.getInstance().getCurrentInputConnection();
        if (ic == null) {
            return;
        }

        // Reads up to 100 characters after the cursor, with line breaks treated as spaces. A
        // cursor already at a space, or no text after it, ends here.
        CharSequence next = ic.getTextAfterCursor(100, 0);
        if (next == null || next.length() == 0) {
            return;
        }
        String rn = next.toString().replace("\r\n", "\n").replace('\n', ' ');
        int indexOf = rn.indexOf(' ');
        if (indexOf == 0) {
            return;
        }

        // For example, "llo world" gives index 3, plus 1 for the space, so 4 characters are
        // deleted. With no space at all, everything that was read is deleted.
        if (indexOf == -1)
            indexOf = next.length();

        // delete the following-space as well (if any)
        if (aDeleteSpaceAsWell && (indexOf < next.length()) && next.charAt(indexOf) == ' ') {
            ++indexOf;
        }

        // In the editor matched by isEmailLGEditor, the deletion goes through the editing utils
        // from the cached selection end; elsewhere through deleteSurroundingText.
        if (isEmailLGEditor()) {
            KeyboardController.getInstance().getEditingUtils().replace(iNewSelEnd, iNewSelEnd+indexOf, "");
        } else {
            ic.deleteSurroundingText(0, indexOf);
        }

    }

    private boolean checkForPuncuation(int aPosition) {
        String punctuation = ".,?!)\n";
        return punctuation.indexOf(aPosition) != -1;
    }


    /**
     * init the speed-dial counter's size and location according to the button's icon and parent
     */
    private void setSpeedDialCounterSizeAndLocation() {
        View parent = (View)lblSpeedDialCounter.getParent();

        // Geometry example: a 48×48 icon gives radius 24; 6 dp at density 2 is 12 px, so
        // counterRadius is 36. In a 100×80 parent the top margin is 40 − 36 + 2 = 6, the left
        // margin 52, and the size 36×36.
        int buttonRadius = btnSpeedDial.getDrawable().getIntrinsicWidth() / 2;
        int buttonHeightRadius = btnSpeedDial.getDrawable().getIntrinsicHeight() / 2;

        //convert dps to pixels
        int dimension = 6;
        int convertedDimensionResult = Utils.getPixelsFromDps(getContext(), dimension);

        int counterRadius = buttonHeightRadius + convertedDimensionResult;

        //parent center point (relative to top-left corner)
        int parentMidX = parent.getMeasuredWidth() / 2;
        int parentMidY = parent.getMeasuredHeight() / 2;

        int minusTopMarginBy = Utils.getPixelsFromDps(getContext(), 1);

        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)lblSpeedDialCounter.getLayoutParams();
        param.topMargin = parentMidY - counterRadius + minusTopMarginBy;
        param.leftMargin = parentMidX + minusTopMarginBy;
        param.width = buttonRadius + convertedDimensionResult;
        param.height = counterRadius;
        lblSpeedDialCounter.setLayoutParams(param);
    }

    private void checkToShowSuggestionPrompt() {
        // Hidden when contacts permission is granted or prediction is off; left as is once the
        // prompt was clicked; shown otherwise.
        if((Utils.checkForPermission(getContext(), "android.permission.READ_CONTACTS")) || (!iEnableWordPrediction)) {
            hideContactPermissionView();
            return;
        }

        boolean isWPSuggestionPromptBeenClicked = Pref.getPref().hasWPSuggestionPromptAlreadyBeenClicked(getContext());
        if(isWPSuggestionPromptBeenClicked) {
            return;
        }

        if(!isWPSuggestionPromptBeenClicked) {
            showContactPermissionView();
        }else{
            hideContactPermissionView();
        }
    }

    private void hideContactPermissionView() {
        if(iContactPermissionView == null) {
            return;
        }
        // The prompt and the candidates view swap places, so only one of them is visible at a
        // time.
        iCandidatesView.setVisibility(View.VISIBLE);
        iContactPermissionView.setVisibility(View.GONE);
    }

    private void showContactPermissionView() {
        Context c = getContext();
        LayoutInflater layoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated and added once; later calls only toggle visibility.
        if(iContactPermissionView == null) {

            KBThemeProps props = getProps();

            iContactPermissionView = layoutInflater.inflate(R.layout.contact_permission_view, null);
            TextView textButton = (TextView) iContactPermissionView.findViewById(R.id.lblTapToEnable);
            View imageButton = iContactPermissionView.findViewById(R.id.btnEnableSuggestions);

            textButton.setTextColor(props.getColor("cpTextColor"));

            boolean isDark = props.isDark();
            if(isDark){
                ViewUtils.setBackground(imageButton, c.getResources().getDrawable(R.drawable.btn_general_ginger_dark));
            }else{
                ViewUtils.setBackground(imageButton, c.getResources().getDrawable(R.drawable.btn_general_ginger));
            }
            imageButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the click so the prompt does not return, hides it, then asks for
                    // confirmation.
                    Pref.getPref().setWPSuggestionPromptAlreadyBeenClicked(getContext(), true);
                    hideContactPermissionView();
                    onTapToEnableSuggestions(v);
                }
            });
            addView(iContactPermissionView);
        }
        iCandidatesView.setVisibility(View.GONE);
        iContactPermissionView.setVisibility(View.VISIBLE);
    }

    private void onTapToEnableSuggestions(View v) {

        showEnableContactsDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A yes in the dialog requests the contacts permission; the result comes back to
                // gotPermissionResult.
                String editorId = iSettings.getImeTextContext().getEditorId();
                Utils.askForPermission(getContext(), "android.permission.READ_CONTACTS", editorId, GingerCandidateView.this);
            }
        });

    }

    @Override
    public void gotPermissionResult(boolean aGranted) {
        // Only reports the result for BI; no UI changes here.
        BIEvents.sendPermissionPreference("Contacts", "SmartBar", iPackageName, aGranted);
    }

    public boolean isSample() {
        return mIsSample;
    }

    protected KBThemeProps getProps() {
        // Sample views ask for theme props with false, live keyboards with true.
        return ThemeProvider.getSelectedKeyboardThemeProps(getContext(), !mIsSample);
    }

    @Override
	public boolean isSelectionPossible() {
        return true;
    }

    private SdkThemes.SdkTheme iTheme;

    /**
     * @return the height of the input method window's decor view
     */
    protected int getKeyboardHeight() {
        // Height of the service window's decor view, unlike the private overload, which measures
        // the input view.
        return iSettings.getInputMethodService().getWindow().getWindow().getDecorView().getHeight();
    }

    public void forceActiveWordPredictionWhenHidden(boolean aState) {
        if (DBG) Log.i(TAG, "forceActiveWordPredictionWhenHidden = " + aState);

        // When true, prediction stays active and enabled while the candidates view is hidden.
        iRemainWPActiveWhenHidden = aState;
    }

    private boolean isPanelRotatorEnabled()
    {
        return KeyboardController.isCreated() && !KeyboardController.getInstance().isCorrectionWindowShown();
    }

    private void showEnableContactsDialog(DialogInterface.OnClickListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(iSettings.getInputView().getContext());
        // Uses string resources by name, and falls back to fixed English text when either one is
        // missing.
        String suggestContactNames = Utils.getStringResourceByName(getContext(), "settings_title_suggest_contact_names", null);
        String descContactNames = Utils.getStringResourceByName(getContext(), "settings_desc_suggest_contact_names", null);
        if (suggestContactNames == null || descContactNames == null) {
            suggestContactNames = "Suggest Contact Names";
            descContactNames = "Use names from Contacts for suggestions and corrections";
        }
        builder.setTitle(suggestContactNames);
        builder.setMessage(descContactNames+"?");
        builder.setPositiveButton(getContext().getString(android.R.string.yes), listener);
        builder.setNegativeButton(getContext().getString(android.R.string.no), null);
        AlertDialog dlg = builder.create();

        Window dialogWindow = dlg.getWindow();
        // Window setup matches showDialog, so the dialog attaches to the keyboard's window token.
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.dimAmount=0.5f;
        lp.windowAnimations = R.style.PopupDialogAnimation;
        lp.token = iSettings.getInputView().getWindowToken();
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        dialogWindow.setAttributes(lp);

        dlg.show();
        // Outside taps do not close it. The dismiss listener clears the field that
        // onFinishInputView dismisses through.
        dlg.setCanceledOnTouchOutside(false);
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                iEnableContactsDialog = null;
            }
        });
        iEnableContactsDialog = dlg;

        AlertDialog d = (AlertDialog) dlg;
        // Focus goes to the positive button when the button exists.
        View btn = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
        if (btn != null)
            btn.requestFocus();
    }

    ComponentViewsProvider iComponentViewsProviderForGingerCandidateView = new ComponentViewsProvider()
    {
        @Override
        public List<ViewRef> getComponentViews()
        {
            List<ViewRef> views = new ArrayList<ViewRef>();

            // Lists the mode toggle only while it is shown; the provider counts as active while
            // this view is shown.
            if (btnModesToggleImageView != null && btnModesToggleImageView.isShown())
                views.add(ViewRef.fromView(btnModesToggleImageView, 1));

            return views;
        }

        @Override
        public boolean isActive()
        {
            return isShown();
        }
    };

    public int getCorrectionsSize() {
        return candidateImpl.getCorrectionsCount();
    }

    /**
     * Set in each onStartInputView from the editor info and read in onUpdateSelectionImpl.
     */
    private boolean iPredictRegardlessComposingState;

    private int translatePositionForBI(int index) {
        // Maps suggestion index 0 to 2, 1 to 1 and every other index to 3 for BI reporting.
        if (index == 0) return 2;
        if (index == 1) return 1;

        return 3;
    }

    ComponentViewsProvider iComponentViewsProviderForCorrectionBar = new ComponentViewsProvider()
    {
        @Override
        public List<ViewRef> getComponentViews()
        {
            List<ViewRef> views = new ArrayList<ViewRef>();

            // Lists the logic's correction views, plus the correct-all and undo buttons when they
            // exist; active while the corrections panel is shown.
            views.addAll(candidateImpl.getCorrectionsViewsRef());
            final ViewRef correctAllButtonViewRef = candidateImpl.getCorrectAllButtonViewRef();
            if (correctAllButtonViewRef != null)
                views.add(correctAllButtonViewRef);

            final ViewRef undoButtonViewRef = candidateImpl.getUndoButtonViewRef();
            if (undoButtonViewRef != null)
                views.add(undoButtonViewRef);

            return views;
        }

        @Override
        public boolean isActive()
        {
            return iGingerPanel.isShown();
        }
    };

}
