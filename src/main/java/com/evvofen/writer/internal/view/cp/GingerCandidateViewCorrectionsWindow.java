/*
 * Shows a list of correction suggestions inside a parent layout, one row per correction button.
 * Each button's tag is a CorrectionTag that carries the mistake text, the fix, the mistake type
 * and a cached layout orientation. Only one row is expanded at a time, tracked by
 * iExpandedPosition. Tapping an expanded row's content approves it, and the Ignore button or a
 * right swipe ignores it. The owner's Events callbacks confirm each action before a row is
 * removed. When the list becomes empty, a check mark animates and the window closes itself after a
 * delay, and a transparent intercept popup closes the window when the user taps outside it.
 */
package com.evvofen.writer.internal.view.cp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvofen.writer.analytics.GingerAnalytics;
import com.evvofen.writer.billing.PurchasesManager;
import com.evvofen.writer.internal.R;
import com.evvofen.writer.internal.controller.keyboard.KeyboardController;
import com.evvofen.writer.internal.panel.ginger.InterceptTouchPopup;
import com.evvofen.writer.internal.utils.Utils;
import com.evvofen.writer.internal.utils.ViewUtils;

import custom.MistakeTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps at most one inflated window view. show() creates or reuses it and dismiss() discards it,
 * so the views bound in createWindowView always belong to the latest layout.
 */
public class GingerCandidateViewCorrectionsWindow
{
	/**
	 * Callbacks into the owner. Each boolean method reports whether the action was carried out,
	 * and the window removes or clears rows only when it returns true.
	 */
	interface Events
	{
		/**
		 * A false result leaves the row in place. The private onApprove wrapper also turns any
		 * exception into false.
		 */
		boolean onApprove(GingerCandidateViewLogic.CorrectionTag tag, View correctionButton);

		boolean onIgnore(GingerCandidateViewLogic.CorrectionTag tag, View correctionButton);

		boolean onAdd(GingerCandidateViewLogic.CorrectionTag tag, View correctionButton);

		/**
		 * Receives the number of rows present at the tap. On true the whole list is cleared and
		 * Undo appears after 500 ms.
		 */
		boolean onApproveAll(int autoCorrectCount);

		/**
		 * On true the Undo button is hidden again.
		 */
		boolean onUndo();

		void onUpgrade();

		/**
		 * Receives the selected button, or null when the window closes itself after its last row
		 * was removed.
		 */
		void onWindowClosedByUser(View selectedCorrectionButton);

		void onCorrectionUnselect(View selectedCorrectionButton);

		/**
		 * Fired from a runnable posted while the expanded row is bound, so it repeats whenever
		 * that row is rebound.
		 */
		void onCorrectionSelected(GingerCandidateViewLogic.CorrectionTag tag, View correctionButton);

		/**
		 * When false, row taps do nothing. The Ignore button and swipes do not consult it.
		 */
		boolean canUseFeature();

		boolean isPurchased();

		boolean isFreeUsageLimitDone();
	}

	/**
	 * Lets an outside control, such as next and previous buttons, refresh after the list or the
	 * selection changes.
	 */
	public interface CorrectionNotifyListener
	{
		void changed();
	}

	private final Events iListener;

	/**
	 * Null while no window exists. It is set in show and cleared in dismiss.
	 */
	private View iWindowView;

	/**
	 * Set while selectItemAtIndex waits for its delayed click, so further next or previous taps in
	 * those 10 ms are dropped.
	 */
	private boolean isAnimating;

	/**
	 * Adapter created with the window. Row changes must be reported to it after iCorrections is
	 * edited.
	 */
	private RecyclerView.Adapter iAdapter;

	private int iItemSelectedColor;
	private int iItemNormalColor;

	// ArrayList for storing the View of the all the correction
	private ArrayList<View> iCorrections = new ArrayList<View>();

	/**
	 * Index of the single expanded row in iCorrections. It is reset to 0 on show and whenever the
	 * list empties, so it can be 0 with no rows; getSelectedCorrectionButton bounds-checks it.
	 */
	private int iExpandedPosition = 0;
	/**
	 * Set when the last row goes away and read by the delayed auto-dismiss. dismiss and show both
	 * clear it, which cancels a pending auto-close if the user closes or reopens the window within
	 * the delay.
	 */
	private boolean iAutoDismissing;

	/**
	 * Transparent popup over the parent that turns an outside tap into a user-initiated close. It
	 * is recreated after each dismiss.
	 */
	private InterceptTouchPopup iInterceptWindow;

	private View btnApproveAll;

	private View btnUndo;

	private RecyclerView iList;

	private Context iContext;

	private Resources iResources;

	private TextView lblStatus;
	private ImageView imageCheck;

	private LinearLayout correctionsLimitLayout;
	private ImageView correctionsLimitLayoutCloseButton;
	private TextView correctionsLimitLayoutText;

