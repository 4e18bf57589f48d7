/*
 * Shows a row of app icons for the keyboard. The constructor inflates the panel, loads the list
 * from GingerABCandidateLogic and adds one ImageView per app, each tagged with the app's title,
 * and every later lookup matches views to apps by that tag. A tap launches a lone Open action,
 * opens an actions popup, or starts search or a games panel; a long tap opens a remove popup. The
 * chosen app and view are kept so that startAction, removeCurrentIcon and appChooserListener can
 * act on them later. The plus button adds the host package as a new icon and is re-evaluated after
 * layout transitions, removals and input start.
 */
package com.evvofen.writer.internal.view.ab;

import android.animation.LayoutTransition;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvofen.writer.analytics.GingerAnalytics;
import com.evvofen.writer.bi.BIEvents;
import com.evvofen.writer.internal.R;
import com.evvofen.writer.internal.controller.AppController;
import com.evvofen.writer.internal.controller.BroadcastUtils;
import com.evvofen.writer.internal.controller.KeyboardViewsProvider;
import com.evvofen.writer.internal.controller.automation.ComponentViewsProvider;
import com.evvofen.writer.internal.controller.automation.ViewRef;
import com.evvofen.writer.internal.controller.keyboard.KeyboardController;
import com.evvofen.writer.internal.utils.Utils;
import com.evvofen.writer.internal.view.AppItem;
import com.evvofen.writer.internal.view.BottomSheetSpecAppsHelper;
import com.evvofen.writer.internal.view.CommandHandler;

import java.util.ArrayList;
import java.util.List;

public class GingerABCandidateView extends FrameLayout implements ComponentViewsProvider
{

	/**
	 * Accepts the flag but has no effect, since the body is empty.
	 */
	public void addCPMargin(boolean show)
	{
	}

	/**
	 * Callbacks into the host keyboard; this class reads the current package from it, the dialog
	 * token for the chooser sheet and the parent height that places the actions popup.
	 */
	public interface GingerABViewInterface
	{

		/**
		 * Callers treat a null or empty result as unknown and return early, and a package
		 * containing com.evvofen hides the plus button.
		 */
		String getCurrentPackage();

		String getCurrentEditorId();

		void openRephrase();

		int getSelectionStartText();

		int getSelectionEndText();

		boolean isCorrectionBtnShown();

		IBinder getDialogToken();

		int getParentHeight();

		int getParentWidth();


	}


	private static final boolean DBG = false;
	public static final String TAG = GingerABCandidateView.class.getName();


	private final boolean mIsSample;

	/**
	 * Points to this view; openGoogleSearch hands it to GingerABSearchActivity.iAbCandidateView.
	 */
	public GingerABCandidateView iGingerABCandidateView;

	public GingerABViewInterface iABInterface;

	/**
	 * Chooser sheet created by startAction when the chosen app has no default; it is cleared by
	 * the chooser callbacks, by removeActionsPopup and when the window goes GONE.
	 */
	private BottomSheetSpecAppsHelper iSheetHelper;

	private final GingerAppRemovePopup iRemovePopup;

	private final GingerABCandidateLogic iGingerABCandidateLogic;

	private final Context iContext;

	private final ViewGroup iViewPanel;


	private final ImageView iPlusButton;

	/**
	 * Holds one ImageView per app in list order, and several loops cast every child to ImageView
	 * and read its tag as the app title.
	 */
	private final ViewGroup iViewActionBarApps;

	/**
	 * Signals if plus button should be shown with fade in animation;
	 */
	private boolean iAnimatePlusButton = false;

	/**
	 * Keeps the last visiblity state
	 */
	private int iLastVisiblity = View.VISIBLE;

	/**
	 * Keeps the last chosen App on the Action Bar
	 */
	private String iLastChosenApp = null;

	/**
	 * Keeps the last chosen Action on the Action Bar
	 */
	private String iLastChosenAction = null;

	/**
	 * Keeps the last chosen View on the Action Bar
	 */
	private View iLastChosenView = null;

	/**
	 * Keeps the last added app on the ActionBar - Used to animate the last added view only
	 */
	private String iLastAddedApp = null;

	/*
	 * When searching, if app is pressed before keyboard build the packagename is saved
	 * and launched once the keyboard is visible
	 */
	private String iAppPressedAfterSearch = null;
	/**
	 * Set when a replayed tap has fired after search; isAppPressedAfterSearch reports it and
	 * clears it once the cursor position changes.
	 */
	private boolean iAppPressedAfterSearchFlag = false;
	/**
	 * Cursor position seen by the previous isAppPressedAfterSearch call; -1 before the first call.
	 */
	private int iAppPressedAfterSearchLastCursorPos = -1;


	/**
	 * Static, so one limit is shared by all instances; it stays 7 until checkAppLimit computes it
	 * from measured widths.
	 */
	public static int iAppLimit = 7;

	/**
	 * Static, so the limit is computed once for all instances rather than once per view.
	 */
	private static boolean iAppLimitSet = false;

	/**
	 * Actions popup for the tapped app; its dismiss listener sets this back to null.
	 */
	private GingerActionsPopup iGingerActionsPopup;
	//boolean to know if the current input packagename it Ginger or not.
	private boolean insideGingerApp;

	protected void onRemoveAppClick()
	{
		removeCurrentIcon();
	}

