/*
 * Runs a popup that steps through the sentences in a RephraseWindowInfo, asks RephraseDispatcher
 * for rephrasings of the current one, and lists the results as tappable rows that write the chosen
 * text back into the editor through RephraseWindowInterface. setContentView must run before
 * start(), because it caches the panels and wires the buttons that later methods look up through
 * iContentView. start() picks a sentence and calls doRephrase. The dispatcher then calls back
 * onRephraseStarted, Done, Error and Ended, which drive the status panel and the result list;
 * results for any sentence other than currIndex are dropped. Picking a row replaces the sentence,
 * shifts the offsets of later sentences and selects the sentence again; undo clicks a hidden last
 * row that holds the original text. FeatureCapacityManager counts drive a free-trial banner and an
 * upgrade button, while the static sTrackingInfo and sInstance are shared by every window.
 */
package com.evvofen.writer.internal.view.rephrase;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.evvofen.writer.analytics.GingerAnalytics;
import com.evvofen.writer.billing.FeatureCapacityManager;
import com.evvofen.writer.billing.PurchasesManager;
import com.evvofen.writer.internal.R;
import com.evvofen.writer.internal.controller.AppController;
import com.evvofen.writer.internal.controller.BroadcastUtils;
import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.internal.lib.GeneralTrackerListener;
import com.evvofen.writer.internal.lib.ws.response.GingerTheTextResult;
import com.evvofen.writer.internal.lib.ws.response.objects.Correction;
import com.evvofen.writer.internal.lib.ws.response.objects.SuggestionInfo;
import com.evvofen.writer.internal.settings.GingerSettings;
import com.evvofen.writer.internal.utils.GingerTextUtils;
import com.evvofen.writer.internal.utils.GingerTextUtils.SentenceInfo;
import com.evvofen.writer.internal.utils.NetworkUtils;
import com.evvofen.writer.internal.utils.Utils;
import com.evvofen.writer.internal.view.cp.GingerCandidateViewLogic;
import com.evvofen.writer.internal.view.cp.GingerCandidateViewLogic.TextContextInterface;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * Acts as its own dismiss listener, click handler for the trial banner, receiver of dispatcher
 * callbacks, and a tracker that wraps the tracker passed in.
 */
