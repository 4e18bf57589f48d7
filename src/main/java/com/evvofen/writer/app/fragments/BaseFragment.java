/*
 * Gives the app's fragments a shared base: it keeps the hosting MainActivity and a context, reuses
 * one inflated content view across side and full-screen modes, manages a single loading dialog,
 * and drives text-to-speech. Speech goes through prepareToSpeak, which shuts down any earlier
 * engine, builds a new TextToSpeechAPI and runs the queued utterance only after a successful init,
 * then relays each engine event to an overridable onTTS hook. Because the old engine is shut down
 * before a new one is assigned, iSpeakAPI holds at most one engine; it is also released in
 * onPause. Subclasses override the empty hooks and getters to customise menus, soft-input mode,
 * state restore and colours.
 */
package com.evvofen.writer.app.fragments;

import android.animation.LayoutTransition;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.evvofen.writer.R;
import com.evvofen.writer.app.AppLogic;
import com.evvofen.writer.app.activities.MainActivity;
import com.evvofen.writer.app.tts.TextToSpeechAPI;
import com.evvofen.writer.app.ui.LoadingDialog;
import com.evvofen.writer.internal.utils.GingerTextUtils;
import com.evvofen.writer.internal.utils.Utils;

import java.util.ArrayList;

public class BaseFragment extends Fragment  {
	private static final String TAG = BaseFragment.class.getSimpleName();

	protected Context iContext;
	/**
	 * False unless setFragmentAvailableForSignedInUsersOnly is called; only read back through
	 * isFragmentAvailableForSignedInUsersOnly.
	 */
	private boolean	iIsAvailableForSignedInUsersOnly;
	private int iFragmentIndexInSpinner;
	/**
	 * One spinner entry: a label and a drawable id, written directly by initSpinnerFragmentList
	 * and read by FragmentsAdapter.
	 */
	public class SpinnerFragment {
		private String iFragmentName;
		private int iImageId;
	}
	/**
	 * Inflated root kept across view recreations; findViewById searches only inside it, and
	 * reuseContentView either hands it back or drops it.
	 */
	protected View iContentView;
	protected TextToSpeechAPI iSpeakAPI;
	protected  boolean iIsSideFragment = false;
	/**
	 * Null until reuseContentView first runs; afterwards records whether that call was in
	 * side-fragment mode, so a later mode change can discard the cached view.
	 */
	private Boolean iWasInDialogMode;
	protected MainActivity iMainActivity;

	protected ArrayList<SpinnerFragment> iSpinnerFragmentList; // List of fragments in spinner
	private Spinner spinnerFragments;
	private float iActionBarElevation;
	private String iFragmentTitle ="";
	/**
	 * Holds the command for openning this fragment
	 */
	private int iOpenningCommand;

	protected LayoutTransition iLayoutTransition;

	/**
	 * At most one loading dialog at a time; non-null means one was built, and hideLoadingDialog
	 * resets it to null.
	 */
	protected Dialog iLoadingDialog;

	/**
	 * Framework re-creation calls this no-argument form, so the activity comes from
	 * MainActivity.getInstance().
	 */
	public BaseFragment () {
		// for some fragments we might use the default constructor (will be used when restoring the state for example)
		setMainActivity(MainActivity.getInstance());
	}

