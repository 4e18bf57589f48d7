/*
 * Hosts the main editing screen: onCreate sets up the controllers, inflates the layout and adds an
 * empty frame, and the frame's first global layout triggers adding the MainFragment, which most
 * later calls are passed on to. A static reference to the newest instance and a shared Facebook
 * CallbackManager let other screens reach the activity and route login results. Activity results
 * are routed by request code to the upgrade page, speech recognition, keyboard installation, or
 * else to the fragment and the Facebook callback. Horizontal flings are caught in
 * dispatchTouchEvent and turned into swipe calls on the fragment. A local broadcast can finish the
 * activity, and onDestroy unregisters it and clears shared state.
 */
package com.evvofen.writer.app.activities;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.CallbackManager;
import com.evvofen.writer.R;
import com.evvofen.writer.app.AppData;
import com.evvofen.writer.app.AppLogic;
import com.evvofen.writer.app.fragments.BaseFragment;
import com.evvofen.writer.app.tts.ISpeechToText;
import com.evvofen.writer.app.ui.GingerBaseActivity;
import com.evvofen.writer.app.ui.KeyboardVisibilityDetector;
import com.evvofen.writer.bi.BIEvents;
import com.evvofen.writer.internal.Definitions;
import com.evvofen.writer.internal.controller.AppController;
import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.internal.lib.GeneralTrackerListener;
import com.evvofen.writer.internal.lib.ui.UpgradingUsersDialog;
import com.evvofen.writer.internal.lib.ws.GingerStoreWS;
import com.evvofen.writer.internal.store.GingerStoreManager;
import com.evvofen.writer.internal.utils.InputMethodUtils;
import com.evvofen.writer.internal.utils.MemoryLeaksUtils;
import com.evvofen.writer.internal.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends GingerBaseActivity implements GeneralTrackerListener
{
    private static final boolean DBG = false;
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Id given to the frame built in onCreate; setInitialFragment adds MainFragment into the view
     * with this id, and getContentView finds the frame by it.
     */
    private static final int CONTENT_VIEW_ID = 666;
    /**
     * Request code used by startSpeechToText; handleSpeechToTextResult ignores results that carry
     * any other code.
     */
    private static final int REQUEST_VOICE_RECOGNITION = 1001;

    /**
     * Set to the newest instance in onCreate and cleared in onDestroy only while it still points
     * at this instance, so destroying an older activity does not wipe a newer one's reference.
     */
    private static MainActivity sMainActivity = null;
    /**
     * Handler bound to the thread that constructs the activity; the delayed dialog show is posted
     * here, and onDestroy removes all of its pending posts.
     */
    private final Handler iHandler = new Handler();
    /**
     * Stays null until the content frame's first global layout, so every use below checks it,
     * except getWordByCurrentCursorPosition.
     */
    private MainFragment iMainFragment;
    /**
     * Measured once, when the frame is first laid out, and not updated after rotation or resizing.
     */
    private int iContentViewHeight;
    private GestureDetector iGestureDetector;
    private KeyboardVisibilityDetector iKeyboardVisibilityDetector;
    /**
     * Reset to false at the start of onResume and set back to true only when no redirect stops the
     * resume.
     */
    private boolean iCheckKeyboardOnGetFocus = false;
    /**
     * Holds the bundle given to onCreate, because super.onCreate receives null;
     * getSavedInstanceState falls back to it.
     */
    private Bundle iSavedInstanceState;
    private boolean iInstallationWizardActivityOpened;
    private boolean iPressedOKOnDialogForBI = false;
    private boolean iOpenedFromUpgradePopup;
    private boolean iFromNotification;

    /**
     * True from onResume until onPause; read through isRunning.
     */
    private boolean iIsActivityRunning;
    private boolean iIgnoreOnboardingAndEnableKeyboard;

    private ISpeechToText speechToTextListener;

    private BroadcastReceiver iFinishBroadcastReceiver;

    /**
     * Shared by all instances; getFacebookCallback creates it on demand, and each onCreate
     * replaces it with a new manager.
     */
    private static CallbackManager facebookCallback;

    /**
     * Returns the shared manager, creating it only if no MainActivity has been created yet in this
     * process.
     */
    public static CallbackManager getFacebookCallback() {
        if (facebookCallback == null) {
            facebookCallback = CallbackManager.Factory.create();
        }
        return facebookCallback;
    }

    /**
     * When the running activity receives a new intent, the intent is handed to the fragment, which
     * is told not to close the app when done; the intent is dropped if the fragment has not been
     * added yet.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        MainFragment mainFragment = getMainFragment();
        if(null == mainFragment) {
            return;
        }

        mainFragment.setIntentCmd(intent);
        mainFragment.handleIntent(intent);
        mainFragment.setCloseAppOnDone(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        sMainActivity = this;
        // Restores the soft input mode that onSaveInstanceState took from the current fragment;
        // getInt returns 0 when nothing was stored, and then the window is left alone.
        if(savedInstanceState != null) {
            int savedMode = savedInstanceState.getInt("softInputMode");
            if(savedMode != 0) {
                getWindow().setSoftInputMode(savedMode);
            }
        }
        
        iSavedInstanceState = savedInstanceState;
        iPressedOKOnDialogForBI = false;

        // Passing null keeps the framework from restoring fragments from saved state, so
        // setInitialFragment always adds a new MainFragment; the real bundle stays reachable
        // through getSavedInstanceState.
        super.onCreate(null);
        // Must run before the AppController.getInstance() call below, because it creates the
        // controller when no instance exists yet.
        startGingerComponents();

        AppController.getInstance().setIsMainActivityAlive(true);

        iOpenedFromUpgradePopup = getIntent().getBooleanExtra("opened-from-upgrade-popup", false);
        iFromNotification = getIntent().getBooleanExtra("FromNotification",false);

        setIgnoreOnboardingAndEnableKeyboard (getIntent().getBooleanExtra("ignore-onboarding-and-enable-keyboard", false));

        AppLogic.init(getApplicationContext());
        AppData.getInstance().load(this);

        // The new frame is placed inside content_frame and given CONTENT_VIEW_ID so that the main
        // fragment can be attached to it.
        final FrameLayout frame = new FrameLayout(this);
        frame.setId(CONTENT_VIEW_ID);
        setContentView(R.layout.fragment_main);
        ((FrameLayout)findViewById(R.id.content_frame)).addView(frame);

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_fragment_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        iGestureDetector = new GestureDetector(MainActivity.this, new SwipeGestureDetector());

        // Waits for the first layout so the frame has its real height when onContentViewCreated
        // reads it; the listener removes itself, so the fragment is added only once.
        ViewTreeObserver vto = frame.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Utils.removeOnGlobalLayoutListener(frame, this);
                    onContentViewCreated();
                }
            });
        }

        facebookCallback = CallbackManager.Factory.create();

        //register receivers
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.gingerkeyboard.FINISH_ACTIVITIES");

        // Any local broadcast with this action closes the activity with no transition animation.
        iFinishBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                    finish();
                    overridePendingTransition(0, 0);
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(iFinishBroadcastReceiver, filter);
    }

    /**
     * Marks the activity as started, turns store toasts on and copies the preferred language into
     * Pref; onStop undoes all three, clearing the language to null.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AppController.getInstance().setIsMainActivityStarted(true);

        GingerStoreManager.getInstance(this).enableToastsDisplaying(true);

        Pref.getPref().setPreferedGingerLaguage(AppData.getInstance().getPreferedLanguage(this));
        Pref.getPref().changeUpgradingUserPrefs(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppController.getInstance().setIsMainActivityStarted(false);
        GingerStoreManager.getInstance(this).enableToastsDisplaying(false);
        Pref.getPref().setPreferedGingerLaguage(null);
    }

    /**
     * On RESULT_OK the first entry of EXTRA_RESULTS goes to speechToTextSuccess; a cancelled
     * result, a null intent, a missing or empty list, or an empty first string all end in
     * speechToTextFailed. For example, results ["hello world", "hello word"] produce
     * success("hello world").
     */
    private void handleSpeechToTextResult(int requestCode, int resultCode, Intent data) {

        if (requestCode != REQUEST_VOICE_RECOGNITION || speechToTextListener == null) {
            return;
        }

        if (resultCode == RESULT_OK) {
            ArrayList<String> matches = (data != null) ? data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS) : null;

            //Get the first and best guess of speech
            String text = (matches != null && !matches.isEmpty()) ? matches.get(0) : null;
            if (text != null && !text.isEmpty()) {
                speechToTextListener.speechToTextSuccess(text);
                return;
            }
        }

        // If we don't get a result - display "failed"
        speechToTextListener.speechToTextFailed("Failed.");
    }


    /**
     * Request 2001 comes from goToUpgradePage and returns early, telling the fragment about a
     * purchase only on RESULT_OK. For every other code, speech handling runs first, and the same
     * result still goes on to the keyboard-install branch or to the default forwarding.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // upgrade page result
        if (requestCode == 2001) {
            if (resultCode == RESULT_OK) {
                if(null != iMainFragment) {
                    iMainFragment.onPremiumPurchased();
                }
            }
            return;
        }

        handleSpeechToTextResult(requestCode, resultCode, data);

        if (requestCode == Definitions.ACTIVITY_RESULT_CODE_INSTALL_KB) {
            // The install step counts as accepted on RESULT_OK when the TryGingerKeyboard extra is
            // true (a missing extra counts as true) or InputMethodUtils.isDefault is true, and the
            // editor then opens in edit mode; otherwise the activity finishes unless that keyboard
            // is already the default.
            if (resultCode == RESULT_OK
                    && ((data != null && data.getBooleanExtra("TryGingerKeyboard", true))
                        || InputMethodUtils.isDefault(this))) {
                if (iMainFragment != null && iMainFragment.getEditorFragment() != null) {
                    iMainFragment.getEditorFragment().setOpenInEditMode(true);
                }
            }
            else if (!InputMethodUtils.isDefault(this)) {
                finish();
            }
        }
        else {
            if(iMainFragment != null) {
                iMainFragment.onActivityResult(requestCode, resultCode, data);
            }

            // facebookCallback is never null here, since onCreate always assigns it before any
            // result can arrive.
            facebookCallback.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Called once, from the frame's global layout listener: it records the measured height first,
     * then adds the fragment.
     */
    protected void onContentViewCreated()
    {
        iContentViewHeight = getContentView().getHeight();
        setInitialFragment();
    }

    public View getContentView() { return findViewById(CONTENT_VIEW_ID); }

    public int getContentViewHeight() { return iContentViewHeight; }

    public int getContentViewWidth()
    {
        return getContentView().getWidth();
    }

	/**
	 * If the base class throws IllegalArgumentException, the method returns without letting the
	 * fragment write its state or storing the soft input mode.
	 */
	@Override
	protected void onSaveInstanceState (Bundle bundle)
	{
		// skip saving the fragment state if the base class fails to save
		try {
			super.onSaveInstanceState(bundle);
		} catch (IllegalArgumentException iae) { return; }

        if(iMainFragment != null) {
            iMainFragment.onSaveInstanceStateForFragment(bundle);

            if(iMainFragment.getCurrentFragment() != null) {
                // onCreate reads this key back to restore the window's soft input mode.
                bundle.putInt("softInputMode", iMainFragment.getCurrentFragment().getSoftInputMode());
            }
        }
	}

    @Override
    protected void onResume()
    {
        super.onResume();

        iCheckKeyboardOnGetFocus = false;
        iPressedOKOnDialogForBI = false;
        iIsActivityRunning = true;

        // When the launch intent set the ignore-onboarding flag, resuming stops here:
        // developer-mode flags are not set and iCheckKeyboardOnGetFocus stays false.
        if(redirectToAnotherScreenIfNeeded())
        {
            return;
        }

        GingerStoreWS.setDeveloperModeFlags(getApplicationContext(), true);

        iCheckKeyboardOnGetFocus = true;
    }

    /**
     * If Pref says the upgrade dialog is due and the screen is not in landscape, the dialog is
     * posted on iHandler after 2000 ms on tablets or 1 ms otherwise, and closing it shows the
     * keyboard over the editor 200 ms later. Returns true when the dialog was scheduled or the
     * editor fragment exists, and false only when neither holds.
     */
    public boolean openNextFTUE() {
        if (Pref.getPref().shouldTriggerUpgradeDialog(this, 13) && !Utils.isLandsacpeMode(this)) {
            final UpgradingUsersDialog dialog = new UpgradingUsersDialog(this);

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if(iMainFragment != null && iMainFragment.getEditorFragment() != null) {
                        final EditText txtEditor = iMainFragment.getEditorFragment().getFragmentEditText();

                        if (txtEditor != null) {
                            txtEditor.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.showKeyboard(txtEditor.getContext(), txtEditor, false);
                                }
                            }, 200);
                        }
                    }
                }
            });

            long delay = (AppLogic.isOnTabletMode(this)) ? 2000 : 1;
            iHandler.postDelayed(() -> dialog.show(), delay);
            return true;
        } else if (iMainFragment != null && iMainFragment.getEditorFragment() != null) {
            final EditText txtEditor = iMainFragment.getEditorFragment().getFragmentEditText();
            if (txtEditor != null) {
                txtEditor.postDelayed(() -> {}, 200);
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        iIsActivityRunning = false;
    }

    /**
     * An IllegalStateException from super.onDestroy is only logged to Crashlytics, so the cleanup
     * steps below still run.
     */
    @Override
    protected void onDestroy()
    {
		try {
			super.onDestroy();
		} catch (IllegalStateException e) {
			FirebaseCrashlytics.getInstance().log(e.getMessage());
		}

		LocalBroadcastManager.getInstance(this).unregisterReceiver(iFinishBroadcastReceiver);

        // Removes pending posts, such as a delayed upgrade dialog show, so that none of them run
        // after the activity is gone.
        iHandler.removeCallbacksAndMessages(null);

        AppController.getInstance().setIsMainActivityAlive(false);

        if(sMainActivity == this)
        {
            sMainActivity = null;
        }
        AppController.getInstance().onFinishWriteSession(true);

        iInstallationWizardActivityOpened = false;

        // Destroys the detector set up by putKeyboardVisibilityDetector, if there is one.
        removeKeyboardVisibilityDetector();

        MemoryLeaksUtils.clearTextLineCache();
    }

    /**
     * The fragment is asked first; the app-close event is sent and the default back action runs
     * only when there is no fragment or it does not consume the press.
     */
    @Override
    public void onBackPressed()
    {		
		if(iMainFragment == null || !iMainFragment.onBackPressed())
		{
            BIEvents.sendAppClose();
			super.onBackPressed();
        }
    }

    /**
     * commit throws IllegalStateException once the activity state has been saved; that case is
     * only logged, and iMainFragment then refers to a fragment that was never added.
     */
    private void setInitialFragment()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        iMainFragment = (MainFragment) MainFragment.newInstance(this);

        try {
            transaction.add(CONTENT_VIEW_ID, iMainFragment).commit();
        }catch(IllegalStateException ise) {
            Log.e(TAG, "Unable to commit main fragment", ise);
        }
    }

    public MainFragment getMainFragment() { return iMainFragment; }

    /**
     * start Ginger global components:
     * initializes the AppController, reports an app upgrade and handles the first run.
     */
    private void startGingerComponents()
    {
        // The controller is created only when no instance exists yet; later activities reuse the
        // existing one.
        if(!AppController.isInstanceCreated()) {
            AppController.init(getApplicationContext(), getGingerSettings());
        }

        // A non-null UpgradeInfo is reported as "old/new" version codes; for example 120 and 121
        // are sent as "120/121".
        AppController.UpgradeInfo apkUpgradeState = AppController.getInstance().isAppBeenUpgraded();
        if(apkUpgradeState != null)
        {
            iGA.sendEvent(Pref.getPref().getCurrentPresenceMainTrackCategory(), "AppUpgrade", apkUpgradeState.oldVersionCode + "/" + apkUpgradeState.newVersionCode, null);
        }

        // On the first run, doFirstRun runs and the preferences are saved.
        if(Pref.getPref().isFirstRun())
        {
            Pref.getPref().setPresenceMainState(Pref.PresenceMainState.AppFirstLaunch);

            AppController.getInstance().doFirstRun();
            Pref.getPref().setPresenceMainState(Pref.PresenceMainState.AppFirstLaunch);

            Pref.getPref().savePreferences (this);
        }
        else
        {
            Pref.getPref().getPresenceMainState();
        }

        Pref.getPref().savePreferences(this);
    }
    
    public static MainActivity getInstance() {
        return sMainActivity;
    }

    public boolean isRunning() {
        return iIsActivityRunning;
    }

    /**
     * Each touch goes to the gesture detector first; when onFling reports a handled swipe, the
     * event is consumed and no view receives it.
     */
    @Override
	public boolean dispatchTouchEvent (MotionEvent e)
	{
        // swipe gestures are consumed before reaching the views
        if (iGestureDetector.onTouchEvent(e)) {
            return true;
		}
        return super.dispatchTouchEvent(e);
	}

    /**
     * Only one detector exists at a time: later calls keep the existing detector and its root
     * view, and only swap the callback.
     */
    public void putKeyboardVisibilityDetector(ViewGroup rootView, KeyboardVisibilityDetector.OnKeyboardVisibilityChanged iKeyboardVisibilityChanged) {
        if(this.iKeyboardVisibilityDetector == null)
        {
            this.iKeyboardVisibilityDetector = new KeyboardVisibilityDetector(this, rootView, iKeyboardVisibilityChanged);
            return;
        }

        this.iKeyboardVisibilityDetector.setOnKeyboardVisibilityChanged(iKeyboardVisibilityChanged);
    }

    public KeyboardVisibilityDetector getKeyboardVisibilityDetector() {
        return iKeyboardVisibilityDetector;
    }

    public void removeKeyboardVisibilityDetector(){
        if(this.iKeyboardVisibilityDetector != null) {
            this.iKeyboardVisibilityDetector.destroy();
            this.iKeyboardVisibilityDetector = null;
        }
    }

    public void onKeyboardShown(boolean isShowing){

    }

    public void onCurrentFragmentChanged(){

    }

    /**
     * Requires the main fragment to exist already.
     */
    public String getWordByCurrentCursorPosition() {
        return getMainFragment().getWordByCurrentCursorPosition();
    }

    /**
     * The result comes back in onActivityResult with request code 2001.
     */
    public void goToUpgradePage(){
        Intent upgradeActivityIntent = new Intent(MainActivity.this, PremiumActivity.class);
        startActivityForResult (upgradeActivityIntent, 2001);
    }

    public void spreadTheWord() {
        if(iMainFragment != null)
            iMainFragment.spreadTheWord();
    }

    public boolean onLeftSwipe() {
        if(iMainFragment != null)
            return iMainFragment.onLeftSwipe();
        return false;
    }

    public boolean onRightSwipe() {
        if(iMainFragment != null)
            return iMainFragment.onRightSwipe();
        return false;
    }

    @Override
    public void trackEvent(String eventCategory, String eventAction, Long eventValue) {
        iGA.sendEvent("Usage", eventCategory, eventAction, eventValue);
    }

    @Override
    public void trackTiming(long eventValue, String name, String label) {
        iGA.sendTiming("Usage", eventValue, name, label);
    }


    @Override
    public void trackBIEvent(String event, String param, HashMap<String, String> parameters) {
        iBI.sendEvent(event, param, parameters);
    }

    /**
     * Returns the bundle passed in when it is non-null, otherwise the one that onCreate received.
     */
    public Bundle getSavedInstanceState(Bundle savedInstanceState) {
        if(null != savedInstanceState) {
            return savedInstanceState;
        }

        return iSavedInstanceState;
    }

    /**
     * Focus changes go to the main fragment and then to each of its current fragments.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if(iMainFragment != null)
        {
            iMainFragment.onWindowFocusChanged(hasFocus);
            for(BaseFragment bFragment : iMainFragment.getCurrentFragments()) {
                bFragment.onWindowFocusChanged(hasFocus);
            }
        }
    }

    /**
     * Only the current fragments that are added to the activity receive onSignin.
     */
    public void onSignin() {

        if(iMainFragment == null){
            return;
        }
        for(BaseFragment bFragment : iMainFragment.getCurrentFragments()) {
            if (bFragment.isAdded()) {
                bFragment.onSignin();
            }
        }
    }

    public void signout() {
        Pref.getPref().isUserSignedIn();

        if(iMainFragment != null)
            iMainFragment.onLogout();
    }

    /**
     * Tells the fragment before finishing; this also runs when the finish broadcast or a declined
     * keyboard install closes the activity.
     */
    @Override
    public void finish() {

        if(iMainFragment != null)
            iMainFragment.activityWillFinish();

        super.finish();
    }

    public void setCheckKeyboardOnGetFocus(boolean iCheckKeyboardOnGetFocus) {
        this.iCheckKeyboardOnGetFocus = iCheckKeyboardOnGetFocus;
    }

    public void setIgnoreOnboardingAndEnableKeyboard (boolean iIgnoreOnboardingAndEnableKeyboard)
    {
        this.iIgnoreOnboardingAndEnableKeyboard = iIgnoreOnboardingAndEnableKeyboard;
    }

    /**
     * Returns only the ignore-onboarding flag; onResume stops early when it is true.
     */
    public boolean redirectToAnotherScreenIfNeeded()
    {
        return iIgnoreOnboardingAndEnableKeyboard;
    }

    /**
     * Asks for a single free-form result in English, which comes back through
     * handleSpeechToTextResult. If no recognizer activity exists, the stack trace is printed and
     * the listener is not notified.
     */
    public void startSpeechToText() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra (RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en");

        try {
            startActivityForResult (intent, REQUEST_VOICE_RECOGNITION);

        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void setSpeechToTextListener(ISpeechToText speechToTextListener) {
        this.speechToTextListener = speechToTextListener;
    }

    /**
     * A fling counts as a swipe only when vertical travel is at most 200 px, horizontal travel is
     * over 50 px and the absolute horizontal velocity is over 200 px/s. For example, moving from
     * x=300 to x=200 with 40 px of vertical travel and velocityX -800 is a left swipe. The
     * fragment's answer decides whether dispatchTouchEvent consumes the touch, and any exception
     * is logged and treated as not handled.
     */
    private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private final String TAG = SwipeGestureDetector.class.getSimpleName();
        // for a fling motion we need to check that that we are not
        // swiping up or down (so we want it to be more horizontal)
        private static final int SWIPE_MAX_OFF_PATH = 200;
        // minimum distance for swipe motion
        private static final int SWIPE_MIN_DISTANCE = 50;
        // minimum horizontal velocity for swipe motion
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            try {
                // check that we've performed an "horizontal" swipe
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                    return false;
                }

                // right to left swipe
                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    return onLeftSwipe();
                }

                // left to right swipe
                else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    return onRightSwipe();
                }
            } catch (Exception e) {
                Log.e(TAG, "Error on gestures");
            }

            return false;
        }
    }

}
