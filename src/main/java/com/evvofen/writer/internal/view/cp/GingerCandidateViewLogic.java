/*
 * Drives the correction strip shown above the keyboard. It watches edits to the text being
 * written, decides when the whole text goes to the checking dispatcher, and turns the returned
 * corrections into tagged TextView buttons kept in text order inside viewCorrectionsParent. Each
 * button's CorrectionTag holds absolute offsets into the text, so every edit path (typing, single
 * approval, approve-all, undo) shifts, restores or drops tags to keep them aligned with the
 * editor. MainHandler runs the debounced checks and the delayed error, no-corrections and loading
 * indicators. Billing checks gate user actions, and CorrectionsUpdateEvents listeners and the
 * corrections window mirror each change.
 */
package com.evvofen.writer.internal.view.cp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import androidx.core.content.ContextCompat;

import com.evvofen.writer.analytics.GingerAnalytics;
import com.evvofen.writer.bi.BIEvents;
import com.evvofen.writer.billing.FeatureCapacityManager;
import com.evvofen.writer.billing.PurchasesManager;
import com.evvofen.writer.internal.R;
import com.evvofen.writer.internal.controller.AppController;
import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.internal.controller.automation.ViewRef;
import com.evvofen.writer.internal.controller.keyboard.EditingUtils;
import com.evvofen.writer.internal.controller.keyboard.KeyboardController;
import com.evvofen.writer.internal.lib.GeneralTrackerListener;
import com.evvofen.writer.internal.lib.ws.LearnsinkWS;
import com.evvofen.writer.internal.lib.ws.response.GingerTheTextResult;
import com.evvofen.writer.internal.lib.ws.response.objects.Correction;
import com.evvofen.writer.internal.lib.ws.response.objects.exceptions.ServerException;
import com.evvofen.writer.internal.settings.GingerSettings;
import com.evvofen.writer.internal.theme.KBThemeProps;
import com.evvofen.writer.internal.theme.ThemeProvider;
import com.evvofen.writer.internal.utils.GingerTextUtils;
import com.evvofen.writer.internal.utils.NetworkUtils;
import com.evvofen.writer.internal.utils.TextWatcherDispatcher;
import com.evvofen.writer.internal.utils.Utils;
import com.evvofen.writer.internal.utils.ViewUtils;
import com.evvofen.writer.internal.view.rephrase.RephraseDispatcher;
import com.evvofen.writer.internal.view.rephrase.RephraseEvents;
import com.evvofen.writer.internal.view.rephrase.RephraseWindow;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GingerCandidateViewLogic implements GingerTheSentancesEvents, TextWatcher, RephraseEvents, GeneralTrackerListener, GingerCandidateViewCorrectionsWindow.Events {

	private final boolean		DBG								= false;

	private final String		TAG								= GingerCandidateViewLogic.class.getSimpleName();

	/**
	 * Delay in ms after the last edit before a spelling-only check message fires;
	 * setInactivityTimer schedules it only in intensive mode.
	 */
	static final long			InactivityAfter_SpellingCheck	= 800;

	/**
	 * Delay in ms before the full-grammar check message fires; setInactivityTimer schedules this
	 * one on every call, so it is the debounce interval after typing.
	 */
	static final long			InactivityAfter_FullGrammar		= 800;

	private final long			InactivityAfter_NoMistakesFound	= 1000;

	/**
	 * Message codes handled by MainHandler.handleMessage; CHECK_SPELLING and CHECK_FULL_GRAMMAR
	 * both go to onInactivityTimout, which tells them apart by msg.what.
	 */
	private static final int	CHECK_SPELLING					= 1;

	private static final int	CHECK_FULL_GRAMMAR				= 2;

	private static final int	UPDATE_SELECTION_INACTIVITY_TIMEOUT	= 3;

	private static final int	MSG_SHOW_ERROR_INDICATION		= 4;

	private static final int	MSG_SHOW_NO_CORRECTIONS_FOUND	= 5;

	private static final int	MSG_STOP_LOADING_INDICATOR		= 6;

	private static final boolean	ENABLE_WAKEUP_CONNECTION		= true;

	private static final boolean	ENABLE_GRAMMAR_AFTER_EOS_CHAR	= true;

	private GingerCandidateView			iParent;

	private ViewGroup viewCorrectionsParent;

	/**
	 * Horizontal scroller wrapping viewCorrectionsParent; addCorrection and onUndo scroll it so
	 * newly added buttons come into view.
	 */
	private CorrectionsHorizontalScrollView viewCorrectionsScroller;

	private CorrectionsUpdateEvents iCorrectionsUpdateListener;

	private ImageView			iconConnError;

	private View				iconConnErrorParent;

	private LayoutInflater		iInflater;

	private View				iconProcessing;

	private Context				iContext;

	protected ImageView					btnCorrectAll;

	private TextView			lblWritingChecked;

	private TextView			lblNoCorrectionsFound;

	private View				btnUndo;

	private ImageView					btnBack;

	/**
	 * Static, so words the user chose to ignore are shared by every instance for the life of the
	 * process. Keys are mistake texts and values are empty strings. clearIgnoreList empties it,
	 * for example when onUpdateSelection finds the editor empty at position 0.
	 */
	private static Hashtable<String, String>	sIgnoredWords;

	private GingerSettings			iSettings;

	private LinearLayout		parentView;

	/**
	 * Set after a single approval; onCorrectionsCountUpdated consumes it to show the "writing
	 * checked" label once the last visible correction is gone.
	 */
	private boolean	correctionMadeFlag				= false;

	/**
	 * Stores the layout that showCorrectionsWindow hands to the corrections window as its parent.
	 */
	public void setParentView(LinearLayout mainKeyboardView) {
		parentView = mainKeyboardView;

	}

	/**
	 * Always a TextContextWrapper (see setTextContext), so edits made from here momentarily pause
	 * the dispatcher and keep iBefore in step with the replacement.
	 */
	private TextContextWrapper	iTextContext;

	/**
	 * When true, corrections are presented in GingerCandidateViewCorrectionsWindow: the inline
	 * undo and correct-all buttons stay hidden, the labels are blanked, and touch gestures replace
	 * long press.
	 */
	private final boolean			iEnableCorrectionsWindow;

	private final GingerCandidateViewCorrectionsWindow	iCorrectionsWindow;

	private GingerTheSentancesDispatcher			iGingerDispatcher;

	private RephraseDispatcher					iRephraseDispatcher;

	private BroadcastReceiver	iConnectionChangeReceiver;

	/**
	 * Snapshot of the entire text before the latest change. triggerGingerOnUpdatedText diffs it
	 * against the current text; null means there is no baseline, and any successful replace resets
	 * it.
	 */
	private String				iBefore;

	/**
	 * Offset just after the most recent edit (start + count); used as the cursor position when the
	 * editor reports -1 for the selection.
	 */
	private int					iLastUpdatePos					= -1;

	/**
	 * Bounds of the range last selected by markCorrection; unmarkCorrection falls back to them
	 * when the editor reports no selection.
	 */
	private int					iLastMarkedStart				= -1;

	private int					iLastMarkedEnd					= -1;

	/**
	 * Cursor saved when the panel opens in corrections-window mode, -1 when none.
	 * offsetCorrections and correctAll keep it in step with edits, and closePanel restores it and
	 * resets it to -1.
	 */
	private int					iStartSelection					= -1;

	/**
	 * Views removed by the last approve-all, in ascending text order, kept so onUndo can put them
	 * back; resetUndo clears them.
	 */
	private List<View> 			iRecentCorrections				= new ArrayList<View>();

	/**
	 * Sentences that have rephrase suggestions, keyed by the index passed to onRephraseDone;
	 * removeRephraseResults drops entries that overlap an edit.
	 */
	private HashMap<Integer, GingerTextUtils.SentenceInfo>	iCurrentSentencesWithRephrase;

	/**
	 * True from the start of correctAll until its delayed runnable runs. It makes isPaused true,
	 * so the text changes caused by the replacements do not start new checks.
	 */
	private boolean				iDuringCorrectAllProcess;

	/**
	 * Value of iStartSelection when approve-all began, put back by onUndo.
	 */
	private int					iBeforeCorrectAllStartSelection;

    /**
     * True only while onUndo restores the text, so isPaused suppresses checks for those edits.
     */
    private boolean				iDuringUndoProcess;

	private boolean				iIsTextProvidedLocally;

	/**
	 * Time the connection was first seen to be down, 0 while online; set only once per offline
	 * period.
	 */
	private long				iOfflineSince;

	private boolean				iAirplaneModeOn;

	/**
	 * Milliseconds to wait before showing the offline icon, so short drops do not flash it.
	 */
	private final long			DelayBeforeErrorIndicationChange	= 10000;

	/**
	 * Pending MSG_SHOW_ERROR_INDICATION message. While it is non-null, further calls only
	 * overwrite its obj, so the latest requested state is the one applied when it fires.
	 */
	Message						iMsg;

	/**
	 * Time of the last wakeupConnection pass; it limits that method to one pass every 3 seconds.
	 */
	private long				iWakeupConnectionCheckingTime;

	private Thread				iWakeupConnectionThread;

	/**
	 * Time the first outstanding check request was sent, 0 when none is outstanding. The polling
	 * runnable in performGingerTheText resets it once iGingerTheTextTimeoutAfter has passed.
	 */
	long						iGingerTheTextPerformedAt		= 0;

	long						iGingerTheTextTimeoutAfter		= 24000;

	/**
	 * True while the polling runnable chain from performGingerTheText is active, so that at most
	 * one chain runs.
	 */
	boolean						iIsMeasuringGingerTheTextTimeout;

	private boolean				iEnableAddToDictionaryFunctionality	= true;

	private boolean				iIntensiveModeOn					= false;

	private boolean				iDisableIntensiveMode;

	private boolean				iDisableGingerTheText				= false;

	private boolean				wasCorrectionJustClicked				= false;

	/**
	 * Previous key code, used to tell a first punctuation key from a repeated one; reset to 0 by
	 * any other kind of interaction.
	 */
	private int					iPrevKeyCode;

	/**
	 * When set, the next onUpdateSelection runs the check at once instead of waiting out the 800
	 * ms debounce.
	 */
	private boolean				iTriggerGingerOnNextTextSelelction;

	private int					cpFontSize							= 0;

	/**
	 * Counts of visible correction buttons, in total and those whose Correction reports
	 * isImportant; getCorrectionsVisiableCount fills it.
	 */
	public static class CorrectionsInfo {
		int importantCount;
		int totalCount;

		public void reset() {
			this.importantCount=0;
			this.totalCount=0;
		}
	}

	/**
	 * Attached as the tag of every correction button. mistakeFrom and mistakeTo are absolute,
	 * inclusive offsets into the entire text (mistakeTo + 1 is the exclusive end passed to
	 * replace), and offsetOfSentance is the base they were computed from.
	 */
	public static class CorrectionTag {
		public int		mistakeFrom;

		public int		mistakeTo;

		public int		offsetOfSentance;

		public String	mistakeText;

		public int type;

		public String	correctText;

		public Correction moreCorrectionInfo;

		public Object userData;

		public boolean canAddToDict;

		public int learningCategoryId;

		@SuppressWarnings("unused")
		public int mistakeNum;

		/**
		 * Converts the sentence-relative indexes to absolute ones by adding the offset: a mistake
		 * at 4..7 in a sentence starting at 20 becomes 24..27. correctText stays null when there
		 * are no suggestions, which hasSuggestion relies on.
		 */
		public CorrectionTag(Correction correctionInfo, int offsetOfSentance) {
			super();
			if (correctionInfo.hasSuggestions()) {
				this.correctText = correctionInfo.getDefaultSuggestion();
				this.learningCategoryId = correctionInfo.getDefaultSuggestionLearningCategoryId();
			}
			this.mistakeText = correctionInfo.mistakeText;
			this.mistakeFrom = correctionInfo.mistakeTextFromIndex + offsetOfSentance;
			this.mistakeTo = correctionInfo.mistakeTextToIndex + offsetOfSentance;
			this.type = correctionInfo.type;
			this.offsetOfSentance = offsetOfSentance;
			this.canAddToDict = correctionInfo.canAddToDict;
			this.moreCorrectionInfo = correctionInfo;
		}

		/**
		 * Compares the range id only when wayignRangeId is true, then the mistake text, then
		 * whether both sides have suggestions, and finally the first suggestion's text against
		 * correctText.
		 */
		public boolean isSame(Correction correction, boolean wayignRangeId) {
			boolean same = true;
			if (wayignRangeId && getMistakeRangeId() != correction.getMistakeRangeId()) {
				same = false;
			}

			if (same) {
				same = mistakeText.equals(correction.mistakeText);
				if (same) {
					same = correction.hasSuggestions() == hasSuggestion();
					if (same && correction.hasSuggestions()) {
						same = correctText.equals(correction.suggestions[0].text);
					}
				}
			}

			return same;
		}

		public boolean hasSuggestion() {
			return correctText != null;
		}

		/**
		 * Subtracts offsetOfSentance to get back sentence-relative bounds and hashes the string
		 * "from-to". With mistakeFrom 24, mistakeTo 27 and offset 20 the hashed string is "4-7".
		 * offsetCorrections moves only the bounds, so a shifted tag yields a different id.
		 */
		public int getMistakeRangeId() {
			return (mistakeFrom - offsetOfSentance + "-" + (mistakeTo - offsetOfSentance)).hashCode();

		}
	}

	/**
	 * The add-to-dictionary bubble while it exists. A non-null value stops a second one from
	 * opening, and while it is showing onGingerTheSentanceDone leaves the strip untouched.
	 */
	private Bubble	iDiscaredPopup;

	private OnClickListener	iOnApproveAllListener;


	private Context getContext() {
		return iContext;
	}

	public void onStartWriting() {
	}

	/**
	 * On show in corrections-window mode, saves the cursor and runs one diff-driven check with the
	 * dispatcher switched to cacheOnly for the duration of the call, then opens the window and
	 * counts the access. On hide, it only dismisses the window.
	 */
	public void panelBecomeVisible(boolean val) {

		if (val) {
			if(enableCorrectionsWindow()){

				iStartSelection = iTextContext.getSelectionStart();
				iGingerDispatcher.cacheOnly(true);
				triggerGingerOnUpdatedText();
				iGingerDispatcher.cacheOnly(false);}

			showCorrectionsWindow(true);

			Pref.getPref().appendAccessGrammarCount(getContext());

		} else {
			dismissCorrectionWindow();
		}
	}

	/**
	 * User data sent with each check request and handed back in onGingerTheSentanceDone. In every
	 * path here userData holds a boxed Integer cursor position, which is used as the cursor when
	 * the editor reports none.
	 */
	private class GingerTheTextAppData {

		public GingerTheTextAppData(Object userData2, String application, String string, boolean onTheFly) {
			this.userData = userData2;
			this.application = application;
			this.gingeringTriggerFrom = string;
			this.isOnTheFly = onTheFly;
		}

		public Object userData;

		public String application;

		public String gingeringTriggerFrom;

		public boolean isOnTheFly;


	}
	private boolean enableCorrectionsWindow() {
		return iEnableCorrectionsWindow;
	}

	/**
	 * Wires the dispatchers and the views found in correctionsViewGroup. The text context must be
	 * set before anything reads it, and onDestory must later release the connectivity receiver
	 * registered here.
	 */
	public GingerCandidateViewLogic(GingerCandidateView parent, final Context context, GingerSettings settings, ViewGroup correctionsViewGroup, TextContextInterface tci, GeneralTrackerListener trackerListener, boolean enableCorrectionsWindow) {

		this.iParent = parent;
		this.iContext = context;
		this.iSettings = settings;
		setTextContext(tci);
		this.iTrackerListener = trackerListener;
		this.iGingerCorrectionsView=correctionsViewGroup;
		this.iEnableCorrectionsWindow=enableCorrectionsWindow;
		// Created before any view setup so that window callbacks such as onApprove and onIgnore
		// reach this instance.
		iCorrectionsWindow = new GingerCandidateViewCorrectionsWindow(this);

		KBThemeProps props = getProps();

		
		// Lazily created once and shared by all instances through the static field.
		if (sIgnoredWords == null) {
			sIgnoredWords = new Hashtable<String, String>();
		}

		iGingerDispatcher = new GingerTheSentancesDispatcher(this.iContext, iSettings, this.iTrackerListener);

		iRephraseDispatcher = new RephraseDispatcher(iContext, iSettings, this.iTrackerListener);

		iCurrentSentencesWithRephrase = new HashMap<Integer, GingerTextUtils.SentenceInfo>();

		// Registers this object as the rephrase listener, so onRephraseDone receives the results.
		iGingerDispatcher.setRephrase(iRephraseDispatcher, this);

		viewCorrectionsParent = (ViewGroup) iGingerCorrectionsView.findViewById(R.id.viewCorrectionsParent);

		// Clears any buttons left in the inflated layout, so child views are always correction
		// buttons carrying a CorrectionTag.
		viewCorrectionsParent.removeAllViews();

		viewCorrectionsScroller = (CorrectionsHorizontalScrollView) iGingerCorrectionsView.findViewById(R.id.viewCorrectionsScroller);

		viewCorrectionsScroller.setHorizontalScrollBarEnabled(false);

		iconConnError = (ImageView) iGingerCorrectionsView.findViewById(R.id.iconConnError);

		// The offline icon starts in the current connectivity state; inOfflineState later reads
		// its visibility.
		iconConnError.setVisibility(!isOnline() ? View.VISIBLE : View.GONE);

		iconConnErrorParent = iGingerCorrectionsView.findViewById(R.id.iconConnErrorParent);

		iconConnErrorParent.setVisibility(View.VISIBLE);

		iconConnError.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ginger_sdk_cp_no_connectivity_icon));

		iconProcessing = iGingerCorrectionsView.findViewById(R.id.iconProcessing);

		iconProcessing.setVisibility(View.GONE);
		
		lblNoCorrectionsFound = (TextView) iGingerCorrectionsView.findViewById(R.id.lblNoCorrectionsFound);
		lblNoCorrectionsFound.setClickable(true);
		lblNoCorrectionsFound.setTextColor(props.getColor("cpTextColor"));
		// Hides the label and cancels any pending delayed show.
		showNoCorrectionsFound(false);

		btnCorrectAll = (ImageView) iGingerCorrectionsView.findViewById(R.id.btnCorrectAll);

		KBThemeProps buttonProps = getProps();

		ViewUtils.setBackgroundStates(btnCorrectAll, "correction_panel_btn_correct_all_normal", "correction_panel_btn_correct_all_pressed", "correction_panel_btn_correct_all_disabled", buttonProps);

		btnCorrectAll.bringToFront();

		// Visible but disabled until addCorrection enables it once a correction with a suggestion
		// appears.
		showCorrectAllButton(true, false);

		btnCorrectAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the number of visible corrections so the billing check can weigh the
				// whole batch.
				GingerCandidateViewLogic.this.onCorrectAll("CorrectionBar", getCorrectionsVisiableCount().totalCount);
			}
		});

		lblWritingChecked = (TextView) iGingerCorrectionsView.findViewById(R.id.lblWritingChecked);
		lblWritingChecked.setClickable(true);
		lblWritingChecked.setTextColor(props.getColor("cpTextColor"));
		
		btnUndo = iGingerCorrectionsView.findViewById(R.id.btnUndo);

		ViewUtils.setBackgroundStates(btnUndo, "correction_panel_btn_undo_up", "correction_panel_btn_undo_pressed", buttonProps);

		showUndoButton(false);

		btnUndo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onUndo();
			}
		});

		// The back button exists only in corrections-window mode; it closes the panel and restores
		// the cursor saved by panelBecomeVisible.
		if (enableCorrectionsWindow()) {
			btnBack=(ImageView) iGingerCorrectionsView.findViewById(R.id.btnBack);
			btnBack.setVisibility(View.VISIBLE);
			btnBack.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					View correctionView = iCorrectionsWindow.getSelectedCorrectionButton();
					GingerCandidateViewLogic.this.closePanel(correctionView);
				}
			});

			setBackButtonImageView(props);

			btnBack.setAlpha(0.95f);
		}

		// Sample views do not listen for connectivity broadcasts.
		if (!iParent.isSample()) {
			registerToConnectionChanges();
		}

		// disable gingerTheText in keyboard developer tool
		if (AppController.getInstance().getIsSuperUser()) {
			// Lets the tester preference turn off every check request; performGingerTheText
			// returns at once while it is set.
			final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(iContext);
			iDisableGingerTheText = sharedPreferences.getBoolean("keyboard_tester_disable_correction", false);
		}

		// In corrections-window mode the window shows these controls, so the inline copies are
		// hidden and their labels blanked.
		if (enableCorrectionsWindow()) {

			btnUndo.setVisibility(View.GONE);

			btnCorrectAll.setVisibility(View.GONE);

			viewCorrectionsParent.setVisibility(View.GONE);

			lblNoCorrectionsFound.setText("");

			lblWritingChecked.setText("");

		}

	}
	/**
	 * Tints the back icon with the theme text colour using MULTIPLY, so a white icon takes on that
	 * colour exactly.
	 */
	private void setBackButtonImageView (KBThemeProps props){

		Drawable backKey = iContext.getResources().getDrawable(R.drawable.back_white);
		
		backKey.setColorFilter(props.getColor("cpTextColor"), PorterDuff.Mode.MULTIPLY);
		
		btnBack.setImageDrawable(backKey);	
		
	}
	/**
	 * Cancels the add-to-dictionary bubble and collapses any marked selection, then closes the
	 * corrections window.
	 */
	public void dismissPopups() {
		if (iDiscaredPopup != null) {
			unmarkCorrection(null);
			iDiscaredPopup.cancel();
			iDiscaredPopup = null;
		}
		dismissCorrectionWindow();

	}

	/**
	 * Deselects the highlighted button even when the window is already hidden; the selection is
	 * collapsed only if the window was showing.
	 */
	private void dismissCorrectionWindow() {

		View correctionView = iCorrectionsWindow.getSelectedCorrectionButton();

		if (correctionView != null) {
			correctionView.setSelected(false);
		}

		if (iCorrectionsWindow.isShown()) {

			unmarkCorrection(null);

			iCorrectionsWindow.dismiss(false);
		}
	}

	/**
	 * Registers only once, guarded by the null check. Errors inside the callback are logged so a
	 * failing check cannot escape the broadcast callback.
	 */
	private void registerToConnectionChanges() {
		if (iConnectionChangeReceiver != null) {
			return;
		}
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		iConnectionChangeReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					checkInternetConnectivity();					
				} catch (Throwable t) {
					Log.e(TAG, "unable to checkInternetConnectivity() on onReceive() ServicesChanges event", t);
				}
			}
		};

		iContext.registerReceiver(iConnectionChangeReceiver, filter);
	}

	private void unregisterToConnectionChanges() {
		if (iConnectionChangeReceiver == null) {
			return;
		}
		iContext.unregisterReceiver(iConnectionChangeReceiver);
		iConnectionChangeReceiver = null;
	}



	/**
	 * Sends the new state through the debounced showErrorIndication, records when an offline
	 * period began and whether airplane mode was on, and clears both once the connection returns.
	 */
	public void checkInternetConnectivity() {
		boolean offline = !isOnline();

		showErrorIndication(offline, false);

		if (offline) {
			if (iOfflineSince == 0) {
				iOfflineSince = System.currentTimeMillis();
				iAirplaneModeOn = NetworkUtils.isAirplaneModeOn(iContext);
			}
		} else {
			if (iOfflineSince != 0) {
				iOfflineSince = 0;
				iAirplaneModeOn = false;

			}
		}
	}

	public void setOnApproveAllEventListener(
			OnClickListener clickListener) {
		iOnApproveAllListener = clickListener;
	}

	/**
	 * val controls visibility, which changes only in inline mode (see setCorrectAllVisibility);
	 * anime sets whether the button is enabled.
	 */
	private void showCorrectAllButton(boolean val, boolean anime) {
		setCorrectAllVisibility(val?View.VISIBLE:View.GONE);
		btnCorrectAll.setEnabled(anime);
	}

	/**
	 * Applies every correction in the strip at once. It walks the buttons from last to first, so
	 * replacing text at a later offset never moves the offsets of earlier tags that are still to
	 * be applied. Buttons without a suggestion are removed but neither replaced nor counted, and
	 * the loop stops at the first replace the editor rejects, leaving the rest in the strip.
	 */
	protected void correctAll() {

		setCorrectionClicked(true);
		iDuringCorrectAllProcess = true;

		iRecentCorrections.clear();
		final List<View> recentCorrections = new ArrayList<View>();

		Hashtable<Integer, Integer> sentences = new Hashtable<Integer, Integer>();

		Vector<LearnsinkWS.CorrectionEntry> corrections = new Vector<LearnsinkWS.CorrectionEntry>();

		// Cursor fallback order: the position saved for the panel, then the editor's selection,
		// then iLastUpdatePos; -1 if all are unknown.
		int startSelection = iStartSelection;

		iBeforeCorrectAllStartSelection = startSelection;

		if (startSelection == -1) {
			startSelection = iTextContext.getSelectionStart();
		}
		if (startSelection == -1) {
			startSelection = iLastUpdatePos;
		}

		int approveCount = 0;

		List<String> words = new Vector<String>();

		int lastCorrectedPos = 0;

		// Ends when the strip is empty or when a replace fails.
		while (viewCorrectionsParent.getChildCount() > 0) {

			View correctionView = viewCorrectionsParent.getChildAt(viewCorrectionsParent.getChildCount() - 1);

			CorrectionTag tag = (CorrectionTag) correctionView.getTag();

			if (tag.hasSuggestion()) {

				// The 4-argument wrapper replace also rewrites iBefore, so the next diff does not
				// see this replacement as a user edit.
				if (!iTextContext.replace(tag.mistakeFrom, tag.mistakeTo + 1, tag.correctText, tag.mistakeText)) {
					break;
				}
			}

			// The furthest exclusive end of any applied mistake, used below to bound the flash.
			lastCorrectedPos = Math.max(lastCorrectedPos, tag.mistakeTo + 1);

			removeCorrection(correctionView);

			// Inserting at the front leaves the list in ascending text order, which onUndo depends
			// on.
			recentCorrections.add(0, correctionView);

			if (tag.hasSuggestion()) {

				words.add( tag.mistakeText);

				if (startSelection != -1) {

					// adjusting cursor position

					startSelection = GingerTextUtils.getNewCursorPos(startSelection, tag.mistakeFrom, tag.mistakeTo + 1, tag.mistakeFrom + tag.correctText.length());

					iTextContext.setSelection(startSelection);

					// iStartSelection follows the cursor only when panelBecomeVisible had saved
					// one.
					if (iStartSelection != -1) {

						iStartSelection = startSelection;
					}

				} else {
					// With no cursor known, the end of the last replacement becomes the fallback
					// position.
					iLastUpdatePos = tag.mistakeTo + tag.correctText.length();
				}

				removeRephraseResults(tag.mistakeFrom, tag.mistakeFrom + tag.correctText.length());

				approveCount++;

				// Used as a set of distinct sentence offsets; its size is reported as the number
				// of sentences touched.
				sentences.put(tag.offsetOfSentance, tag.offsetOfSentance);

				LearnsinkWS.CorrectionEntry c = new LearnsinkWS.CorrectionEntry();
				c.correctWord = tag.correctText;
				c.incorrectWord = tag.mistakeText;
				c.from = tag.mistakeFrom;
				c.to = tag.mistakeTo;
				corrections.add(c);
			}

		}

		String wordsArr[] = new String[words.size()];

		words.toArray(wordsArr);

		iParent.notifyWPOnCorrection(wordsArr);

		if (lastCorrectedPos > 0) {
			// Flashes from the start of the text to 200 characters past the last corrected
			// position.
			iTextContext.flashRegion(0, lastCorrectedPos + 200);
		}

		int delay;

		// Waits longer for the editor flagged by isEmailSamsungEditor when more than 5 corrections
		// were applied. iDuringCorrectAllProcess stays true until then, so isPaused keeps blocking
		// checks during the replacements.
		if (iTextContext.isEmailSamsungEditor() && approveCount > 5) {

			delay = 1250;

		} else {

			delay = 250;
		}

		// Publishes the removed views for undo and clears the busy flag only after the delay;
		// iRecentCorrections was emptied at the start so no earlier batch can be undone in
		// between.
		btnCorrectAll.postDelayed(new Runnable() {

			@Override
			public void run() {

				iRecentCorrections = recentCorrections;

				iDuringCorrectAllProcess = false;

				showUndoButton(true);
			}

		}, delay);

		trackBI_ApproveAllEvent(sentences.size(), approveCount);

		GingerAnalytics.getInstance().sendEvent("write",


				"corrections", String.valueOf(approveCount));


		GingerAnalytics.getInstance().sendEvent("write",


				"words", String.valueOf(sentences.size()));

		// Approval statistics are sent only for signed-in users and only when at least one
		// replacement was made.
		if (Pref.getPref().isUserSignedIn()) {

			if (corrections.size() > 0) {

				LearnsinkWS.CorrectionEntry[] correctionsArr = new LearnsinkWS.CorrectionEntry[corrections.size()];
				corrections.toArray(correctionsArr);
				new LearnsinkWS().updateApproveStats(correctionsArr);
			}

		}


		reportOnFeatureUsage();

		AppController.getInstance().getUserUsageData().onApprovalUse.append(corrections.size());

	}

	/**
	 * Returns false without changes when an action ran less than 250 ms ago or the billing check
	 * refuses; otherwise applies all, notifies the listener and refreshes the
	 * remaining-corrections count.
	 */
	private boolean onCorrectAll(String container, int numOfCorrections) {
		if (!canPerformInputAction()) {
			return false;
		}

		if (!canUseCorrectionBarFeature(numOfCorrections, container)) {
			return false;
		}

		correctAll();

		trackEvent("ButtonApproveAll", null, null);

		if (iOnApproveAllListener != null) {
			iOnApproveAllListener.onClick(null);
		}

		setCorrectionsLeft();

		return true;
	}

	@Override
	public boolean onUndo() {
		if (!canPerformInputAction()) {
			return false;
		}

		if (!iRecentCorrections.isEmpty()) {

			iDuringUndoProcess = true;

			lblWritingChecked.clearAnimation();
			lblWritingChecked.setVisibility(View.GONE);

			showCorrectAllButton(false, false);

			showNoCorrectionsFound(false);

			List<CorrectionTag> correctedTags = new ArrayList<CorrectionTag>();

			int startSelection = iTextContext.getSelectionStart();

			// Without an editor selection, the position after the last edit stands in for the
			// cursor.
			if (startSelection == -1) {
				startSelection = iLastUpdatePos;
			}

			for (View correctionView : iRecentCorrections) {

				addCorrectionView(correctionView,false);

				CorrectionTag tag = (CorrectionTag) correctionView.getTag();

				correctedTags.add(tag);

				if (tag.hasSuggestion()) {
					iTextContext.replace(tag.mistakeFrom, tag.mistakeFrom + tag.correctText.length(), tag.mistakeText);
				}

				onAddCorrection(correctionView);

				if (tag.hasSuggestion()) {
					if (startSelection != -1) {

						// adjusting cursor position

						startSelection = GingerTextUtils.getNewCursorPos(startSelection, tag.mistakeFrom, tag.mistakeFrom + tag.correctText.length(), tag.mistakeFrom + tag.mistakeText.length());

						iTextContext.setSelection(startSelection);

					} else {
						// With no cursor known, the fallback position moves past any possible text
						// end.
						iLastUpdatePos = Integer.MAX_VALUE;
					}

					removeRephraseResults(tag.mistakeFrom, tag.mistakeFrom + tag.correctText.length());
				}
			}

			// Posted so the scroll runs after layout has placed the re-added buttons; inline mode
			// only.
			btnUndo.postDelayed(new Runnable() {
				@Override
				public void run() {

					if (!enableCorrectionsWindow()) {
						viewCorrectionsScroller.smoothScrollTo(Integer.MAX_VALUE, 0);
					}

				}
			}, 1);

			trackBI_UndoEvent("UndoAll", correctedTags);

			iDuringUndoProcess = false;

			// Restores the saved cursor value from before approve-all, since correctAll had
			// adjusted it.
			iStartSelection = iBeforeCorrectAllStartSelection;
		}

		// Runs even when there was nothing to undo, so the undo button is always hidden
		// afterwards.
		resetUndo();

		onCorrectionsCountUpdated();

		showCorrectionsWindow(false);

		return true;
	}

	@Override
	public boolean canUseFeature() {
		return canUseCorrectionBarFeature(0, "CorrectionWindow");
	}

	@Override
	public void onGingerTheSentanceCanceled(Throwable t, int sentenceOffsetInText, int gingerOffset, String sentence, Object userData) {
		iGingerTheTextPerformedAt = 0;
	}

	@Override
	public void onGingerTheSentanceFailure(Throwable t, int sentenceOffsetInText, int gingerOffset, String sentence, Object userData) {
		String text = iTextContext.getEntireText();

		if (text != null && sentenceOffsetInText < text.length() && text.substring(sentenceOffsetInText).startsWith(sentence)) {
			removeCorrectionsInRange(sentenceOffsetInText, sentenceOffsetInText + sentence.length());
		}
	}

	@Override
	public void onGingerTheSentanceDone(GingerTheTextResult correction, int sentenceOffsetInText, int gingerOffset, String sentence, Object userDataObject, boolean foundMistakes, int addErrorColor) {

		iCorrectionsWindow.setTextToCorrect(iTextContext.getEntireText());

		// When a colour index is given, greys the text from the sentence offset to the end and
		// returns without touching the strip; if building the span throws, it falls through to the
		// normal merge.
		if (addErrorColor != -1 ) {
			try {
				Spannable WordtoSpan = new SpannableString(iTextContext.getEntireText());
				WordtoSpan.setSpan(new ForegroundColorSpan(Color.GRAY), sentenceOffsetInText, iTextContext.getEntireText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				iTextContext.setText(WordtoSpan, BufferType.SPANNABLE);
				return;
			} catch (Exception e) {

			}

		}
		if (correction == null) {
			return;
		}

		// Keeps the full result list; it is handed to CorrectionsUpdateEvents listeners on every
		// add and remove.
		correctionsList=new ArrayList<Correction>(Arrays.asList(correction.corrections));

		// A result with no mistakes ends the timeout window and asks, debounced, for the offline
		// icon to be hidden.
		if (!foundMistakes) {

			iGingerTheTextPerformedAt = 0;

			showErrorIndication(false, false);
		}

		boolean wasChaged = false;

		GingerTheTextAppData userData = (GingerTheTextAppData) userDataObject;

		// While the add-to-dictionary bubble is showing, the strip is left as it is so the button
		// the bubble refers to stays in place.
		if (iDiscaredPopup == null || !iDiscaredPopup.isShowing()) {

			String text = iTextContext.getEntireText();

			if (text != null && sentenceOffsetInText < text.length() && text.substring(sentenceOffsetInText).startsWith(sentence)) {

				// get current corrections in sentence range

				Hashtable<Integer, View> previousCorrections = getCorrectionsInRangeWithHashtable(sentenceOffsetInText, sentenceOffsetInText + sentence.length());

				int cursorPos = iTextContext.getSelectionStart();

				if (cursorPos == -1) {
					// The cursor saved in the request's user data is used when the editor has no
					// selection.
					cursorPos = (Integer) userData.userData;
				}

				int cursorPosInSentence = cursorPos - sentenceOffsetInText;

				// Inclusive at both ends: with a 10-character sentence, cursor positions 0 through
				// 10 inside it count.
				boolean selectioIsInSentence = cursorPosInSentence >= 0 && cursorPosInSentence <= sentence.length();

				List<Correction> allCorrections = new ArrayList<Correction>(Arrays.asList(correction.corrections));

				List<Correction> corrections = new ArrayList<Correction>(allCorrections);

				// Matched entries are removed from both collections, and i is decremented so the
				// element shifted into slot i is not skipped.
				for (int i = 0; i < corrections.size(); i++) {

					Correction info = corrections.get(i);

					int rangeId = info.getMistakeRangeId();

					View storedCorrection = previousCorrections.get(rangeId);

					if (storedCorrection != null) {

						// the correction was handled before

						if (!((CorrectionTag) storedCorrection.getTag()).isSame(info,false)) {
							// this is a different correction
							wasChaged |= initCorrection((TextView) storedCorrection, info, sentenceOffsetInText + gingerOffset);
						}

						previousCorrections.remove(rangeId);

						corrections.remove(i);

						i--;
					}
				}

				// Buttons in the sentence range with no matching correction in the new result are
				// outdated and removed.
				if (!previousCorrections.isEmpty()) {
					// clean outdated corrections
					Enumeration<View> correctionsToRemove = previousCorrections.elements();

					while (correctionsToRemove.hasMoreElements()) {

						View cp = correctionsToRemove.nextElement();

						removeCorrection(cp);
					}
				}

				boolean sentenceActive = false;

				for (int i = 0; i < corrections.size(); i++) {

					Correction info = corrections.get(i);

					if (!sIgnoredWords.containsKey(info.mistakeText)) {

						boolean hasSuggestions = info.hasSuggestions();

						View correctionView = null;
						// On OutOfMemoryError, requests a garbage collection and tries once more;
						// a second failure propagates.
						try {
							correctionView = createCorrection(info, sentenceOffsetInText + gingerOffset);
						} catch (OutOfMemoryError oom) {
							System.gc();
							correctionView = createCorrection(info, sentenceOffsetInText + gingerOffset);
						}

						// A mistake that starts before the cursor while the cursor lies outside
						// this sentence: the strip is scrolled by the new button's width so the
						// visible buttons stay put.
						boolean scrollToEnd = !selectioIsInSentence && (info.mistakeTextFromIndex < cursorPosInSentence);

						// Until the cursor is found inside a correction's range, each new
						// correction with a suggestion in the cursor's sentence animates in and
						// scrolls the strip to its end (inline mode only); after that the rest are
						// added quietly.
						addCorrection(correctionView, !enableCorrectionsWindow() && hasSuggestions && selectioIsInSentence && !sentenceActive,
										hasSuggestions && selectioIsInSentence && !sentenceActive, hasSuggestions && scrollToEnd);

						sentenceActive |= selectioIsInSentence && cursorPosInSentence >= info.mistakeTextFromIndex && cursorPosInSentence <= info.mistakeTextToIndex + 1;
					}
				}

				// Set only when an existing button changed visibility, which addCorrection does
				// not cover.
				if (wasChaged) {
					showCorrectAllButton(isCorrectionsParentHasVisiableChildren(), true);
					showUndoButton(false);
					onCorrectionsCountUpdated();
				}
			}
		}

		// Runs for every result that reached the merge step, including stale or skipped ones, so
		// counts and labels stay current.
		showProcessingIndication(getCorrectionsCount() == 0);
		correctionCountUpdated(getCorrectionsCount());
	}

	/**
	 * Forwards the parent's correction count to the listener and to the corrections window; does
	 * nothing until a listener is set.
	 */
	void correctionCountUpdated(int count) {
		if (viewCorrectionsParent != null && iCorrectionsUpdateListener != null) {
			iCorrectionsUpdateListener.onCorrectionCountChange(count);
			getWindow().setMistakesFound(count);
		}
	}
	/**
	 * Inflates one button and gives it its tag and gestures: tap approves in both modes, long
	 * press marks the mistake in inline mode, and in window mode a swipe up ignores the word.
	 */
	private View createCorrection(Correction info, int offset) {

		// The inflater is fetched once and reused.
		if (iInflater == null) {
			iInflater = (LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}


		final TextView btnCorrection = (TextView) iInflater.inflate(R.layout.ginger_sdk_cp_correction_button, null);
		
		KBThemeProps props = getProps();

		ViewUtils.setBackgroundStates(btnCorrection, "correction_panel_button_normal", "correction_panel_button_pressed", 

				"correction_panel_button_normal", "correction_panel_button_pressed", "correction_panel_button_normal", props);

		btnCorrection.setTextColor(props.getColor("cpTextColor"));


		initCorrection(btnCorrection, info, offset);

		btnCorrection.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Click type 1 is the value passed for approvals; the tap does nothing if billing
				// refuses.
				if (!canUseCorrectionBarFeature(1, "CorrectionBar")) {
					return;
				}

				final CorrectionTag tag = (CorrectionTag) v.getTag();
				onCorrectionApproved(tag, btnCorrection);
			}
		});

		if (!enableCorrectionsWindow()) {
			btnCorrection.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					if (!canUseCorrectionBarFeature(0, "CorrectionBar")) {
						return true;
					}
					// Tells the parent a correction was pressed before the selection moves to the
					// mistake.
					iParent.wasCorrectionPressed = true;
					CorrectionTag tag = (CorrectionTag) v.getTag();
					markCorrection(tag);
					if (iEnableAddToDictionaryFunctionality && tag.canAddToDict) {
						openAddToPersonalDictionaryPopup(iContext, btnCorrection, tag);
					}
					trackBI_LongTapEvent(tag);
					return true;
				}
			});

		}

		if (enableCorrectionsWindow()) {

			btnCorrection.setOnTouchListener(new OnTouchListener() {

				private float startY;
				private float minDistance = Utils.getPixelsFromDps(iContext, 6);

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// When the buttons are wider than the scroller, the parent is asked not to
					// intercept, so horizontal drags stay with the strip until ACTION_UP.
					if (viewCorrectionsParent.getWidth() > viewCorrectionsScroller.getWidth())
						iParent.requestDisallowInterceptTouchEvent(true);

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						startY = event.getY();

					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

						float deltaY = startY - event.getY();

						// deltaY is positive when the finger moves up; more than 6 dp up ignores
						// the word and consumes the event.
						if (deltaY > minDistance) {

							CorrectionTag tag = (CorrectionTag) v.getTag();

							onCorrectionIgnored(tag, "CorrectionBar");

							return true;
						}

					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						iParent.requestDisallowInterceptTouchEvent(false);
					}
					return false;
				}
			});
		}
		return btnCorrection;
	}

	/**
	 * Ignoring goes through addWordToIgnoreList, which re-runs the full check, so every occurrence
	 * of the word disappears, not just this button.
	 */
	private void onCorrectionIgnored(CorrectionTag tag, String from) {
		if (!canUseCorrectionBarFeature(0, from)) {
			return;
		}

		addWordToIgnoreList(tag.mistakeText);
		trackBI_IgnoreCorrectionEvent(null);

	}

	/**
	 * Steps: analytics, throttle, text replacement, tracking, then removal of the button. If the
	 * 250 ms throttle rejects the tap, the early return skips removal and the button stays; any
	 * other exception is logged and the button is still removed.
	 */
	private void onCorrectionApproved(CorrectionTag tag, View btnCorrection) {
		try {
			GingerAnalytics.getInstance().recordCorrectionsEvent("Accept Correction", "");

			if (!canPerformInputAction()) {
				return;
			}

			setCorrectionClicked(true);

			commitCorrection(tag);

			trackEvent("WordCorrectionApprove", null, null);

			trackBI_ApproveEvent(tag);

			String word[] = new String[1];

			word[0] = tag.mistakeText;

			iParent.notifyWPOnCorrection(word);

			if (Pref.getPref().isUserSignedIn()) {
				LearnsinkWS.CorrectionEntry correction = new LearnsinkWS.CorrectionEntry();
				correction.correctWord = tag.correctText;
				correction.incorrectWord = tag.mistakeText;
				correction.from = tag.mistakeFrom;
				correction.to = tag.mistakeTo;
				new LearnsinkWS().updateApproveStats(new LearnsinkWS.CorrectionEntry[] { correction });
			}


			correctionMadeFlag=true;

			AppController.getInstance().getUserUsageData().onApprovalUse.append(1.0f);

		} catch (Throwable e) {
			Log.e(TAG, "Need to be fixed!", e);
		}

		removeCorrection(btnCorrection);
	}

	/**
	 * Returns true only when the button's visibility changed. A correction without suggestions
	 * keeps its button, set to GONE, so its range is still tracked but not counted as visible; for
	 * example a button that was VISIBLE and now gets no suggestion returns true.
	 */
	private boolean initCorrection(TextView correctionButton, Correction info, int offset) {
		boolean result = false;
		int visiability = correctionButton.getVisibility();
		CorrectionTag tag = new CorrectionTag(info, offset);
		correctionButton.setTag(tag);
		if (tag.hasSuggestion()) {
			correctionButton.setText(tag.correctText);
			correctionButton.setVisibility(View.VISIBLE);
		} else {
			correctionButton.setVisibility(View.GONE);
		}
		correctionButton.refreshDrawableState();

		if (visiability != correctionButton.getVisibility()) {
			result = true;
		}

		return result;
	}

	/**
	 * Replaces one mistake and keeps the remaining tags aligned.
	 */
	private void commitCorrection(CorrectionTag tag) {

		String correctText = tag.correctText;

		// mistakeTo is inclusive, so 10..13 is 4 characters. Replacing it with the 5-character
		// "their" gives delta +1, and tags overlapping 14 onward move one position right.
		int mistakeLen = tag.mistakeTo - tag.mistakeFrom + 1;

		int correctionLenDelta = correctText.length() - mistakeLen;

		if (correctionLenDelta != 0) {

			// Shifted here because the wrapper's replace calls pauseMomently, which isPaused
			// checks, so onTextChanged returns before it can shift tags itself.
			offsetCorrections(tag.mistakeTo + 1, Integer.MAX_VALUE, correctionLenDelta);
		}

		int startSelection = iTextContext.getSelectionStart();

		if (startSelection == -1) {
			startSelection = iLastUpdatePos;
		}

		// Ends without flashing or moving the cursor if the editor rejects the replacement.
		if (!iTextContext.replace(tag.mistakeFrom, tag.mistakeTo + 1, correctText, tag.mistakeText)) {

			return;
		}

		iTextContext.flashRegion(tag.mistakeFrom, correctText);

		// With a known cursor, moves it to account for the length change; otherwise records the
		// end of the new text as the fallback position.
		if (startSelection != -1) {

			// adjusting cursor position

			int newCursorPos = GingerTextUtils.getNewCursorPos(startSelection, tag.mistakeFrom, tag.mistakeTo + 1, tag.mistakeFrom + correctText.length());

			iTextContext.setSelection(newCursorPos);

		} else {
			iLastUpdatePos = tag.mistakeFrom + correctText.length();
		}

		removeRephraseResults(tag.mistakeFrom, tag.mistakeTo + 1);

		reportOnFeatureUsage();

	}

	/**
	 * Scrolls to the mistake and places the cursor at its start right away, then selects the whole
	 * range 250 ms later. Both bounds are stored for unmarkCorrection; nothing happens if the
	 * editor cannot select.
	 */
	private void markCorrection(CorrectionTag tag) {
		if (!iTextContext.isSelectionPossible()) {
			return;
		}

		final int start = tag.mistakeFrom, end = tag.mistakeTo + 1;

		try {
			iTextContext.scrollToPos(start);

			iTextContext.setSelection(start);

			iLastMarkedStart = start;

		} catch (Throwable t) {
			Log.e(TAG, "Need to be fixed!", t);
		}

		viewCorrectionsParent.postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					iTextContext.setSelection(start, end);

					iLastMarkedEnd = end;

				} catch (Throwable t) {
					Log.e(TAG, "Need to be fixed!", t);
				}

			}
		}, 250);

	}

	/**
	 * Collapses a marked selection to its end, using the stored bounds where the editor reports
	 * -1, and only when a non-empty range results.
	 */
	private void unmarkCorrection(View tv) {

		if (!iTextContext.isSelectionPossible()) {
			return;
		}

		if (tv != null) {

			tv.setSelected(false);
		}

		int start = iTextContext.getSelectionStart();

		int end = iTextContext.getSelectionEnd();

		if (start == -1) {
			start = iLastMarkedStart;
		}
		if (end == -1) {
			end = iLastMarkedEnd;
		}

		if (start != -1 && start < end) {

			try {
				iTextContext.setSelection(end, end);
			} catch (Throwable t) {
				Log.e(TAG, "Error while trying to unmark correction!", t);
			}
		}
	}


	/**
	 * Inserts the button before the first child whose mistake starts later, keeping the strip
	 * sorted by text position. newWidth sums the measured widths of the children up to and
	 * including the new button, so it is the right edge of the new button in strip coordinates.
	 */
	private void addCorrection(View correctionView, final boolean scrollEnd, final boolean animate, boolean scrollBy) {
		int newWidth = 0;

		CorrectionTag newTag = (CorrectionTag) correctionView.getTag();
		CorrectionTag tag;

		int i = 0;
		int childCount = viewCorrectionsParent.getChildCount();
		boolean added = false;

		// The !added condition ends the loop right after insertion, so later children are not
		// measured.
		for (i = 0; i < childCount && !added; i++) {

			View cv = viewCorrectionsParent.getChildAt(i);

			tag = (CorrectionTag) viewCorrectionsParent.getChildAt(i).getTag();

			if (newTag.mistakeFrom < tag.mistakeFrom) {

				addCorrectionView(correctionView, i);

				correctionView.measure(0, 0);

				newWidth += correctionView.getMeasuredWidth();

				added = true;

			} else {
				cv.measure(0, 0);
				newWidth += cv.getMeasuredWidth();
			}
		}

		if (!added) {

			addCorrectionView(correctionView,true);

			correctionView.measure(0, 0);

			newWidth += correctionView.getMeasuredWidth();
		}
		final int _newWidth=newWidth;
		final View _correctionView=correctionView;
		// Example: children of width 80 and 90 before a new 70-wide button give newWidth 240; with
		// the scroller 200 wide the scroll target is 40, and a target of 0 or less scrolls back to
		// the start.
		if (scrollEnd) {
			if (animate &&  canRunAnimations()) {
				_correctionView.setVisibility(View.INVISIBLE);
				_correctionView.startAnimation(AnimationUtils.loadAnimation(iContext, android.R.anim.slide_in_left));
				_correctionView.setVisibility(View.VISIBLE);
			} else {
				_correctionView.setVisibility(View.VISIBLE);
			}
			final int scrollToX = _newWidth - viewCorrectionsScroller.width;
			// Posted so the scroll runs after the new child has been laid out.
			viewCorrectionsScroller.postDelayed(new Runnable() {
				@Override
				public void run() {


					if (scrollToX > 0) {

						if (animate &&  canRunAnimations()) {
							viewCorrectionsScroller.smoothScrollTo(scrollToX, 0);
						} else {
							viewCorrectionsScroller.scrollTo(scrollToX, 0);
						}

					} else {
						viewCorrectionsScroller.scrollTo(0, 0);
					}

				}
			}, 1);

		} else {

			// Keeps the visible content in place when a button is inserted to the left of it.
			if (scrollBy) {
				final int newWidth1 = _correctionView.getMeasuredWidth();

				viewCorrectionsScroller.postDelayed(new Runnable() {
					@Override
					public void run() {
						viewCorrectionsScroller.scrollBy(newWidth1, 0);

					}
				}, 1);
			}

		}

			// Any visible button enables approve-all and hides the no-corrections label.
			if (isCorrectionsParentHasVisiableChildren()) {


			showCorrectAllButton(true, true);

			showNoCorrectionsFound(false);

		}
	}



	/**
	 * Returns the removed views so callers can see what was dropped.
	 */
	private Vector<View> removeCorrectionsInRange(int startDelete, int endDelete) {
		Vector<View> correctionsInRange = getCorrectionsInRange(startDelete, endDelete);
		for (View c : correctionsInRange) {
			removeCorrection(c);
		}
		return correctionsInRange;
	}

	/**
	 * Matches every tag whose closed range [mistakeFrom, mistakeTo] intersects the closed range
	 * [startDelete, endDelete]. With a tag at 3..7, the range 5..5 matches through the second
	 * clause and 1..3 through the third, while 8..10 does not match.
	 */
	private Vector<View> getCorrectionsInRange(int startDelete, int endDelete) {

		Vector<View> correctionViews = new Vector<View>();

		int childCount = viewCorrectionsParent.getChildCount();

		for (int i = 0; i < childCount; i++) {

			View correctionView = viewCorrectionsParent.getChildAt(i);

			CorrectionTag tag = (CorrectionTag) correctionView.getTag();

			if ((startDelete <= tag.mistakeFrom && endDelete >= tag.mistakeTo) ||
					(startDelete >= tag.mistakeFrom && startDelete <= tag.mistakeTo) ||
					(endDelete >= tag.mistakeFrom && endDelete <= tag.mistakeTo)) {

				correctionViews.add(correctionView);
			}

		}

		return correctionViews;
	}

	/**
	 * Removes the first button whose inclusive range covers the offset, if any, and returns it.
	 */
	private View removeCorrectionInPos(int offsetInText) {
		View correctionInPos = getCorrectionInPos(offsetInText);
		if (correctionInPos != null)
			removeCorrection(correctionInPos);
		return correctionInPos;
	}

	/**
	 * Returns the first button in strip order whose inclusive range contains the offset, or null.
	 */
	private View getCorrectionInPos(int offsetInText) {

		View correctionView = null;

		int childCount = viewCorrectionsParent.getChildCount();

		for (int i = 0; i < childCount; i++) {

			View correctionView1 = viewCorrectionsParent.getChildAt(i);

			CorrectionTag tag = (CorrectionTag) correctionView1.getTag();

			if (offsetInText >= tag.mistakeFrom && offsetInText <= tag.mistakeTo) {

				correctionView = correctionView1;
				break;
			}

		}

		return correctionView;
	}

	/**
	 * Same overlap rule as getCorrectionsInRange but keyed by range id; if two buttons share an
	 * id, the later child replaces the earlier one in the map.
	 */
	private Hashtable<Integer, View> getCorrectionsInRangeWithHashtable(int startDelete, int endDelete) {

		Hashtable<Integer, View> correctionViews = new Hashtable<Integer, View>();

		int childCount = viewCorrectionsParent.getChildCount();

		for (int i = 0; i < childCount; i++) {

			View correctionView = viewCorrectionsParent.getChildAt(i);

			CorrectionTag tag = (CorrectionTag) correctionView.getTag();

			if ((startDelete <= tag.mistakeFrom && endDelete >= tag.mistakeTo) ||
					(startDelete >= tag.mistakeFrom && startDelete <= tag.mistakeTo) ||
					(endDelete >= tag.mistakeFrom && endDelete <= tag.mistakeTo)) {

				int rangeId = ((CorrectionTag) correctionView.getTag()).getMistakeRangeId();
				correctionViews.put(rangeId, correctionView);
			}

		}

		return correctionViews;
	}

	/**
	 * Decides whether an edit should start a check. Single characters: space or tab checks the new
	 * word; characters accepted by checkForNotEOS do nothing; one of .!? or newline checks the
	 * full grammar with end-of-sentence set; anything else, including a deletion, checks the full
	 * grammar in non-intensive mode. Multi-character edits always check the full grammar, unless
	 * isInlineReply matches, which stops the timers and returns.
	 */
	private boolean handleEntireTextV2(String before, String after, int editStart, final String editedText, Object userData) {

		boolean fullGrammar = !isInIntensiveMode();

		if (editedText.length() > 1) {
			if (GingerTextUtils.isInlineReply(editedText)) {

				stopInactivityTimer(true);

				return false;
			}
		}

		char lastChar = editedText.length() > 0 ? editedText.charAt(editedText.length() - 1) : 0;

		boolean activateGingerTheText = false;

		// Text from the start of the document up to the end of the edit.
		String enteredText = after.substring(0, editStart + editedText.length());

		String caller = "";

		boolean triggerEOS = false;

		if (editedText.length() <= 1) {

			if (editedText.length() > 0 && " \t".indexOf(lastChar)!=-1) { // whitespace

				caller = "UserCreatedWord";

				activateGingerTheText = true;

			} else if (editedText.length() > 0 && GingerTextUtils.checkForNotEOS(enteredText) != null) { // special chars
				// (like : ; ')
			} else if ((editedText.length() > 0) && (".!?\n".indexOf(lastChar) != -1)) { // end of
				// sentence delimeter found

				caller = "UserCreatedSentence";

				fullGrammar = true;

				activateGingerTheText = true;

				triggerEOS = true;

			} else if (gingerTheTextAfterDelayOnly()) {

				caller = "UserTypeInactivity";

				fullGrammar = true;

				activateGingerTheText = true;

			}

		} else if (editedText.length() > 1) {

			caller = gingerTheTextAfterDelayOnly() ? "UserTypingGeneral" : "UserPastedText";

			fullGrammar = true;

			activateGingerTheText = true;

			// Scans back over trailing spaces and tabs for a sentence end. "Hi there. " skips the
			// space, finds '.' and sets triggerEOS; "abc" stops at 'c' without it.
			for (int i = editedText.length() - 1; i > -1; i--) {

				char c = editedText.charAt(i);

				if (".!?\n".indexOf(c)!=-1) {

					triggerEOS = true;
					break;
				}
				if (!" \t".contains("" + c)) {
					break;
				}

			}

		}

		if (activateGingerTheText) {

			userData = new GingerTheTextAppData(userData, iTextContext.getCurrentApplicationPackage(), caller, false);

			// The entire text is always sent, with iLastUpdatePos as the cursor offset within it.
			performGingerTheText(iTextContext.getEntireText(), fullGrammar, GingerCandidateViewLogic.this, userData,  0, iLastUpdatePos, triggerEOS);

		} else if (editStart > 0) {

			// No check started: drops corrections touching the character before the edit and any
			// rephrase result for the sentence containing it.
			removeCorrectionsInRange(editStart - 1, editStart);

			GingerTextUtils.SentenceInText sit = GingerTextUtils.getSentenceAtPos(after, editStart);

			removeRephraseResults(sit.start, sit.end);

		}

		return activateGingerTheText;

	}

	/**
	 * Clears the strip and rechecks the full text from scratch. The cursor sent with the request
	 * falls back from the selection to iLastUpdatePos to the end of the text; empty text also
	 * schedules the no-corrections label.
	 */
	public void refreshCorrections() {
		if (isPaused()) {
			return;
		}

		cleanCandidateView();

		String textToCorrect = iTextContext.getEntireText();
		if (textToCorrect == null) {
			textToCorrect = "";
		}

		int position = iTextContext.getSelectionStart();
		if (position == -1) {
			position = iLastUpdatePos;
		}
		if (position == -1) {
			position = textToCorrect.length();
		}
		removeRephraseResults(0, Integer.MAX_VALUE);

		performGingerTheText(textToCorrect, true, GingerCandidateViewLogic.this, new GingerTheTextAppData(position, iTextContext.getCurrentApplicationPackage(), "UserCreatedSentence", false), 0, textToCorrect.length(), false);

		if (textToCorrect.length() == 0) {
			showNoCorrectionsFound(true);
		}

	}

	/**
	 * Clears every button and notifies the listener, then resets the undo state so no stale batch
	 * can be restored.
	 */
	protected void cleanCandidateView() {
		viewCorrectionsParent.removeAllViews();

		onCorrectionsCountUpdated();
		if(iCorrectionsUpdateListener!=null)
			iCorrectionsUpdateListener.onRemoveAllCorrections();

		showCorrectAllButton(true, false);

		resetUndo();

	}

	public GingerTheSentancesDispatcher getDispatcher() {
		return iGingerDispatcher;
	}

	@Override
	public void onSpellCheckingStarted() {
		iParent.onLoadingStarted();
		iMainHandler.removeMessages(MSG_STOP_LOADING_INDICATOR);
		iStopMsg = null;
	}

	Message	iStopMsg			= null;


	@Override
	public void onSpellCheckingEnded() {
		if (iStopMsg == null) {
			iStopMsg = iMainHandler.obtainMessage(MSG_STOP_LOADING_INDICATOR);
			iMainHandler.sendMessageDelayed(iStopMsg, 1000);
		}
	}

	@Override
	public void onSpellCheckingError(Throwable t) {

		iGingerTheTextPerformedAt = 0;

		if (!(t instanceof ServerException)) {
			showErrorIndication(true, false);
		}

		showProcessingIndication(false);
	}

	@Override
	public boolean isPurchased() {
		return PurchasesManager.checkIfPurchased(getContext(), "com.evvofen.keyboard.correction_bar.");

	}

	@Override
	public boolean isFreeUsageLimitDone() {
		return FeatureCapacityManager.getInstance().correctionBarFeature.isReachedLimit();

	}



	/**
	 * Premium users always pass. Otherwise: with the limit reached, the billing prompt is shown
	 * and the action is refused; with at least half the capacity used (for example 10 of a maximum
	 * of 20), the payment choice dialog opens as well as the billing call and the action goes
	 * ahead; below that, the action is allowed unless billCorrectionBar returns true.
	 */
	protected boolean canUseCorrectionBarFeature(int clickType, String container) {

		final long numOfCorrections = Pref.getPref().getSumOfCorrectionsCount();

		PurchasesManager pm = new PurchasesManager(getContext());

		int paddingOffset = Utils.getPixelsFromDps(iContext, 6);

		FeatureCapacityManager.Feature feature = FeatureCapacityManager.getInstance().correctionBarFeature;
		if (!PurchasesManager.isUserPremium(getContext())) {
			if (feature.isReachedLimit()) {
				pm.billCorrectionBar(clickType, numOfCorrections, container, iParent.getWindowToken(), iParent.getKeyboardHeight() - paddingOffset);

				return false;
			}

			if (  feature .getCurrentCapacity() >= feature.getMaxCapacity() / 2) {
				pm.openCorrectionBarPaymentChoiceDialog(numOfCorrections, container, null, feature, iParent.getWindowToken(), iParent.getKeyboardHeight() - paddingOffset, iContext.getString(R.string.choose_billing_title_correction_bar));
				pm.billCorrectionBar(clickType, numOfCorrections, container, iParent.getWindowToken(), iParent.getKeyboardHeight() - paddingOffset);

				return true;
			}

			return !pm.billCorrectionBar(clickType, numOfCorrections, container, iParent.getWindowToken(), iParent.getKeyboardHeight() - paddingOffset);
		}

		return true;
	}

	/**
	 * Popup that records an explicit cancel; cancel sets the flag before dismissing so isCanceled
	 * already reports true inside the dismiss listener.
	 */
	public class Bubble extends PopupWindow {

		private boolean iCanceled;

		public Bubble(Context context) {
			super(context);
		}

		void cancel() {
			iCanceled = true;
			dismiss();
		}

		public boolean isCanceled() {
			return iCanceled;
		}
	}

	/**
	 * Configures the add-to-dictionary bubble. A touch outside it dismisses it, and dismissal
	 * clears iDiscaredPopup and collapses the marked selection; nothing is set up if a bubble
	 * already exists.
	 */
	private void openAddToPersonalDictionaryPopup(final Context context, View anchor, final CorrectionTag tag) {

		Utils.getPixelsFromDps(context, 18);

		if (iDiscaredPopup != null) {
			return;
		}

		final Bubble pw = new Bubble(context.getApplicationContext());
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.setTouchable(true);
		pw.setFocusable(false);
		pw.setOutsideTouchable(true);

		pw.setTouchInterceptor(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					pw.dismiss();
					return true;
				} else
					return false;

			}
		});

		pw.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				iDiscaredPopup = null;
				unmarkCorrection(null);
			}
		});

		pw.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		pw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

	}

	/**
	 * True while either the corrections window or the add-to-dictionary bubble is showing.
	 */
	public boolean isCorrectionPopupShown() {
		return iCorrectionsWindow.isShown() || (iDiscaredPopup != null && iDiscaredPopup.isShowing());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		if (isPaused()) {

			return;
		}

		iBefore = s.toString();

		removeCorrectionsInRange(start, start + count);

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		iLastUpdatePos = start + count;

		int editEnd = iLastUpdatePos;

		iTextChangedAt = System.currentTimeMillis();

		if (s == null || s.length() == 0) {
			showProcessingIndication(false);
			showNoCorrectionsFound(true);
		}

		if (isPaused()) {
			return;
		}

		int delta = count - before;

		// Example: typing 2 characters at 10 (before 0, count 2) sets iLastUpdatePos to 12 and
		// shifts tags overlapping 12 onward by +2.
		offsetCorrections(iLastUpdatePos, Integer.MAX_VALUE, delta);

		removeRephraseResults(start, start + before - count);

		resetUndo();

		// In intensive mode every edit restarts the inactivity timers.
		if (!gingerTheTextAfterDelayOnly()) {
			setInactivityTimer(iLastUpdatePos);
		}

		String text = s.toString();

		// Equal-length replacements pass their length, other edits pass the net change; only a
		// positive value hands the edited text on, so deletions pass an empty string.
		int changedCount = count != before ? delta : count;

		if (text.length() == 0) {
			showProcessingIndication(false);
		}

		// start is passed as the user data, so it becomes the cursor fallback when the result
		// comes back.
		handleEntireTextV2(iBefore, text, start, changedCount > 0 ? text.substring(start, editEnd) : "", start);

		showWritingChecked(false);
	}

	/**
	 * Drops rephrase entries whose half-open span [start, end) overlaps [from, to) and reports the
	 * old and new counts only when something was removed.
	 */
	private void removeRephraseResults(int from, int to) {

		int rephraseCount = iCurrentSentencesWithRephrase.size();

		Iterator<Map.Entry<Integer, GingerTextUtils.SentenceInfo>> iterator = iCurrentSentencesWithRephrase.entrySet().iterator();

		while (iterator.hasNext()) {
			Map.Entry<Integer, GingerTextUtils.SentenceInfo> e = iterator.next();
			if (e.getValue().getStart() < to && e.getValue().getEnd() > from) {
				iterator.remove();
			}
		}

		if (iCurrentSentencesWithRephrase.size() != rephraseCount) {
			iTextContext.onRephraseCountChanged(rephraseCount, iCurrentSentencesWithRephrase.size());
		}
	}

	/**
	 * Shifts by delta every tag intersecting [from, to], including one that straddles from, and
	 * moves the saved panel cursor if it is at or after from.
	 */
	private void offsetCorrections(int from, int to, int delta) {
		if (delta == 0) {
			return;
		}

		List<View> correctionViews = getCorrectionsInRange(from, to);

		for (View cv : correctionViews) {

			CorrectionTag tag = (CorrectionTag) cv.getTag();

			tag.mistakeFrom += delta;
			tag.mistakeTo += delta;

		}

		if (iStartSelection != -1) {
			if (from <= iStartSelection) {
				iStartSelection += delta;
			}
		}

	}

	/**
	 * Runs at most once every 3 seconds, and not when the last successful connection is under 3
	 * seconds old, on Wi-Fi or offline; otherwise it calls NetworkUtils.isNetworkActive and
	 * discards the result.
	 */
	private void wakeupConnection() {

		if (iGingerDispatcher.isPaused()) {
			return;
		}

		if (iWakeupConnectionThread != null) {
			return;
		}

		long now = System.currentTimeMillis();

		if (iWakeupConnectionCheckingTime + 3000 > now) {
			return; // 3 seconds
		}

		iWakeupConnectionCheckingTime = now;

		if (now - iGingerDispatcher.getGingerWS().getRecentConnectionTime() <= 3000) {
			return; // 3 seconds
		}

		if (NetworkUtils.isConnectedToWiFi(iContext)) {
			return;
		}

		if (!isOnline()) {
			return;
		}

		NetworkUtils.isNetworkActive(iContext);

	}

	MainHandler	iMainHandler								= new MainHandler(this);

	/**
	 * Holds this object weakly, so delayed messages do not keep it alive; messages arriving after
	 * collection are dropped.
	 */
	private static class MainHandler extends Handler {

		private final WeakReference<GingerCandidateViewLogic> myObjectWeakReference;

		public MainHandler(GingerCandidateViewLogic spellCheckListener) {
			myObjectWeakReference = new WeakReference <GingerCandidateViewLogic>(spellCheckListener);
		}

		@Override
		public void handleMessage(Message msg1) {

			GingerCandidateViewLogic msc = myObjectWeakReference.get();

			if (msc == null) {
				return;
			}

			switch (msg1.what) {
				case CHECK_SPELLING:
				case CHECK_FULL_GRAMMAR:
					msc.onInactivityTimout(msg1);
					break;
				case UPDATE_SELECTION_INACTIVITY_TIMEOUT:
					msc.onUpdateSelectionInactivityTimeout(msg1);
					break;

				case MSG_SHOW_ERROR_INDICATION:
					msc.iMsg = null;
					msc.showErrorIndication(((Boolean) msg1.obj).booleanValue());
					break;

				case MSG_SHOW_NO_CORRECTIONS_FOUND:
					msc.showNoCorrectionsFoundImpl();
					break;

				case MSG_STOP_LOADING_INDICATOR:
					msc.iStopMsg = null;
					msc.iParent.onLoadingEnded();
					break;
			}
		}
	}

	/**
	 * Reacts to key input. When getLastUserInteraction returns 1, a delete or letter key just
	 * after a flagged word removes that word's button, and the trigger flag for the next selection
	 * update is decided. Any other interaction resets iPrevKeyCode.
	 */
	public void onUserKeyboardInteraction() {

		if (iGingerDispatcher.isPaused()) {
			return;
		}

		if (!KeyboardController.isCreated()) {
			return;
		}

		wakeupConnection();

		EditingUtils editingUtils = KeyboardController.getInstance().getEditingUtils();

		int interaction = editingUtils.getLastUserInteraction();

		if (interaction == 1) {

			int key = editingUtils.getLastKeyCode();

			// enable normal remove correction flow

			int cursorPos = KeyboardController.getInstance().getUpdateSelectionParams().getCursorPos();

			// -5 is the delete key
			if (cursorPos > 0 && ((key == -5) || (Character.isLetter(key)))) {
				removeCorrectionInPos(cursorPos - 1);
			}

			// Once key code -7 sets the flag it stays set until onUpdateSelection consumes it.
			iTriggerGingerOnNextTextSelelction |= (key == -7);

			if (iTriggerGingerOnNextTextSelelction) {

				iTriggerGingerOnNextTextSelelction = true;
			} else {

				// Set only for the first of a run of ?!. or whitespace-control keys: typing '.'
				// after 'a' sets it, a second '.' right after does not.
				iTriggerGingerOnNextTextSelelction = "?!.\r\n\t".indexOf(key) != -1 && (iPrevKeyCode == 0 || "?!.\r\n\t".indexOf(iPrevKeyCode) == -1);
			}

			iPrevKeyCode = key;

		} else {
			iPrevKeyCode = 0;
		}

	}

	public void enableErrorIndicationVisibility(boolean value) {

		iconConnErrorParent.setVisibility(value ? View.VISIBLE : View.GONE);
	}

	/**
	 * force applies the state at once and cancels any pending message. Otherwise a pending message
	 * just takes the new value; with none pending, a change is sent at once while offline (hiding
	 * the icon) or after 10 s while online (showing it). If the connection drops and returns
	 * within those 10 s, the pending message ends up carrying false and changes nothing.
	 */
	private void showErrorIndication(boolean value, boolean force) {

		if (force) {

			iMsg = null;

			iMainHandler.removeMessages(MSG_SHOW_ERROR_INDICATION);

			showErrorIndication(value);

		} else {

			if (iMsg != null) {

				iMsg.obj = value;

			} else {

				boolean inOfflineState = inOfflineState();

				if (inOfflineState != value) {

					iMsg = iMainHandler.obtainMessage(MSG_SHOW_ERROR_INDICATION);

					iMsg.obj = value;

					if (inOfflineState()) {
						iMainHandler.sendMessage(iMsg);
					} else {
						iMainHandler.sendMessageDelayed(iMsg, DelayBeforeErrorIndicationChange);
					}
				}
			}
		}
	}

	/**
	 * Showing the icon notifies the text context, tracks the event and hides the no-corrections
	 * label; hiding happens only if the device really is online again.
	 */
	private void showErrorIndication(boolean value) {
		int visiability = value ? View.VISIBLE : View.GONE;

		if (iconConnError.getVisibility() != visiability) {

			if (value) {

				iconConnError.setVisibility(visiability);

				iTextContext.onInternentConnectivityStateChanged(false);

				trackEvent("IconNoConnection", null, null);

				showNoCorrectionsFound(false);

			} else {

				if (!isOnline()) {
					return;
				}

				iconConnError.setVisibility(visiability);
				
				iTextContext.onInternentConnectivityStateChanged(true);
			}

		}

		if (value) {
			showProcessingIndication(false);
		}
	}

	/**
	 * Schedules the no-corrections label whenever no visible button remains.
	 */
	private void showProcessingIndication(boolean val) {
		if (getCorrectionsVisiableCount().totalCount == 0) {

			showNoCorrectionsFound(true);

		}

	}

	public int getCorrectionsCount() {
		return iParent.getCorrectionCount();
	}

	@Override
	public void trackEvent(String category, String event, Long value) {

		if (iTrackerListener != null) {
			iTrackerListener.trackEvent(category, event, value);
		}

	}

	private GeneralTrackerListener	iTrackerListener;

	/**
	 * Switches the keyboard state to the rephrase state for the duration of the event, so it is
	 * tracked under rephrase, then restores the previous state.
	 */
	public void trackRephraseEvent(String category, String event, Long value) {

		if (iTrackerListener != null) {

			Pref.KeyboardState keyboardState = Pref.getPref().getKeyboardState();

			Pref.getPref().setKeyboardState(Pref.KeyboardState.GingerKeyboardRephrase);

			iTrackerListener.trackEvent(category, event, value);

			Pref.getPref().setKeyboardState(keyboardState);
		}

	}

	@Override
	public void trackTiming(long value, String category, String name) {
		if (iTrackerListener != null) {
			iTrackerListener.trackTiming(value, category, name);
		}
	}

	@Override
	public void trackBIEvent(String eventName, String eventVersion, HashMap<String, String> eventParams) {
		if (iTrackerListener != null)
			iTrackerListener.trackBIEvent(eventName, eventVersion, eventParams);
	}

	/**
	 * Pauses the dispatcher while the candidate view is hidden and returns the dispatcher's
	 * result.
	 */
	public boolean onCandidateViewShown(boolean shown) {
		return iGingerDispatcher.setPause(!shown);
	}

	/**
	 * Runs only for a fresh input start. In non-intensive mode the strip is just cleared and the
	 * debounced selection path checks later; in intensive mode the text is rechecked at once.
	 */
	public void onStartInputView(boolean restarting, boolean candidateViewHasChanged) {

		if (restarting || candidateViewHasChanged) {
			return;
		}

		checkInternetConnectivity();

		iBefore = null;

		iPrevKeyCode = 0;

		iTriggerGingerOnNextTextSelelction = false;

		if (gingerTheTextAfterDelayOnly()) {

			cleanCandidateView();
		} else {

			refreshCorrections();
		}

		onUpdateSelection(-1);
	}

	/**
	 * Hides undo and forgets the last approve-all batch, so the next edit cannot undo over changed
	 * text.
	 */
	private void resetUndo() {

		showUndoButton(false);

		if (!iRecentCorrections.isEmpty()) {

			iRecentCorrections.clear();

		}
	}

	/**
	 * Acts only when the state changes: showing undo also shows the "writing checked" label and
	 * hides approve-all; hiding re-enables approve-all only if a visible button remains.
	 */
	private void showUndoButton(boolean val) {

		boolean visiable = btnUndo.getVisibility() == View.VISIBLE;

		if (visiable != val) {

			setUndoVisibility(val?View.VISIBLE:View.GONE);
			
			lblWritingChecked.setVisibility(val?View.VISIBLE:View.GONE);

			if (val) {
				if (canRunAnimations()) {
					lblWritingChecked.startAnimation(AnimationUtils.loadAnimation(iContext, android.R.anim.fade_in));
				}

				showCorrectAllButton(false, false);
				
			} else {
				btnUndo.clearAnimation();
				setUndoVisibility(View.GONE);

				showCorrectAllButton(true, isCorrectionsParentHasVisiableChildren());
			}

		}

		if (val) {
			showNoCorrectionsFound(false);
		}
	}

	/**
	 * The BI helpers swallow every exception, so a failure to build or send an event never
	 * interrupts the correction flow.
	 */
	private void trackBI_IgnoreCorrectionEvent(CorrectionTag correctionTag) {
		try {
			HashMap<String, String> params = new HashMap<String, String>();

			if (correctionTag != null)
				params.put("Correctiondetails", createCorrectionDetailsFromTag(correctionTag));
			params.put("application", iTextContext.getCurrentApplicationPackage());
			trackBIEvent("IgnoreCorrectionEvent", "1.0", params);

		} catch (Throwable e) {

		}

	}

	private void trackBI_ApproveAllEvent(int numberOfSentences, int numOfCorrections) {
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("NumberOfSentences", String.valueOf(numberOfSentences));
			params.put("NumberOfCorrections", String.valueOf(numOfCorrections));
			params.put("application", iTextContext.getCurrentApplicationPackage());
			trackBIEvent("ApproveAllEvent", "1.0", params);

		} catch (Throwable e) {

		}
		GingerAnalytics.getInstance().sendEvent("Usage", "ApproveGrammarQuery", "ApproveGrammarQuery", null);

	}

	private void trackBI_ApproveEvent(CorrectionTag correctionTag) {
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("Correctiondetails", createCorrectionDetailsFromTag(correctionTag));
			params.put("application", iTextContext.getCurrentApplicationPackage());
			trackBIEvent("ApproveEvent", "1.0", params);

		} catch (Throwable e) {
		}
		GingerAnalytics.getInstance().sendEvent("Usage", "ApproveGrammarQuery", "ApproveSingleGrammarQuery", null);
		BIEvents.userWritingStatsAddCorrectionApproved(1);

		BIEvents.userWritingStatsAddClicksOnApprove();
	}

	private void trackBI_LongTapEvent(CorrectionTag correctionTag) {
		try {
			HashMap<String, String> params = new HashMap<String, String>();

			params.put("WordHighlighted", correctionTag.mistakeText);

			params.put("Correctiondetails", createCorrectionDetailsFromTag(correctionTag));
			params.put("application", iTextContext.getCurrentApplicationPackage());
			trackBIEvent("LongTapEvent", "1.0", params);

		} catch (Throwable e) {

		}

	}

	private void trackBI_UndoEvent(String undoEvent, List<CorrectionTag> correctionTags) {
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("Originalevent", undoEvent);
			params.put("correctionsDetails", createCorrectionsDetailsFromTags(correctionTags));
			params.put("application", iTextContext.getCurrentApplicationPackage());
			trackBIEvent("UndoEvent", "1.0", params);

		} catch (Throwable e) {

		}

	}

	/**
	 * One JSON object per correction, using the first suggestion or empty values when there are
	 * none.
	 */
	private String buildCorrectionsDetailsFromResult(GingerTheTextResult result) throws JSONException {
		JSONArray jCorrectionsArray = new JSONArray();
		for (Correction correction : result.corrections) {
			JSONObject jCorrection = new JSONObject();
			jCorrection.put("Original", correction.mistakeText);
			jCorrection.put("Suggestion", correction.suggestions.length > 0 ? correction.suggestions[0].text : "");
			jCorrection.put("correctionType", typeToString(correction.type));
			jCorrection.put("learningCategory", correction.suggestions.length > 0 ? correction.suggestions[0].learningCategoryId : 0);
			jCorrectionsArray.put(jCorrection);
		}
		return Utils.getCleanedJsonString(jCorrectionsArray.toString());
	}

	private String createCorrectionDetailsFromTag(CorrectionTag tag) throws JSONException {
		return Utils.getCleanedJsonString(createJsonFromCorrectionTag(tag).toString());

	}

	/**
	 * Uses an empty suggestion when the tag has no correct text.
	 */
	private JSONObject createJsonFromCorrectionTag(CorrectionTag tag) throws JSONException {
		JSONObject jCorrection = new JSONObject();
		jCorrection.put("Original", tag.mistakeText);
		jCorrection.put("Suggestion", tag.hasSuggestion() ? tag.correctText : "");
		jCorrection.put("correctionType", typeToString(tag.type));
		jCorrection.put("learningCategory", tag.learningCategoryId);

		return jCorrection;
	}

	private String createCorrectionsDetailsFromTags(List<CorrectionTag> correctedTags) throws JSONException {

		JSONArray jCorrections = new JSONArray();

		for (CorrectionTag tag : correctedTags) {

			jCorrections.put(createJsonFromCorrectionTag(tag));

		}

		return Utils.getCleanedJsonString(jCorrections.toString());
	}

	/**
	 * Maps the numeric correction type to its label; any other value gives an empty string.
	 */
	private String typeToString(int type) {
		String returnValue = "";
		switch (type) {
			case 1:
				returnValue = "Spelling";
				break;
			case 2:
				returnValue = "Misused";
				break;
			case 3:
				returnValue = "Grammar";
				break;
			case 4:
				returnValue = "Synonyms";
				break;
		}

		return returnValue;
	}

	/**
	 * Same state swap as trackRephraseEvent, attributing the event to the add-to-dictionary state.
	 */
	private void trackAddToDictionaryEvent(String action) {

		Pref.KeyboardState keyboardState = Pref.getPref().getKeyboardState();

		Pref.getPref().setKeyboardState(Pref.KeyboardState.GingerKeyboardAddtoDictioary);

		trackEvent(action, null, null);

		Pref.getPref().setKeyboardState(keyboardState);
	}

	@Override
	public void onRephraseEnded() {

	}

	@Override
	public void onRephraseDone(GingerTheTextResult correction, int offsetInText, String sentence, Object objectUserData, boolean eos) {

		int rephraseCount = iCurrentSentencesWithRephrase.size();

		if (!eos) {
			RephraseWindow.trackBI_RephraseTheTextRTEvent(this,iTextContext,correction,sentence,eos);
			trackRephraseEvent("RephraseTheTextEvent", null, null);
		}
		if (Utils.length(correction.corrections) > 0 && Utils.length(correction.corrections[0].suggestions) > 0) {

			String text = iTextContext.getEntireText();

			if (text == null) {
				text = "";
			}

			String[] sentences = GingerTextUtils.splitToSentences(text);

			if (offsetInText < sentences.length && sentences[offsetInText].trim().equals(sentence.trim())) {

				iCurrentSentencesWithRephrase.put(offsetInText, (GingerTextUtils.SentenceInfo) objectUserData);

			} else {
				iCurrentSentencesWithRephrase.remove(offsetInText);
			}
		} else {
			iCurrentSentencesWithRephrase.remove(offsetInText);
		}

		if (iCurrentSentencesWithRephrase.size() != rephraseCount) {
			iTextContext.onRephraseCountChanged(rephraseCount, iCurrentSentencesWithRephrase.size());
		}

	}

	@Override
	public void onRephraseStarted() {

	}

	@Override
	public void onRephraseError(Throwable t) {

	}

	public boolean hasSentencesWithRephrase() {
		return iCurrentSentencesWithRephrase.size() > 0;
	}

	/**
	 * Returns stored rephrase sentences that still occur in fullText, matched by trimmed sentence.
	 * The returned objects come from the current text, so their offsets are fresh, sorted
	 * ascending. A null fullText returns the stored entries in map order.
	 */
	public GingerTextUtils.SentenceInfo[] getSentencesWithRephrase(String fullText) {
		int size = iCurrentSentencesWithRephrase.size();

		GingerTextUtils.SentenceInfo[] infosArray = new GingerTextUtils.SentenceInfo[size];
		iCurrentSentencesWithRephrase.values().toArray(infosArray);

		if (fullText == null) {
			return infosArray;
		}

		// filter rephrases that the user has changed

		Vector<GingerTextUtils.SentenceInfo> trimmedSentences=GingerTextUtils.getTrimmedSentences(GingerTextUtils.splitToSentences(fullText));

		Vector<GingerTextUtils.SentenceInfo> filtered = new Vector<GingerTextUtils.SentenceInfo>();

		for (int i = 0; i < trimmedSentences.size(); i++) {

			String trimmedSentence = trimmedSentences.get(i).trimmedSentence;

			for (int j = 0; j < size; j++) {
				if (infosArray[j].trimmedSentence.equals(trimmedSentence)) {
					filtered.add(trimmedSentences.get(i));
					break;
				}
			}

		}

		Collections.sort(filtered, new Comparator<GingerTextUtils.SentenceInfo>() {

			@Override
			public int compare(GingerTextUtils.SentenceInfo lhs, GingerTextUtils.SentenceInfo rhs) {
				return lhs.offsetInText - rhs.offsetInText;
			}
		});

		infosArray = new GingerTextUtils.SentenceInfo[filtered.size()];
		filtered.toArray(infosArray);

		return infosArray;
	}

	/**
	 * Clears all rephrase entries and notifies only if there were any.
	 */
	public void resetRephrase() {
		int rephraseCount = iCurrentSentencesWithRephrase.size();

		iCurrentSentencesWithRephrase.clear();

		if (iCurrentSentencesWithRephrase.size() != rephraseCount) {
			iTextContext.onRephraseCountChanged(rephraseCount, iCurrentSentencesWithRephrase.size());
		}
	}

	private void trackBI_PersonalDictionaryModification(String word) {
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("word", word);
			params.put("modification", "WordAddition");
			trackBIEvent("PersonalDictionaryModification", "1.0", params);

		} catch (Throwable e) {

		}
		GingerAnalytics.getInstance().sendEvent("Usage", "AddedToDictionaryEvent", "", null);



	}

	private void trackBI_RegisterFromDICT() {
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("Application", iTextContext.getCurrentApplicationPackage());
			trackBIEvent("RegisterFromDICT", "1.0", params);

		} catch (Throwable e) {

		}
	}

	/**
	 * Moves tags after a deletion back by its length, including offsetOfSentance. Deleting 10..15
	 * gives an offset of 5, so tags overlapping 16 onward shift by -5.
	 */
	private void shiftCorrectionsOnDelete(int deleteFrom, int deleteTo) {
		int offset = deleteTo - deleteFrom;
		if (offset > 0) {
			List<View> correctionViews = getCorrectionsInRange(deleteTo + 1, Integer.MAX_VALUE);
			for (View cv : correctionViews) {
				CorrectionTag tag = (CorrectionTag) cv.getTag();
				tag.mistakeFrom -= offset;
				tag.mistakeTo -= offset;
				tag.offsetOfSentance -= offset;
			}
		}
	}

	/**
	 * Sends the text to the dispatcher and starts a timeout window. The first outstanding request
	 * stamps the start and picks 12 s on Wi-Fi or 24 s otherwise; a runnable polls every 500 ms
	 * until a result, error or cancel clears the stamp or the window runs out.
	 */
	private void performGingerTheText(String text, boolean fullGrammar, GingerTheSentancesEvents listener, Object userData, int cursorOffsetInText, int cursorOffsetInFullText, boolean isEOS) {

		if (iDisableGingerTheText) {
			return;
		}

		// Full-grammar timers are cancelled only by full-grammar requests, so a spelling check
		// does not drop a pending grammar check.
		stopInactivityTimer(fullGrammar);

		int taskId = iGingerDispatcher.performGingerTheText(text, fullGrammar, listener, userData, cursorOffsetInText, cursorOffsetInFullText, isEOS);

		// A task id of 0 ends here, before the timeout watch starts.
		if (taskId == 0) {
			return;
		}

		if (inOfflineState()) {
			return;
		}

		if (iGingerTheTextPerformedAt == 0) {

			iGingerTheTextPerformedAt = System.currentTimeMillis();

			iGingerTheTextTimeoutAfter = NetworkUtils.isConnectedToWiFi(iContext) ? 12 * 1000 : 24 * 1000;
		}

		if (!iIsMeasuringGingerTheTextTimeout) {

			btnCorrectAll.postDelayed(new Runnable() {

				@Override
				public void run() {

					if (iGingerTheTextPerformedAt != 0) {
						long time = System.currentTimeMillis();

						if (iGingerTheTextPerformedAt + iGingerTheTextTimeoutAfter < time) {
							iGingerTheTextPerformedAt = 0;
							iIsMeasuringGingerTheTextTimeout = false;
						} else {

							btnCorrectAll.postDelayed(this, 500);
						}
					} else {
						iIsMeasuringGingerTheTextTimeout = false;
					}
				}
			}, 500);

			iIsMeasuringGingerTheTextTimeout = true;
		}
	}

	/**
	 * Reads the icon's visibility, not the network, so it follows the debounced indicator.
	 */
	protected boolean inOfflineState() {
		return iconConnError.getVisibility()== View.VISIBLE?true:false;
	}

	public boolean isErrorIndicationShown() {
		return inOfflineState() && iconConnErrorParent.getVisibility() == View.VISIBLE;
	}

	public boolean isOnline() {
		return NetworkUtils.isOnline(iContext);
	}

	/**
	 * arg1 carries the cursor offset set by setInactivityTimer; a CHECK_SPELLING message sends a
	 * spelling-only request marked as on-the-fly.
	 */
	private void onInactivityTimout(Message msg2) {

		int sentenceOffset = msg2.arg1;

		((Long) msg2.obj).longValue();

		boolean fullSpelling = msg2.what == CHECK_FULL_GRAMMAR;

		GingerTheTextAppData userData = new GingerTheTextAppData(sentenceOffset, iTextContext.getCurrentApplicationPackage(), "InactivityTimeout", !fullSpelling);
		performGingerTheText(iTextContext.getEntireText(), fullSpelling, this, userData, sentenceOffset, sentenceOffset, false);

	}

	/**
	 * Replaces any pending timers with new ones carrying the offset and the send time; the
	 * spelling message is scheduled only in intensive mode.
	 */
	public void setInactivityTimer(int sentenceOffset) {

		iMainHandler.removeMessages(CHECK_SPELLING);
		iMainHandler.removeMessages(CHECK_FULL_GRAMMAR);

		long now = System.currentTimeMillis();

		Message msg1 = iMainHandler.obtainMessage(CHECK_SPELLING, sentenceOffset, 0, now);
		Message msg2 = iMainHandler.obtainMessage(CHECK_FULL_GRAMMAR, sentenceOffset, 0, now);

		if (isInIntensiveMode())
			iMainHandler.sendMessageDelayed(msg1, InactivityAfter_SpellingCheck);

		iMainHandler.sendMessageDelayed(msg2, InactivityAfter_FullGrammar);
	}

	void stopInactivityTimer(boolean cancelFullGrammar) {

		if (isInIntensiveMode())
			iMainHandler.removeMessages(CHECK_SPELLING);

		if (cancelFullGrammar) {
			iMainHandler.removeMessages(CHECK_FULL_GRAMMAR);
		}

	}

	/**
	 * Editor abstraction used for all reads and edits. Selection getters return -1 when unknown,
	 * replace takes an exclusive end, and the boolean results report whether the editor performed
	 * the action.
	 */
	public interface TextContextInterface {

		public int getSelectionStart();

		public int getSelectionEnd();

		public boolean isSelectionPossible();

		public void setSelection(int position);

		public void setSelection(int start, int end);

		public void scrollToPos(int offsetInText);

		public String getEntireText();

		public boolean replace(int mistakeFrom, int mistakeTo, String correctText);

		public String getCurrentApplicationPackage();

		public void onRephraseCountChanged(int before, int after);

		public void openRegistrationScreen(String trackername, Runnable afterSignInRunnable);

		public boolean isEmailSamsungEditor();

		public void onInternentConnectivityStateChanged(boolean connected);

		public boolean flashRegion(int from, int to);

		public boolean flashRegion(int offsetInText, String replacementText);

		public void setText(Spannable WordtoSpan, BufferType spannable);

		public boolean isSelectingText();
	}


	/**
	 * Every call that moves the cursor or changes the text first calls pauseMomently, so the text
	 * changes this class makes itself are covered by isPaused.
	 */
	class TextContextWrapper implements TextContextInterface {
		private final TextContextInterface	textContext;

		public TextContextWrapper(TextContextInterface textContext) {
			super();
			this.textContext = textContext;
		}

		@Override
		public int getSelectionStart() {
			return textContext.getSelectionStart();
		}

		@Override
		public int getSelectionEnd() {
			return textContext.getSelectionEnd();
		}

		@Override
		public boolean isSelectionPossible() {
			return textContext.isSelectionPossible();
		}

		@Override
		public void setSelection(int offsetInText) {
			pauseMomently();
			textContext.setSelection(offsetInText);
		}

		@Override
		public void setSelection(int start, int end) {
			pauseMomently();
			textContext.setSelection(start, end);
		}

		@Override
		public void scrollToPos(int offsetInText) {
			pauseMomently();
			textContext.scrollToPos(offsetInText);
		}

		@Override
		public String getEntireText() {
			return textContext.getEntireText();
		}

		@Override
		public void setText(Spannable WordtoSpan, BufferType spannable) {
			textContext.setText(WordtoSpan, spannable);
		}

		public boolean replace(int mistakeFrom, int mistakeTo, String correctText, String mistakeText) {
			String checkState = iBefore;
			boolean canReplace = replace(mistakeFrom, mistakeTo, correctText);

			if (canReplace) {
				if (checkState != null && mistakeText != null && mistakeTo <= checkState.length()) {
					int startRef = mistakeFrom;
					int endRef = mistakeTo;
					String substring = checkState.substring(startRef, endRef);
					boolean equals = substring.equals(mistakeText);
					if (equals) {
						// keep the previous text in sync with the replacement
						StringBuilder sb = new StringBuilder(checkState);
						sb.replace(startRef, endRef, correctText);
						iBefore = sb.toString();
					}
				}


			}
			return canReplace;
		}

		@Override
		public boolean replace(int mistakeFrom, int mistakeTo, String correctText) {
			pauseMomently();
			boolean replaced =textContext.replace(mistakeFrom,mistakeTo,correctText);
			if (replaced) {
				iBefore = null;
			}
			return replaced;
		}

		@Override
		public String getCurrentApplicationPackage() {
			return textContext.getCurrentApplicationPackage();
		}

		@Override
		public void onRephraseCountChanged(int before, int after) {
			textContext.onRephraseCountChanged(before, after);
		}

		@Override
		public void openRegistrationScreen(String trackername, Runnable afterSignInRunnable) {
			textContext.openRegistrationScreen(trackername, afterSignInRunnable);
		}

		@Override
		public boolean isEmailSamsungEditor() {

			return textContext.isEmailSamsungEditor();
		}

		@Override
		public void onInternentConnectivityStateChanged(boolean b) {
			textContext.onInternentConnectivityStateChanged(b);

		}

		@Override
		public boolean flashRegion(int from, int to) {
			pauseMomently();
			return textContext.flashRegion(from, to);
		}

		@Override
		public boolean flashRegion(int offsetInText, String replacementText) {
			pauseMomently();
			return textContext.flashRegion(offsetInText, replacementText);
		}

		@Override
		public boolean isSelectingText() {
			return textContext.isSelectingText();
		}

	}

	private void onUpdateSelectionInactivityTimeout(Message message) {
		triggerGingerOnUpdatedText();
	}

	/**
	 * Always wraps the given context, so the pause and snapshot rules apply to every caller.
	 */
	public void setTextContext(TextContextInterface textContext) {
		this.iTextContext = new TextContextWrapper(textContext);
	}

	/**
	 * Appends to the end of the strip; raiseListener false lets onUndo restore the text before
	 * listeners hear about the button.
	 */
	private void addCorrectionView(View correctionView,boolean raiseListener) {

		viewCorrectionsParent.addView(correctionView);

		if(raiseListener)
			onAddCorrection(correctionView);

		showNoCorrectionsFound(false);

	}

	private void addCorrectionView(View correctionView, int index) {

		viewCorrectionsParent.addView(correctionView, index);

		onAddCorrection(correctionView);


		showNoCorrectionsFound(false);

	}

	/**
	 * Passes the exclusive end mistakeTo + 1 and the full result list to the listener, then
	 * recounts.
	 */
	private void onAddCorrection(View correctionView) {
		CorrectionTag tag =(CorrectionTag) correctionView.getTag();

		if(iCorrectionsUpdateListener!=null)
			iCorrectionsUpdateListener.onCorrectionAdded(tag.mistakeFrom, tag.mistakeTo+1, correctionView,tag.hasSuggestion(), correctionsList);

		onCorrectionsCountUpdated();
	}

	/**
	 * Removes the button, recounts, and shows the empty-state label when no visible button is
	 * left, then notifies the listener.
	 */
	private void removeCorrection(View correctionView) {

		correctionView.setSelected(false);

		viewCorrectionsParent.removeView(correctionView);

		onCorrectionsCountUpdated();

		if (!isCorrectionsParentHasVisiableChildren()) {
			showCorrectAllButton(true, false);
			showNoCorrectionsFound(true);
		}

		CorrectionTag tag = (CorrectionTag) correctionView.getTag();

		if(iCorrectionsUpdateListener!=null)
			iCorrectionsUpdateListener.onCorrectionRemoved(tag.mistakeFrom, tag.mistakeTo, correctionView,correctionsList);
	}

	/**
	 * Reports visible counts to the parent and adds any increase to the lifetime total. The
	 * "writing checked" label appears only when the count reaches 0 right after an approval. In
	 * window mode the label reads, for example, "1 error left" or "3 errors left".
	 */
	private void onCorrectionsCountUpdated() {

		CorrectionsInfo info = getCorrectionsVisiableCount() ;

		iParent.onCorrectionsCountUpdated(info);

		sumCorrectionsCount(info.totalCount);

		if(info.totalCount==0){
			if(correctionMadeFlag){

				showNoCorrectionsFound(false);
				showWritingChecked(true);
				correctionMadeFlag=false;
			}

		}
		else{
			showNoCorrectionsFound(false);
			showWritingChecked(false);

		}
		if (enableCorrectionsWindow()) {
			if (info.totalCount == 0) {
				correctionCountUpdated(getCorrectionsCount());

				lblNoCorrectionsFound.setText("");


			} else {

				String plural="error"+(info.totalCount > 1 ? "s" : "")+" left";
				lblNoCorrectionsFound.setText(info.totalCount+" "+plural);
				lblNoCorrectionsFound.setGravity(Gravity.NO_GRAVITY);
			}

		}


	}

	/**
	 * Listener that mirrors the strip, for example for the corrections window or a highlighter.
	 */
	public static interface CorrectionsUpdateEvents {

		public void onCorrectionAdded(int from, int to, View correctionView, boolean hasSuggestion, ArrayList<Correction> correctionsList);

		public void onCorrectionRemoved(int from, int to, View correctionView, ArrayList<Correction> correctionsList);

		public void onRemoveAllCorrections();

		public void onCorrectionCountChange(int size);

	}

	public void setCorrectionsUpdateListener(CorrectionsUpdateEvents listener){
		iCorrectionsUpdateListener = listener;
	}

	private final View iGingerCorrectionsView;

	private long iTextChangedAt;

	private ArrayList<Correction> correctionsList;

	public void setEnableAddToDictionaryFunctionality(boolean val) {
		iEnableAddToDictionaryFunctionality = val;
	}

	public void setEnableRephraseDuringGrammar(boolean val) {
		iGingerDispatcher.setEnableRephrase(val);
	}





	/**
	 * Releases the connectivity receiver, cancels the check timers, unpauses the dispatcher and
	 * closes popups.
	 */
	public void onDestory() {
		unregisterToConnectionChanges();
		showProcessingIndication(false);
		stopInactivityTimer(true);
		iGingerDispatcher.setPause(false);
		dismissPopups();

	}

	public static void onDestoryService() {
		GingerTheSentancesDispatcher.onDestory();
		RephraseDispatcher.onDestory();
	}

	/**
	 * Refreshing re-runs the full check, and onGingerTheSentanceDone skips ignored words, so every
	 * button for the word disappears.
	 */
	public void addWordToIgnoreList(String errorText) {

		sIgnoredWords.put(errorText, "");

		refreshCorrections();

	}

	public void clearIgnoreList() {
		sIgnoredWords.clear();
	}

	/**
	 * Only VISIBLE buttons count; buttons for corrections without suggestions are GONE and
	 * excluded.
	 */
	public CorrectionsInfo getCorrectionsVisiableCount() {
		CorrectionsInfo info = new CorrectionsInfo();
		int childCount = viewCorrectionsParent.getChildCount();

		for (int i = 0; i < childCount; i++) {
			View v = viewCorrectionsParent.getChildAt(i);
			CorrectionTag tag = (CorrectionTag) v.getTag();
			if (v.getVisibility() == View.VISIBLE) {
				info.totalCount++;
				if (tag.moreCorrectionInfo.isImportant()){
					info.importantCount++;
				}
			}

		}

		return info;
	}

	public ArrayList<View> getCorrectionsViews() {
		ArrayList<View> views = new ArrayList<View>();
		int childCount = viewCorrectionsParent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View v = viewCorrectionsParent.getChildAt(i);
			if (viewCorrectionsParent.getChildAt(i).getVisibility() == View.VISIBLE) {
				views.add(v);
			}
		}

		return views;
	}

	/**
	 * Indexes are positions among visible buttons only, with each button's text attached.
	 */
	public List<ViewRef> getCorrectionsViewsRef() {
		List<ViewRef> correctionsViewRefs = new ArrayList<>();

		int index = 0;
		for (View view : getCorrectionsViews()) {
			ViewRef viewRef = ViewRef.fromView(view, 1);
			viewRef.index = index;
			viewRef.text = ((TextView) view).getText().toString();

			correctionsViewRefs.add(viewRef);

			index++;
		}

		return correctionsViewRefs;
	}

	public ViewRef getCorrectAllButtonViewRef() {
		if (btnCorrectAll.isShown()) {
			return ViewRef.fromView(btnCorrectAll, 2);
		}

		return null;
	}

	public ViewRef getUndoButtonViewRef() {
		if (btnUndo.isShown()) {
			return ViewRef.fromView(btnUndo, 3);
		}

		return null;
	}

	/**
	 * True if any child is VISIBLE; GONE buttons without suggestions do not count.
	 */
	private boolean isCorrectionsParentHasVisiableChildren() {
		if (viewCorrectionsParent.getChildCount() > 0) {
			for (int i = 0; i < viewCorrectionsParent.getChildCount(); i++) {
				if (viewCorrectionsParent.getChildAt(i).getVisibility() == View.VISIBLE) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Shows with a fade only when the label is not already visible, and hides the no-corrections
	 * label when showing.
	 */
	private void showWritingChecked(boolean val) {
		if(!val){
			if (lblWritingChecked.getVisibility() == View.VISIBLE) {
				lblWritingChecked.setVisibility(View.GONE);
			}

		}
		else {
			if (lblWritingChecked.getVisibility() != View.VISIBLE) {
				lblWritingChecked.setVisibility(View.VISIBLE);
				if (canRunAnimations()) {
					lblWritingChecked.startAnimation(AnimationUtils.loadAnimation(iContext, android.R.anim.fade_in));
				}

				showNoCorrectionsFound(false);
			}

		}


	}

	/**
	 * No effect in corrections-window mode. Showing is deferred by 1 s through MainHandler,
	 * restarting the delay on each request; hiding cancels any pending show and takes effect at
	 * once.
	 */
	private void showNoCorrectionsFound(boolean needToShow) {

		if(enableCorrectionsWindow())return;

		if (lblNoCorrectionsFound == null) {
			return;
		}

		if (needToShow && lblNoCorrectionsFound.getVisibility() == View.VISIBLE) {
			return;
		}

		if (needToShow) {
			iMainHandler.removeMessages(MSG_SHOW_NO_CORRECTIONS_FOUND);
			Message msg1 = iMainHandler.obtainMessage(MSG_SHOW_NO_CORRECTIONS_FOUND);
			iMainHandler.sendMessageDelayed(msg1, 1000);
		} else {
			iMainHandler.removeMessages(MSG_SHOW_NO_CORRECTIONS_FOUND);
			lblNoCorrectionsFound.setVisibility(View.GONE);

		}

	}

	/**
	 * Runs when the delayed message fires. With ignored words present, the "writing checked" label
	 * is shown instead; otherwise the label appears only if undo is hidden, approve-all is not
	 * running, processing is not shown, the device is not offline and no visible button exists.
	 */
	protected void showNoCorrectionsFoundImpl() {

		if (lblNoCorrectionsFound.getVisibility() == View.VISIBLE) {
			return;
		}

		if (sIgnoredWords.size() > 0) {
			showWritingChecked(true);
		} else {
			if (btnUndo.getVisibility() != View.VISIBLE &&   !iDuringCorrectAllProcess && iconProcessing.getVisibility() != View.VISIBLE && !inOfflineState()) {

				if (isCorrectionsParentHasVisiableChildren()) {
					return;
				}

				showWritingChecked(false);

				lblNoCorrectionsFound.setVisibility(View.VISIBLE);

				if (canRunAnimations()) {
					lblNoCorrectionsFound.startAnimation(AnimationUtils.loadAnimation(iContext, android.R.anim.fade_in));
				}

			}
		}

	}

	/**
	 * True while the dispatcher is paused or momentarily paused, or while approve-all or undo is
	 * editing the text.
	 */
	protected boolean isPaused() {
		return iGingerDispatcher.isPaused() || iGingerDispatcher.isPauseMomently() || iDuringCorrectAllProcess || iDuringUndoProcess;
	}

	public void setIntensiveMode(boolean enable) {
		iIntensiveModeOn = enable;
	}

	/**
	 * The disable flag overrides setIntensiveMode.
	 */
	private boolean isInIntensiveMode() {

		if (iDisableIntensiveMode) {
			return false;
		}

		return iIntensiveModeOn;
	}

	/**
	 * Reported 250 ms later, after the current edit has settled.
	 */
	private void reportOnFeatureUsage() {

		btnCorrectAll.postDelayed(new Runnable() {

			@Override
			public void run() {

				AppController.getInstance().onFeatureUsage();
			}
		}, 250);

	}

	/**
	 * Accepts at most one action per 250 ms; only accepted actions reset the clock. Actions at
	 * 1000, 1100 and 1300 ms: the second is refused (1250 > 1100) and the third is accepted.
	 */
	private boolean canPerformInputAction() {

		long now = System.currentTimeMillis();

		if (iLastInputActionWas + 250 > now) {
			return false;
		}

		iLastInputActionWas = now;

		return true;
	}

	private long iLastInputActionWas;

	private int	iLastCorrectionsCount;

	public void setCorrectionClicked(boolean val) {
		wasCorrectionJustClicked = val;
	}

	public boolean wasCorrectionClicked() {
		return wasCorrectionJustClicked;
	}

	public void setAvoidCapitalization(boolean avoidCapitalization) {
		iGingerDispatcher.setAvoidCapitalization(avoidCapitalization);
	}

	/**
	 * Consumes the trigger flag first. With text provided locally, corrections overlapping changed
	 * text are removed via a diff. In non-intensive mode without the flag, the check waits for 800
	 * ms of selection inactivity, skipped during text selection; otherwise it runs at once.
	 */
	public void onUpdateSelection(int start) {
		boolean triggerGingerOnNextTextSelelction = iTriggerGingerOnNextTextSelelction;

		iTriggerGingerOnNextTextSelelction = false;

		boolean textProvidedLocally = isTextProvidedLocally();

		if (textProvidedLocally) {
			removeCorrectionsUponTextChange();
		}

		if (isPaused()) {
			return;
		}

		if (gingerTheTextAfterDelayOnly() && !triggerGingerOnNextTextSelelction) {

			if (iTextContext.isSelectingText()) {
				return;
			}

			// At position 0 with an empty editor, the ignore list is cleared so a new text starts
			// with no ignored words.
			if (start == 0 && sIgnoredWords.size() > 0) {
				boolean keyboardAvail = KeyboardController.isCreated();
				if (keyboardAvail) {
					EditingUtils utils = KeyboardController.getInstance().getEditingUtils();
					boolean isEmpty = utils.isEditorEmpty();
					if (isEmpty) {
						clearIgnoreList();
					}
				}
			}

			iMainHandler.removeMessages(UPDATE_SELECTION_INACTIVITY_TIMEOUT);

			iMainHandler.sendEmptyMessageDelayed(UPDATE_SELECTION_INACTIVITY_TIMEOUT, 800);

		} else {

			triggerGingerOnUpdatedText();

		}

	}

	/**
	 * Diffs the saved snapshot against the current text through TextWatcherDispatcher, with this
	 * object as the TextWatcher receiving the change, then stores the current text as the next
	 * baseline. It does nothing while paused or when the editor returns null.
	 */
	public void triggerGingerOnUpdatedText() {

		if (isPaused()) {
			return;
		}

		String currentText = iTextContext.getEntireText();

		if (currentText == null) {

			return;
		}

		TextWatcherDispatcher.watchTextChange(iBefore, currentText, this);

		iBefore = currentText;

	}

	/**
	 * Non-intensive mode checks only after delays or explicit triggers.
	 */
	protected boolean gingerTheTextAfterDelayOnly() {
		return !isInIntensiveMode();
	}

	public void setCpFontSize(int fontSize) {
		cpFontSize = fontSize;
	}

	/**
	 * Sample views ask for the theme props with false for the second argument.
	 */
	private KBThemeProps getProps() {
		return ThemeProvider.getSelectedKeyboardThemeProps(iContext, !iParent.isSample());
	}

	public void disableIntensiveMode(boolean disable) {
		iDisableIntensiveMode = disable;
	}

	public void setIsTextProvidedLocally(boolean val) {
		iIsTextProvidedLocally = val;
	}

	private boolean isTextProvidedLocally() {
		return iIsTextProvidedLocally;
	}

	/**
	 * Animations run only while the correction views are on screen.
	 */
	private boolean canRunAnimations() {
		return iGingerCorrectionsView.isShown();
	}

	/**
	 * Same diff as triggerGingerOnUpdatedText but through a watcher that only drops overlapping
	 * corrections, and iBefore is not updated.
	 */
	private void removeCorrectionsUponTextChange() {

		String currentText = iTextContext.getEntireText();

		if (currentText == null) {
			return;
		}

		TextWatcherDispatcher.watchTextChange(iBefore, currentText, iTextWatcherToRemoveCorrectionsOnly);
	}

	private TextWatcher	iTextWatcherToRemoveCorrectionsOnly	= new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			removeCorrectionsInRange(start, start + count);
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	/**
	 * Adds only increases to the persisted total: going from 3 to 5 adds 2, going from 5 to 2 adds
	 * nothing but makes 2 the new baseline.
	 */
	private void sumCorrectionsCount(int currentCorrectionsCount) {

		int delta = currentCorrectionsCount - iLastCorrectionsCount;

		iLastCorrectionsCount = currentCorrectionsCount;

		if (delta > 0) {

			BIEvents.userWritingStatsAddNumOfCorrections(delta);

			long sumOfCorrectionsCount = Pref.getPref().getSumOfCorrectionsCount();

			Pref.getPref().setSumOfCorrectionsCount(sumOfCorrectionsCount + delta);
		}

	}

	/**
	 * Shows the visible buttons in the window; unpurchased users also see the upgrade button and
	 * the remaining count.
	 */
	public void showCorrectionsWindow(boolean show) {
		if (!enableCorrectionsWindow()){
			return;
		}

		ArrayList<View> correctionViews = getCorrectionsViews();

		iCorrectionsWindow.show(correctionViews, show, parentView);

		if (PurchasesManager.checkIfPurchased(getContext(), "com.evvofen.keyboard.correction_bar.")) {
			iCorrectionsWindow.showUpgradeButton(false);
		} else {

			iCorrectionsWindow.showUpgradeButton(true);

			setCorrectionsLeft();

		}

	}

	/**
	 * Shows 0 once the limit is reached, otherwise the feature's remaining capacity.
	 */
	private void setCorrectionsLeft() {
		if (FeatureCapacityManager.getInstance().correctionBarFeature.isReachedLimit()) {
			iCorrectionsWindow.showCorrectionsLeftCount(0);
		} else {
			iCorrectionsWindow.showCorrectionsLeftCount(FeatureCapacityManager.getInstance().correctionBarFeature.getLeftCapacity());
		}
	}

	/**
	 * Refused if billing declines; otherwise adds the word to the ignore list, which refreshes all
	 * corrections, then removes the selected button.
	 */
	@Override
	public boolean onIgnore(CorrectionTag tag, View lastSelectedCorrectionButton) {
		if (!canUseCorrectionBarFeature(0, "CorrectionWindow")) {
			return false;
		}
		onCorrectionIgnored(tag, "CorrectionWindow");
		removeCorrection(lastSelectedCorrectionButton);
		return true;
	}

	/**
	 * Refused if billing declines; otherwise only removes the selected button.
	 */
	@Override
	public boolean onAdd(CorrectionTag tag, View lastSelectedCorrectionButton) {
		if (!canUseCorrectionBarFeature(0, "CorrectionWindow")) {
			return false;
		}
		removeCorrection(lastSelectedCorrectionButton);
		return true;
	}

    @Override
    public void onCorrectionSelected(CorrectionTag tag,View view) {
        markCorrection(tag);
    }

    @Override
    public void onCorrectionUnselect(View view) {
        unmarkCorrection(view);
    }

	@Override
	public boolean onApproveAll(int count) {
		return onCorrectAll("CorrectionWindow", count);
	}

	/**
	 * Billing check with click type 1, then the approval path, then the remaining-corrections
	 * count is refreshed.
	 */
	@Override
	public boolean onApprove(CorrectionTag tag,View responsibleView) {
		if (!canUseCorrectionBarFeature(1, "CorrectionWindow")) {
			return false;
		}

        onCorrectionApproved(tag, responsibleView);
        removeCorrection(responsibleView);
        setCorrectionsLeft();

		return true;
	}



	/**
	 * Opens the payment choice dialog above the keyboard, 6 dp below the keyboard height.
	 */
	@Override
	public void onUpgrade() {

		long numOfCorrections = Pref.getPref().getSumOfCorrectionsCount();

		int paddingOffset = Utils.getPixelsFromDps(iContext, 6);

		FeatureCapacityManager.Feature feature = FeatureCapacityManager.getInstance().correctionBarFeature;

		PurchasesManager pm = new PurchasesManager(getContext());

		pm.openCorrectionBarPaymentChoiceDialog(numOfCorrections, "CorrectionWindow", "CorrectionWindow", 

				feature, iParent.getWindowToken(), iParent.getKeyboardHeight() - paddingOffset, iContext.getString(R.string.choose_billing_title_unlock_all));
	}

	/**
	 * Compares tags without range ids, so every button with the same mistake and suggestion
	 * matches.
	 */
	private void removeCorrectionsWithSameTag(View view) {
		CorrectionTag tag = (CorrectionTag) view.getTag();
		for (int i = 0; i < viewCorrectionsParent.getChildCount(); i++) {
			View correctionView = viewCorrectionsParent.getChildAt(i);
			if (tag.isSame(((CorrectionTag) correctionView.getTag()).moreCorrectionInfo, false)) {
				removeCorrection(correctionView);
			}
		}
	}

	@Override
	public void onWindowClosedByUser(View lastSelectedCorrectionView) {
		closePanel(lastSelectedCorrectionView);
	}
	
	private void pauseMomently() {
		iGingerDispatcher.pauseMomently();
	}

	/**
	 * Collapses the marked selection, toggles the candidate bars, and puts back the cursor saved
	 * when the panel opened.
	 */
	private void closePanel(View correctionView) {

		unmarkCorrection(correctionView);
		iParent.toggleCandidatesBarsFromCorrectionWindow();
		if (iStartSelection != -1) {
			iTextContext.setSelection(iStartSelection);
			iStartSelection = -1;
		}
	}
	/**
	 * Undo visibility changes only in inline mode; in window mode the button stays as the
	 * constructor left it.
	 */
	private void setUndoVisibility(int v) {
		if(!enableCorrectionsWindow()){
			btnUndo.setVisibility(v);
		}

	}
	/**
	 * Same rule for approve-all: only inline mode changes its visibility.
	 */
	private void setCorrectAllVisibility(int v) {
		if(!enableCorrectionsWindow()){
			btnCorrectAll.setVisibility(v);
		}

	}
	public GingerCandidateViewCorrectionsWindow getWindow(){
		return iCorrectionsWindow;
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