	/**
	 * Asks MainActivity for a saved bundle and, if one comes back, runs
	 * restoreInstanceStateForFragment right away; any exception is logged and swallowed so
	 * construction still completes. A subclass override runs here before that subclass's own field
	 * initialisers, as Java constructor order requires.
	 */
	public BaseFragment (MainActivity aActivity) {
		setMainActivity(aActivity);
		Bundle savedInstanceState = null;

		savedInstanceState = getSavedInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			try {
				restoreInstanceStateForFragment (savedInstanceState);
			} catch (Throwable th) {
				Log.w(TAG, "Unable to restoreInstanceState for the fragment = " + getClass().getSimpleName() + " !", th);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Only full-screen fragments change the window's soft-input mode; side fragments leave the
		// host window as it is.
		if (!isSideFragmentMode()) {
			setActivityAdjustment();
		}
		// Elevation is 0 on tablets and the action_bar_elevation dimension on phones; skipped when
		// there is no activity or no support action bar.
		if (getActivity() != null && ((AppCompatActivity) getActivity()).getSupportActionBar() != null)
			((AppCompatActivity) getActivity()).getSupportActionBar().setElevation(isOnTabletMode() ? 0 : getResources().getDimension(R.dimen.action_bar_elevation));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Replaces any earlier list with four fixed entries in the order Translate, Define, Synonyms,
	 * Favorites; an entry's index here is its spinner position in FragmentsAdapter.
	 */
	protected void initSpinnerFragmentList() {
		iSpinnerFragmentList = new ArrayList<>();
		SpinnerFragment spinnerFragment = new SpinnerFragment();
		spinnerFragment.iFragmentName = "Translate";
		spinnerFragment.iImageId = R.drawable.translate_selected;
		SpinnerFragment spinnerFragment2 = new SpinnerFragment();
		spinnerFragment2.iFragmentName = "Define";
		spinnerFragment2.iImageId = R.drawable.dictionary_menu;
		SpinnerFragment spinnerFragment3 = new SpinnerFragment();
		spinnerFragment3.iFragmentName = "Synonyms";
		spinnerFragment3.iImageId = R.drawable.synonyms_menu;
		SpinnerFragment spinnerFragment4 = new SpinnerFragment();
		spinnerFragment4.iFragmentName = "Favorites";
		spinnerFragment4.iImageId = R.drawable.favorite_btn_selected;

		iSpinnerFragmentList.add(spinnerFragment);
		iSpinnerFragmentList.add(spinnerFragment2);
		iSpinnerFragmentList.add(spinnerFragment3);
		iSpinnerFragmentList.add(spinnerFragment4);

	}
	/**
	 * Both fields point at the same activity; setContext can later move iContext elsewhere without
	 * touching iMainActivity.
	 */
	public void setMainActivity (MainActivity aActivity) {
		iContext = aActivity; 
		iMainActivity = aActivity;
	}


	@Override
	public void onViewCreated(View aView, Bundle savedInstanceState) {
		super.onViewCreated(aView, savedInstanceState);
	}
	
	public void setContext (Context aContext) {
		this.iContext = aContext;
	}

	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View lView = super.onCreateView(inflater, container, savedInstanceState);
		// Fills iContext from the activity only if neither constructor nor setContext set it.
		if (iContext == null) 
			iContext = getActivity();
		
		return lView;
	}
		
	/**
	 * Returns null while iContentView is unset, instead of searching the fragment's framework
	 * view.
	 */
	protected View findViewById (int anId) {
		View retVal = null;
		if (iContentView != null) 
			retVal = iContentView.findViewById(anId);
		
		return retVal;
	}


	protected Object getSystemService (String aService) {
		return iContext.getSystemService(aService); 
	}
	
	/**
	 * Returns the cached view detached from its old parent, or null when the caller must inflate.
	 * Example: a view cached in full-screen mode (iWasInDialogMode false) requested now in side
	 * mode is dropped and null is returned.
	 */
	protected View reuseContentView() {
		boolean isDialogMode = isSideFragmentMode();
		if (iWasInDialogMode != null && isDialogMode != iWasInDialogMode) {
			iContentView = null;
		}
		iWasInDialogMode = isDialogMode;
		if (iContentView != null) {
			// A view still attached to a parent cannot be added to a new container, so it is
			// detached first.
			if (iContentView.getParent() != null && iContentView.getParent() instanceof ViewGroup)
				((ViewGroup)iContentView.getParent()).removeView(iContentView);

			return iContentView;
		}

		return null;
	}

	public MainActivity getMainActivity () {
		return iMainActivity; 
	}

	
	/**
	 * Always reports the item as not handled; subclasses override to consume menu clicks.
	 */
	public boolean onMenuButtonSelected(MenuItem aMenuItem) {
		boolean retVal = false;
		aMenuItem.getItemId();
		return retVal;
	}
	
	public void onWindowFocusChanged (boolean aHasFocus) {
		
	}
	

	/**
	 * Does nothing if a dialog already exists, so repeated calls never stack dialogs. In
	 * side-fragment mode the dialog is built and stored but not shown, so hideLoadingDialog is
	 * still needed to clear it; errors from show are ignored.
	 */
	public void showLoadingDialog (boolean isNeedToFocusOnBackground) { 
		if (iLoadingDialog == null) {
			Context lContext = getActivity();
			if (lContext == null)
				lContext = iContext;

			iLoadingDialog = new LoadingDialog(lContext, null, getFragmentStyle(isOnTabletMode()), isNeedToFocusOnBackground);

			try {
				if (!iIsSideFragment)
					iLoadingDialog.show();
			} catch (Throwable th) {}
		}
	}

	public void showLoadingDialog () {
		showLoadingDialog(true);
	}

	public void showLoadingDialogNoFocus () {
		showLoadingDialog(false);
	}

	/**
	 * Delegates to showLoadingDialog() with focus on, then applies the cancel settings to whatever
	 * dialog is stored, including one created by an earlier call.
	 */
	public void showLoadingDialog(DialogInterface.OnCancelListener anOnCancelListener,	boolean isCancelable) {
		showLoadingDialog();
		
		if (iLoadingDialog == null) 
			return;
		
		iLoadingDialog.setCancelable(isCancelable);
		
		if (anOnCancelListener != null)
			iLoadingDialog.setOnCancelListener(anOnCancelListener);
	}
	
	/**
	 * Errors from dismiss are ignored; clearing the field lets the next show call build a fresh
	 * dialog.
	 */
	public void hideLoadingDialog() {
		if (iLoadingDialog != null) {
			try {
				iLoadingDialog.dismiss();
			} catch (Throwable th) {}
			iLoadingDialog = null;
		}
	}

	private void setActivityAdjustment() {
		getActivity().getWindow().setSoftInputMode(getSoftInputMode());
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public boolean onBackPressed () {
		return false;
	}

	/**
	 * Passes the argument through to MainActivity; returns null when no activity is set.
	 */
	private Bundle getSavedInstanceState(Bundle savedInstanceState) {
		if (getMainActivity() != null) {
			return getMainActivity().getSavedInstanceState(savedInstanceState);
		}
		return null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Speech stops whenever the fragment leaves the foreground.
		shutdownSpeakAPI();
	}

	/**
	 * The mode is checked when the delayed task runs after 250 ms, not when it is posted, so a
	 * switch to side mode within that time suppresses the keyboard.
	 */
	protected void showKeyboardOnFullScreen (final EditText aEditText) {
		if (aEditText == null) return;

		// show the keyboard after a short delay
		aEditText.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!isSideFragmentMode())
					Utils.showKeyboard(iContext, aEditText, true);
			}
		}, 250);
	}

	public void onSignin () {
	}
	
	public void setAsSideFragment (boolean isOnSideFragmentMode) {
		iIsSideFragment = isOnSideFragmentMode;
	}

	protected boolean isSideFragmentMode () {
		return iIsSideFragment;
	}

	public int getOpenningCommand() {
		return iOpenningCommand;
	}

	public void setOpenningCommand(int anOpenningCommand) {
		this.iOpenningCommand = anOpenningCommand;
	}
	
	public void loadTextFromWritePage (String aText) {
	}

	public void onSaveInstanceStateForFragment(Bundle out) {
	}

	public void restoreInstanceStateForFragment(Bundle savedInstanceState) {
	}
	
	public boolean isContentViewCreated () {
		return iContentView != null;
	}
	
	public boolean isFragmentAvailableForSignedInUsersOnly() {
		return iIsAvailableForSignedInUsersOnly;
	}
	
	public void setFragmentAvailableForSignedInUsersOnly(boolean anIsAvailableForSignedInUsersOnly) {
		this.iIsAvailableForSignedInUsersOnly = anIsAvailableForSignedInUsersOnly;
	}


	protected void clearFragmentData () {
		//to be overriden
	}


	public int getSoftInputMode() {
		// Default for onStart: keep the keyboard's current state and do not resize or pan the
		// window.
		return WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
	}

	public int getMenuResId() {
		return R.menu.done_menu;
	}
	
	public EditText getFragmentEditText () {
		return null;
	}

	protected int getFragmentStyle (boolean isOnTabletMode) {
		// Gives 0 on tablets and 1 otherwise; the value is passed as LoadingDialog's style
		// argument.
		return isOnTabletMode ? 0 : 1;
	}

	protected boolean isOnTabletMode () {
		return AppLogic.isOnTabletMode(iContext);
	}

	protected void onInitViewColors (boolean isReInit, View aView, Resources aResouces) {

	}

	public void setFragmentName(String anFragmentName) {
		this.iFragmentTitle = anFragmentName;
	}

	public String getFragmentName() {
		return this.iFragmentTitle;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

	}

	public void onFavoritesListUpdated () {
	}

	public void setLayoutTransitions (LayoutTransition aLayoutTransition) {
		iLayoutTransition = aLayoutTransition;
	}

	/**
	 * The text is queued and spoken only after a new engine reports a successful init.
	 */
	protected  void speakOut (final String aText) {
		prepareToSpeak(new Runnable() {
			@Override
			public void run() {
				iSpeakAPI.speakOut(aText);
			}
		});
	}

	protected void speakOut (final String aText, final int aPosition) {
		prepareToSpeak(new Runnable() {
			@Override
			public void run() {
				iSpeakAPI.speakOut(aText, aPosition);
			}
		});
	}

	/**
	 * Needs an attached activity for its application context. Order: release the old engine, build
	 * a new one, then init; aReady runs from onTTSInit on success. On failure a toast is shown and
	 * the engine is released, and in both cases the fragment's onTTSInit hook is called
	 * afterwards.
	 */
	private void prepareToSpeak (final Runnable aReady) {
		shutdownSpeakAPI();
		iSpeakAPI = new TextToSpeechAPI(getActivity().getApplicationContext(), new TextToSpeechAPI.OnAppTTSEvents() {
			@Override
			public void onTTSInit (TextToSpeechAPI aAPI , boolean isSuccess, String aFailureMessage) {
				if (isSuccess) {
					aReady.run();
				}
				else {
					if (getActivity() != null)
						Toast.makeText(getActivity(), "Failed to initiate text to speech service", Toast.LENGTH_LONG).show();
					shutdownSpeakAPI();
				}
				BaseFragment.this.onTTSInit(isSuccess, aFailureMessage);
			}

			@Override
			public void onTTSStartText (TextToSpeechAPI aAPI) {
				BaseFragment.this.onTTSStartText();
			}

			@Override
			public void onTTSStartSentense(TextToSpeechAPI aAPI, GingerTextUtils.SentenceInfo aSentence) {
				BaseFragment.this.onTTSStartSentense(aSentence);
			}

			@Override
			public void onTTSEndSentense(TextToSpeechAPI aAPI, GingerTextUtils.SentenceInfo aSentence) {
				BaseFragment.this.onTTSEndSentense(aSentence);
			}

			@Override
			public void onTTSErrorSentense(TextToSpeechAPI aAPI, GingerTextUtils.SentenceInfo aSentence) {
				// Sentence errors and end of text release the engine before notifying the hook;
				// onTTSStop only notifies and leaves the engine in place.
				shutdownSpeakAPI();
				BaseFragment.this.onTTSErrorSentense(aSentence);
			}

			@Override
			public void onTTSEndText (TextToSpeechAPI aAPI) {
				shutdownSpeakAPI();
				BaseFragment.this.onTTSEndText();
			}

			@Override
			public void onTTSStop (TextToSpeechAPI aAPI) {
				BaseFragment.this.onTTSEndText();
			}
		});
		iSpeakAPI.init();
	}

	public void onTTSInit (boolean isSuccess, String aFailureMessage) {

	}

	public void onTTSStartText () {

	}

	public void onTTSStartSentense (GingerTextUtils.SentenceInfo aSentence) {

	}

	public void onTTSEndSentense (GingerTextUtils.SentenceInfo aSentence) {

	}

	public void onTTSErrorSentense (GingerTextUtils.SentenceInfo aSentence) {

	}

	public void onTTSEndText () {

	}

	/**
	 * Safe to call repeatedly; after it, iSpeakAPI is null and the next speakOut builds a new
	 * engine.
	 */
	protected void shutdownSpeakAPI () {
		if (iSpeakAPI != null) {
			iSpeakAPI.shutdown();
			iSpeakAPI = null;
		}
	}

	/**
	 * Count and rows come from iSpinnerFragmentList, not from the ArrayAdapter's own storage, so
	 * initSpinnerFragmentList must run before the adapter is used, or getCount fails on a null
	 * list.
	 */
	public class FragmentsAdapter extends ArrayAdapter<SpinnerFragment> {

		public FragmentsAdapter(Context context, int resource) {
			super(context, resource);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, and the inflater comes through the fragment's
			// iContext.
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row = inflater.inflate(R.layout.spinner_fragments_item, parent, false);

			SpinnerFragment fragment = iSpinnerFragmentList.get(position);

			ImageView lImageSpinner = (ImageView) row.findViewById(R.id.imageFragment);
			lImageSpinner.setBackgroundResource(fragment.iImageId);

			TextView lFragmentName = ((TextView) row.findViewById(R.id.lblFragmentName));
			lFragmentName.setText(fragment.iFragmentName);
			return row;
		}

		@Override
		public int getCount() {
			return iSpinnerFragmentList.size();
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row = inflater.inflate(R.layout.spinner_fragments_item, parent, false);

			SpinnerFragment fragment = iSpinnerFragmentList.get(position);

			// Unlike the closed view, drop-down rows hide the spinner arrow icon and get the
			// spinner item background colour.
			ImageView lImageSpinner = (ImageView) row.findViewById(R.id.imageSpinnerIcon);
			lImageSpinner.setVisibility(View.GONE);
			View lLayoutItemParent = row.findViewById(R.id.parentItemFragment);

			lLayoutItemParent.setBackgroundColor(getResources().getColor(R.color.spinner_fragment_item_color));

			ImageView lImageFragment = (ImageView) row.findViewById(R.id.imageFragment);
			lImageFragment.setBackgroundResource(fragment.iImageId);

			TextView lFragmentName = ((TextView) row.findViewById(R.id.lblFragmentName));
			lFragmentName.setText(fragment.iFragmentName);


			return row;
		}


	}
}