public class RephraseWindow extends PopupWindow implements RephraseEvents, PopupWindow.OnDismissListener,
		GeneralTrackerListener, View.OnClickListener {
	private static final String TAG = RephraseWindow.class.getSimpleName();
	private static final boolean DBG = false;
	private static final int FREE_REPHRASE_CAPACITY = 10;

	private final Context iContext;
	private final GingerSettings iSettings;
	/**
	 * Editor-side handle used to read and set the selection and to scroll; positions given to it
	 * are editor positions, i.e. sentence positions plus selectedTextStartingPosition.
	 */
	private final GingerCandidateViewLogic.TextContextInterface iTextContext;
	/**
	 * Shared with the caller and changed in place: currIndex, lastCursorPos, later sentence
	 * offsets and trimmedSentence are all updated here.
	 */
	private final RephraseWindowInfo iInfo;
	private GeneralTrackerListener iTracker;
	private final RephraseDispatcher iRephraseDispatcher;
	/**
	 * Used as a set of indexes. Key and value are the same Integer, so Hashtable.contains, which
	 * searches values, answers membership; this makes numOfSenteces count each sentence index once
	 * even when the user revisits it.
	 */
	private final Hashtable<Integer, Integer> iRephraseCalledIndex;
	/**
	 * Same set technique, so suggestion counts are added to sTrackingInfo only for the first
	 * response per sentence index.
	 */
	private final Hashtable<Integer, Integer> iRephraseResponeIndex;

	/**
	 * -1 means the processing icon is hidden and 0 means it is shown;
	 * startRephraseProcessingAnimation uses this to do nothing when already shown.
	 */
	private int iProcessingImageIdx = -1;
	private int iRephraseSelectedCount = 0;
	/**
	 * Row count from setResults, which includes the hidden original-text row: 3 usable suggestions
	 * give 4.
	 */
	private int iVisibleSuggstionOffered = 0;
	/**
	 * Time of the last row selection; a second tap within 1000 ms is ignored.
	 */
	private long iSuggestionClickedAt = 0;
	/**
	 * Time the undo button appeared, or 0; an undo tap within 1000 ms of it is ignored.
	 */
	private long iUndoStateBecomeAt = 0;
	/**
	 * Set by an undo tap so that the replacement made by clicking the hidden original row is not
	 * reported as an approved suggestion; cleared after that replacement.
	 */
	private boolean iUndoModeEnabeld = false;

	private PopupWindow.OnDismissListener iDismissListener;
	private View iContentView;
	private StringBuffer iEditorText;
	private CustomRephraseScrollView iScrollView;
	/**
	 * iDismissed is set in onDismiss; dispatcher callbacks check it so that late results do not
	 * touch a closed window.
	 */
	private boolean iCanceled, iDismissed;
	private View layoutUpperButtonsPanel;
	private View layoutLowerPanel;
	private TextView tvUnlockResults;
	private LinearLayout btnUnlockResults;
	private CustomRephraseScrollView viewCorrectionsScroller;
	/**
	 * Set by each constructor and cleared in onDismiss, so it refers to the most recently created
	 * window until that window closes.
	 */
	private static RephraseWindow sInstance;
	private LinearLayout upgradeLayout;
	/**
	 * Each toggle adds or removes 100 dp of popup height; see toggleSizeClicked.
	 */
	private boolean isExpanded = false;
	private final RephraseWindowInterface iRephraseWindowInterface;
	private View premiumOverlayView;

	/**
	 * Sentences to navigate, plus the state that maps them to editor positions. When
	 * useCachedSentencesOnly is true, navigation stops only on sentences the dispatcher already
	 * has suggestions for. selectedTextStartingPosition is added to every sentence start and end
	 * before the editor is touched. lastCursorPos is where the caret goes back on dismiss.
	 */
	public static class RephraseWindowInfo {
		public SentenceInfo sentences[];
		public int currIndex;
		public boolean useCachedSentencesOnly = true;
		public boolean selectedText = false;
		public int selectedTextStartingPosition = 0;
		public int lastCursorPos;

		public RephraseWindowInfo(SentenceInfo sentences[], int lastCursorPos) {
			this.sentences = sentences;
			this.lastCursorPos = lastCursorPos;
			// Starts on the first sentence; start() may move it.
			this.currIndex = 0;
		}
	}

	/**
	 * Gives PopupWindow the application context but keeps the given context for strings, inflation
	 * and the dispatcher. Registering the window's own listener through super matters because the
	 * overridden setOnDismissListener only stores an outside listener, which onDismiss then
	 * forwards to.
	 */
	public RephraseWindow(Context context, GingerSettings settings, TextContextInterface textContext, RephraseWindowInfo info, GeneralTrackerListener tracker, RephraseWindowInterface rephraseWindowInterface) {
		super(context.getApplicationContext());
		super.setOnDismissListener(this);
		iContext = context;
		iSettings = settings;
		iTextContext = textContext;
		iInfo = info;
		iTracker = tracker;
		iRephraseDispatcher = new RephraseDispatcher(iContext, iSettings, null);
		iRephraseCalledIndex = new Hashtable<Integer, Integer>();
		iRephraseResponeIndex = new Hashtable<Integer, Integer>();
		iRephraseWindowInterface = rephraseWindowInterface;
		// The newest window replaces any earlier one in sInstance, even if the earlier one is
		// still showing.
		sInstance = this;
	}

	View currentUndoParent = null;
	private TextView previousSuggestionTV;


	/**
	 * Must be called before start(): it stores the content view, empties the result list and
	 * caches every panel that later methods use.
	 */
	@Override
	public void setContentView(View contentView) {
		iContentView = contentView;

		ViewGroup parent = (ViewGroup) contentView.findViewById(R.id.viewCorrectionsParent);
		parent.removeAllViews();

		iContentView
				.findViewById(R.id.btnCwPrev)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Counters are static, so they add up across windows until
						// resetTrackingInfo.
						sTrackingInfo.numOfPrevClicked++;
						trackEvent("RephraseSuggestionPrev", null, null);
						// Steps one sentence back; in cached mode moveCurrentSentence keeps
						// scanning backwards to a sentence with cached suggestions.
						moveCurrentSentence(-1);
						GingerAnalytics.getInstance().recordRephraseEvent("Click on previous sentence","");
					}
				});

		iContentView
				.findViewById(R.id.btnCwNext)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sTrackingInfo.numOfNextClicked++;
						trackEvent("RephraseSuggestionNext", null, null);
						moveCurrentSentence(1);
						GingerAnalytics.getInstance().recordRephraseEvent("Click on next sentence","");
					}
				});

		iContentView
				.findViewById(R.id.btnCwDismiss)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sTrackingInfo.numOfCloseRephClicked++;
						// Calls the overridden dismiss, which first collapses the editor selection
						// and closes the popup only 250 ms later.
						dismiss();

						AppController.getInstance().onFeatureUsage();

						GingerAnalytics.getInstance().sendEvent("write", "rephrase", "done");
					}
				});

		iContentView
				.findViewById(R.id.btnCwToggleSize)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Flipped first so that the icon and the resize both read the new state.
						isExpanded = !isExpanded;
						setToggleSizeButtonDrawable();
						toggleSizeClicked();
					}
				});

		iContentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		layoutUpperButtonsPanel = iContentView.findViewById(R.id.layoutUpperButtonsPanelNew);
		layoutLowerPanel = iContentView.findViewById(R.id.layoutLowerPanel);
		upgradeLayout = (LinearLayout) iContentView.findViewById(R.id.upgradeLayout);
		tvUnlockResults = (TextView) iContentView.findViewById(R.id.tvUnlockResults);
		btnUnlockResults = (LinearLayout) iContentView.findViewById(R.id.btnUnlockResults);
		viewCorrectionsScroller = (CustomRephraseScrollView) iContentView.findViewById(R.id.viewCorrectionsScroller);
		premiumOverlayView = iContentView.findViewById(R.id.premiumOverlayView);

		newUpgradeLayout = (LinearLayout) iContentView.findViewById(R.id.rephraseWindow_upgradeLayout);

		// Banner taps go to this class's onClick.
		freeTrialRephraseLayout  =  iContentView.findViewById(R.id.freeTrialRephraseLayout);
		freeTrialRephraseLayout.setOnClickListener(this);

		newUpgradeButton  =(Button) iContentView.findViewById(R.id.rephraseWindow_upgradeButton);

		// The older unlock button opens the payment dialog in onUpgrade, while the new upgrade
		// button hands off to the interface.
		btnUnlockResults.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onUpgrade();
			}
		});

		newUpgradeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iRephraseWindowInterface.upgradeClicked();
			}
		});

		parent.setBackgroundColor(Color.WHITE);

		// Needs iContentView, which is assigned at the top of this method.
		this.setToggleSizeButtonDrawable();

		// The content goes to PopupWindow only after all listeners and cached views are ready.
		super.setContentView(contentView);
	}


	private View freeTrialRephraseLayout;
	private LinearLayout newUpgradeLayout;
	private Button newUpgradeButton;
	/**
	 * Once true, setResults gives the result list a 4 px top margin.
	 */
	boolean isUpgradeButtonShowing;


	/**
	 * For non-premium users, shows the banner text "Free trial used/max - <string>", with bold and
	 * color spans from index 0 through the first '-'. For example, usage 3 and max 10 give "Free
	 * trial 3/10 - ...", where indexOf("-") is 16, so the spans cover characters 0 to 16. Premium
	 * users get the banner hidden.
	 */
	private void setRephraseLimit() {

		if (!PurchasesManager.isUserPremium(iContext)) {


			// Recorded every time this runs, which is after each result for the current sentence.
			GingerAnalytics.getInstance().recordPremiumEvent("Display Rephrase Banner", "");

			freeTrialRephraseLayout.setVisibility(View.VISIBLE);

			FeatureCapacityManager.Feature feature = FeatureCapacityManager.getInstance().rephraseFeature;

			String freeTrialRephraseMessage =  "Free trial " + feature.getUsageCount() + "/" + feature.getMaxCapacity()
					+ " - " + iContext.getString(R.string.enjoy_unlimited_use);

			Spannable spanMessage = new SpannableStringBuilder(freeTrialRephraseMessage);

			spanMessage.setSpan(new StyleSpan(Typeface.BOLD), 0,
					freeTrialRephraseMessage.indexOf("-")+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spanMessage.setSpan( new ForegroundColorSpan( Color.parseColor("#B26800")),
					0, freeTrialRephraseMessage.indexOf("-") +1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );

			((TextView) iContentView.findViewById(R.id.textRephraseTrial)).setText(spanMessage);



		}
		else
			freeTrialRephraseLayout.setVisibility(View.GONE);



	}

	/**
	 * Only the trial banner is routed here. Whether the limit is reached changes only the
	 * analytics label; both cases open the upgrade page.
	 */
	@Override
	public void onClick(View v) {
		if(R.id.freeTrialRephraseLayout == v.getId())
		{
			if(FeatureCapacityManager.getInstance().rephraseFeature.isReachedLimitWithPurchaseCheck())
				GingerAnalytics.getInstance().recordPremiumEvent("Click on Rephrase after reaching limit","");
			else
				GingerAnalytics.getInstance().recordPremiumEvent("Click Rephrase Banner", "");

			iRephraseWindowInterface.goToUpgradePage();
		}
	}



	/**
	 * Keeps the width and moves the height by the pixel value for 100 dp. For example, if that
	 * value is 200, height 600 becomes 800 when expanded and goes back to 600. It relies on
	 * isExpanded having already been flipped and on taps alternating.
	 */
	private void toggleSizeClicked() {
		int width = this.getWidth();
		int height = this.getHeight();

		int liner = 0;

		if (isExpanded) {
			liner = height + Utils.getPixelsFromDps(iContext, 100);
		} else {
			liner = height - Utils.getPixelsFromDps(iContext, 100);
		}
		this.update(width, liner);
	}

	/**
	 * Shows the down icon while expanded and the up icon otherwise.
	 */
	private void setToggleSizeButtonDrawable() {
		ImageView toggleSizeButton = ((ImageView) iContentView.findViewById(R.id.btnCwToggleSize));
		int resId = isExpanded ? R.drawable.ic_but_ref_down : R.drawable.ic_but_ref_up;
		Drawable drawable = ContextCompat.getDrawable(iContext, resId);
		toggleSizeButton.setImageDrawable(drawable);
	}

	/**
	 * Runs when PopupWindow really closes, after the 250 ms delay started in dismiss. It blocks
	 * late callbacks, clears the shared instance and then notifies the outside listener.
	 */
	@Override
	public void onDismiss() {
		iDismissed = true;
		sInstance = null;

		trackEvent("End rephrasing suggestions", null, null);

		if (iDismissListener != null)
			iDismissListener.onDismiss();
	}

	public boolean isCanceled() {
		return iCanceled;
	}

	public boolean isDismissed() {
		return iDismissed;
	}

	/**
	 * Both show paths broadcast that the rephrase dialog opened.
	 */
	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		super.showAtLocation(parent, gravity, x, y);
		BroadcastUtils.sendOpenRephraseDialog(iContext);
	}

	private View anchor;
	@Override
	public void showAsDropDown(View anchor) {
		this.anchor = anchor;
		super.showAsDropDown(anchor);
		BroadcastUtils.sendOpenRephraseDialog(iContext);
	}

	/**
	 * In cached mode it first picks the earliest sentence with cached suggestions; if none has
	 * any, currIndex stays 0. setRephraseIndex may then override this with the sentence under the
	 * cursor, even one that has no cached suggestions. After that it snapshots the editor text,
	 * refreshes the navigation buttons and requests a rephrase.
	 */
	public void start() {
		sTrackingInfo.numOfRephraseClicked++;
		trackEvent("Start rephrasing suggestions", null, null);

		if (iInfo.useCachedSentencesOnly) {
			iInfo.currIndex = 0;

			for (int i = 0; i < iInfo.sentences.length; i++) {
				if (iRephraseDispatcher.hasRephraseSuggestions(iInfo.sentences[i].trimmedSentence)) {
					iInfo.currIndex = i;
					break;
				}
			}
		}

		iEditorText = new StringBuffer(iRephraseWindowInterface.getEntireText());

		setRephraseIndex();
		updateButtonsEnableState();
		doRephrase();
	}

	/**
	 * Stores the listener instead of replacing the window's own, so onDismiss can still set its
	 * flags before forwarding.
	 */
	@Override
	public void setOnDismissListener(
			PopupWindow.OnDismissListener onDismissListener) {
		iDismissListener = onDismissListener;
	}

	/**
	 * Counts the index once in the tracking set, highlights the sentence in the editor, and shows
	 * the status panel (which hides the result list) with an empty message. It passes currIndex to
	 * the dispatcher, which returns it in onRephraseDone so stale responses can be recognized.
	 */
	private void doRephrase() {
		Integer indexAsInteger = Integer.valueOf(iInfo.currIndex);
		if (!iRephraseCalledIndex.contains(indexAsInteger)) {
			iRephraseCalledIndex.put(indexAsInteger, indexAsInteger);
			sTrackingInfo.numOfSenteces++;
		}

		markCurrentSentence();
		showStatusPanel();
		setStatusPanelMessage("");
		iRephraseDispatcher.performRephrase(getCurrentSentence().trimmedSentence, iInfo.currIndex, this, null);
	}

	@Override
	public void onRephraseStarted() {
		if (isDismissed()) return;

		startRephraseProcessingAnimation();
	}

	/**
	 * In cached mode, whether prev or next is enabled depends on dispatcher cache contents that
	 * change as requests finish, so the buttons are recomputed.
	 */
	public void onRephraseCountChanged(int totalRephraseRunning, int totalDone) {
		if (isDismissed()) return;

		updateButtonsEnableState();
	}

	/**
	 * Does not check iDismissed; it only hides the icon.
	 */
	@Override
	public void onRephraseEnded() {
		endRephraseProcessingAnimation();
	}

	/**
	 * Only used when no text is selected and the cursor is past 0. It picks the sentence whose
	 * range (start, end] holds the cursor. For sentences 0..10 and 11..20, cursor 10 picks the
	 * first, cursor 12 picks the second, and cursor 11 matches neither, so currIndex stays as it
	 * was.
	 */
	private void setRephraseIndex() {
		int cursorPos = iRephraseWindowInterface.inquireCursorPos();

		if ((!iInfo.selectedText) && (cursorPos > 0)) {
			for (int i = 0; i < iInfo.sentences.length; i++) {
				if ((cursorPos > iInfo.sentences[i].getStart())
						&& (cursorPos <= iInfo.sentences[i].getEnd())) {
					iInfo.currIndex = i;
					break;
				}
			}
		}
	}

	/**
	 * In cached mode, next is enabled if any later sentence has cached suggestions and prev if any
	 * earlier one does; otherwise they are plain bounds checks. Disabled buttons are drawn at 40%
	 * alpha.
	 */
	private void updateButtonsEnableState() {
		ImageView btnPrev = (ImageView) iContentView.findViewById(R.id.btnCwPrev);
		ImageView btnNext = (ImageView) iContentView.findViewById(R.id.btnCwNext);
		boolean isPrevEnabled = false;
		boolean isNextEnabled = false;
		if (iInfo.useCachedSentencesOnly) {
			for (int i = iInfo.currIndex + 1; i < iInfo.sentences.length; i++) {
				if (iRephraseDispatcher.hasRephraseSuggestions(iInfo.sentences[i].trimmedSentence)) {
					isNextEnabled = true;
					break;
				}
			}

			for (int i = iInfo.currIndex - 1; i >= 0; i--) {
				if (iRephraseDispatcher.hasRephraseSuggestions(iInfo.sentences[i].trimmedSentence)) {
					isPrevEnabled = true;
					break;
				}
			}
		} else {
			isPrevEnabled = iInfo.currIndex > 0;
			isNextEnabled = (iInfo.currIndex + 1) < iInfo.sentences.length;
		}

		btnPrev.setEnabled(isPrevEnabled);
		btnNext.setEnabled(isNextEnabled);
		setButtonStateForRephraseButton(btnPrev, isPrevEnabled);
		setButtonStateForRephraseButton(btnNext, isNextEnabled);
	}

	private void setButtonStateForRephraseButton(ImageView v, boolean enabled) {
		if (enabled)
			v.setAlpha(1f);
		else
			v.setAlpha(.4f);
	}

	/**
	 * The scroll reset and hideUpgradeUI happen even when the step goes out of range and returns.
	 * In cached mode it scans from the stepped index in direction dir; if nothing is cached it
	 * stays at the stepped index. For example, at 1 with only sentence 3 cached, next steps to 2,
	 * scans 2 and then 3, and lands on 3.
	 */
	private void moveCurrentSentence(int dir) {
		viewCorrectionsScroller.scrollTo(0, 0);
		hideUpgradeUI();
		int newIndex = iInfo.currIndex + dir;
		if ((newIndex < 0) || (newIndex >= iInfo.sentences.length)) return;
		iInfo.currIndex = newIndex;

		if (iInfo.useCachedSentencesOnly) {
			for (int i = iInfo.currIndex; (i >= 0) && (i < iInfo.sentences.length); i += dir)
				if (iRephraseDispatcher.hasRephraseSuggestions(iInfo.sentences[i].trimmedSentence)) {
					iInfo.currIndex = i;
					break;
				}
		}

		// Passes the direction (-1 or 1), not a text position.
		iRephraseWindowInterface.moveEditTextCursorTo(dir);

		updateButtonsEnableState();
		doRephrase();
	}

	/**
	 * The status panel and the result scroller are never visible together; hideStatusPanel
	 * reverses this.
	 */
	private void showStatusPanel() {
		iContentView
				.findViewById(R.id.layoutStatusPanel)
				.setVisibility(View.VISIBLE);
		iContentView.findViewById(R.id.viewCorrectionsScroller).setVisibility(View.GONE);
	}

	private void hideStatusPanel() {
		iContentView
				.findViewById(R.id.layoutStatusPanel)
				.setVisibility(View.GONE);
		iContentView.findViewById(R.id.viewCorrectionsScroller).setVisibility(View.VISIBLE);
	}

	private void setStatusPanelMessage(int msgId) {
		setStatusPanelMessage(iContext.getString(msgId));

	}

	private void setStatusPanelMessage(String msg) {
		((TextView)

				iContentView
						.findViewById(R.id.lblStatusMessage))
				.setText(msg);
	}

	private String getStatusPanelMessage() {
		return (String)
				((TextView)

						iContentView
								.findViewById(R.id.lblStatusMessage))
						.getText().toString();
	}

	private void startRephraseProcessingAnimation() {
		if (iProcessingImageIdx != -1) return;

		((ImageView)
				iContentView
						.findViewById(R.id.iconProcessing))
				.setVisibility(View.VISIBLE);
		iProcessingImageIdx = 0;
	}

	private void endRephraseProcessingAnimation() {
		iProcessingImageIdx = -1;
		iContentView
				.findViewById(R.id.iconProcessing)
				.setVisibility(View.GONE);
	}

	/**
	 * Maps the sentence to editor positions, moves the caret to the end of the sentence that is
	 * farther from the current selection, then selects the whole range 250 ms later. For sentence
	 * 5..20 with offset 100 and selection start 50, the caret and scroll go to 120, then 105..120
	 * is selected. Errors from the caret move are logged, and the selection is still scheduled.
	 */
	private void markCurrentSentence() {
		if (!iTextContext.isSelectionPossible()) return;

		final int start = getCurrentSentence().getStart() + iInfo.selectedTextStartingPosition;
		final int end = getCurrentSentence().getEnd() + iInfo.selectedTextStartingPosition;

		try {
			if (iTextContext.getSelectionStart() < start) {

				iTextContext.scrollToPos(end);

				iTextContext.setSelection(end);
			} else {
				iTextContext.scrollToPos(start);

				iTextContext.setSelection(start);
			}
		} catch (Throwable t) {
			Log.e(TAG, "Need to be fixed!", t);
		}

		Runnable r = new Runnable() {
			@Override
			public void run() {
				iTextContext.setSelection(start, end);
			}
		};

		// Without a content view there is nothing to post to, so the selection is made at once.
		if (iContentView != null)
			iContentView.postDelayed(r, 250);
		else
			r.run();
	}

	/**
	 * Collapses the selection to one caret. With allowChangeCursorPos it uses lastCursorPos; if
	 * that is -1, or the flag is false, it falls back to the selection end, then the selection
	 * start, then 0, and any negative value is clamped to 0. The runnable is always posted 250 ms
	 * later on iContentView, even when no selection is possible.
	 */
	public void unmarkCurrentSentence(boolean allowChangeCursorPos, Runnable runnableAfterDelay) {
		if (iTextContext.isSelectionPossible()) {
			int pos = allowChangeCursorPos ? iInfo.lastCursorPos : -1;
			if (pos == -1) {
				pos = iTextContext.getSelectionEnd();

				if (pos == -1) {
					pos = iTextContext.getSelectionStart();

					if (pos == -1) pos = 0;
				}
			}

			if (pos < 0) pos = 0;

			iTextContext.setSelection(pos, pos);

		}

		if (runnableAfterDelay != null) iContentView.postDelayed(runnableAfterDelay, 250);
	}

	/**
	 * The status panel is already showing from doRephrase, so the message replaces the empty text
	 * and the result list stays hidden.
	 */
	@Override
	public void onRephraseError(Throwable t) {
		if (isDismissed()) return;

		String msg = NetworkUtils.internetExceptionToReadableMessage(iContext, t, false);
		setStatusPanelMessage(msg);
	}

	/**
	 * Sets the flag before dismissing so callers can tell a cancel from a normal close through
	 * isCanceled.
	 */
	public void cancel() {
		iCanceled = true;
		dismiss();
	}

	/**
	 * The real close runs 250 ms after the selection collapses, so isDismissed stays false during
	 * that delay.
	 */
	@Override
	public void dismiss() {
		unmarkCurrentSentence(true, new Runnable() {
			@Override
			public void run() {
				RephraseWindow.super.dismiss();
			}
		});
	}

	/**
	 * BI tracking happens for every live response, including ones for other sentences; the UI
	 * updates only when index matches currIndex. Usage is counted only for fresh, non-cached
	 * results that produce at least one row.
	 */
	@Override
	public void onRephraseDone(GingerTheTextResult textResult, int index, String origString, Object iTag, boolean isFromCache) {
		if (isDismissed()) return;

		trackBI_RephraseTheTextRTEvent(this, iTextContext, textResult, origString, isFromCache);

		if (iInfo.currIndex != index) return;

		showUpgradeUI();
		showNewUpgradeButton();
		iVisibleSuggstionOffered = setResults(textResult);

		Integer indexAsInteger = Integer.valueOf(index);
		if (!iRephraseResponeIndex.contains(indexAsInteger)) {
			iRephraseResponeIndex.put(indexAsInteger, indexAsInteger);
			// Adds the row count including the hidden original row; a count of 0 is also counted
			// as a no-suggestion sentence.
			sTrackingInfo.numOfSuggstionOffered += iVisibleSuggstionOffered;

			if (iVisibleSuggstionOffered == 0)
				sTrackingInfo.numOfNoSuggstion++;
		}

		if (iVisibleSuggstionOffered > 0) {
			if (!isFromCache) {
				FeatureCapacityManager.Feature feature = FeatureCapacityManager.getInstance().rephraseFeature;
				// Both feature counters are advanced once per fresh result with suggestions.
				feature.incrementUsageCount();
				feature.appendOne();
			}
			// The banner is refreshed after counting, so it shows the updated usage in both
			// branches.
			setRephraseLimit();
			hideStatusPanel();
		} else {
			setStatusPanelMessage(R.string.ginger_sdk_no_suggestions_found);
			setRephraseLimit();
		}
	}

	/**
	 * When true, showNewUpgradeButton does nothing.
	 */
	private boolean isFirstTimeLimitReached;

	public void setFirstTimeLimitReached(boolean firstTimeOverLimit) {
		this.isFirstTimeLimitReached = firstTimeOverLimit;
	}

	private void showUpgradeUI() {
		premiumOverlayView.setVisibility(View.GONE);
		upgradeLayout.setVisibility(View.GONE);

	}

	private void hideUpgradeUI() {
		premiumOverlayView.setVisibility(View.GONE);
		upgradeLayout.setVisibility(View.GONE);
	}


	/**
	 * For non-premium users not flagged by setFirstTimeLimitReached who have hit the rephrase
	 * limit, shows the new upgrade layout, hides the trial banner and sets isUpgradeButtonShowing.
	 */
	private void showNewUpgradeButton() {
		if (!PurchasesManager.isUserPremium(iContext)) {

			if(!isFirstTimeLimitReached) {

				FeatureCapacityManager.Feature feat = FeatureCapacityManager.getInstance().rephraseFeature;
				if(feat.isReachedLimitWithPurchaseCheck()) {

					isUpgradeButtonShowing = true;
					newUpgradeLayout.setVisibility(View.VISIBLE);
					freeTrialRephraseLayout.setVisibility(View.GONE);

				}
			}
		}
	}

	/**
	 * Fills the list from the first correction only and returns the child count including the
	 * hidden row, or 0 when nothing is usable. The scroller's maximum height is the window height
	 * minus both panels; for example, 700 − 120 − 80 gives 500.
	 */
	private int setResults(GingerTheTextResult textResult) {
		if (iContentView == null)
			throw new NullPointerException("Did you forget to call setContentView() before start using the window ?");

		ViewGroup parent = (ViewGroup) iContentView.findViewById(R.id.viewCorrectionsParent);

		parent.removeAllViews();

		if(isUpgradeButtonShowing)
		{
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) parent.getLayoutParams();
			params.setMargins(0, 4,0,0);
			parent.setLayoutParams(params);
		}

		Correction[] corrections = textResult.corrections;

		// measure(0, 0) passes UNSPECIFIED specs, so the measured heights are the panels' natural
		// heights.
		layoutUpperButtonsPanel.measure(0, 0);
		layoutLowerPanel.measure(0, 0);

		int upperHeight = layoutUpperButtonsPanel.getMeasuredHeight();
		int lowerHeight = layoutLowerPanel.getMeasuredHeight();
		int scrollerHight = this.getHeight() - lowerHeight - upperHeight;

		iScrollView =(CustomRephraseScrollView) iContentView.findViewById(R.id.viewCorrectionsScroller);
		iScrollView.setMaxHeightForScroller(scrollerHight);

		if (corrections != null && corrections.length > 0) {
			Correction correction = corrections[0];
			SuggestionInfo[] suggestions = correction.suggestions;
			if (suggestions != null) {
				for (int idx2 = 0, size2 = suggestions.length; idx2 < size2; idx2++) {
					if (suggestions[idx2] != null && Utils.hasContent(suggestions[idx2].text)) {
						// indexAtParent is the row's position in the list and is reported as
						// selectionIndex when the row is chosen.
						View view = createSuggestion(correction, suggestions[idx2], 0, parent.getChildCount());
						parent.addView(view);
					}
				}

				// Hidden last entry holding the original text; undo clicks it to restore the sentence
				if (parent.getChildCount() > 0) {
					SuggestionInfo originalMistakeSuggestion = new SuggestionInfo();
					// Holds the original mistake text, so clicking this row writes the original
					// sentence back.
					originalMistakeSuggestion.text = textResult.corrections[0].mistakeText;
					View originalMistakeSuggestionView = createSuggestion(correction, originalMistakeSuggestion, 0, parent.getChildCount());
					parent.addView(originalMistakeSuggestionView);

					originalMistakeSuggestionView.setVisibility(View.GONE);
				}
			}
		}

		return parent.getChildCount();
	}

	private View createSuggestion(Correction correction, SuggestionInfo suggestion, int pos, final int indexAtParent) {
		LayoutInflater inflater = (LayoutInflater)
				iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View btnParent = inflater.inflate(R.layout.ginger_sdk_cp_rephrase_with_undo, null);

		final TextView lblSuggestion = (TextView)
				btnParent.findViewById(R.id.lblRephraseSuggestion);
		SuggestionTag tag = new SuggestionTag(correction, suggestion, pos);
		btnParent.setTag(tag);

		String[] originalSuggestionWords = tag.correctText.trim().split(" ");
		String bolden = "";


		for (int i = 0; i < originalSuggestionWords.length; i++) {

			String currentWord = originalSuggestionWords[i];

			if (i == 0 || i == (originalSuggestionWords.length - 1))
				currentWord = originalSuggestionWords[i];
			else
				currentWord = " " + originalSuggestionWords[i] + " ";

			String currentwordWithSpace = " " + originalSuggestionWords[i];
			String currentwordWithSpace1 = originalSuggestionWords[i] + " ";


			if (i == (originalSuggestionWords.length - 1) && GingerTextUtils.containsSpecialCharacters(currentWord)) {
				String currentWordFiltered = GingerTextUtils.replaceSpecialCharacters(currentWord);
				if (!getCurrentSentence().trimmedSentence.toLowerCase().contains(currentWordFiltered.toLowerCase()) &&
						!getCurrentSentence().trimmedSentence.toLowerCase().contains(currentwordWithSpace.toLowerCase()) &&
						!getCurrentSentence().trimmedSentence.toLowerCase().contains(currentwordWithSpace1.toLowerCase())) {

					bolden = bolden + " <b><span style='color:#242438;'>" + currentWord + "</span></b>";
				} else {
					bolden = bolden + " " + currentWord;
				}

			} else {

				if (!getCurrentSentence().trimmedSentence.toLowerCase().contains(currentWord.toLowerCase()) &&
						!getCurrentSentence().trimmedSentence.toLowerCase().contains(currentwordWithSpace.toLowerCase()) &&
						!getCurrentSentence().trimmedSentence.toLowerCase().contains(currentwordWithSpace1.toLowerCase())) {

					bolden = bolden + " <b><span style='color:#242438;'>" + currentWord + "</span></b>";
				} else {
					bolden = bolden + " " + currentWord;
				}

			}

		}

		lblSuggestion.setText(HtmlCompat.fromHtml(bolden, 0));
		// The raw HTML is kept in the tag so that setUndoState(false) can render it again.
		lblSuggestion.setTag(bolden);

		// Rows start with the undo button hidden and the row enabled.
		this.setUndoState(false, btnParent);

		// Ignored within 1 s of the undo button appearing. Otherwise it clears this row's undo
		// state and clicks the parent's last child, the hidden original row, whose handler runs
		// the same replacement with the original text; iUndoModeEnabeld keeps that replacement out
		// of the approval tracking.
		btnParent.findViewById(R.id.btnRephraseUndo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (System.currentTimeMillis() - iUndoStateBecomeAt < 1000)
					return;

				iUndoModeEnabeld = true;
				setUndoState(false, btnParent);
				currentUndoParent = null;
				ViewGroup vg = (ViewGroup) btnParent.getParent();
				if (vg.getChildCount() > 0) {
					vg.
							getChildAt(vg.getChildCount() - 1).performClick();
				}
				iRephraseWindowInterface.onUndoSuggestionSelection();
				GingerAnalytics.getInstance().sendEvent("write", "rephrase", "undo");

			}
		});

		// Applies a suggestion. After a 1 s debounce it moves the undo state to this row,
		// collapses the selection without restoring the caret, and replaces the sentence 250 ms
		// later. 250 ms after that it restores the caret, shifts later sentences, stores the new
		// text and selects the sentence again.
		btnParent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Recorded before the debounce, so every tap is recorded.
				GingerAnalytics.getInstance().recordRephraseEvent("Choose a Rephrase suggestion","");
				if (System.currentTimeMillis() - iSuggestionClickedAt < 1000) return;

				SuggestionTag tag = (SuggestionTag) v.getTag();
				final SentenceInfo sentence = getCurrentSentence();
				final String originalText = sentence.trimmedSentence;
				final String approvedText = tag.correctText;

				// Nothing to do when the sentence already ends with this text, for example when
				// the same row's text is already applied.
				if (originalText.endsWith(approvedText)) return;


				if (currentUndoParent != null) {
					setUndoState(false, currentUndoParent);
					currentUndoParent = null;
				}

				setUndoState(true, btnParent);
				currentUndoParent = btnParent;

				iRephraseWindowInterface.onSuggestionSelected();

				previousSuggestionTV = lblSuggestion;
				iSuggestionClickedAt = System.currentTimeMillis();

				unmarkCurrentSentence(false, new Runnable() {
					@Override
					public void run() {
						try {
							// The caret is captured before the replace and restored afterwards.
							final int s = iTextContext.getSelectionStart();
							final int ss = iInfo.selectedTextStartingPosition;

							iRephraseWindowInterface.replace(
									sentence.getStart() + ss,
									sentence.getEnd() + ss,
									approvedText.trim());
							// A persistent count that is raised on every replacement, including
							// the one an undo performs.
							int rc = Pref.getPref().getRephraseCount() + 1;
							Pref.getPref().setRephraseCount(rc);
							Pref.getPref().savePreferences(iContext);

							iContentView.postDelayed(new Runnable() {
								@Override
								public void run() {
									try {
										iTextContext.setSelection(s);

										// Passes the old cursor, the old editor range and the new
										// end, which is the sentence start plus the trimmed length
										// of the new text.
										iInfo.lastCursorPos = GingerTextUtils.getNewCursorPos
												(iInfo.lastCursorPos,
														sentence.getStart() + ss,
														sentence.getEnd() + ss,
														sentence.getStart() + approvedText.trim().length());
										// Later sentences shift by the length change: a
										// 20-character original replaced by 25 characters moves
										// every following offsetInText by +5.
										int offs = tag.correctText.length() - originalText.length();
										for (int i = iInfo.currIndex + 1; i < iInfo.sentences.length; i++)
											iInfo.sentences[i].offsetInText += offs;
										sentence.trimmedSentence = tag.correctText;
										markCurrentSentence();

										iRephraseSelectedCount++;
										sTrackingInfo.numOfRephrasesSelected++;
										// Undo-driven replacements are not reported as approved
										// suggestions.
										if (!iUndoModeEnabeld) {
											int numOfOfferedSuggs = iVisibleSuggstionOffered;
											trackBI_SubmitRephrase(approvedText, originalText, tag.hasSynonym, iVisibleSuggstionOffered,
													numOfOfferedSuggs, indexAtParent);
											trackEvent("RephraseSuggestionApproved", null, null);
											GingerAnalytics.getInstance().sendEvent("write", "rephrase", "select");
										}

										iUndoModeEnabeld = false;
									} catch (Throwable t) {
										Log.e(TAG, "Need to be fixed!", t);
									}
								}
							}, 250);
						} catch (Throwable t) {
							Log.e(TAG, "Need to be fixed!", t);
						}
					}
				});
			}
		});

		btnParent.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Only counted; returning false leaves the long press unconsumed.
				sTrackingInfo.numOfLongTapsClicked++;
				return false;
			}
		});

		return btnParent;
	}

	/**
	 * Opens the correction-bar payment dialog, passing the summed corrections count as the price
	 * argument and the content height minus 6 dp.
	 */
	private void onUpgrade() {
		long nextPrice = Pref.getPref().getSumOfCorrectionsCount();
		int topMargin = Utils.getPixelsFromDps(iContext, 6);
		FeatureCapacityManager.Feature feat = FeatureCapacityManager.getInstance().correctionBarFeature;
		PurchasesManager pm = new PurchasesManager(iContext);
		pm.openCorrectionBarPaymentChoiceDialog(nextPrice, "RephraseWindow", "RephraseWindow", feat, null, iContentView.getHeight() - topMargin,iContext.getString(R.string.choose_billing_title_rephrase_limit));

	}

	private void setTextViewAppearance(int idTextView, String textColor, String backgroundColor, boolean isBold) {

	}

	/**
	 * Enabling shows undo with a fade-in, disables the row, greys it and drops the bold by
	 * resetting plain text. Disabling renders the HTML from the label's tag again in black on
	 * white. The start time is kept for the 1 s undo guard, and iScrollView must already have been
	 * set by setResults.
	 */
	protected void setUndoState(boolean enable, final View parent) {
		View undoButton = parent.findViewById(R.id.btnRephraseUndo);
		undoButton.setVisibility(
				enable ? View.VISIBLE : View.GONE);
		if (enable)
			undoButton.startAnimation(AnimationUtils.loadAnimation(iContext, android.R.anim.fade_in));

		parent.setEnabled(!enable);
		TextView suggTextView = ((TextView) parent.findViewById(R.id.lblRephraseSuggestion));
		if (enable) {
			parent.setBackgroundColor(Color.parseColor("#DDDDDD"));
			suggTextView.setTextColor(Color.parseColor("#BEBEBE"));
			suggTextView.setText(suggTextView.getText().toString());

		} else {

			suggTextView.setText(HtmlCompat.fromHtml(suggTextView.getTag().toString(), 0));
			suggTextView.setTextColor(Color.parseColor("#000000"));
			parent.setBackgroundColor(Color.parseColor("#ffffff"));
		}

		if (enable)
			iUndoStateBecomeAt = System.currentTimeMillis();
		else
			iUndoStateBecomeAt = 0;
		iScrollView.calcHeightNow();

	}

	/**
	 * correctText keeps the whitespace around mistakeText and replaces its trimmed core with the
	 * trimmed suggestion: mistakeText " he go home." and suggestion "he goes home." give " he goes
	 * home.".
	 */
	private class SuggestionTag {
		public String correctText;
		public boolean hasSynonym;

		public SuggestionTag(Correction correction, SuggestionInfo suggestion,
		                     int pos) {
			correctText = correction.mistakeText.replace(
					correction.mistakeText.trim(),
					suggestion.text.trim());
			hasSynonym = suggestion.hasSynonym;
		}
	}

	/**
	 * Has no bounds check; currIndex stays in range because moveCurrentSentence returns early on
	 * out-of-range steps.
	 */
	private SentenceInfo getCurrentSentence() {
		return iInfo.sentences[iInfo.currIndex];
	}

	public int getRephraseSelectedCount() {
		return iRephraseSelectedCount;
	}

	/**
	 * Session counters shared by all windows through the static sTrackingInfo.
	 */
	public static class TrackingInfo {
		public int numOfRephraseClicked;
		public int numOfSenteces;
		public int numOfSuggstionOffered;
		public int numOfNoSuggstion;
		public int numOfNextClicked;
		public int numOfPrevClicked;
		public int numOfCloseRephClicked;
		public int numOfLongTapsClicked;
		public int numOfRephrasesSelected;
	}

	private static TrackingInfo sTrackingInfo = new TrackingInfo();

	/**
	 * Swaps in a new object, so anyone holding the old reference keeps the old counts.
	 */
	public static void resetTrackingInfo() {
		sTrackingInfo = new TrackingInfo();
	}

	public static TrackingInfo getTrackingInfo() {
		return sTrackingInfo;
	}

	/**
	 * Switches the keyboard state to the rephrase state for the length of the forwarded call, then
	 * restores the previous state; without a tracker nothing changes.
	 */
	@Override
	public void trackEvent(String category, String action, Long value) {
		if (iTracker != null) {
			Pref.KeyboardState prev = Pref.getPref().getKeyboardState();
			Pref.getPref().setKeyboardState(Pref.KeyboardState.GingerKeyboardRephrase);

			iTracker.trackEvent(category, action, value);

			Pref.getPref().setKeyboardState(prev);

		}
	}

	@Override
	public void trackTiming(long value, String category, String name) {
		if (iTracker != null) {
			Pref.KeyboardState prev = Pref.getPref().getKeyboardState();
			Pref.getPref().setKeyboardState(Pref.KeyboardState.GingerKeyboardRephrase);

			iTracker.trackTiming(value, category, name);

			Pref.getPref().setKeyboardState(prev);
		}
	}

	/**
	 * Unlike trackEvent and trackTiming, BI events are forwarded without switching keyboard state.
	 */
	@Override
	public void trackBIEvent(String eventName, String eventVersion, HashMap<String, String> customParams) {
		if (iTracker != null)
			iTracker.trackBIEvent(eventName, eventVersion, customParams);
	}


	/**
	 * RT is reported only for fresh results, and numOfRephrases is the first correction's
	 * suggestion count, or 0 when there are no corrections. Exceptions while building or sending
	 * are swallowed, and the usage event is sent in every case.
	 */
	public static void trackBI_RephraseTheTextRTEvent(GeneralTrackerListener listener, TextContextInterface textContext, GingerTheTextResult textResult, String origString, boolean isFromCache) {

		try {
			boolean fromCache = isFromCache;
			HashMap<String, String> customParams = new HashMap<String, String>();

			customParams.put("application", textContext.getCurrentApplicationPackage());
			customParams.put("fromCache", String.valueOf(fromCache));
			customParams.put("originalSentence", origString);
			if (!fromCache)
				customParams.put("RT", String.valueOf(textResult.getRequestDurationMs()));
			customParams.put("numOfCorrections", String.valueOf(textResult.numOfCorrections));

			if (textResult.corrections != null && textResult.corrections.length > 0) {
				customParams.put("numOfRephrases",
						String.valueOf(Utils.length(textResult.corrections[0].suggestions)));
			} else {
				customParams.put("numOfRephrases", String.valueOf(0));
			}

			customParams.put("hasSynonym", String.valueOf(textResult.hasSynonym));

			listener.trackBIEvent("RephraseTheTextRTEvent", "1.0", customParams);
		} catch (Throwable t) {
		}
		GingerAnalytics.getInstance().sendEvent("Usage", "SentRephraseQuery", "", null);
	}

	/**
	 * The caller passes iVisibleSuggstionOffered as both counts and sentenceHasSynonym as both
	 * synonym fields; failures are swallowed before the usage event is sent.
	 */
	private void trackBI_SubmitRephrase(String approvedSentence, String origString, boolean sentenceHasSynonym,
	                                    int numOfCorrections, int numOfRephrases, final int indexAtParent) {
		try {
			HashMap<String, String> customParams = new HashMap<String, String>();

			customParams.put("application", iTextContext.getCurrentApplicationPackage());
			customParams.put("approvedSentence", approvedSentence);
			customParams.put("originalSentence", origString);
			customParams.put("numOfCorrections", String.valueOf(numOfCorrections));
			customParams.put("numOfRephrases", String.valueOf(numOfRephrases));
			customParams.put("selectionIndex", String.valueOf(indexAtParent));
			customParams.put("sentenceHasSynonym", String.valueOf(sentenceHasSynonym));
			customParams.put("synonymSelected", String.valueOf(sentenceHasSynonym));

			trackBIEvent("SubmitRephrase", "1.0", customParams);
		} catch (Throwable t) {
		}
		GingerAnalytics.getInstance().sendEvent("Usage", "ApproveRephraseQuery", "", null);
	}

	/**
	 * True only while the most recently created window has not been dismissed and is showing.
	 */
	public static boolean isInstanceShown() {
		return (sInstance != null) && sInstance.isShowing();
	}

	/**
	 * Callbacks into the host editor; replace and moveEditTextCursorTo are called from the click
	 * handlers.
	 */
	public interface RephraseWindowInterface {
		String getEntireText();

		int inquireCursorPos();

		/**
		 * Called with -1 or 1 from moveCurrentSentence.
		 */
		void moveEditTextCursorTo(int startIndex);

		/**
		 * start and end are editor positions: sentence bounds plus selectedTextStartingPosition.
		 */
		void replace(int start, int end, String replaceWith);

		void listen(String text);

		void onSuggestionSelected();

		void onUndoSuggestionSelection();

		public void goToUpgradePage();

		void upgradeClicked();
	}
}