	/**
	 * The order matters: the logic must be initialized before setAppsOnActionBar reads its list,
	 * and the plus button check relies on that logic being ready.
	 */
	public GingerABCandidateView(Context aContext, CommandHandler aCommandHandler, GingerABViewInterface inferface, boolean isSample)
	{

		super(aContext);
		mIsSample = isSample;


		if (aContext == null)
		{
			throw new IllegalArgumentException("aContext cannot be null !");
		}
		iGingerABCandidateView = this;
		iABInterface = inferface;
		iContext = aContext;


		//set layout
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(layoutParams);


		//setup main views
		LayoutInflater layoutInflater = (LayoutInflater) aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated with a null root, so it gets no parent params during inflation; it is then
		// added as a child of this FrameLayout.
		View candidatePanel = layoutInflater.inflate(R.layout.ginger_sdk_actionbar_panel, null);
		this.addView(candidatePanel);
		iViewPanel = (ViewGroup) candidatePanel;

		// Apps View
		iViewActionBarApps = (ViewGroup) iViewPanel.findViewById(R.id.viewActionBarApps);

		// Saved so checkIfTransitionIsOff can put it back after resetAppsOnActionBar detaches it.
		iAppsLayoutTransition = iViewActionBarApps.getLayoutTransition();
		iAppsLayoutTransition.addTransitionListener(new LayoutTransition.TransitionListener()
		{
			@Override
			public void startTransition(LayoutTransition layoutTransition, ViewGroup viewGroup, View view, int i)
			{
			}

			// After each add or remove animation, re-evaluates the plus button and fades only the
			// icon just added, then forgets it so later transitions leave it alone.
			@Override
			public void endTransition(LayoutTransition layoutTransition, ViewGroup viewGroup, View view, int i)
			{
				checkToShowPlusButton();
				setFadeOutAnimation(iLastAddedApp);
				iLastAddedApp = null;
			}
		});


		//init the main logic class with the apps
		iGingerABCandidateLogic = new GingerABCandidateLogic(aContext, this, aCommandHandler);
		// init loads the app list that setAppsOnActionBar reads on the next line.
		iGingerABCandidateLogic.init();

		setAppsOnActionBar();

		//init rest of the actionbar
		iPlusButton = (ImageView) iViewPanel.findViewById(R.id.addAppButton);
		iPlusButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				addAppToActionBar();
			}
		});
		checkToShowPlusButton();

		checkToShowGApp();

		iRemovePopup = new GingerAppRemovePopup(aContext, this);

		// Registers under "ActionBar" so KeyboardViewsProvider can query getComponentViews and
		// isActive.
		KeyboardViewsProvider.getInstance().setComponentViewsProvider("ActionBar", this);
	}

	/**
	 * Lights an icon to full alpha, except the Search and GamesLauncher icons, which keep their
	 * current alpha; the view's tag must be non-null.
	 */
	private void setIconOn(ImageView aImageView)
	{
		if (aImageView.getTag().equals("Search") == true){
			return;
		}
		if (aImageView.getTag().equals("GamesLauncher") == true){
			return;
		}
		aImageView.setAlpha(1f);
	}

	/**
	 * 0.65 is also the alpha new icons start with, and the tap listener treats any alpha other
	 * than 1.0 as an icon that is not yet selected.
	 */
	private void setIconOff(ImageView aImageView)
	{
		aImageView.setAlpha(0.65f);
	}

	/**
	 * Dims every icon, including Search, but does nothing while
	 * GingerABSearchActivity.isSearchActivityOn is set.
	 */
	public void setAllIconsOff()
	{

		if(iViewActionBarApps == null)
			return;

		if(GingerABSearchActivity.isSearchActivityOn == true)
			return;

		for(int i=0; i<iViewActionBarApps.getChildCount(); i++)
		{
			setIconOff((ImageView) iViewActionBarApps.getChildAt(i));
		}
	}

	/**
	 * Skips both dimming and popup removal once an icon tap has set clickedOnApp.
	 */
	public void setAllIconsOffIfNotClickedOnApp()
	{
		if(clickedOnApp == true)
			return;

		removeActionsPopup();

		setAllIconsOff();
	}

	/**
	 * Acts on the first icon tagged Search. Because setIconOn ignores that tag, passing true
	 * leaves its alpha as it is, while passing false dims it.
	 */
	public void turnOnSearchIcon(boolean True)
	{

		if(iViewActionBarApps == null)
			return;

		for(int i=0; i<iViewActionBarApps.getChildCount(); i++)
		{
			View v = iViewActionBarApps.getChildAt(i);

			if(v.getTag() == null)
				continue;

			if(v.getTag().toString().equals("Search") == true)
			{
				if(True == true)
					setIconOn((ImageView) v);
				else
					setIconOff((ImageView) v);
				return;
			}
		}
	}

	//Animate fade out without having to again set onLayoutChangeListener
	private void setFadeOutAnimation(String aAppTitle)
	{
		if(iViewActionBarApps == null || aAppTitle == null)
			return;

		for(int i=0; i<iViewActionBarApps.getChildCount(); i++)
		{
			ImageView v = (ImageView) iViewActionBarApps.getChildAt(i);

			if(v.getTag() == null)
				continue;

			if(v.getTag().toString().equals(aAppTitle) == true)
			{
				// Starts after a 500 ms delay and runs for 500 ms from 1.0 to 0.65; fillAfter
				// keeps the dimmed look once it ends.
				Animation animation = new AlphaAnimation(1.0f, 0.65f);
				animation.setInterpolator(new AccelerateInterpolator());
				animation.setStartOffset(500);
				animation.setDuration(500);
				animation.setFillAfter(true);

				v.startAnimation(animation);

				return;
			}
		}
	}

	/**
	 * Adds the host package as a new icon. It returns without adding when the limit is reached,
	 * the package is empty, contains com.evvofen, equals GingerLauncher, or is already on the bar.
	 */
	protected void addAppToActionBar()
	{

		// Restores the layout transition first so the insertion animates and endTransition fires.
		checkIfTransitionIsOff();

		if(iGingerABCandidateLogic.isAppLimitReached() == true)
			return;

		String currentPackage = iABInterface.getCurrentPackage();


		if(Utils.isEmpty(currentPackage) == true)
			return;

		if(currentPackage.contains("com.evvofen") == true)
			return;

		if(currentPackage.equalsIgnoreCase("GingerLauncher") == true)
			return;


		if(iGingerABCandidateLogic.iActionBarApps.getActionAppByTitle(currentPackage) != null)
			return;

		ActionBarApps.ActionBarApp app = iGingerABCandidateLogic.addApp(currentPackage);

		if(app == null)
			return;


		// Hidden at once; endTransition re-evaluates it after the add animation finishes.
		iPlusButton.setVisibility(View.GONE);
		// Recorded so that endTransition fades only this new icon.
		iLastAddedApp = app.title;
		setAppOnActionBar(app);

		BIEvents.sendSmartBarModification("Addition", currentPackage, "");

		AppController.getInstance().getUserUsageData().OnAddAppToSmartBar.setEventLabel(currentPackage);
		AppController.getInstance().getUserUsageData().OnAddAppToSmartBar.dispatchEvent();

		return;
	}

	/**
	 * Rebuilds all icons from the logic's list in order, removing every existing child first.
	 */
	private void setAppsOnActionBar()
	{
		List<ActionBarApps.ActionBarApp> apps = iGingerABCandidateLogic.iActionBarApps.actionBarAppsList;
		iViewActionBarApps.removeAllViews();

		for(ActionBarApps.ActionBarApp app : apps )
		{
			setAppOnActionBar(app);
		}
	}

	/**
	 * Reloads and rebuilds without animation: the transition is detached and iIsAppsTransitionOff
	 * marks it to be restored by the next checkIfTransitionIsOff call.
	 */
	public void resetAppsOnActionBar()
	{
		iGingerABCandidateLogic.init();
		if(iViewActionBarApps != null)
		{
			iViewActionBarApps.setLayoutTransition(null);
			iIsAppsTransitionOff = true;
		}
		setAppsOnActionBar();
		checkToShowPlusButton();
		checkToShowGApp();
	}

	/**
	 * Creates a square icon of the action-bar icon dimension with 7.5 dp padding, tagged with the
	 * title, dimmed, and wired to the shared tap and long-tap listeners.
	 */
	protected void setAppOnActionBar(ActionBarApps.ActionBarApp aApp)
	{

		if(aApp ==  null)
			return;


		Resources r = getResources();

		int iconWidth = r.getDimensionPixelSize(R.dimen.ginger_sdk_candidate_action_bar_icons_size);
		int padding = Utils.getPixelsFromDps(iContext,7.5f);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(iconWidth, iconWidth);
		lp.gravity = Gravity.CENTER_VERTICAL;

		ImageView app = new ImageView(iContext);
		Drawable aD = aApp.iconDrawable;
		// Falls back to the resource id when the app has no ready drawable.
		if(aD == null)
		{
			aD = r.getDrawable(aApp.iconId);
		}
		app.setImageDrawable(aD);
		app.setLayoutParams(lp);
		app.setPadding(padding, padding, padding, padding);
		app.setTag(aApp.title);
		app.setAlpha(0.65f);

		app.setOnClickListener(appOnClickListener);
		app.setOnLongClickListener(appOnLongClickListener);

		iViewActionBarApps.addView(app);

		return;
	}

	private boolean iIsAppsTransitionOff = false;

	/**
	 * Shows aNewApp's drawable in the icon tagged aOldApp and retags it with aNewApp, so later tag
	 * lookups find the new package.
	 */
	private void updateAppIconOnActionBar(String aOldApp, String aNewApp)
	{

		if(iViewActionBarApps == null)
			return;

		checkIfTransitionIsOff();

		ImageView iconToChange = null;

		for(int i=0; i< iViewActionBarApps.getChildCount(); i++)
		{
			iconToChange = (ImageView)iViewActionBarApps.getChildAt(i);
			if(iconToChange.getTag().equals(aOldApp) == true)
			{
				break;
			}
		}

		if(iconToChange == null)
			return;

		//Getting the new Apps from GCandidatelogic, and finding the icon to set.
		ActionBarApps.ActionBarApp newApp;

		// Apps the logic knows as still to be set resolve through the lookup that also receives
		// the old title.
		if(iGingerABCandidateLogic.isKnownAppToBeSet(aOldApp) == true)
			newApp = iGingerABCandidateLogic.getActionForApp(aNewApp, aOldApp);
		else
			newApp = iGingerABCandidateLogic.getActionForApp(aNewApp);

		if(newApp == null)
			return;

		Drawable aD = newApp.iconDrawable;
		if(aD == null)
		{
			aD = this.getResources().getDrawable(newApp.iconId);
		}
		iconToChange.setImageDrawable(aD);
		iconToChange.setTag(aNewApp);

		//BI
		BIEvents.sendSmartBarModification("Replacement", aNewApp, aOldApp);

		AppController.getInstance().getUserUsageData().OnAddAppToSmartBar.setEventLabel(aNewApp);
		AppController.getInstance().getUserUsageData().OnAddAppToSmartBar.dispatchEvent();


		return;
	}

	/**
	 * Builds a new actions popup for the app, sized to the full screen width and the parent
	 * height. Its dismiss listener nulls the field, so removeActionsPopup and startAction skip a
	 * popup that is already closed.
	 */
	private void setActionsOnBar(ActionBarApps.ActionBarApp aApp)
	{
		Display display = ((WindowManager) iContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int screenWidth = size.x;
		int screenHeight = size.y;

		iGingerActionsPopup = new GingerActionsPopup(iContext, this);
		iGingerActionsPopup.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				iGingerActionsPopup = null;
			}
		});

		iGingerActionsPopup.addActions(aApp.title, aApp.actionsList);
		iGingerActionsPopup.show(true, this, screenWidth, iABInterface.getParentHeight());
	}


	/**
	 * Handles a tap on any icon. While the search activity is open, the tap closes it; for any
	 * icon other than Search it also saves the tag, so checkIfAppNeedsToBeLaunchedAfterSearch can
	 * replay the tap after the next visibility change.
	 */
	View.OnClickListener appOnClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{

			//FAILSAFE
			if(v.getTag() == null)
				return;

			iAppPressedAfterSearchFlag = false;

			if(GingerABSearchActivity.isSearchActivityOn == true ){
				GingerABSearchActivity.closeApp();

				if(v.getTag().equals("Search") == true)
				{
					iAppPressedAfterSearch = null; //prevents app launch after onFinish is called later (looping later).
					return;
				}else{
					iAppPressedAfterSearch = v.getTag().toString();
				}
			}

			// An icon already at full alpha is the selected one, so tapping it again does nothing.
			if(v.getAlpha() == 1.0f)
				return;

			clickedOnApp = true;

			setAllIconsOff();
			setIconOn((ImageView)v);

			// The games icon is recorded as "Search" for iLastChosenApp before the games panel
			// opens.
			if(v.getTag().equals("GamesLauncher") == true)
			{
				iAppPressedAfterSearch = null; //prevents app launch after onFinish is called later (looping later).
				iLastChosenApp = "Search";
				iLastChosenView = v;
				removeActionsPopup();
				openKeyboardGamesPanel();
			}
			else if(v.getTag().equals("Search") == true)
			{
				iAppPressedAfterSearch = null; //prevents app launch after onFinish is called later (looping later).
				iLastChosenApp = "Search";
				iLastChosenView = v;
				removeActionsPopup();

				String currentPackageName = iABInterface.getCurrentPackage();
				if(Utils.isEmpty(currentPackageName) == true)
					return;

				if(currentPackageName.contains("com.evvofen") == false)
				{
					// Close candidate activities if they where opened!
					final Intent intent = new Intent();
					// Sent through LocalBroadcastManager, so it stays inside the app; it asks open
					// candidate activities to finish when the host is not a com.evvofen package.
					intent.setAction("com.gingerkeyboard.FINISH_ACTIVITIES");
					LocalBroadcastManager.getInstance(iContext).sendBroadcast(intent);
				}

				// The provider preference defaults to "Yahoo!". Any value containing that text, or
				// missing preferences, calls openYahooSearch; every other value calls
				// openGoogleSearch.
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(iContext.getApplicationContext());
				if (sharedPreferences != null) {
					String providerName = sharedPreferences.getString("keys_search_provider", "Yahoo!");
					if (providerName.contains("Yahoo!")) {
						//Open Yahoo Search.
						openYahooSearch();
					} else {
						//Open Google Search.
						openGoogleSearch();
					}
				} else {
					//Open Yahoo Search.
					openYahooSearch();
				}

			}
			else
			{
				ActionBarApps.ActionBarApp abApp = iGingerABCandidateLogic.iActionBarApps.getActionAppByTitle(v.getTag().toString());
				if(abApp != null)
				{
					final List<ActionBarApps.AppAction> actionsList = abApp.actionsList;

					// An app whose only action is titled Open launches at once and is dimmed
					// again. Anything else opens the popup; for example, actions Open and Share
					// show both in the popup.
					if(actionsList != null && actionsList.size() == 1 && actionsList.get(0).title.equalsIgnoreCase("Open"))
					{
						startIntentAction(actionsList.get(0), abApp.title);
						setAllIconsOff();
					}
					else
					{
						setActionsOnBar(abApp);
					}

					iLastChosenApp = abApp.title;
					iLastChosenView = v;
				}
			}

		}
	};

	/**
	 * Dims all icons, then returns false without handling the long tap for GamesLauncher,
	 * GingerLauncher and GetApps; other icons light up and open the remove popup.
	 */
	View.OnLongClickListener appOnLongClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {

			//Failsafe
			if(v.getTag() == null)
				return false;

			setAllIconsOff();

			if(v.getTag().toString().equals("GamesLauncher") == true)
				return false;

			if(v.getTag().toString().equals("GingerLauncher") == true)
				return false;

			if(v.getTag().toString().equals("GetApps") == true)
				return false;

			setIconOn((ImageView) v);

			// Only the title of this ActionBarApp is used below; removeCurrentIcon later acts on
			// the iLastChosenApp and iLastChosenView set here.
			ActionBarApps.ActionBarApp abApp = new ActionBarApps.ActionBarApp(v.getTag().toString(), 0, iGingerABCandidateLogic.getRemoveActions());
			iRemovePopup.show(v);
			iLastChosenApp = abApp.title;
			iLastChosenView = v;

			return true;
		}


	};

	/**
	 * Removes the app named by iLastChosenApp from the logic and its view from the container.
	 * iAnimatePlusButton makes the plus button fade in if checkToShowPlusButton decides to show
	 * it.
	 */
	public void removeCurrentIcon()
	{
		checkIfTransitionIsOff();

		String lastChosenApp = iLastChosenApp;
		if(lastChosenApp == null || Utils.hasContent(lastChosenApp) == false)
			return;

		iGingerABCandidateLogic.removeApp(lastChosenApp);
		iAnimatePlusButton = true;
		checkToShowPlusButton();
		if(iLastChosenView != null)
			iViewActionBarApps.removeView(iLastChosenView);
		removeActionsPopup();

		BIEvents.sendSmartBarModification("Removal", lastChosenApp,"");
	}

	/**
	 * Becoming VISIBLE while actually shown, or staying VISIBLE, only records the state. Every
	 * other call closes popups, dims icons, adjusts the launcher entry, replays a tap saved during
	 * search and refreshes the Search icon. For example, VISIBLE to GONE runs this cleanup, and so
	 * does VISIBLE after GONE while an ancestor is still hidden.
	 */
	@Override
	public void setVisibility(int visibility)
	{
		super.setVisibility(visibility);

		if(visibility == View.VISIBLE && this.isShown() == true)
		{
			iLastVisiblity = visibility;
			return;
		}


		if(visibility ==  iLastVisiblity && iLastVisiblity == View.VISIBLE)
		{
			iLastVisiblity = visibility;
			return;
		}

		iLastVisiblity = visibility;

		// Close actions popup when hidden or shown
		removeActionsPopup();
		setAllIconsOff();
		//When app is opened and candidate is made invisible.
		checkToShowGApp();

		checkIfAppNeedsToBeLaunchedAfterSearch();

		checkForSearchIcon();
	}

	/**
	 * Any change to non-visible, of this view or of an ancestor, hides the remove popup.
	 */
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		if(visibility == View.VISIBLE)
			return;

		iRemovePopup.hide(true);
	}

	/**
	 * Closes all three overlays. The sheet is dismissed and dropped; the actions popup is asked to
	 * hide through show(false, null, 0, 0) and stays referenced until its dismiss listener clears
	 * it.
	 */
	public void removeActionsPopup()
	{
		if (iGingerActionsPopup != null)
			iGingerActionsPopup.show(false, null, 0, 0);
		if (iRemovePopup != null)
			iRemovePopup.hide(true);
		if (iSheetHelper != null)
		{
			iSheetHelper.dismiss();
			iSheetHelper = null;
		}
	}

	/**
	 * Called when input starts in an editor.
	 */
	public void onStartInputView()
	{
		// checkAppLimit needs measured widths, so it has no effect until the bar has been laid out
		// at least once in portrait.
		checkToShowGApp();
		checkAppLimit();
		checkIfAppsUninstalled();
		checkToShowPlusButton();
		checkIfTransitionIsOff();
		checkForSearchIcon();
	}

	/**
	 * Receives the outcome of the chooser sheet that startAction opens for an app with no default.
	 */
	AppChooserListener appChooserListener = new AppChooserListener(){

		@Override
		public void appChosen(String title, String packageName, boolean setAsDefault)
		{
			if(iGingerABCandidateLogic == null)
				return;

			// With setAsDefault, the choice is stored for iLastChosenApp and that icon is
			// retagged; iLastChosenApp itself still holds the old title afterwards.
			if(setAsDefault == true)
			{
				iGingerABCandidateLogic.setAssignedApp(iLastChosenApp, packageName);
				updateAppIconOnActionBar(iLastChosenApp, packageName);
			}

			ActionBarApps.ActionBarApp app = iGingerABCandidateLogic.getActionForApp(packageName, iLastChosenApp);

			if(app == null || iLastChosenAction == null)
				return;

			List<ActionBarApps.AppAction> actionsList = app.actionsList;


			// Runs the action whose title matches the one picked earlier in the popup. If none
			// matches it falls back to the first action: a pick of Share when the app lists Open
			// and Send runs Open.
			for(ActionBarApps.AppAction action : actionsList)
			{
				if(action.title.equals(iLastChosenAction) == true)
				{
					startIntentAction(action, packageName);
					return;
				}
			}

			if(actionsList.size() >0)
				startIntentAction(actionsList.get(0), packageName);
			else
				iSheetHelper = null;

			return;
		}

		// Passes the package to the logic's static openGooglePlayForPackage; any exception is
		// printed and swallowed, so the sheet reference is still cleared.
		@Override
		public void onGetAppChosen(String appTitle, String packageName)
		{
			try
			{
				if(iGingerABCandidateLogic != null)
				{
					GingerABCandidateLogic.openGooglePlayForPackage(packageName,iContext);
					BIEvents.sendSmartBarModification("GetApp", packageName,"");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			iSheetHelper = null;
		}

		@Override
		public void onCancel(String appTitle, String packageName)
		{
			iSheetHelper = null;
		}
	};


	/**
	 * Called with the action picked in the popup. Remove, in any case, deletes the current icon.
	 * An app with no default opens the chooser sheet and leaves the launch to appChooserListener.
	 * Otherwise the popup is removed without animation and the action runs for iLastChosenApp.
	 */
	public void startAction(ActionBarApps.AppAction aAction)
	{

		if(aAction == null)
			return;

		checkIfTransitionIsOff();

		// Saved before any branch because appChooserListener reads it after the sheet returns.
		iLastChosenAction = aAction.title;

		//Remove should always be an action and should always be called with iApp
		if(aAction.title.equalsIgnoreCase("remove"))
		{
			removeCurrentIcon();
			return;
		}

		if(iGingerABCandidateLogic.isAppUnassigned(iLastChosenApp) == true)
		{

			// No default app assigned yet - let the user choose one.
			ArrayList<AppItem> apps = iGingerABCandidateLogic.getAppList(iLastChosenApp);
			iSheetHelper = new BottomSheetSpecAppsHelper(iContext,apps,appChooserListener,iABInterface.getDialogToken());
			iSheetHelper.show();

            return;
        }

		if (iGingerActionsPopup != null)
		{
			iGingerActionsPopup.removeWithoutAnimation();
		}

		setAllIconsOff();

		startIntentAction(aAction, iLastChosenApp);

		return;
	}

	/**
	 * Reports analytics and usage, then launches the action. The intent's flags are replaced with
	 * NEW_TASK, which Android requires for starting an activity from a context that is not an
	 * Activity, plus CLEAR_TOP and EXCLUDE_FROM_RECENTS.
	 */
	public void startIntentAction(ActionBarApps.AppAction aAction, String aPackageName)
	{
		GingerAnalytics.getInstance().sendEvent(GingerAnalytics.ACTION_BAR_CATEGORY, aAction.title, iLastChosenApp, 0L);

		//BI
		String appBI = aPackageName;

		//BI
		String hostPackage = iABInterface.getCurrentPackage();
		if(hostPackage == null)
			hostPackage = "Unkown";

		// Usage for GingerLauncher is reported as com.evvofen.android.keyboard rather than under
		// its title.
		if (aPackageName.equalsIgnoreCase("GingerLauncher")) {
			appBI = "com.evvofen.android.keyboard";
		}
		BIEvents.sendSmartBarUsage(aAction.title, appBI, hostPackage);

		if (aAction.intent != null) {
			aAction.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		}

		// Actions that need extra data pass the whole text from the cached input connection, with
		// the intent, to the action's custom handler.
		if(aAction.requireExtra == true)
		{
			// start text pull from this point, when app open.
			aAction.appCustomAction.startCustomAction(KeyboardController.getInstance().getCachedInputConnection().getEntireText(), iContext, aAction.intent);
		}
		else if(aAction.requireExtra == false)
		{
			// If no activity matches the intent, the exception is swallowed and the tap has no
			// visible effect.
			try
			{
				if (aAction.intent != null) {
					GingerABSearchActivity.iDontStopKeyboard = true;
					iContext.startActivity(aAction.intent);
				}
			}
			catch (ActivityNotFoundException anfe)
			{
			}
		}
	}




	/**
	 * iAnimatePlusButton is read and cleared first, so a fade-in request is used up even on early
	 * returns. An empty package leaves the button as it is. A com.evvofen host, a full bar, a
	 * package already present or one that canAddApp rejects hides it; otherwise it shows, fading
	 * in only after a removal.
	 */
	public void checkToShowPlusButton()
	{

		boolean iPreAnimatePlusButton = iAnimatePlusButton; //Used to see if app button should be added with animation
		iAnimatePlusButton = false;

		String currentPackage = iABInterface.getCurrentPackage();
		if(Utils.isEmpty(currentPackage) == true)
			return;

		if(currentPackage.contains("com.evvofen") == true)
		{
			iPlusButton.setVisibility(View.GONE);
			return;
		}

		if(iGingerABCandidateLogic.isAppLimitReached() == true)
		{
			iPlusButton.setVisibility(View.GONE);
			return;
		}

		if(iGingerABCandidateLogic.iActionBarApps.getActionAppByTitle(currentPackage) != null)
		{
			iPlusButton.setVisibility(View.GONE);
			return;
		}

		if(iGingerABCandidateLogic.canAddApp(currentPackage) == false)
		{
			iPlusButton.setVisibility(View.GONE);
			return;
		}


		iPlusButton.setVisibility(View.VISIBLE);

		if(iPreAnimatePlusButton == true)
		{
			iPlusButton.startAnimation(AnimationUtils.loadAnimation(iContext, R.anim.ginger_sdk_long_fade_in));
		}
	}


	/**
	 * Inside a com.evvofen app or GingerLauncher, with no search activity on top, the
	 * GingerLauncher entry loses a leading Open action, so tapping it opens the popup instead of
	 * launching. Anywhere else resetGingerApp restores the entry. Nothing happens while the
	 * package is empty or the bar has no icons.
	 */
	public void checkToShowGApp()
	{
		String currentPackage = iABInterface.getCurrentPackage();

		if(Utils.isEmpty(currentPackage) == true)
			return;

		if(iViewActionBarApps == null)
			return;

		if(iViewActionBarApps.getChildCount() == 0)
			return;

		if((!isSearchActivityOn()) && (currentPackage.contains("com.evvofen") == true || currentPackage.equalsIgnoreCase("GingerLauncher") == true ))
		{

			if(iGingerABCandidateLogic != null)
			{
				ActionBarApps.ActionBarApp ginger = iGingerABCandidateLogic.iActionBarApps.getActionAppByTitle("GingerLauncher");
				if(ginger == null)
					return;

				if(ginger.actionsList.get(0).title != null)
				{
					if(ginger.actionsList.get(0).title.equalsIgnoreCase("Open"))
						ginger.actionsList.remove(0);
				}
			}

		}
		else
		{
			if(iGingerABCandidateLogic != null)
			{
				iGingerABCandidateLogic.resetGingerApp();
			}
		}

	}

	/**
	 * Computes the app limit once from the width of the first app icon,
	 * skipped in landscape mode.
	 */
	public void checkAppLimit()
	{
		if(iAppLimitSet == true)
			return;

		if(Utils.isLandsacpeMode(iContext) == true)
			return;

		int cadidateViewwidth = getWidth();
		int actionBarWidth = iViewActionBarApps.getWidth();

		if(iViewActionBarApps.getChildCount() == 0)
		{
			return;
		}


		int well = iViewActionBarApps.getChildAt(0).getWidth();

		if(cadidateViewwidth == 0 || well == 0)
			return;

		// 	(-1==plus button)
		iAppLimit = (cadidateViewwidth / well) - 1;


		// Only a successful computation sets the flag, so zero widths are retried on the next
		// input start.
		iAppLimitSet = true;
	}

	/**
	 * Removes icons whose package is no longer installed, skipping built-in entries and apps still
	 * to be set. The i-- makes up for removeView shifting later children left: removing index 2 of
	 * 5 moves the old index 3 to index 2, which is checked next.
	 */
	public void checkIfAppsUninstalled()
	{
		String appTitle;

		View child;
		for(int i=0; i<iViewActionBarApps.getChildCount(); i++)
		{
			child = iViewActionBarApps.getChildAt(i);
			appTitle = child.getTag().toString();

			if(Utils.hasContent(appTitle) == false)
			{
				continue;
			}

			if(appTitle.equalsIgnoreCase("GamesLauncher"))
			{
				continue;
			}

			if(appTitle.equalsIgnoreCase("GingerLauncher"))
			{
				continue;
			}

			if(appTitle.equals("Search"))
			{
				continue;
			}

			if(appTitle.equals("GetApps")) //GetApps icon on smartBar
			{
				continue;
			}

			if(iGingerABCandidateLogic.isKnownAppToBeSet(appTitle)  == true)
			{
				continue;
			}


			if(GingerABCandidateLogic.appInstalledOnDevice(appTitle, iContext) == false)
			{
				iGingerABCandidateLogic.removeApp(appTitle);
				iViewActionBarApps.removeView(child);
				i--;
			}
		}
	}

	LayoutTransition iAppsLayoutTransition;

	/**
	 * Puts the saved transition back once after resetAppsOnActionBar detached it; called before
	 * user-driven adds, removals and replacements so those changes animate.
	 */
	public void checkIfTransitionIsOff()
	{
		if(iIsAppsTransitionOff == true)
		{
			iIsAppsTransitionOff = false;
			if(iViewActionBarApps != null)
				iViewActionBarApps.setLayoutTransition(iAppsLayoutTransition);
		}
	}

	/**
	 * Replays the tap saved during search by clicking the icon whose tag matches, ignoring case.
	 * The saved tag is cleared whether or not a match is found.
	 */
	public void checkIfAppNeedsToBeLaunchedAfterSearch()
	{

		if(iAppPressedAfterSearch == null)
		{
			iAppPressedAfterSearch = null;
			return;
		}

		if(iViewActionBarApps == null)
			return;

		for(int i=0; i<iViewActionBarApps.getChildCount(); i++)
		{
			View v = iViewActionBarApps.getChildAt(i);
			if(v.getTag() == null)
				continue;

			if(v.getTag().toString().equalsIgnoreCase(iAppPressedAfterSearch) == true)
			{
				// performClick re-enters appOnClickListener, which first resets
				// iAppPressedAfterSearchFlag, so the flag has to be set after this call.
				v.performClick();
				iAppPressedAfterSearchFlag = true;
				break;
			}
		}

		iAppPressedAfterSearch = null;
	}

	/*
	 * Will return true, if app is pressed after search to verify the auto-capitalization call from IMS does not turn on the keyboard and close again
	 */
	public boolean isAppPressedAfterSearch(int cursorPos)
	{
		boolean tempFlag = iAppPressedAfterSearchFlag;

		if(cursorPos != iAppPressedAfterSearchLastCursorPos)
			iAppPressedAfterSearchFlag = false;

		iAppPressedAfterSearchLastCursorPos = cursorPos;

		return tempFlag;
	}

	private void checkForSearchIcon()
	{
		turnOnSearchIcon(isSearchActivityOn());
	}

	/**
	 * Resets the app's default in the logic without rebuilding any icons.
	 */
	public void resetDefaultApp(String aApp)
	{
		if(iGingerABCandidateLogic != null)
			iGingerABCandidateLogic.resetDefaultApp(aApp);
	}

	/**
	 * Resets the logic and rebuilds the icons, keeping the layout transition attached, unlike
	 * resetAppsOnActionBar.
	 */
	public void reset()
	{
		if(iGingerABCandidateLogic != null)
			iGingerABCandidateLogic.reset();

		setAppsOnActionBar();
	}

	/**
	 * Same reset as resetDefaultApp, followed by a rebuild of every icon.
	 */
	public void resetApp(String aApp)
	{
		if(iGingerABCandidateLogic != null)
			iGingerABCandidateLogic.resetDefaultApp(aApp);
		setAppsOnActionBar();
	}


	/**
	 * When the window goes GONE, the chooser sheet is dismissed and dropped so it does not stay
	 * open without the window.
	 */
	@Override
	protected void onWindowVisibilityChanged(int aVisibility) {
		super.onWindowVisibilityChanged(aVisibility);
		if (aVisibility == View.GONE) {
			if (iSheetHelper != null) {
				iSheetHelper.dismiss();
				iSheetHelper = null;
			}
		}
	}

	/**
	 * Starts GingerABSearchActivity after handing it this view, the host package and the on flag
	 * through its static fields.
	 */
	private void openGoogleSearch(){

		//BI
        String currentPackage = iABInterface.getCurrentPackage();
        BIEvents.sendSmartBarUsage("Google Search", "Search", currentPackage);


		Intent intent = new Intent(getContext(),GingerABSearchActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		// Set before startActivity so the values are already in place when the activity starts.
		GingerABSearchActivity.iAbCandidateView = iGingerABCandidateView;
		GingerABSearchActivity.isSearchActivityOn = true;
		GingerABSearchActivity.iHostingApplication = iABInterface.getCurrentPackage();
		iContext.startActivity(intent);
	}

	/**
	 * Starts YahooSearchActivityContainer with the same task flags, but sets none of the static
	 * search state.
	 */
	private void openYahooSearch(){
		//BI
		String currentPackage = iABInterface.getCurrentPackage();
		BIEvents.sendSmartBarUsage("Yahoo Search", "Search", currentPackage);

		Intent intent = new Intent(iContext, YahooSearchActivityContainer.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		iContext.startActivity(intent);
	}

	/**
	 * A search screen counts as open when the top activity name from Utils.getTopActivity contains
	 * "SearchActivity".
	 */
	private boolean isSearchActivityOn()
	{
		String s = Utils.getTopActivity(iContext);

		if(s.contains("SearchActivity") == true)
			return true;

		return false;
	}


	/**
	 * True only for a non-empty host package that contains com.evvofen.
	 */
	public boolean isInsideGingerApp()
	{
		String szPackageName = iABInterface.getCurrentPackage();

		if(Utils.isEmpty(szPackageName) == true){
			return false;
		}
		return szPackageName.contains("com.evvofen");
	}

	/**
	 * Returns the first child whose tag matches the app title, ignoring case, or null.
	 */
	private View getAppViewForActionBarApp(ActionBarApps.ActionBarApp app){
		for(int i=0; i<iViewActionBarApps.getChildCount(); i++)
		{
			View v = iViewActionBarApps.getChildAt(i);
			if(v.getTag().toString().equalsIgnoreCase(app.title) == true)
			{
				return v;
			}
		}
		return null;
	}


	/**
	 * Returns null when the list is empty. Otherwise it gives one ViewRef per app in list order,
	 * plus one for the plus button only while it is on screen, indexed after the last app: 4 apps
	 * give indices 0 to 3 and the plus button 4.
	 */
	@Override
	public List<ViewRef> getComponentViews()
	{
		List<ActionBarApps.ActionBarApp> apps = iGingerABCandidateLogic.iActionBarApps.actionBarAppsList;
		if((apps == null) || (apps.size() == 0))
		{
			return null;
		}

		List<ViewRef> res = new ArrayList<>();


		for(int i=0; i<apps.size(); i++)
		{
			View v = getAppViewForActionBarApp(apps.get(i));

			res.add(getViewRefFromApp(apps.get(i), v, i));
		}

		if(iPlusButton.isShown())
		{
			Rect r = ViewRef.getLocationOnScreenFromView(iPlusButton);
			// item type 3: plus button
			ViewRef vr = new ViewRef(r, apps.size(), "", 3, -1, -1, null);
			res.add(vr);
		}

		return res;
	}

	@Override
	public boolean isActive()
	{
		return this.isShown();
	}

	/**
	 * The rectangle comes from the matched view, while index is the app's position in the logic's
	 * list, not in the container.
	 */
	private ViewRef getViewRefFromApp(ActionBarApps.ActionBarApp app, View v, int index)
	{
		Rect r = ViewRef.getLocationOnScreenFromView(v);
		String title = app.title;
		int type;

		// item types: 1 = Ginger launcher, 2 = search, -1 = any other app
		if(app.title.equalsIgnoreCase("GingerLauncher"))
			type = 1;
		else if(app.title.equalsIgnoreCase("Search"))
			type = 2;
		else
			type = -1;


		ViewRef vr = new ViewRef(r, index, title, type, -1, -1, app);

		return vr;
	}

	/**
	 * Set by the first icon tap that gets past the selection check;
	 * setAllIconsOffIfNotClickedOnApp reads it.
	 */
	public boolean clickedOnApp = false;

	/**
	 * Reports usage, then broadcasts a request through BroadcastUtils to open the "games" zone.
	 */
	private void openKeyboardGamesPanel(){
		//BI
		String currentPackage = iABInterface.getCurrentPackage();
		BIEvents.sendSmartBarUsage("Open Games", "com.evvofen.android.keyboardGames", currentPackage);

		BroadcastUtils.sendOpenGingerZone(getContext(),"games");
	}

}