	/**
	 * Parent width minus a dimension resource, computed once per inflated window. Rows whose
	 * content is at least this wide switch to a vertical layout.
	 */
	private int layoutMistakeAndCorrectWidth;

	private int mistakesFound = 0;

	/**
	 * Its length is read by showCorrectionsLeftCount, which show calls, so it must be set before
	 * show when the feature is not purchased.
	 */
	private String textToCorrect;

	private CorrectionNotifyListener notifyListener;

	public GingerCandidateViewCorrectionsWindow(Events pListener)
	{
		super();
		this.iListener = pListener;
	}

	public void setMistakesFound(int mistakesFound)
	{
		this.mistakesFound = mistakesFound;
	}

	public void setTextToCorrect(String textToCorrect)
	{
		this.textToCorrect = textToCorrect;
	}

	/**
	 * Attaches the window to pParent, fills it with the given buttons, and installs the
	 * outside-tap handler. It always returns true.
	 */
	public boolean show(List<View> pCorrectionButtons, boolean isCanAnimate, LinearLayout pParent)
	{
		// A null list is shown as empty, which displays the status label and the check mark
		// instead of rows.
		if(pCorrectionButtons == null)
		{
			pCorrectionButtons = new ArrayList<>();
		}

		// Context and resources are cached first, because createWindowView and the adapter read
		// them through getContext and getResources.
		iContext = pParent.getContext();
		iResources = iContext.getResources();

		// detach existing window
		ViewGroup lAttachedWindow = iWindowView != null ? (ViewGroup)iWindowView.getParent() : null;
		// A window sitting in a different parent is detached and treated as unattached, so it is
		// added to pParent below. A window already in pParent stays and only its content is
		// replaced.
		if(lAttachedWindow != null && lAttachedWindow != pParent)
		{
			lAttachedWindow.removeView(iWindowView);
			lAttachedWindow = null;
		}

		// create new window
		if(iWindowView == null)
		{
			// Inflated only when none exists. The parent width at this moment fixes
			// layoutMistakeAndCorrectWidth for the window's lifetime.
			iWindowView = createWindowView((LayoutInflater)pParent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE),pParent.getWidth());
		}

		iExpandedPosition = 0;
		iAutoDismissing = false;

		// A freshly added view has no width yet, so its content is set after its first real
		// layout. An attached view is refilled at once.
		if(lAttachedWindow == null)
		{
			pParent.addView(iWindowView);
			setContentWithFirstLayoutChange(pCorrectionButtons);
		}
		else
		{
			setContent(pCorrectionButtons, isCanAnimate);
		}

		// get the parent and create intercept window
		showInterceptWindow(pParent, new View.OnClickListener()
		{
			public void onClick(final View v)
			{
				iListener.onWindowClosedByUser(getSelectedCorrectionButton());

				dismiss(true);
			}
		});

		// Passing 0 hides the upgrade button and shows the limit banner only for long texts
		// without a purchase.
		showCorrectionsLeftCount(0);

		return true;
	}

	/**
	 * Removes the intercept popup first, then the window, then forgets the rows and tells the
	 * keyboard controller, if one exists, that the window is gone.
	 */
	public void dismiss(boolean isCanAnimate)
	{
		iAutoDismissing = false;
		dismissInterceptWindow();
		if(iWindowView != null)
		{
			if(isCanAnimate)
			{
				iWindowView.startAnimation(AnimationUtils.loadAnimation(iWindowView.getContext(), android.R.anim.fade_out));
			}
			ViewUtils.removeFromParent(iWindowView);
			iWindowView = null;
		}
		iCorrections.clear();

		if(KeyboardController.isCreated())
		{
			KeyboardController.getInstance().setCorrectionWindowShown(false);
		}
	}

	/**
	 * Returns null when the index is out of range, for example after the last row was removed
	 * while iExpandedPosition is 0.
	 */
	public View getSelectedCorrectionButton()
	{
		if(iExpandedPosition != -1 && iExpandedPosition < iCorrections.size())
			return iCorrections.get(iExpandedPosition);
		return null;
	}

	/**
	 * The listener removes itself on the first layout with a non-zero width, so content is set
	 * only once. If the view was detached before that layout, nothing is set.
	 */
	private void setContentWithFirstLayoutChange(final List<View> pCorrectionButtons)
	{
		iWindowView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
		{
			public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom)
			{
				int width = right - left;

				if(width == 0)
					return;

				v.removeOnLayoutChangeListener(this);

				if(v.getParent() == null)
				{
					return;
				}

				setContent(pCorrectionButtons, false);
			}
		});
	}

	public boolean isShown()
	{
		return iWindowView != null && iWindowView.getParent() != null;
	}

	/**
	 * Inflates the window layout, binds its views, and wires the adapter, swipe handling, buttons
	 * and colors. getContext() must already be set by show.
	 */
	private View createWindowView(final LayoutInflater pInflater, final int parentWidth)
	{
		View lWindowView = pInflater.inflate(R.layout.ginger_sdk_corrections_window_layout, null);

		iList = (RecyclerView)lWindowView.findViewById(R.id.listCorrections);

		lblStatus = (TextView)lWindowView.findViewById(R.id.lblStatus);
		lblStatus.setVisibility(View.GONE);
		imageCheck = (ImageView)lWindowView.findViewById(R.id.imageCheck);
		imageCheck.setVisibility(View.GONE);
		// The check mark starts hidden. setViewsUponContent fades it in and starts its drawable
		// animation when the list becomes empty.
		imageCheck.setImageDrawable(ViewUtils.createAnimatedVectorDrawable(getContext(), R.drawable.animated_check_mark, R.drawable.check_mark));

		iItemSelectedColor = getResources().getColor(R.color.correctionWindowItemSelectedColor);
		iItemNormalColor = getResources().getColor(R.color.correctionWindowItemNormalColor);

		correctionsLimitLayout = (LinearLayout)lWindowView.findViewById(R.id.correctionsLimitLayout);
		correctionsLimitLayoutCloseButton = (ImageView)lWindowView.findViewById(R.id.correctionsLimit_closeButton);
		correctionsLimitLayoutText = (TextView)lWindowView.findViewById(R.id.correctionsLimit_text);

		iList.setHasFixedSize(true);

		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());

		iList.setLayoutManager(mLayoutManager);

		iAdapter = new MyAdapter();
		iList.setAdapter(iAdapter);
		// Right swipes on rows ignore the swiped correction.
		addSwipToRemove(iList);

		layoutMistakeAndCorrectWidth = getLayoutMistakeAndCorrectWidth(lWindowView.getContext(), parentWidth);

		setActions(lWindowView);

		setColors(lWindowView);

		return lWindowView;
	}

	/**
	 * For example, a parent width of 1080 px with a 120 px dimension gives 960. The float result
	 * is truncated by the cast.
	 */
	private int getLayoutMistakeAndCorrectWidth(final Context pContext, final int pParentWidth)
	{
		return (int)(pParentWidth - pContext.getResources().getDimension(R.dimen.layoutMistakeAndCorrectDiffFromItem));
	}

	/**
	 * Approve All and Undo both start hidden. Their setter methods keep at most one of them
	 * visible at any time.
	 */
	private void setActions(final View pWindowView)
	{
		// approve all button
		btnApproveAll = pWindowView.findViewById(R.id.btnApproveAll);
		setApproveAllVisibility(View.GONE);
		// undo button
		btnUndo = pWindowView.findViewById(R.id.btnUndo);
		setUndoVisibility(View.GONE);

		// click on approve all
		btnApproveAll.setOnClickListener(iOnApproveAll);

		// click on undo
		btnUndo.setOnClickListener(iOnUndo);

		// click on upgrade
		pWindowView.findViewById(R.id.btnUpgrade).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				iListener.onUpgrade();
			}
		});

		// Corrections limit banner button
		correctionsLimitLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				GingerAnalytics.getInstance().recordPremiumEvent("Click Correction Limit Banner", "");

				iListener.onUpgrade();
			}
		});

		correctionsLimitLayoutCloseButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Hides the banner only in this window. A later showCorrectionsLeftCount call can
				// show it again.
				correctionsLimitLayout.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Applies a dark button bar with white labels and icons. setColors, used by createWindowView,
	 * applies only a light bar background.
	 */
	protected void setThemeColors(final View pWindowView)
	{
		pWindowView.findViewById(R.id.layoutButtons).setBackgroundColor(0xFF222222);
		((TextView)pWindowView.findViewById(R.id.lblApproveAll)).setTextColor(0xFFFFFFFF);
		((TextView)pWindowView.findViewById(R.id.lblUndo)).setTextColor(0xFFFFFFFF);

		((ImageView)pWindowView.findViewById(R.id.imageApproveAll)).setImageResource(R.drawable.ginger_sdk_correction_window_approved_icon_white);
		((ImageView)pWindowView.findViewById(R.id.imageUndo)).setImageResource(R.drawable.undo_icon_white);

		((TextView)pWindowView.findViewById(R.id.lblUpgrade)).setTextColor(0xFFFFFFFF);

		((TextView)pWindowView.findViewById(R.id.lblCorrectionsLeft)).setTextColor(0xFFFFFFFF);
	}

	private void setColors(final View pWindowView)
	{
		pWindowView.findViewById(R.id.layoutButtons).setBackgroundColor(0xFFe8e8e8);
	}

	/**
	 * Uses INVISIBLE rather than GONE, so the button keeps its space. Does nothing before a window
	 * exists.
	 */
	public void showUpgradeButton(boolean show)
	{
		if(iWindowView == null) return;

		int visibility = show ? View.VISIBLE : View.INVISIBLE;
		iWindowView.findViewById(R.id.btnUpgrade).setVisibility(visibility);
	}

	/**
	 * Copies the list, so later edits to the caller's list do not change the rows. Each tag is
	 * numbered from 1 in list order; for example, three buttons get 1, 2 and 3, which setData
	 * shows as 01, 02 and 03. Every tag must be a CorrectionTag.
	 */
	private void setContent(final List<View> pCorrectionButtons, boolean isCanAnimate)
	{
		iCorrections = new ArrayList<View>(pCorrectionButtons);
		int lMistakeNum = 1;
		for(View lItem : iCorrections)
		{
			((GingerCandidateViewLogic.CorrectionTag)lItem.getTag()).mistakeNum = lMistakeNum;
			lMistakeNum++;
		}
		iAdapter.notifyDataSetChanged();
		refreshNextPrevButtonStates();

		// No animation here, so the buttons and status simply match the new content.
		setViewsUponContent(false);
	}

	private void showInterceptWindow(final View pParent, final View.OnClickListener pOnClickListener)
	{

		if(iInterceptWindow == null)
		{
			iInterceptWindow = new InterceptTouchPopup(pParent.getContext());
			iInterceptWindow.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		}
		iInterceptWindow.setOnClickListener(pOnClickListener);
		iInterceptWindow.show(pParent, R.style.SearchSuggestionAnimation);
	}

	/**
	 * Errors while dismissing are printed and ignored. The reference is dropped so the next show
	 * builds a new popup.
	 */
	private void dismissInterceptWindow()
	{
		if(iInterceptWindow != null)
		{
			try
			{
				iInterceptWindow.dismiss();
			}
			catch(Throwable pE)
			{
				pE.printStackTrace();
			}
			iInterceptWindow = null;
		}
	}

	/**
	 * Changes only the data and the buttons; callers send the adapter notifications. When the last
	 * row goes, the check mark animates in and the window closes after 1600 ms unless show or
	 * dismiss ran in the meantime, then reports a close with no selected button.
	 */
	private void removeItem(final int adapterPosition)
	{
		View v = iCorrections.remove(adapterPosition);
		setViewsUponContent(true);
		if(iCorrections.isEmpty())
		{
			iListener.onCorrectionUnselect(v);
			iAutoDismissing = true;
			iWindowView.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if(iAutoDismissing)
					{
						dismiss(true);
						iListener.onWindowClosedByUser(null);
					}
				}
			}, 1600);

		}
	}

	/**
	 * Attaches the RecyclerView to a swiper for removal
	 *
	 * @param recyclerView
	 */
	private void addSwipToRemove(RecyclerView recyclerView)
	{
		// Only right swipes are enabled, and onMove returning false disables drag reordering.
		ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT)
		{
			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int i)
			{
				final int position = viewHolder.getAdapterPosition();
				// If the owner refuses the ignore, the row is rebound so the swiped view returns
				// to its place.
				if(onIgnore(position))
				{
					doRemoveItem(position);
				}
				else
				{
					iAdapter.notifyItemChanged(position);
					refreshNextPrevButtonStates();
				}
			}

			@Override
			public void onChildDraw(Canvas c, RecyclerView view, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
			{
				super.onChildDraw(c, view, viewHolder, dX, dY, actionState, isCurrentlyActive);
			}

			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder viewHolder1)
			{
				return false;
			}
		};

		ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(simpleCallback);
		mItemTouchHelper.attachToRecyclerView(recyclerView);
	}

	/**
	 * Removes a row and keeps the selection valid. With five rows expanded at 2, removing 1 leaves
	 * four rows, moves the selection to 1 and refreshes from min(1, 0) = 0 for 4 rows. Removing
	 * the expanded last row at 4 moves the selection to 3 because it equals the new size, and
	 * refreshes from 2 for 2 rows. Removing the expanded row at 2 keeps index 2, so the following
	 * row becomes expanded.
	 */
	private void doRemoveItem(final int position)
	{
		removeItem(position);
		iAdapter.notifyItemRemoved(position);
		refreshNextPrevButtonStates();
		if(iCorrections.isEmpty())
		{
			iAdapter.notifyDataSetChanged();
			iExpandedPosition = 0;
		}
		else
		{
			if(position < iExpandedPosition || iExpandedPosition == iCorrections.size())
				iExpandedPosition--;

			int lStartRangeIndex = Math.min(position, iExpandedPosition - 1);
			iAdapter.notifyItemRangeChanged(lStartRangeIndex, iCorrections.size() - lStartRangeIndex);
			refreshNextPrevButtonStates();
		}
	}

	/**
	 * Syncs the Approve All button and the empty-state label and check mark with whether rows
	 * exist. Animations run only when isCanAnimate is set.
	 */
	private void setViewsUponContent(final boolean isCanAnimate)
	{
		// approve all and undo buttons
		int lVisibility = iCorrections.isEmpty() ? View.GONE : View.VISIBLE;
		// Acts only on a change, so repeated calls do not restart fades.
		if(lVisibility != btnApproveAll.getVisibility())
		{
			setApproveAllVisibility(lVisibility);
			if(isCanAnimate && lVisibility == View.GONE)
				btnApproveAll.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
		}

		// status label & image
		lVisibility = iCorrections.isEmpty() ? View.VISIBLE : View.GONE;
		if(lVisibility != lblStatus.getVisibility())
		{
			lblStatus.setVisibility(lVisibility);
			imageCheck.setVisibility(lVisibility);
			// Resetting on hide lets the check mark draw from the start the next time the list
			// empties.
			if(lVisibility != View.VISIBLE)
				ViewUtils.resetAnimatedVectorDrawable(imageCheck);

			if(isCanAnimate && lVisibility == View.VISIBLE)
			{
				lblStatus.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
				Animation animation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
				imageCheck.startAnimation(animation);
				// The check mark's drawable animation starts only after the fade-in finishes.
				animation.setAnimationListener(new ViewUtils.AnimationEndListener()
				{
					public void onAnimationEnd(final Animation animation)
					{
						ViewUtils.startAnimatedVectorDrawable(imageCheck);
					}
				});
			}
		}
	}

	/*
		Classes
	*/
	public class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder>
	{

		public MyAdapter()
		{

		}

		// Create new views (invoked by the layout manager)
		@Override
		public MyViewHolder onCreateViewHolder(ViewGroup parent,
		                                               int viewType)
		{
			// create a new view
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.ginger_sdk_correction_window_layout_correction_item, parent, false);

			MyViewHolder vh = new MyViewHolder(v);
			return vh;
		}

		// Replace the contents of a view (invoked by the layout manager)
		@Override
		public void onBindViewHolder(MyViewHolder holder, int position)
		{
			// Fills the row, then shows the expandable views only for the row at iExpandedPosition
			// and applies the selected or normal counter shape and background.
			holder.setData(position);
			final boolean lSelected = position == iExpandedPosition;
			final int lVisibility = lSelected
					? View.VISIBLE
					: View.GONE;
			for(final View view : holder.expendViews)
			{
				if(view != null && view.getVisibility() != lVisibility)
					view.setVisibility(lVisibility);
			}
			holder.lblCounter.setBackgroundResource(lSelected ? R.drawable.shape_mistake_number_background_selected : R.drawable.shape_mistake_number_background_normal);
			holder.itemView.setBackgroundColor(lSelected ? iItemSelectedColor : iItemNormalColor);
			holder.itemView.setActivated(lSelected);

			if(lVisibility == View.VISIBLE)
			{
				// Posted so the callback runs after binding. It reports whichever button is
				// selected when it runs, not necessarily this position.
				holder.itemView.post(new Runnable()
				{
					public void run()
					{
						final View lExpandedCorrectionButton = getSelectedCorrectionButton();
						if(lExpandedCorrectionButton != null)
						{
							GingerAnalytics.getInstance().sendEvent("write", "suggestion", "approve");
							iListener.onCorrectionSelected((GingerCandidateViewLogic.CorrectionTag)lExpandedCorrectionButton.getTag(), lExpandedCorrectionButton);
						}
					}
				});
			}

			holder.viewItemSeperatorLower.setVisibility(position == iExpandedPosition-1 ? View.GONE : View.VISIBLE);
			holder.viewItemSeperatorUpper.setVisibility(position != iExpandedPosition ? View.GONE : View.VISIBLE);

			holder.viewItemSeperatorLower.setVisibility(View.GONE);
			holder.viewItemSeperatorUpper.setVisibility(View.GONE);
			holder.viewItemShadeLower.setVisibility(View.GONE);
			holder.viewItemShadeUpper.setVisibility(View.GONE);
		}

		// Return the size of your dataset (invoked by the layout manager)
		@Override
		public int getItemCount()
		{
			// Row count comes straight from iCorrections, so every edit to that list must be
			// followed by a matching notify call.
			return iCorrections.size();
		}

		public class MyViewHolder extends RecyclerView.ViewHolder
		{
			public MistakeTextView lblMistake;
			public TextView lblCorrect;
			public TextView lblReason;
			public View layoutContent;
			public TextView lblCounter;
			public LinearLayout layoutMistakeAndCorrect;
			public ImageView imageArrow;

			public View viewItemShadeUpper;
			public View viewItemShadeLower;
			public View viewItemSeperatorUpper;
			public View viewItemSeperatorLower;


			/**
			 * Views shown only while this row is expanded. Entries may be null and are skipped in
			 * onBindViewHolder.
			 */
			public View[] expendViews;

			public MyViewHolder(View itemView)
			{
				super(itemView);

				lblMistake = (MistakeTextView)itemView.findViewById(R.id.lblMistake);
				lblCorrect = (TextView)itemView.findViewById(R.id.lblCorrect);
				lblReason = (TextView)itemView.findViewById(R.id.lblReason);

				layoutContent = itemView.findViewById(R.id.layoutContent);
				lblCounter = (TextView)itemView.findViewById(R.id.lblCounter);
				layoutMistakeAndCorrect = (LinearLayout)itemView.findViewById(R.id.layoutMistakeAndCorrect);
				imageArrow = (ImageView)itemView.findViewById(R.id.imageArrow);

				lblMistake.setStrickWithAngle(false);

				viewItemShadeUpper = itemView.findViewById(R.id.viewItemShadeUpper);
				viewItemShadeLower = itemView.findViewById(R.id.viewItemShadeLower);

				// the views that will show and hide when selecting the item
				expendViews = new View[]
						{
								itemView.findViewById(R.id.layoutButtons),
								lblReason,
								itemView.findViewById(R.id.viewSeperator),
								viewItemShadeLower,
								viewItemShadeUpper
						};
				viewItemSeperatorUpper = itemView.findViewById(R.id.viewItemSeperatorUpper);
				viewItemSeperatorLower = itemView.findViewById(R.id.viewItemSeperatorLower);

				// A tap outside the content only selects the row. A tap on the content approves it
				// if the row is already expanded.
				itemView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View view)
					{
						onItemClick(false);
					}
				});

				layoutContent.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View view)
					{
						onItemClick(true);
					}
				});

				itemView.findViewById(R.id.btnIgnore).setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						GingerAnalytics.getInstance().recordCorrectionsEvent("Refuse Correction", "");
						final int adapterPosition = getAdapterPosition();
						// NO_POSITION occurs while a holder is being removed or is not yet bound.
						// The user gets a toast asking to retry.
						if(adapterPosition == RecyclerView.NO_POSITION)
						{
							Toast.makeText(iContext, "Unable to Ignore. Please try again", Toast.LENGTH_SHORT).show();
							return;
						}

						if(onIgnore(adapterPosition))
						{
							doRemoveItem(adapterPosition);
						}
					}
				});

			}

			/**
			 * Selecting another row rebinds the old row, the new row and the row above it.
			 * Approving the expanded row removes it; with three rows expanded at 2, the new size
			 * is 2, so the selection moves back to 1 and rows from 1 on are refreshed.
			 */
			private void onItemClick(boolean isContent)
			{
				if(!iListener.canUseFeature()) return;

				int adapterPosition = getAdapterPosition();

				boolean isRemoving = false;
				// Tapping the already expanded row outside its content does nothing.
				if(iExpandedPosition == adapterPosition)
				{
					if(isContent)
					{
						if(!onApprove(adapterPosition))
							return;
						isRemoving = true;
						removeItem(adapterPosition);
						notifyItemRemoved(adapterPosition);
						refreshNextPrevButtonStates();
						if(iCorrections.isEmpty())
						{
							iExpandedPosition = 0;
							return;
						}
					}
					else
					{
						return;
					}
				}
				// After a removal, adapterPosition points at the row that followed the approved
				// one, which becomes the expanded row.
				int lOldSelectedPosition = iExpandedPosition;
				if(adapterPosition < iCorrections.size())
					iExpandedPosition = adapterPosition;
				else
				{
					iExpandedPosition = adapterPosition - 1; // after removed, if last element selected, we need to show his prev
				}
				if(isRemoving)
				{
					// update all items
					notifyItemRangeChanged(iExpandedPosition, getItemCount() - iExpandedPosition);
					refreshNextPrevButtonStates();
				}
				else
				{
					// update old item for collapse it
					notifyItemChanged(lOldSelectedPosition);
					// update new item for expend it
					notifyItemChanged(iExpandedPosition);
					if(iExpandedPosition - 1 >= 0)
						notifyItemChanged(iExpandedPosition - 1);
					refreshNextPrevButtonStates();
				}
			}

			/**
			 * Pads the counter to two digits: 7 becomes "07", 12 stays "12". The mistake type
			 * picks an HTML reason whose bold tags Html.fromHtml renders. Types 1001 to 1003 wrap
			 * both texts in quotes, and 1001 and 1002 also turn off the strike stroke on the
			 * mistake. Unknown types end with an empty reason.
			 */
			private void setData(final int position)
			{
				GingerCandidateViewLogic.CorrectionTag lTag = (GingerCandidateViewLogic.CorrectionTag)iCorrections.get(position).getTag();
				lblCounter.setText((lTag.mistakeNum < 10 ? "0" : "") + lTag.mistakeNum);
				lblMistake.setText(lTag.mistakeText);
				lblCorrect.setText(lTag.correctText);
				lblMistake.enableStroke(true);

				String lDetails = "";
				switch(lTag.moreCorrectionInfo.getExtendMistakeType())
				{
					case 1:
						lDetails = "Correct your <b>misspelled</b> word.";
						break;
					case 2:
						lDetails = "Use a more <b>suitable word</b> in this context.";
						break;
					case 3:
						lDetails = "Correct your <b>grammar</b> mistake.";
						break;
					case 4:
						lDetails = "This is <b>synonyms</b>.";
						break;
					case 1000:
						lDetails = "<b>Capitalize</b> a word at the beginning of the sentence.";
						break;
					case 1001:
						lDetails = "<b>Add a space</b> after punctuation marks.";
						lblMistake.setText("\"" + lblMistake.getText() + "\"");
						lblCorrect.setText("\"" + lTag.correctText + "\"");
						lblMistake.enableStroke(false);
						break;
					case 1002:
						lDetails = "<b>Remove the space</b> after punctuation marks.";
						lblMistake.setText("\"" + lblMistake.getText() + "\"");
						lblCorrect.setText("\"" + lTag.correctText + "\"");
						lblMistake.enableStroke(false);
						break;
					case 1003:
						lDetails = "<b>Add a comma</b> to correctly break up the sentence.";
						lblMistake.setText("\"" + lblMistake.getText() + "\"");
						lblCorrect.setText("\"" + lTag.correctText + "\"");
						break;
					default:
						lblReason.setText("");
						break;
				}
				lblReason.setText(Html.fromHtml(lDetails));

				// update orientation of mistake and corrects
				setMistakeAndCorrectOrientation(lTag);
			}

			/**
			 * Measures once per tag and caches the result in userData. Widths of the mistake,
			 * arrow and correction plus 20 dp are compared with layoutMistakeAndCorrectWidth; for
			 * example, 200 + 40 + 250 + 60 px = 550, which is under 960, so the row is horizontal.
			 */
			private void setMistakeAndCorrectOrientation(final GingerCandidateViewLogic.CorrectionTag pTag)
			{
				if(pTag.userData == null)
				{
					View[] lArray = new View[]
							{lblMistake, imageArrow, lblCorrect};
					int lLayoutWidth = 0;
					int lPadding = Utils.getPixelsFromDps(iWindowView.getContext(), 20);

					for(int i = 0; i < lArray.length; i++)
					{
						lLayoutWidth += ViewUtils.getMeasuredWidth(lArray[i], true);
					}

					int lSpace = lPadding + lLayoutWidth;

					if(lSpace < layoutMistakeAndCorrectWidth)
						pTag.userData = LinearLayout.HORIZONTAL;
					else
						pTag.userData = LinearLayout.VERTICAL;

				}

				// userData must hold an Integer orientation at this point. It is either cached
				// from earlier or set just above.
				layoutMistakeAndCorrect.setOrientation((Integer)pTag.userData);
			}
		}
	}

	/*
		Listeners
	*/
	private View.OnClickListener iOnApproveAll = new View.OnClickListener()
	{
		public void onClick(final View v)
		{
			GingerAnalytics.getInstance().recordCorrectionsEvent("Accept All Corrections", "");

			// Passes the row count before clearing. On true the list empties with animation, which
			// also reveals the check mark.
			if(iListener.onApproveAll(iCorrections.size()))
			{
				iCorrections.clear();
				iAdapter.notifyDataSetChanged();
				refreshNextPrevButtonStates();
				setViewsUponContent(true);
				// Undo appears after 500 ms, once the fade-out has run. Showing it hides Approve
				// All.
				btnApproveAll.postDelayed(new Runnable()
				{
					public void run()
					{
						setUndoVisibility(View.VISIBLE);
					}
				}, 500);
			}
		}
	};

	private View.OnClickListener iOnUndo = new View.OnClickListener()
	{
		public void onClick(final View v)
		{
			GingerAnalytics.getInstance().sendEvent("write", "undo", "tap");
			// Undo stays visible if the owner reports failure.
			if(iListener.onUndo())
			{
				setUndoVisibility(View.GONE);
			}
		}
	};

	/**
	 * An out-of-range index or a listener exception returns false, so the row stays.
	 */
	private boolean onApprove(int adapterPosition)
	{
		try
		{
			final View v = iCorrections.get(adapterPosition);
			return iListener.onApprove((GingerCandidateViewLogic.CorrectionTag)v.getTag(), v);
		}
		catch(Exception ex)
		{
			return false;
		}
	}

	/**
	 * No range check here. Callers pass positions taken from live holders.
	 */
	private boolean onIgnore(int adapterPosition)
	{
		final View v = iCorrections.get(adapterPosition);
		return iListener.onIgnore((GingerCandidateViewLogic.CorrectionTag)v.getTag(), v);
	}

	/**
	 * Looks up the row's tag the same way as onIgnore and forwards it to onAdd.
	 */
	private boolean onAdd(int adapterPosition)
	{
		final View v = iCorrections.get(adapterPosition);
		return iListener.onAdd((GingerCandidateViewLogic.CorrectionTag)v.getTag(), v);
	}

	private Context getContext()
	{
		return iContext;
	}

	private Resources getResources()
	{
		return iResources;
	}

	/**
	 * Requires an existing window, and also a non-null textToCorrect when the feature is not
	 * purchased. The banner appears only when pCorrectionsDone is 0 and the text exceeds 450
	 * characters.
	 */
	public void showCorrectionsLeftCount(long pCorrectionsDone)
	{
		// hide upgrade button
		iWindowView.findViewById(R.id.btnUpgrade).setVisibility(View.GONE);

		// Purchased users never see the banner.
		if(PurchasesManager.checkIfPurchased(getContext(), "com.evvofen.keyboard.correction_bar."))
		{
			correctionsLimitLayout.setVisibility(View.GONE);
		}
		else
		{
			if(pCorrectionsDone == 0 && textToCorrect.length() > 450)
			{
				GingerAnalytics.getInstance().recordPremiumEvent("Display Correction Limit Banner","");
				correctionsLimitLayout.setVisibility(View.VISIBLE);
				// Formats the resource string with 450 and the actual text length.
				String text = getContext().getString(R.string.CorrectionsLimitText, 450, textToCorrect.length());
				Spannable spannable = new SpannableString(text);
				// Colors the text from the start up to the first space after the first '/'. The
				// bold and underline spans run from the first occurrence of the searched word to
				// the end. The formatted string must contain both markers, or an index of -1 makes
				// setSpan fail.
				spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.correctionsDoneTextColor)), 0, text.indexOf(" ", text.indexOf("/")), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.setSpan(new StyleSpan(Typeface.BOLD), text.indexOf("Ginger"), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.setSpan(new UnderlineSpan(), text.indexOf("Ginger"), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				correctionsLimitLayoutText.setText(spannable, TextView.BufferType.SPANNABLE);
			}
			else
			{
				correctionsLimitLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Enabled follows visibility, so a hidden button cannot fire. Showing Approve All hides Undo.
	 */
	private void setApproveAllVisibility(int pVisibility)
	{
		btnApproveAll.setVisibility(pVisibility);
		btnApproveAll.setEnabled(pVisibility == View.VISIBLE);
		if(pVisibility == View.VISIBLE)
			btnUndo.setVisibility(View.GONE);
	}

	/**
	 * Showing Undo hides Approve All. Hiding Undo does not restore it.
	 */
	public void setUndoVisibility(int pVisibility)
	{
		btnUndo.setVisibility(pVisibility);
		btnUndo.setEnabled(pVisibility == View.VISIBLE);
		if(pVisibility == View.VISIBLE)
			btnApproveAll.setVisibility(View.GONE);
	}

	public int getExpandedPosition()
	{
		return iExpandedPosition;
	}

	public int getItemCount()
	{
		return iCorrections.size();
	}

	/**
	 * Does nothing with fewer than two rows or when the last row is already expanded.
	 */
	public void nextItemTapped()
	{
		final int lExpandedPosition = getExpandedPosition();
		final int lItemCount = getItemCount();
		if(lItemCount > 1 && lItemCount - 1 != lExpandedPosition)
		{
			selectItemAtIndex(lExpandedPosition + 1);
		}
	}

	/**
	 * Does nothing with fewer than two rows or when the first row is expanded.
	 */
	public void prevItemTapped()
	{
		final int lExpandedPosition = getExpandedPosition();
		final int lItemCount = getItemCount();
		if(lItemCount > 1 && lExpandedPosition != 0)
		{
			selectItemAtIndex(lExpandedPosition - 1);
		}
	}

	/**
	 * Scrolls first so the target row gets a holder, then after 10 ms clicks it, which runs
	 * onItemClick(false) and moves the selection. If the row is still not laid out, nothing is
	 * selected, but isAnimating is still cleared.
	 */
	private void selectItemAtIndex(final int pIndex)
	{
		if(iList != null && !isAnimating)
		{
			isAnimating = true;
			iList.scrollToPosition(pIndex);
			new Handler().postDelayed(new Runnable()
			{
				public void run()
				{
					if(iList != null)
					{
						// the item may not be laid out yet
						if(iList.findViewHolderForAdapterPosition(pIndex)!=null) {
							iList.findViewHolderForAdapterPosition(pIndex).itemView.performClick();
						}
					}
					isAnimating = false;
				}
			}, 10);
		}
	}

	public void setNotifyListener(final CorrectionNotifyListener pICorrectionNotifyListener)
	{
		notifyListener = pICorrectionNotifyListener;
	}

	/**
	 * Called after each adapter update, so an outside control can re-read getExpandedPosition and
	 * getItemCount.
	 */
	private void refreshNextPrevButtonStates()
	{
		if(notifyListener != null)
			notifyListener.changed();
	}

}
