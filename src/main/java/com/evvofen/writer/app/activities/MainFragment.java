/*
 * Hosts the app's navigation drawer and decides which screen fills the activity's content frame:
 * editor, translate, synonyms, dictionary, favorites, settings, store or web view. Personal
 * dictionary, spelling book, web pages and premium are opened as separate activities. A command
 * number arrives from the launch intent, a drawer click or a restored state, and passes through
 * handleIntent, handleCommand and selectOption into setCurrentFragment. That method checks
 * sign-in, then on phones replaces the content frame, and on tablets pairs the editor with a
 * tabbed side panel. Shared fields record the current fragment, the menu resource it needs,
 * whether finishing a tool closes the app, and a command to replay after sign-in. onCreate must
 * build the fragments before onCreateView looks up the drawer views that every selection change
 * depends on.
 */
package com.evvofen.writer.app.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evvofen.writer.R;
import com.evvofen.writer.analytics.GingerAnalytics;
import com.evvofen.writer.app.AppData;
import com.evvofen.writer.app.AppLogic;
import com.evvofen.writer.app.fragments.BaseFragment;
import com.evvofen.writer.app.fragments.DictionaryFragment;
import com.evvofen.writer.app.fragments.EditorFragment;
import com.evvofen.writer.app.fragments.FavoritesFragment;
import com.evvofen.writer.app.fragments.GingerStoreFragment;
import com.evvofen.writer.app.fragments.SideTabLayoutFragment;
import com.evvofen.writer.app.fragments.SpellingBookFragment;
import com.evvofen.writer.app.fragments.SynonymsFragment;
import com.evvofen.writer.app.fragments.TranslateFragment;
import com.evvofen.writer.app.fragments.WebViewFragment;
import com.evvofen.writer.app.ui.GingerEditText;
import com.evvofen.writer.bi.BI;
import com.evvofen.writer.bi.BIEvents;
import com.evvofen.writer.billing.PurchasesManager;
import com.evvofen.writer.internal.Definitions;
import com.evvofen.writer.internal.controller.AppController;
import com.evvofen.writer.internal.controller.BroadcastUtils;
import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.ui.TextViewRobotoMedium;
import com.evvofen.writer.internal.lib.ws.response.objects.ContextualElement;
import com.evvofen.writer.internal.utils.AppUtils;
import com.evvofen.writer.internal.utils.Utils;
import com.evvofen.writer.internal.utils.ViewUtils;
import com.evvofen.writer.internal.view.ShareUsingBottomSheet;
import com.evvofen.writer.internal.view.ab.GingerABSearchActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * This fragment is the container of all other fragments.
 * The navigation between the fragments is done only by this fragment.
 *
 */
public class MainFragment extends Fragment implements View.OnClickListener {

    /**
     * Log tag used by the warning and error logs in this class.
     */
    private static final String TAG = "MainActivity";
    static final boolean DBG = false;

    /**
     * Argument key under which the word at the editor's cursor is handed to the synonyms and
     * dictionary fragments in setCurrentFragmentInActivity.
     */
    public final static String TEXT_FROM_WRITE_FRAGMENT = "text_from_write_fragment";

    /**
     * Saved-state key for the current fragment's name, read back by ActionBarHelper.initOnstart to
     * restore the toolbar title.
     */
    static final String KEY_FRAGMENT_TITLE = "state-CurrentFragmentTitle";
    /**
     * Saved-state key for the current fragment's opening command; handleStateRetain reselects it
     * after recreation.
     */
    static final String KEY_FRAGMENT_CMD_STATE = "state-CurrentFragmentCmd";
    /**
     * Side-panel command key, used both in the saved-state bundle and in the "app-pref" shared
     * preferences written by saveLastSideFragmentIndex.
     */
    static final String KEY_SIDE_FRAGMENT_CMD_STATE = "state-CurrentSideFragmentCmd";
    /**
     * Saved-state key for the command queued until sign-in, so a recreated fragment can still
     * replay it in onResume.
     */
    static final String KEY_GOTO_CMD_AFTER_SIGNEDIN_STATE = "state-GotoCmdAfterSignedIn";

    /** animation resources */

    static final int MAX_ANIMATION_DURATION = 1000;
    /**
     * Main panel and side panel timings are cross-linked: the side panel enters in 600 ms while
     * the main panel's exit also takes 600 ms, and the side panel leaves in 1000 ms, the same as
     * the main panel's entry.
     */
    static final int ANIM_DURATION_MAIN_IN = MAX_ANIMATION_DURATION;
    static final int ANIM_DURATION_MAIN_OUT = 600;
    static final int ANIM_DURATION_SIDE_IN = ANIM_DURATION_MAIN_OUT;
    static final int ANIM_DURATION_SIDE_OUT = ANIM_DURATION_MAIN_IN;
    /**
     * Main-to-side width ratio 3:2 used by getLayoutParamsForTransition to split the free screen
     * width into five equal units.
     */
    static final int WEIGHT_MAIN = 3;
    static final int WEIGHT_SIDE = 2;

    /* UI Elements */

    private ActionBarDrawerToggle iDrawerToggle;
    /**
     * Found in renderMenu; every later setSelection lookup of a drawer row goes through it, so
     * renderMenu must run before any selection.
     */
    private DrawerLayout drawerMainLayout;
    private LinearLayout defineMenuLayout;
    private RelativeLayout drawerInnerLayout;
    private LinearLayout synonymsMenuLayout;
    private Button footerLoginButton;
    /**
     * Last menu seen in onPrepareOptionsMenu, exposed through getMenu.
     */
    private Menu iMenu;
    private ActionBarHelper iActionBar;
    /**
     * The content_frame view that holds the main fragment; its width is measured on tablets, and
     * its margins and card styling are changed by the side-panel mode methods.
     */
    private View iContentView;

    /**
     * Defaults to true and is restored from saved state; only setSideFragmentMode with saveState
     * set writes it, and the tablet editor path reads it through getSideFragmentMode.
     */
    private boolean iSideFragmentVisible = true;

    /* Fragment Members */

    private BaseFragment iDefaultSideFragment; /*the fragment to launched as a side fragment by default*/
    /**
     * Fragment last committed to the content frame; compared by identity to skip redundant
     * transactions and to choose the back and menu behaviour.
     */
    private BaseFragment iCurrentFragment;
    /**
     * Included in getCurrentFragments and persisted as the side command whenever it is non-null;
     * otherwise the default side fragment stands in.
     */
    private BaseFragment iCurrentSideFragment;
    private BaseFragment iRecentSideFragment;
    private BaseFragment iPrevDialogFragment;

    private EditorFragment iEditorFragment;
    private WebViewFragment iWebViewFragment;
    private FavoritesFragment iFavoritesFragment;
    private BaseFragment iSynonymsFragment;
    private BaseFragment iDictionaryFragment;
    private BaseFragment iTranslateFragment;
    private SettingsFragment iSettingsFragment;
    private GingerStoreFragment iGingerStoreFragment;
    private SpellingBookFragment iSpellingBookFragment;

    private SideTabLayoutFragment iSideTabLayoutFragment; /*the fragment that will handle the side bar tabs*/
    private BaseFragment[] iSideFragmentsArray;

    /**
     * Every fragment built in createFragments, in creation order; used to broadcast favorites
     * updates and to let each fragment save its state, and emptied on destroy.
     */
    private final Vector<BaseFragment> iFragments = new Vector<>();
    private LinearLayout selectedLayout;
    private TextViewRobotoMedium selectedTextView;
    /**
     * Menu resource of the current fragment; 0 means no menu is inflated and fragments are not
     * asked to prepare one.
     */
    private int iMenuResId = 0;
    /**
     * When true, Done or Back on a tool screen finishes the activity instead of returning to the
     * editor; set when a command came with an intent.
     */
    private boolean iCloseAppOnDone = false;

    /**
     * Tablet measurements taken once the layout settles; the right panel gets a third of the
     * content width.
     */
    private int iContentFullWidth;
    private int iRightPanelWidth = 0;
    private int iRightPanelHeight = 0;

    /**
     * URLs delivered with a command and consumed once by the matching open method, which then
     * clears them.
     */
    private String iIncomingPhraseOfTheDayUrl = null;
    private String iIncomingSpellingBookUrl = null;

    /**
     * Command to select once the tablet layout has been measured; -1 means none. Starting at 0
     * makes the tablet listener select the editor when nothing else asks.
     */
    private int iOptionToSelectForLandscape = 0;
    /**
     * Details of the app and editor that sent text in; the package defaults to this app's own
     * package in createFragments and is overwritten by handleIntent.
     */
    private String iSourceAppPackage;
    private String iSourceEditorId;
    private int iSourceTextSelectionStart;
    private int iSourceTextSelectionEnd;
    /**
     * True between onCreate and onDestroy; closeFragment only returns to the editor while it is
     * set.
     */
    private boolean iMainFragmentCreated;

    /**
     * Request code for the premium purchase screen started by openPremiumActivity.
     */
    public static final int REQUEST_CODE_PRODUCT_PURCHASED = 2001;

    private boolean iIsFromNotification = false;
    /**
     * Opening command of the fragment last requested; for a signed-out user asking for favorites
     * it takes the pending sign-in command instead.
     */
    private int currentFragmentSelected;
    private int iLastItemPosition = 0;
    /**
     * Command to replay in onResume once the user has signed in; -1 means nothing is pending.
     */
    private int iGotoCmdAfterSignedIn = -1;
    /**
     * Set when onCreate finds a saved bundle; from then on the boolean toolUsageEvent sends
     * nothing.
     */
    private boolean iStateChanged = false;
    /**
     * Marks the current action as coming from a hub shortcut; toolUsageEvent reports it once and
     * then clears it.
     */
    private boolean iHubCommand;

    /**
     * Command read from the launch intent's "cmd" extra, -1 when absent.
     */
    int iIntentCmd = -1;

    /**
     * Application context stored statically by newInstance; feedback, prefs, toolbar height,
     * tablet detection and title checks read it, so the fragment is expected to be created through
     * newInstance.
     */
    private static Context sContext;

    /**
     * for synonyms send back
     */
    private int translateSendBackIndexStart = 0;
    /**
     * Start and end positions kept for other screens through the public getters and setters; this
     * class only stores them.
     */
    private int translateSendBackIndexEnd = 0;

    /**
     * Contextual menu mode for text views and the text result a revision screen stores for the
     * caller; setting a new mode drops any old result.
     */
    private GingerEditText.ContextualMenuOptions iContextualMenuMode;
    private String iContextualMenuTextResult;
    private boolean iHubResultMode;

    /**
     * Captures the application context in the static field before creating the fragment.
     */
    public static Fragment newInstance(MainActivity parent) {
        sContext = parent.getApplicationContext();
        MainFragment fragment = new MainFragment();
        return fragment;
    }

    /**
     * Clears the contextual mode explicitly because setHubResultMode(false) leaves it untouched.
     */
    public MainFragment() {
        super();
        setHubResultMode(false);
        setContextualMenuMode(null);
    }

    /**
     * Builds every child fragment before any view exists and restores the close-on-done and
     * side-panel flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        createFragments(getMainActivity());

        // The bundle passed in is replaced by the one kept by the activity; a detached fragment
        // gets null and skips restoration.
        savedInstanceState = getSavedInstanceState(null);

        if (savedInstanceState != null) {
            iStateChanged = true;
            if (savedInstanceState != null) {
                try {
                    // Any failure reading the bundle is logged and the defaults (false and true)
                    // remain.
                    iCloseAppOnDone = savedInstanceState.getBoolean("closeAppOnDone", false);
                    iSideFragmentVisible = savedInstanceState.getBoolean("sideFragmentState", true);
                } catch (Throwable e) {
                    Log.w(TAG, "Unable to restoreInstanceState for the fragment = " + this.getClass().getSimpleName() + " !", e);
                }
            }
        }

        iMainFragmentCreated = true;
    }

    /**
     * Creates one instance of each screen, registers it in iFragments and assigns its opening
     * command.
     */
    private void createFragments(MainActivity parent) {

        iEditorFragment = new EditorFragment(parent);
        iWebViewFragment = new WebViewFragment(parent);
        iFavoritesFragment = new FavoritesFragment(parent);
        iSynonymsFragment = new SynonymsFragment(parent);
        iDictionaryFragment = new DictionaryFragment(parent);
        iTranslateFragment = new TranslateFragment(parent);
        iSettingsFragment = new SettingsFragment(parent);
        iGingerStoreFragment = new GingerStoreFragment(parent);
        iSpellingBookFragment = new SpellingBookFragment(parent);

        iFragments.add(iEditorFragment);
        iFragments.add(iWebViewFragment);
        iFragments.add(iFavoritesFragment);
        iFragments.add(iSynonymsFragment);
        iFragments.add(iDictionaryFragment);
        iFragments.add(iTranslateFragment);
        iFragments.add(iSettingsFragment);
        iFragments.add(iGingerStoreFragment);
        iFragments.add(iSpellingBookFragment);

        // These numbers are the commands matched in handleCommand, selectOption and
        // selectDefaultSideFragment and the values persisted as fragment and side commands; the
        // web view fragment gets no command here.
        iEditorFragment.setOpenningCommand(0);
        iFavoritesFragment.setOpenningCommand(1);
        iSynonymsFragment.setOpenningCommand(2);
        iDictionaryFragment.setOpenningCommand(3);
        iTranslateFragment.setOpenningCommand(4);
        iSettingsFragment.setOpenningCommand(10);
        iGingerStoreFragment.setOpenningCommand(5);
        iSpellingBookFragment.setOpenningCommand(23);

        // gotoRegisterIfNeeded sends signed-out users to registration instead of opening
        // favorites.
        iFavoritesFragment.setFragmentAvailableForSignedInUsersOnly(true);

        iSourceAppPackage = parent.getPackageName();

    }
    /**
     * a helper that calls getSavedInstanceState of the parent activity
     */
    private Bundle getSavedInstanceState(Bundle savedInstanceState)
    {
        // Returns null when the fragment has no activity, so callers treat that as "no saved
        // state".
        return getMainActivity() != null ? getMainActivity().getSavedInstanceState(savedInstanceState) : null;
    }

    /**
     * The side index is saved before releaseAllFragments, because that method nulls the side
     * fragment fields it reads.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        iMainFragmentCreated = false;
        saveLastSideFragmentIndex();
        releaseAllFragments();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        if (iMenuResId != 0) {
            inflater.inflate(iMenuResId, menu);
        }

        if (iMenuResId == R.menu.synonyms_menu) {
            createSynMenu(menu);
        }

        if (iMenuResId == R.menu.favorites_menu) {
            createFavMenu(menu);
        }

        if (iMenuResId == R.menu.close_option_menu) {
            createUpgradeMenu(menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    public Menu getMenu() {
        return iMenu;
    }

    @Override
    public void onStop() {
        super.onStop();
        setHubResultMode(false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Fragments are asked to adjust the menu only when one was inflated.
        iMenu = menu;
        if (iMenuResId != 0) {
            for (BaseFragment fragment : getCurrentFragments()) {
                fragment.onPrepareOptionsMenu(menu);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        Intent openIntent = getMainActivity().getIntent();

        // Reading the command also removes it from the intent, so a later recreation with the same
        // intent does not run it again.
        setIntentCmd(openIntent);
        int intentCmd = getIntentCmd();
        boolean hasIntentCmd = (intentCmd != -1);

        final boolean tabletMode = isOnTabletMode();

        // renderMenu must run first because initOnstart and setSelection look up drawer rows
        // through drawerMainLayout; iActionBar is assigned before initOnstart because setSelection
        // calls it.
        renderMenu();
        iActionBar = createActionBarHelper();
        iActionBar.initOnstart();

        // The editor is always shown first; any command below then navigates away from it.
        setCurrentFragment(iEditorFragment, false);
        setSelection((LinearLayout) drawerMainLayout.findViewById(R.id.drawer_menuItem_write));

        // With no command or the editor command, the side tab comes from the stored preference;
        // otherwise signed-in users get favorites and others translate. Example: a stored 4
        // selects translate.
        if (intentCmd == -1 || intentCmd == 0) {

            int lastSideFragmentIndex = loadLastSideFragmentIndex();
            if (lastSideFragmentIndex != -1) {
                selectDefaultSideFragment(lastSideFragmentIndex);
            } else if (Pref.getPref().isUserSignedIn()) {
                iDefaultSideFragment = iFavoritesFragment;
            } else {
                iDefaultSideFragment = iTranslateFragment;
            }
        }

        // A restored fragment command takes priority over the intent and the default editor
        // selection.
        boolean isHandled = handleStateRetain(savedInstanceState);

        if (!isHandled) {

            // Phones handle the command at once; tablets defer it to the layout listener below,
            // which needs measured widths.
            if (hasIntentCmd && !tabletMode) {
                handleIntent(openIntent);
                setHubResultMode(true);
            } else {
                // Reached with no command, or on tablets, where the command runs later.
                selectOption(0);
            }
        }

        /*
         * add the global layout listener which will be called when the view is ready,
         * this listener will remove itself once the layout has settled
         */
        if (tabletMode) { // right panel only used on tablet mode
            // The listener is added only while the observer is alive; a dead observer would throw.
            final ViewTreeObserver observer = drawerMainLayout.getViewTreeObserver();
            if (observer.isAlive()) {
                final boolean hasIntentCmd2 = hasIntentCmd;
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        // Root height minus content height approximates the keyboard. Example:
                        // root 2000 and content 1400 give 600, above 2000/4 = 500, so the listener
                        // returns and tries again on the next layout.
                        int keypadHeight = iContentView.getRootView().getHeight() - iContentView.getHeight();
                        if (keypadHeight > iContentView.getRootView().getHeight() / 4) {
                            return; // should wait for the device to finish its keyboard behavior animation
                        }

                        // Removing the listener makes the measurement and command run once only.
                        Utils.removeOnGlobalLayoutListener(getView(), this);

                        iContentFullWidth = iContentView.getWidth();
                        // Example: a content width of 1200 gives a right panel of 400.
                        iRightPanelWidth = iContentFullWidth / 3;

                        // Panel height is the screen height less the toolbar height from
                        // getActionbarHeight.
                        iRightPanelHeight = ViewUtils.getScreenHeight(true, getActivity()) - getActionbarHeight();

                        if (hasIntentCmd2) {
                            handleIntent(openIntent);
                            setHubResultMode(true);

                            if (tabletMode) {
                                if (iDefaultSideFragment == null) {
                                    /*
                                     * when opening from hub
                                     * we always show the side bar with favlist
                                     */
                                    iDefaultSideFragment = iFavoritesFragment;
                                }
                            }
                        } else if (iOptionToSelectForLandscape != -1) {
                            // Runs a command deferred by handleStateRetain or the store command,
                            // or the initial 0 that selects the editor.
                            selectOption(iOptionToSelectForLandscape);
                        }
                        // Reset so the deferred command cannot be reused.
                        iOptionToSelectForLandscape = -1;
                    }
                });
            }
        }

        // Returns an empty placeholder; the visible UI belongs to the activity layout found in
        // renderMenu.
        return new View(getActivity());
    }

    /**
     * Stores the "cmd" extra (-1 if missing or the intent is null) and strips it from the intent.
     */
    void setIntentCmd(Intent intent) {
        iIntentCmd = -1;
        if (intent != null) {
            iIntentCmd = intent.getIntExtra("cmd", -1);
            intent.removeExtra("cmd");
        }
    }

    private int getIntentCmd() {
        return iIntentCmd;
    }

    public void setCloseAppOnDone(boolean closeAppOnDone) {
        this.iCloseAppOnDone = closeAppOnDone;
    }

    public String getWordByCurrentCursorPosition() {
        return iEditorFragment.getWordByCurrentCursorPosition();
    }

    /**
     * Falls back to the editor and shows the upgrade banner again after sign-out.
     */
    public void onLogout() {
        renderPremiumLayouts(false);
        setCurrentFragment(iEditorFragment, false);
        setSelection((LinearLayout) drawerMainLayout.findViewById(R.id.drawer_menuItem_write));
    }

    public void onPremiumPurchased() {
        renderPremiumLayouts(true);
    }

    public void replaceSelectedText(String originalText, String newText) {
        iEditorFragment.replaceSelectedText(originalText, newText);
    }

    public void goToEditorFragment() {
        setCurrentFragment(iEditorFragment, false);
        setSelection((LinearLayout) drawerMainLayout.findViewById(R.id.drawer_menuItem_write));
    }

    private View premiumView;
    private View premiumIcon;
    private View iHeaderView;

    /**
     * Binds the drawer, its rows, login button and premium banner from the activity layout, and
     * sets this fragment as the click listener for most rows.
     */
    private void renderMenu() {

        drawerMainLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_main_layout);
        drawerMainLayout.addDrawerListener(new MenuDrawerListener());
        drawerMainLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        iContentView = drawerMainLayout.findViewById(R.id.content_frame);
        drawerInnerLayout = (RelativeLayout) drawerMainLayout.findViewById(R.id.drawerInnerLayout);

        footerLoginButton = (Button) drawerMainLayout.findViewById(R.id.sideMenu_loginCreateAccountButton);
        // The login button is shown only to signed-out users; onDrawerOpened refreshes this each
        // time the drawer opens.
        footerLoginButton.setVisibility(Pref.getPref().isUserSignedIn() ? View.GONE : View.VISIBLE);
        footerLoginButton.setOnClickListener(v -> {
            AppUtils.openRegisterScreen(getMainActivity(), Definitions.REG_SOURCE_APP);
            closeDrawer();
        });

        iHeaderView = drawerMainLayout.findViewById(R.id.drawer_headerLayout);
        premiumView = iHeaderView.findViewById(R.id.drawer_premiumBanner);
        premiumIcon = iHeaderView.findViewById(R.id.drawer_header_premiumIcon);
        renderPremiumLayouts(PurchasesManager.isUserPremium(getContext()));
        premiumView.setOnClickListener(v -> {
            openPremiumActivity();
            GingerAnalytics.getInstance().recordPremiumEvent("Click Hamburger Menu Banner", "");
            closeDrawer();
        });

        drawerMainLayout.findViewById(R.id.drawer_menuItem_write).setOnClickListener(this);
        drawerMainLayout.findViewById(R.id.drawer_menuItem_translate).setOnClickListener(this);
        ((ImageView) drawerMainLayout.findViewById(R.id.viewTranslateMenuIcon)).setImageResource(R.drawable.ic_drawer_translate_icon);
        ((ImageView) drawerMainLayout.findViewById(R.id.viewFeedbackMenuIcon)).setImageResource(R.drawable.ic_drawer_feedback_icon);
        drawerMainLayout.findViewById(R.id.drawer_menuItem_define).setOnClickListener(this);
        defineMenuLayout = (LinearLayout) drawerMainLayout.findViewById(R.id.drawer_menuItem_define);
        synonymsMenuLayout = (LinearLayout) drawerMainLayout.findViewById(R.id.drawer_menuItem_synonms);
        drawerMainLayout.findViewById(R.id.drawer_menuItem_synonms).setOnClickListener(this);
        drawerMainLayout.findViewById(R.id.drawer_menuItem_savedText).setOnClickListener(this);
        drawerMainLayout.findViewById(R.id.drawer_menuItem_dictionary).setOnClickListener(this);
        drawerMainLayout.findViewById(R.id.drawer_menuItem_settings).setOnClickListener(this);
        drawerMainLayout.findViewById(R.id.drawer_menuItem_feedback).setOnClickListener(this);
        drawerMainLayout.findViewById(R.id.drawer_menuItem_phraseOfTheDay).setOnClickListener(this);

        // Toggle drawing the drawer icon; passing 0 to onDrawerSlide keeps the icon from animating
        // while the drawer moves.
        iDrawerToggle = new ActionBarDrawerToggle(this.getActivity(), drawerMainLayout, R.drawable.menu_icon_new, 0) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, 0); // disable the animation
            }
        };

        iDrawerToggle.syncState();
    }

    /**
     * The premium icon and the upgrade banner are mutually exclusive: premium users see the icon,
     * others the banner.
     */
    private void renderPremiumLayouts(boolean active) {
        if (active) {
            premiumIcon.setVisibility(View.VISIBLE);
            premiumView.setVisibility(View.GONE);
        } else {
            premiumIcon.setVisibility(View.GONE);
            premiumView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Guards against calls before renderMenu has found the drawer views.
     */
    private void closeDrawer() {
        if (drawerMainLayout != null && drawerInnerLayout != null) {
            drawerMainLayout.closeDrawer(drawerInnerLayout);
        }
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.drawer_menuItem_write) {

            setCurrentFragment(iEditorFragment, false);

            // Launches from a notification skip this usage event.
            if (!iIsFromNotification)
                BIEvents.sendAppToolsUsage("Editor", "NavMenu");


            setSelection((LinearLayout) view);
        } else if (view.getId() == R.id.drawer_menuItem_translate) {

            hideKeyboard();
            openTranslateFragment("");
            toolUsageEvent("Translation", view, iHubCommand);
            GingerAnalytics.getInstance().sendEvent("Translate", "ButtonClickedTranslateMenu", "", null);
            if (PurchasesManager.isUserPremium(getContext())) {
                setSelection((LinearLayout) view);
            }
        } else if (view.getId() == R.id.drawer_menuItem_define) {

            // Signed-out users go to registration, yet the define row is still highlighted.
            if (Pref.getPref().isUserSignedIn()) {
                setCurrentFragment(iDictionaryFragment, false);
            } else {
                AppUtils.openRegisterScreen(getMainActivity(), Definitions.REG_SOURCE_APP);
            }

            setSelection((LinearLayout) view);
        } else if (view.getId() == R.id.drawer_menuItem_synonms) {

            setCurrentFragment(iSynonymsFragment, false);
            toolUsageEvent("Synonyms", view, iHubCommand);
            GingerAnalytics.getInstance().sendEvent("Synonms", "ButtonClickedSynonym", "", null);
            setSelection((LinearLayout) view);
        } else if (view.getId() == R.id.drawer_menuItem_savedText) {

            boolean userSignedIn = Pref.getPref().isUserSignedIn();
            setCurrentFragment(iFavoritesFragment, false);
            toolUsageEvent("Favorites", view, iHubCommand);
            GingerAnalytics.getInstance().sendEvent("Favorites", "ButtonClickedFavourites", "", null);

            if (userSignedIn) {
                setSelection((LinearLayout) view);
            }
        } else if (view.getId() == R.id.drawer_menuItem_dictionary) {
            // Opens an activity or the registration screen, so the drawer highlight stays
            // unchanged.
            openPersonalDictionaryInActivity();
            toolUsageEvent("PersonalDictionary", view, iHubCommand);
            GingerAnalytics.getInstance().sendEvent("Settings", "ButtonClickedPersonalDcitionary", "", null);
            GingerAnalytics.getInstance().sendEvent("personaldictionary", "open", "");
        } else if (view.getId() == R.id.drawer_menuItem_settings) {
            GingerAnalytics.getInstance().sendEvent("settings", "open", "");
            setCurrentFragment(iSettingsFragment, false);
            toolUsageEvent("Settings", view, iHubCommand);
            GingerAnalytics.getInstance().sendEvent("Settings", "ButtonClickedSettingsMenu", "", null);
            // Settings on a tablet switches the side panel mode, non-collapsed and without
            // animation.
            if (isOnTabletMode()) {
                setSideFragmentMode(false, false, false);
            }
            setSelection((LinearLayout) view);
        } else if (view.getId() == R.id.drawer_menuItem_feedback) {
            sendFeedback();
            toolUsageEvent("Feedback", view, iHubCommand);
            GingerAnalytics.getInstance().sendEvent("Feedback", "ButtonClickedFeedback", "", null);
        } else if (view.getId() == R.id.drawer_menuItem_phraseOfTheDay) {
            GingerAnalytics.getInstance().sendEvent("phrase", "open", "");
            hideKeyboard();
            openPhraseOfTheDayFragment(null);
            toolUsageEvent("PhraseOfTheDayAccess", view, iHubCommand);
            GingerAnalytics.getInstance().sendEvent("Settings", "ButtonPhraseOfDay", "", null);
            setSelection((LinearLayout) view);
        } else {
            setSelection((LinearLayout) view);
        }
        closeDrawer();
    }

    /**
     * Restores the colours of the old row, highlights the new one and sends its label to the
     * toolbar; each row must hold a TextViewRobotoMedium as child 1.
     */
    private void setSelection(LinearLayout view) {

        if (selectedLayout != null) {
            selectedLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
        }
        if (selectedTextView != null) {
            selectedTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.drawerMenuTextColor));
        }

        selectedLayout = view;
        selectedTextView = (TextViewRobotoMedium)view.getChildAt(1);

        selectedLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.drawerMenuSelectedItemBgColor));

        String title = selectedTextView.getText().toString();
        iActionBar.showTitleTextWithLogic(title);
    }

    /**
     * Chooses the Kindle support subject on Kindle devices and the general one otherwise.
     */
    private void sendFeedback() {
        if (AppLogic.isKindleDevice()) {
            Utils.sendEmailFeedback(this.getActivity(), sContext.getString(R.string.app_email_support_subject_kindle));
        } else {
            Utils.sendEmailFeedback(this.getActivity(), sContext.getString(R.string.app_email_support_subject));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        getMainActivity().setCheckKeyboardOnGetFocus(true);
        if (iGotoCmdAfterSignedIn != -1) {
            if (Pref.getPref().isUserSignedIn()) {
                selectOption(iGotoCmdAfterSignedIn);
            }
            iGotoCmdAfterSignedIn = -1;
        }
        renderPremiumLayouts(PurchasesManager.isUserPremium(getContext()));
        closeDrawer();
    }

    /**
     * Requires setIntentCmd to have run; copies the source app, editor and selection details from
     * the extras, then runs the command. Returns false when there is no intent or no command.
     */
    boolean handleIntent(Intent intent) {

        if (intent != null && getIntentCmd() != -1) {

            int cmd = getIntentCmd();
            iIsFromNotification = intent.getBooleanExtra("FromNotification", false);
            String textLines = intent.getStringExtra("text");
            ContextualElement contextualElement = intent.getParcelableExtra("contextual-element");
            String url = intent.getStringExtra("url");
            iSourceAppPackage = intent.getStringExtra("source-app-package");
            iSourceEditorId = intent.getStringExtra("source-editor-id");
            iSourceTextSelectionStart = intent.getIntExtra("text-selection-start", 0);
            iSourceTextSelectionEnd = intent.getIntExtra("text-selection-end", 0);
            return handleCommand(cmd, textLines, contextualElement, false, url, intent, true);
        }
        return false;
    }

    /**
     * Routes one command number to its screen. A non-null intent means the command came from
     * outside, so most tool branches set close-on-done. Returns false only for unknown commands.
     */
    public boolean handleCommand(int cmd, String textLines, ContextualElement contextualElement, boolean hubMode, String url, Intent intent, boolean hubCommand) {

        this.setHubCommand(hubCommand);

        boolean iIncludeCmd = intent != null;

        if (cmd == 0 || cmd == 14) { // editor fragment (write)

            // Command 14 opens the editor like 0 but also turns on start-read.
            AppData.getInstance().setStartReadOn(cmd == 14);
            AppData.getInstance().setInsertMode(hubMode);

            if (iEditorFragment != null) {
                iEditorFragment.setOpenInEditMode(true);
                iEditorFragment.setTxtEditorTextFromSmartBarOpen(textLines);
            }
            openEditorFragment();
        } else if (cmd == 4) { // translate fragment
            openTranslateFragment(textLines);

            iCloseAppOnDone = iIncludeCmd;

        } else if (cmd == 3) { // dictionary fragment

            // Plain text is wrapped in a new element. Example: command 3 with text "apple" and no
            // element searches the dictionary for "apple".
            if (contextualElement == null) {
                contextualElement = new ContextualElement();
                contextualElement.word = textLines;
            }

            openDictionaryFragment(contextualElement, false);
            iCloseAppOnDone = iIncludeCmd;
        } else if (cmd == 2) { // synonyms fragment

            if (contextualElement == null) {
                contextualElement = new ContextualElement();
                contextualElement.word = textLines;
            }

            openSynonymsFragment(contextualElement, false);
            iCloseAppOnDone = iIncludeCmd;
        } else if (cmd == 1) { // favorites
            Utils.hideKeyboard(getActivity(), getEditorFragment().getFragmentEditText());
            selectOption(1);
            iCloseAppOnDone = iIncludeCmd;

        } else if (cmd == 12) { // web page
            selectOption(0);
            openWebPage(url);
        } else if (cmd == 9) { // personal dictionary

            hideKeyboard();
            selectOption(9);
            iCloseAppOnDone = iIncludeCmd;

        } else if (cmd == 5) { // store
            hideKeyboard();

            String storeSection = null;
            String purchaseId = null;

            if (intent != null) {
                storeSection = intent.getStringExtra("storeSection");
                purchaseId = intent.getStringExtra("previewProductId");
            }
            iGingerStoreFragment.setStoreSection(storeSection);
            iGingerStoreFragment.setPreviewProductIdToShow(purchaseId);
            selectOption(5);
            iCloseAppOnDone = iIncludeCmd;
            // On tablets the store is selected again after the layout is measured.
            if (iIncludeCmd) {
                iOptionToSelectForLandscape = 5;
            }
        } else if (cmd == 23) { // spelling book
            // The URL is kept only for external commands, and openSpellingBookInActivity consumes
            // it.
            iIncomingSpellingBookUrl = iIncludeCmd ? url : null;
            selectOption(23);
            iCloseAppOnDone = iIncludeCmd;
        } else if (cmd == 7) { // phrase of the day
            // Stored here and consumed by openPhraseOfTheDayFragment, which receives null and
            // falls back to it.
            iIncomingPhraseOfTheDayUrl = url;
            openPhraseOfTheDayFragment(null);
            setSelection((LinearLayout) drawerMainLayout.findViewById(R.id.drawer_menuItem_phraseOfTheDay));
        } else if (cmd == 8) { // spread the word
            spreadTheWord();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Opens the editor, records an invite usage event with the context-menu source, shares fixed
     * invite text and adds 1 to the invite counter.
     */
    public void spreadTheWord() {
        openEditorFragment();
        toolUsageEvent("inviteFriends", null, iHubCommand);
        ShareUsingBottomSheet.DismissListener dismissListener = dismissed -> getMainActivity().finish();
        AppUtils.shareText(getContext(),
                "I\u2019ve been using WordSmith Pro to improve my English, I advise you to check it out, download it and use it for free. http://app-download.example");
        AppController.getInstance().getUserUsageData().onInviteAFriend.append(1f);
    }

    /**
     * Opens the screen of the command. Commands 0/14, 4, 2, 1, 3 and 10 also highlight their
     * drawer rows. Every command, including 5, 9, 23 and -1, is recorded as the last fragment command.
     */
    public void selectOption(int cmd) {

        if (cmd == 0 || cmd == 14) {
            setCurrentFragment(iEditorFragment, false);
            setSelection((LinearLayout) drawerMainLayout.findViewById(R.id.drawer_menuItem_write));

        } else if (cmd == 4) {
            setCurrentFragment(iTranslateFragment, false);
            setSelection((LinearLayout) drawerMainLayout.findViewById(R.id.drawer_menuItem_translate));

        } else if (cmd == 2) {
            setCurrentFragment(iSynonymsFragment, false);
            setSelection((LinearLayout) drawerMainLayout.findViewById(R.id.drawer_menuItem_synonms));

        } else if (cmd == 1) {
            setCurrentFragment(iFavoritesFragment, false);
            setSelection((LinearLayout) drawerMainLayout.findViewById(R.id.drawer_menuItem_savedText));

        } else if (cmd == 3) {
            setCurrentFragment(iDictionaryFragment, false);
            setSelection((LinearLayout) drawerMainLayout.findViewById(R.id.drawer_menuItem_define));

        } else if (cmd == 10) {
            setCurrentFragment(iSettingsFragment, false);
            setSelection((LinearLayout) drawerMainLayout.findViewById(R.id.drawer_menuItem_settings));

        } else if (cmd == 5) {
            setCurrentFragment(iGingerStoreFragment, false);
        } else if (cmd == 9) {
            openPersonalDictionaryInActivity();
        } else if (cmd == 23) {
            openSpellingBookInActivity(null);
        }

        // Recorded after the branches, so commands that only start an activity, or that were sent
        // to registration, are stored too.
        AppController.getInstance().setLastFragmentCommand(cmd);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (iDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        boolean isHandled = false;
        for (BaseFragment fragment : getCurrentFragments()) {
            if (fragment.isContentViewCreated()) {
                isHandled |= fragment.onMenuButtonSelected(item);
            }
        }

        // if no fragment handled it, handle the done action here
        if (!isHandled) {
            if (item.getItemId() == R.id.action_done) {
                if (iCloseAppOnDone) {
                    getMainActivity().finish();
                } else {
                    selectOption(0);
                }
                isHandled = true;
            }
        }
        // Non-short-circuit | means the superclass is always called as well.
        return super.onOptionsItemSelected(item) | isHandled;
    }

    /**
     * Returns to the editor unless close-on-done is set or the fragment is already destroyed, in
     * which case it finishes whichever activity is reachable.
     */
    public void closeFragment() {

        if (!(iCloseAppOnDone) && iMainFragmentCreated) {
            selectOption(0);
        } else {
            Activity activity = getMainActivity();
            if (activity == null) {
                activity = getActivity();
            }
            if (activity != null) {
                activity.finish();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        iDrawerToggle.onConfigurationChanged(newConfig);
    }

    private ActionBarHelper createActionBarHelper() {
        return new ActionBarHelper();
    }

    /* Wrap the action bar */
    private class ActionBarHelper {
        private final ActionBar mActionBar;

        private ActionBarHelper() {
            mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        }

        /**
         * Sets the fixed bar style, then restores the saved fragment title, or selects the write
         * row and shows its title on a fresh start.
         */
        public void initOnstart() {
            String fragmentTitle = null;
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayShowTitleEnabled(true);
            mActionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.primary_color)));
            mActionBar.setDisplayUseLogoEnabled(false);
            mActionBar.setDisplayShowCustomEnabled(false);
            Bundle savedInstanceState = getMainActivity().getSavedInstanceState(null);
            if (savedInstanceState == null) {
                setSelection((LinearLayout) drawerMainLayout.findViewById(R.id.drawer_menuItem_write));
                mActionBar.setTitle(Html.fromHtml("<font color='#ffffff'>" + getString(R.string.menu_option_write) + "</font>"));
            } else {
                fragmentTitle = savedInstanceState.getString(KEY_FRAGMENT_TITLE, getString(R.string.menu_option_write));
                mActionBar.setTitle(Html.fromHtml("<font color='#ffffff'>" + fragmentTitle + "</font>"));
            }
            mActionBar.show();
        }

        public void showNothingOnActionbar() {
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayUseLogoEnabled(true);
            mActionBar.setDisplayShowCustomEnabled(false);
            mActionBar.show();
        }

        public void showTitleAndActionsOnActionbar() {
            mActionBar.setDisplayShowTitleEnabled(true);
            mActionBar.setDisplayUseLogoEnabled(false);
            mActionBar.setDisplayShowCustomEnabled(false);
            mActionBar.show();
        }

        /**
         * Titles of drawer items that do not change the screen are ignored; on a tablet showing
         * the editor, the write title is always used.
         */
        public void showTitleTextWithLogic(String title) {
            if (title.equalsIgnoreCase(MainFragment.sContext.getString(R.string.menu_option_sigin)) ||
                    title.equalsIgnoreCase(MainFragment.sContext.getString(R.string.menu_spread_the_word)) ||
                    title.equalsIgnoreCase(MainFragment.sContext.getString(R.string.menu_quick_tour)) ||
                    title.equalsIgnoreCase(MainFragment.sContext.getString(R.string.menu_opition_send_feedback))) {
                return;
            } else {
                showTitleText((isOnTabletMode() && iCurrentFragment == iEditorFragment) ? MainFragment.sContext.getString(R.string.menu_option_write) : title);
            }
        }

        /**
         * Titles are shown in white through an HTML font tag, and the icon is cleared to
         * transparent.
         */
        public void showTitleText(String title) {

            mActionBar.setDisplayShowTitleEnabled(true);
            mActionBar.setTitle(Html.fromHtml("<font color='#ffffff'>" + title + "</font>"));

            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setIcon(android.R.color.transparent);
            mActionBar.show();
        }

        public void onDrawerWillClose() {
            showTitleAndActionsOnActionbar();
        }

        public void onDrawerClosed() {
            showTitleAndActionsOnActionbar();
        }

        /**
         * Hides the title, the keyboard and the search screen, sends the open-menu events, and
         * refreshes the login and premium views, since sign-in or purchase state may have changed
         * while the drawer was closed.
         */
        public void onDrawerOpened() {
            showNothingOnActionbar();
            hideKeyboard();

            trackBI_OpenNavMenu();
            GingerABSearchActivity.closeApp();

            footerLoginButton.setVisibility(Pref.getPref().isUserSignedIn() ? View.GONE : View.VISIBLE);

            renderPremiumLayouts(PurchasesManager.isUserPremium(getContext()));
        }
    }

    /**
     * Forwards drawer events to the toggle and the toolbar helper; iIsOpened remembers whether the
     * drawer last finished open.
     */
    private class MenuDrawerListener implements DrawerLayout.DrawerListener {
        boolean iIsOpened = false;

        public MenuDrawerListener() {
            super();
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            iIsOpened = true;
            iDrawerToggle.onDrawerOpened(drawerView);
            iActionBar.onDrawerOpened();
            getActivity().invalidateOptionsMenu();

            GingerAnalytics.getInstance().setScreenName("/drawermenu");

        }

        @Override
        public void onDrawerClosed(View view) {
            iIsOpened = false;
            iDrawerToggle.onDrawerClosed(view);
            iActionBar.onDrawerClosed();
            getActivity().invalidateOptionsMenu();
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            iDrawerToggle.onDrawerSlide(drawerView, slideOffset);
        }

        /**
         * A closed drawer that starts moving hides the keyboard; an open drawer that starts
         * settling is treated as closing, so the title comes back early.
         */
        @Override
        public void onDrawerStateChanged(int newState) {
            if (!iIsOpened) {
                if (newState != DrawerLayout.STATE_IDLE) {
                    hideKeyboard();
                }
            }

            iDrawerToggle.onDrawerStateChanged(newState);

            if (iIsOpened && newState == DrawerLayout.STATE_SETTLING) {
                iActionBar.onDrawerWillClose();
            }
        }

    }

    /**
     * Returns false only when the user is sent to registration, and then stores the command for
     * onResume. Otherwise phones swap the content frame, tablets keep the editor with tool
     * fragments in the side panel, and other fragments take the full frame.
     */
    public boolean setCurrentFragment(BaseFragment fragment, boolean bypassSigningToOpenOtherFragments) {

        // Leaving translate hides its language selector from the toolbar.
        if (fragment != null && fragment != iTranslateFragment) {
            hideTranslationOptionsFromToolbar();
        }

        if (Pref.getPref().isUserSignedIn()) {
            currentFragmentSelected = fragment.getOpenningCommand();
        } else {
            if (fragment.getOpenningCommand() == 1) {
                currentFragmentSelected = iGotoCmdAfterSignedIn;
            } else {
                currentFragmentSelected = fragment.getOpenningCommand();
            }
        }

        if (!bypassSigningToOpenOtherFragments) {
            // bypassSigningToOpenOtherFragments skips the signed-in-only check, as
            // openTranslateFragment and openDictionaryFavorits do.
            if (gotoRegisterIfNeeded(fragment)) {
                iGotoCmdAfterSignedIn = fragment.getOpenningCommand();
                return false;
            }
        }

        /*
         * normal workflow (phone)
         */
        if (!isOnTabletMode()) {
            setCurrentFragmentInActivity(fragment);
            return true;
        } else {
            /*
             * normal workflow (tablet)
             */

            if (fragment == iEditorFragment) { /*if you're opening the editor*/
                // An editor already attached needs no transaction.
                if (iEditorFragment != null && iEditorFragment.isAdded()) {
                    return true;
                }

                /*
                 * now when the user explicitly requested the editor fragment we will display it
                 */
                {
                    setCurrentFragmentInActivity(iEditorFragment);
                    // Shows the default side tab next to the editor; a null default is ignored by
                    // setCurrentFragmentAsSideFragment.
                    setCurrentFragmentAsSideFragment(iDefaultSideFragment);

                    if (isOnTabletMode() && !getSideFragmentMode()) {
                        setSideFragmentMode(false, true, false);
                    }
                }

                return true;
            } else if (isToolFragment(fragment)) {
                /*
                 * regular workflow (tablet, choosing tool fragment)
                 */
                if (iCurrentSideFragment == fragment) {
                    return true;
                }
                // Tools are side tabs, so the editor is attached first if it is missing.
                if (!iEditorFragment.isAdded()) {
                    setCurrentFragmentInActivity(iEditorFragment);
                }
                setCurrentFragmentAsSideFragment(fragment);
                return true;
            } else { /*if you're opening a full screen fragment such as (web view fragment)*/
                // Full-screen fragments remove any side fragment before replacing the content.
                closeCurrentSideFragment();
                setCurrentFragmentInActivity(fragment);
                return true;
            }
        }
    }

    /**
     * Replaces the content frame with the fragment unless it is already current; when commit
     * throws, the fields stay unchanged.
     */
    public void setCurrentFragmentInActivity(BaseFragment fragment) {

        if (iCurrentFragment == fragment) {
            return;
        }

        // Arguments must be set before the transaction attaches the fragment.
        if (fragment instanceof SynonymsFragment || fragment instanceof DictionaryFragment) {
            Bundle bundle = new Bundle();
            bundle.putString(TEXT_FROM_WRITE_FRAGMENT, iEditorFragment.getWordByCurrentCursorPosition());
            fragment.setArguments(bundle);
        }

        FragmentManager fm = getCorrectFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        try {
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            return;
        }

        // Updated only after a successful commit, followed by the last-command record, the
        // activity callback and the menu switch.
        iCurrentFragment = fragment;

        if (iCurrentFragment != null) {
            AppController.getInstance().setLastFragmentCommand(iCurrentFragment.getOpenningCommand());
        }

        getMainActivity().onCurrentFragmentChanged();
        setCurrentMenuForFragment(iCurrentFragment);
    }

    /**
     * Invalidating the menu triggers onCreateOptionsMenu, which inflates iMenuResId; skipped when
     * the resource is unchanged.
     */
    private void setCurrentMenuForFragment(BaseFragment fragment) {

        // menu exists, should change it
        if (iMenuResId != fragment.getMenuResId()) {
            iMenuResId = fragment.getMenuResId();
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Lazily builds the side tab container over favorites, translate, dictionary and synonyms,
     * then scrolls it to the requested tab; null does nothing.
     */
    public void setCurrentFragmentAsSideFragment(BaseFragment fragment) {
        if (fragment == null) {
            return;
        }
        hideKeyboard();

        if (iSideFragmentsArray == null) {
            iSideFragmentsArray = new BaseFragment[]{iFavoritesFragment, iTranslateFragment, iDictionaryFragment, iSynonymsFragment,};
        }

        // The tab container is created once and reused afterwards.
        if (iSideTabLayoutFragment == null) {  /*must create side fragments per available tab only when 1st tab is clicked*/
            iSideTabLayoutFragment = new SideTabLayoutFragment(getMainActivity(), iSideFragmentsArray);
        }

        // Side-fragment marking happens only while the container is not yet attached.
        if (!iSideTabLayoutFragment.isAdded()) {
            for (BaseFragment frag : iSideFragmentsArray) {
                frag.setAsSideFragment(true);
            }
        }

        iSideTabLayoutFragment.scrollToFragment(fragment);
    }

    /**
     * Each fragment gets the notification whether or not it is visible.
     */
    public void notifyFavoritesListUpdated() {
        /*
         * notify each fragment
         */
        for (BaseFragment tmpFragemnt : iFragments) {
            tmpFragemnt.onFavoritesListUpdated();
        }
    }

    /**
     * selectOption calls setCurrentFragment again, but that second call finds the editor already
     * current or attached and only adds the highlight and last-command record.
     */
    public void openEditorFragment() {
        setCurrentFragment(iEditorFragment, false);
        selectOption(0);
    }

    /**
     * The section and preview product are set before selection so the store reads them on opening.
     */
    public void openGingerStoreFragment(String storeSection, String previewProductId) {
        iGingerStoreFragment.setStoreSection(storeSection);
        iGingerStoreFragment.setPreviewProductIdToShow(previewProductId);
        selectOption(5);
    }

    /**
     * URL precedence: the argument, then the incoming URL (cleared after use), then a built-in
     * default; the platform name "kindle" or "android" is always appended.
     */
    public void openPhraseOfTheDayFragment(String url) {

        if (url == null) {
            url = iIncomingPhraseOfTheDayUrl;
        }

        if (iIncomingPhraseOfTheDayUrl != null) {
            iIncomingPhraseOfTheDayUrl = null;
        }

        if (!Utils.hasContent(url)) {
            url = "https://www.phrasesite.example/content/phrase-of-the-day/?media=";
        }

        url += (Utils.isKindleDevice() ? "kindle" : "android");

        iWebViewFragment.setUrl(url);
        iWebViewFragment.setFragmentAvailableForSignedInUsersOnly(false);
        setCurrentFragment(iWebViewFragment, false);
    }

    /**
     * Same URL precedence and one-time incoming URL as the phrase screen, but the page opens in
     * SpellingBookActivity.
     */
    public void openSpellingBookInActivity(String url) {

        if (url == null) {
            url = iIncomingSpellingBookUrl;
        }

        if (iIncomingSpellingBookUrl != null) {
            iIncomingSpellingBookUrl = null;
        }

        if (!Utils.hasContent(url)) {
            url = "https://www.spellhelp.example/english-online/spelling-book";
        }

        Intent intent = new Intent();
        intent.setClass(getContext(), SpellingBookActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    public void openWebPage(String url) {
        openWebPage(url, null);
    }

    /**
     * A null URL does nothing; an empty title is left out, so the activity keeps its own title.
     */
    public void openWebPage(String url, String title) {

        if (url == null) {
            return;
        }

        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("url", url);

        if (!TextUtils.isEmpty(title)) {
            intent.putExtra("title", title);
        }

        startActivity(intent);
    }

    public EditorFragment getEditorFragment() {
        return iEditorFragment;
    }

    /**
     * A null element searches with a null word; the synonyms row is highlighted even when sign-in
     * blocks the screen.
     */
    public void openSynonymsFragment(ContextualElement contextualElement, boolean fromWebView) {
        ((SynonymsFragment) iSynonymsFragment).setWordToSearch(contextualElement != null ? contextualElement.word : null);
        setCurrentFragment(iSynonymsFragment, false);
        setSelection(synonymsMenuLayout);
    }

    public void openDictionaryFragment(ContextualElement contextualElement, boolean fromWebView) {
        ((DictionaryFragment) iDictionaryFragment).setWordToSearch(contextualElement != null ? contextualElement.word : null);
        setCurrentFragment(iDictionaryFragment, false);
        setSelection(defineMenuLayout);
    }

    public void openDictionaryFavorits(boolean bypassSigning) {
        if (iFavoritesFragment.isAdded()) {
            // An attached favorites fragment is refreshed through onResume before navigation.
            iFavoritesFragment.onResume();
        }
        // Without the bypass, selectOption opens favorites through the sign-in check.
        if (bypassSigning) {
            setCurrentFragment(iFavoritesFragment, true);
        } else {
            selectOption(1);
        }
    }

    /**
     * Signed-in users get translate selected, the text set, an attached fragment refreshed and the
     * fragment set again with the sign-in check bypassed; others only see registration, with
     * nothing queued.
     */
    public void openTranslateFragment(String textLines) {
        if (Pref.getPref().isUserSignedIn()) {
            selectOption(4);

            hideKeyboard();
            ((TranslateFragment) iTranslateFragment).setTextToTranslate(textLines);

            if (iTranslateFragment.isAdded()) {
                iTranslateFragment.onResume();
            }
            setCurrentFragment(iTranslateFragment, true);
        } else {
            AppUtils.openRegisterScreen(getMainActivity(), Definitions.REG_SOURCE_APP);
        }
    }

    /**
     * Returns up to two fragments, main first, then the side one; empty when neither is set.
     */
    public List<BaseFragment> getCurrentFragments() {
        List<BaseFragment> currentFragments = new ArrayList<>();

        if (iCurrentFragment != null) {
            currentFragments.add(iCurrentFragment);
        }

        if (iCurrentSideFragment != null) {
            currentFragments.add(iCurrentSideFragment);
        }

        return currentFragments;
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Resolves the theme's actionBarSize into pixels; returns 0 if the attribute cannot be
     * resolved.
     */
    public int getActionbarHeight() {
        int actionbarHeight = 0;
        TypedValue tv = new TypedValue();
        Context context_ = sContext;
        if (context_.getTheme().resolveAttribute(
                R.attr.actionBarSize, tv, true)) {
            actionbarHeight = TypedValue.complexToDimensionPixelSize(
                    tv.data, getResources().getDisplayMetrics());
        }
        return actionbarHeight;
    }

    /**
     * Drops every fragment reference, so no method that uses them may run after onDestroy.
     */
    private void releaseAllFragments() {

        iDefaultSideFragment = null;

        iCurrentFragment = null;
        iCurrentSideFragment = null;
        iRecentSideFragment = null;
        iPrevDialogFragment = null;

        iEditorFragment = null;
        iWebViewFragment = null;
        iFavoritesFragment = null;
        iSynonymsFragment = null;
        iDictionaryFragment = null;
        iTranslateFragment = null;
        iSettingsFragment = null;
        iGingerStoreFragment = null;
        iSpellingBookFragment = null;
        iFragments.clear();
    }

    /**
     * Hides the keyboard through each current fragment's edit text, falling back to this
     * fragment's view; the flag turns true once any edit text was used. The editor is told when it
     * is the current fragment.
     */
    public void hideKeyboard() {
        boolean isKeyboardNotHidden = false;
        for (BaseFragment fragment : getCurrentFragments()) {
            EditText editText = fragment.getFragmentEditText();
            if (editText != null && getMainActivity() != null) {
                Utils.hideKeyboard(getMainActivity(), editText);
                isKeyboardNotHidden = true;
            }
        }
        if (!isKeyboardNotHidden && getMainActivity() != null && getView() != null) {
            Utils.hideKeyboard(getMainActivity(), getView());
        }

        if (iEditorFragment != null && iCurrentFragment != null && iEditorFragment == iCurrentFragment) {
            iEditorFragment.onKeyboardWillHide();
        }
    }

    /**
     * Order: close an open drawer, let the current fragment consume Back, then leave a non-editor
     * screen by finishing or returning to the editor. false lets the activity apply default Back
     * handling.
     */
    public boolean onBackPressed() {
        if (!isAdded()) {
            return false;
        }
        if (drawerMainLayout.isDrawerOpen(drawerInnerLayout)) {
            drawerMainLayout.closeDrawer(drawerInnerLayout);
            return true;
        }

        // handle if some fragment needs it
        if (iCurrentFragment != null && iCurrentFragment.onBackPressed()) {
            return true;
        }
        // otherwise go back to the editor (or finish when opened only for this command)
        if (!isOnTabletMode()) {
            if (iCurrentFragment != iEditorFragment) {
                if (iCloseAppOnDone) {
                    if (getMainActivity() != null) {
                        getMainActivity().finish();
                    }
                } else {
                    setCurrentFragment(iEditorFragment, false);
                    selectOption(0);
                    iActionBar.showTitleText(getString(R.string.menu_option_write));
                }
                return true;
            } else {
                return false;
            }
        } else {
            if (iCurrentFragment != null) {
                if (iCurrentFragment != iEditorFragment && iCurrentFragment.isAdded()) {
                    if (iCloseAppOnDone) {
                        if (getMainActivity() != null) {
                            getMainActivity().finish();
                        }
                    } else {
                        setCurrentFragment(iEditorFragment, false);
                        selectOption(0);
                        iActionBar.showTitleText(getString(R.string.menu_option_write));
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Empty hooks; the swipe methods always report that nothing was consumed.
     */
    public void activityWillFinish() {
    }

    public boolean onLeftSwipe() {
        return false;
    }

    public boolean onRightSwipe() {
        return false;
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    /**
     * Started from the activity, so the purchase result arrives in the activity under
     * REQUEST_CODE_PRODUCT_PURCHASED.
     */
    public void openPremiumActivity() {
        final Intent premiumIntent = new Intent(getActivity(), PremiumActivity.class);
        getActivity().startActivityForResult(premiumIntent, REQUEST_CODE_PRODUCT_PURCHASED);
    }

    /**
     * Restores the pending sign-in command and the side tab even when no fragment command was
     * saved; returns true only when a fragment command is reselected, at once on phones or after
     * layout on tablets.
     */
    private boolean handleStateRetain(Bundle savedInstanceState) {

        MainActivity parent = getMainActivity();
        final Bundle savedState = parent.getSavedInstanceState(savedInstanceState);
        if (savedState == null) {
            return false;
        }

        iGotoCmdAfterSignedIn = savedState.getInt(KEY_GOTO_CMD_AFTER_SIGNEDIN_STATE, -1);

        int sideFragmentCmd = savedState.getInt(KEY_SIDE_FRAGMENT_CMD_STATE, -1);
        if (sideFragmentCmd != -1) {
            selectDefaultSideFragment(sideFragmentCmd);
        }

        int cmdState = savedState.getInt(KEY_FRAGMENT_CMD_STATE, -1);
        if (cmdState == -1) {
            return false;
        }

        if (isOnTabletMode()) {
            iOptionToSelectForLandscape = cmdState;
        } else {
            selectOption(cmdState);
        }

        return true;
    }

    /**
     * Matches the saved command against the four side tools' opening commands; any other value
     * leaves the default unchanged.
     */
    private void selectDefaultSideFragment(int sideFragmentCmd) {
        if (iFavoritesFragment.getOpenningCommand() == sideFragmentCmd) {
            iDefaultSideFragment = iFavoritesFragment;
        } else if (iSynonymsFragment.getOpenningCommand() == sideFragmentCmd) {
            iDefaultSideFragment = iSynonymsFragment;
        } else if (iDictionaryFragment.getOpenningCommand() == sideFragmentCmd) {
            iDefaultSideFragment = iDictionaryFragment;
        } else if (iTranslateFragment.getOpenningCommand() == sideFragmentCmd) {
            iDefaultSideFragment = iTranslateFragment;
        }
    }

    /**
     * Saves what handleStateRetain, initOnstart and onCreate read back, then lets every fragment
     * add its own state.
     */
    public void onSaveInstanceStateForFragment(Bundle outState) {

        if (iCurrentFragment != null) {
            outState.putInt(KEY_FRAGMENT_CMD_STATE, iCurrentFragment.getOpenningCommand());
        }

        if (iCurrentFragment != null)
            outState.putString(KEY_FRAGMENT_TITLE, iCurrentFragment.getFragmentName());

        final BaseFragment sideFragment = iCurrentSideFragment != null ? iCurrentSideFragment : iDefaultSideFragment;

        // The side command comes from the current side fragment, else the default; neither means
        // no key, which readers treat as -1.
        if (iCurrentSideFragment != null || iDefaultSideFragment != null) {
            outState.putInt(KEY_SIDE_FRAGMENT_CMD_STATE, sideFragment.getOpenningCommand());
        }

        outState.putInt(KEY_GOTO_CMD_AFTER_SIGNEDIN_STATE, iGotoCmdAfterSignedIn);

        // Written only when true, because the reader defaults to false.
        if (iCloseAppOnDone) {
            outState.putBoolean("closeAppOnDone", iCloseAppOnDone);
        }

        for (BaseFragment fragment : iFragments) {
            fragment.onSaveInstanceStateForFragment(outState);
        }

        outState.putBoolean("sideFragmentState", iSideFragmentVisible);
    }

    /**
     * A failing event call is logged and does not stop the analytics event after it.
     */
    private void trackBI_OpenNavMenu() {
        try {
            BI.getInstance().sendEvent("OpenNavMenu", "1.0", null);
        } catch (Throwable e) {
            Log.e(TAG, "Unable to generate BI event for OpenNavMenu !", e);
        }

        GingerAnalytics.getInstance().sendEvent("SettingsScreens","OpenNavMenu","",null);

    }

    public void setHubCommand(boolean hubCommand) {
        iHubCommand = hubCommand;
    }

    /**
     * Sends the usage event with its source label and clears the hub flag, so only the first event
     * after a hub command is labelled as hub.
     */
    private void toolUsageEvent(String toolName, View view, String hubCommand) {
        BIEvents.sendAppToolsUsage(toolName, hubCommand);
        iHubCommand = false;
    }

    /**
     * Suppressed after a state restore. Source label: hub → "HubShortCutMenu", otherwise no view →
     * "contextMenu", else "NavMenu".
     */
    private void toolUsageEvent(String toolName, View view, boolean hubCommand) {
        if (iStateChanged) {
            return;
        }
        toolUsageEvent(toolName, view, hubCommand ? "HubShortCutMenu" : (view == null ? "contextMenu" : "NavMenu"));
    }

    private void openPersonalDictionaryInActivity() {

        // Signed-out users get registration with the personal dictionary source, and command 9 is
        // replayed in onResume after sign-in.
        if (!Pref.getPref().isUserSignedIn()) {
            AppUtils.openRegisterScreen(getMainActivity(), Definitions.REG_SOURCE_PERSONAL_DICT);
            iGotoCmdAfterSignedIn = 9;
            return;
        }

        String url = AppController.getInstance().getPersonalDictionaryUrl();

        Intent intent = new Intent();
        intent.setClass(getContext(), PersonalDictionaryActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);

        // After opening the page, a broadcast asks for the corrections cache to be cleared.
        BroadcastUtils.sendOnClearCorrectionsCache(getContext());
    }

    /**
     *
     * HUB results mode
     *
     * a utility flag that is used to mark that we are in the hub/result mode, where the
     * text views mode will depend on the getContextualMenuMode()
     */
    private void setHubResultMode(boolean hubResultMode) {
        iHubResultMode = hubResultMode;
        // Entering hub result mode drops any contextual mode; leaving it keeps the mode.
        if (iHubResultMode) {
            setContextualMenuMode(null);
        }
    }

    public boolean isInHubResultMode() {
        return iHubResultMode;
    }

    /**
     * to tell the other fragment that it is now running in the revision mode
     * and it should handle the text view with custom menu
     */
    public void setContextualMenuMode(GingerEditText.ContextualMenuOptions mode) {
        iContextualMenuMode = mode;
        // Clearing the result stops a new mode from reading a result left by the previous one.
        iContextualMenuTextResult = null;
    }

    public GingerEditText.ContextualMenuOptions getContextualMenuMode() {
        return iContextualMenuMode;
    }

    /**
     * when your revision is done, you have to set the results here
     */
    public void setContextualMenuResult(String textResult) {
        iContextualMenuTextResult = textResult;
    }

    /**
     * returns the result stored by {@link #setContextualMenuResult(String)}
     */
    public String getContextualMenuResult() {
        return iContextualMenuTextResult;
    }

    public int getTranslateSendBackIndexStart() {
        return translateSendBackIndexStart;
    }

    public void setTranslateSendBackIndexStart(int translateSendBackIndexStart) {
        this.translateSendBackIndexStart = translateSendBackIndexStart;
    }

    public int getTranslateSendBackIndexEnd() {
        return translateSendBackIndexEnd;
    }

    public void setTranslateSendBackIndexEnd(int translateSendBackIndexEnd) {
        this.translateSendBackIndexEnd = translateSendBackIndexEnd;
    }

    public String getHubSourceAppPackage() {
        return iSourceAppPackage;
    }

    public String getHubSourceEditorId() {
        return iSourceEditorId;
    }

    public int getSourceTextSelectionStart() {
        return iSourceTextSelectionStart;
    }

    public int getSourceTextSelectionEnd() {
        return iSourceTextSelectionEnd;
    }

    private boolean isToolFragment(BaseFragment fragment) {
        // Identity checks against the same four fragments that make up the side tab array.
        if (fragment == null) {
            return false;
        }
        boolean isToolFragment = (fragment == iTranslateFragment) ||
                (fragment == iDictionaryFragment) ||
                (fragment == iSynonymsFragment) ||
                (fragment == iFavoritesFragment);
        return isToolFragment;
    }

    public void closeCurrentSideFragment() {
        if (iCurrentSideFragment != null) {
            // Plain commit rather than commitAllowingStateLoss, so this is expected to run before
            // state is saved.
            FragmentTransaction fakeTransaction = getCorrectFragmentManager().beginTransaction();
            fakeTransaction.remove(iCurrentSideFragment);
            fakeTransaction.commit();
        }
    }

    /**
     * Registration is needed only for signed-out users on fragments marked signed-in-only; the
     * source is favorites for command 1, personal dictionary for 9, otherwise the app.
     */
    private boolean gotoRegisterIfNeeded(BaseFragment fragment) {
        if (!Pref.getPref().isUserSignedIn() && fragment.isFragmentAvailableForSignedInUsersOnly()) {
            String source = Definitions.REG_SOURCE_APP;
            if (fragment.getOpenningCommand() == 1) {
                source = Definitions.REG_SOURCE_FAV;
            } else if (fragment.getOpenningCommand() == 9) {
                source = Definitions.REG_SOURCE_PERSONAL_DICT;
            }
            AppUtils.openRegisterScreen(getMainActivity(), source);
            return true;
        }
        return false;
    }

    /**
     * Stores the current, else default, side command, or -1, in private prefs; commit writes
     * synchronously before the fragments are released.
     */
    private void saveLastSideFragmentIndex() {
        SharedPreferences prefs = sContext.getSharedPreferences("app-pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        int index = -1;
        if (iCurrentSideFragment != null) {
            index = iCurrentSideFragment.getOpenningCommand();
        } else if (iDefaultSideFragment != null) {
            index = iDefaultSideFragment.getOpenningCommand();
        }

        editor.putInt(KEY_SIDE_FRAGMENT_CMD_STATE, index);

        editor.commit();
    }

    public BaseFragment getCurrentFragment() {
        return iCurrentFragment;
    }

    /**
     * Returns -1 when nothing was stored, which makes onCreateView choose by sign-in state.
     */
    private int loadLastSideFragmentIndex() {
        SharedPreferences prefs = sContext.getSharedPreferences("app-pref", Context.MODE_PRIVATE);

        return prefs.getInt(KEY_SIDE_FRAGMENT_CMD_STATE, -1);
    }

    /**
     * The synonyms menu must contain an action_search item whose action view is a SearchView; a
     * non-empty submit loads synonyms and drops focus, and false keeps the default submit
     * behaviour.
     */
    private void createSynMenu(Menu menu) {

        final MenuItem searchItem = menu.findItem(R.id.action_search);

        final SearchView searchView = (SearchView) searchItem.getActionView();

        changeSearchViewProperties(searchView, "Search Synonyms...");

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (!query.isEmpty()) {
                    ((SynonymsFragment) iSynonymsFragment).loadSynonyms(query);
                    searchView.clearFocus();
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }

        });
        searchView.setMaxWidth(ViewUtils.getScreenWidth(getMainActivity()));

        setHideTranslationOptionsOnActionExpand(searchItem);
    }

    /**
     * Same search wiring as createSynMenu, but submissions load dictionary definitions.
     */
    private void createDefMenu(Menu menu) {

        final MenuItem searchItem = menu.findItem(R.id.action_search);


        final SearchView searchView = (SearchView) searchItem.getActionView();

        changeSearchViewProperties(searchView, "Search Definitions...");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (!query.isEmpty()) {
                    ((DictionaryFragment) iDictionaryFragment).loadDefines(query);
                    searchView.clearFocus();

                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }

        });

        searchView.setMaxWidth(ViewUtils.getScreenWidth(getMainActivity()));

        setHideTranslationOptionsOnActionExpand(searchItem);
    }

    /**
     * The close item acts exactly like Back.
     */
    private void createUpgradeMenu(Menu menu) {
        menu.findItem(R.id.action_close).setOnMenuItemClickListener(menuItem -> {
            onBackPressed();
            return true;
        });
    }

    /**
     * Submitting filters favorites; clearing the query to empty restores the full list.
     */
    private void createFavMenu(Menu menu) {

        final MenuItem searchItem = menu.findItem(R.id.action_search);


        final SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setMaxWidth(ViewUtils.getScreenWidth(getMainActivity()));


        changeSearchViewProperties(searchView, getString(R.string.filter_search_favorites));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (!query.isEmpty()) {
                    iFavoritesFragment.searchFavorites(query);
                    searchView.clearFocus();
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (newText.length() == 0) {
                    iFavoritesFragment.resetFavorites();
                }
                return false;
            }

        });
        searchView.setMaxWidth(ViewUtils.getScreenWidth(getMainActivity()));

        setHideTranslationOptionsOnActionExpand(searchItem);
    }

    /**
     * -1 is the ARGB int for opaque white, applied to both the query text and the hint.
     */
    private void changeSearchViewProperties(SearchView searchView, String hint) {
        TextView textView = (TextView) searchView.findViewById(R.id.search_src_text);
        if (textView != null) {
            textView.setTextColor(-1);
        }
        textView.setHint(hint);
        textView.setHintTextColor(-1);
    }

    /**
     * Hiding waits until the language layout is about to be drawn, then rechecks the current
     * fragment, so translate keeps the layout if it became current meanwhile.
     */
    private void hideTranslationOptionsFromToolbar() {

        Toolbar toolbar = (Toolbar) getMainActivity().findViewById(R.id.main_fragment_toolbar);
        if (toolbar != null) {

            final LinearLayout langaugeLayout = (LinearLayout) toolbar.findViewById(R.id.LangaugeLayoutToolbar);

            if (langaugeLayout != null) {

                ViewUtils.notifyWhenViewIsGoingToBeDrawn(langaugeLayout, new Runnable() {
                    @Override
                    public void run() {
                        if (iCurrentFragment == iTranslateFragment) {
                            return;
                        }

                        langaugeLayout.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * Passes the collapsed flag to the editor, stores it only when saveState is set, turns card
     * styling on and applies the bottom margin; -1 keeps the other margins.
     */
    public void setSideFragmentMode(boolean makeItCollapsed, boolean isAnim, boolean saveState) {

        if (iEditorFragment != null) {
            iEditorFragment.setToolbarIsCollapsed(makeItCollapsed);
        }

        if (saveState) {
            iSideFragmentVisible = makeItCollapsed;
        }

        setCardViewMode(true);

        int marginBottom = (int) getResources().getDimension(R.dimen.main_fragment_bottom_margin);

        // -1 keeps the current margin
        if (iContentView != null)
            ViewUtils.setLinearLayoutMargin(iContentView, -1, -1, -1, marginBottom);
    }

    /**
     * Widens the main panel with large side margins, hides the side panel and marks an animation
     * as running for at most MAX_ANIMATION_DURATION.
     */
    private void removeSideFragmentAnimation(final View mainFragment, final View sideFragment, boolean withAnimation) {

        int marginHSize = (int) getResources().getDimension(R.dimen.main_fragment_large_margin);

        ViewUtils.setLinearLayoutMargin(mainFragment, marginHSize, -1, marginHSize, -1);
        if (sideFragment != null) {
            sideFragment.setVisibility(View.GONE);
            startAnimationTimeRelease();
        }
    }

    /**
     * When animating, a hidden side panel starts one screen width to the right so it can slide in;
     * without animation it sits in place. Margins are small outside and middle between the panels.
     */
    private void addSideFragmentAnimation(final View mainFragment, final View sideFragment, boolean withAnimation) {

        if (sideFragment != null) {
            if (withAnimation) {
                if (sideFragment.getVisibility() == View.GONE) {
                    sideFragment.setTranslationX((float) ViewUtils.getScreenWidth(getMainActivity()));
                }
            } else {
                sideFragment.setTranslationX(0);
            }
        }

        int marginHSize1 = (int) getResources().getDimension(R.dimen.main_fragment_small_margin);
        int marginHSize2 = (int) getResources().getDimension(R.dimen.main_fragment_middle_margin);
        ViewUtils.setLinearLayoutMargin(mainFragment, marginHSize1, -1, marginHSize2, -1);
        ViewUtils.setLinearLayoutMargin(sideFragment, 0, -1, marginHSize1, -1);

        if (sideFragment != null) {
            sideFragment.setVisibility(View.VISIBLE);
            startAnimationTimeRelease();
        }
    }

    /**
     * we are in an edit mode, we need to animate the removal of the side fragment
     */
    private void setAnimatedLayoutTransition(LinearLayout linearLayout, boolean hasSideFragment) {
        // A null layout is ignored; otherwise its transition is replaced with a new one built for
        // the given side-panel state.
        if (linearLayout == null) return;

        final LayoutTransition animator = getAnimationLayoutTransition(hasSideFragment);
        linearLayout.setLayoutTransition(animator);
    }

    /**
     * an animation layout transition that will animate all properties at the same type using different
     * timing for each property
     */
    public LayoutTransition getAnimationLayoutTransition(boolean hasSideFragment) {
        // Appearing views slide to translationX 0 over 600 ms; disappearing views slide to half
        // the screen width over 1000 ms and are then parked at full width. Example: with a side
        // fragment the main panel's appear-change takes 1000 ms and CHANGING 600 ms; without, 600
        // and 1000.
        final LayoutTransition animator = new LayoutTransition();

        int toTranslationX = 0;
        final int width = ViewUtils.getScreenWidth(getMainActivity());
        Animator appearingAnim = ObjectAnimator.ofFloat(null, "translationX", toTranslationX);
        appearingAnim.setInterpolator(animator.getInterpolator(LayoutTransition.CHANGING));
        appearingAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                View target = (View)((ObjectAnimator)animation).getTarget();
                if (target != null) {
                    target.setTranslationX(0);
                }

                // Both end listeners clear the running flag before the timer in
                // startAnimationTimeRelease does.
                isAnimationRunning = false;
            }
        });
        animator.setAnimator(LayoutTransition.APPEARING, appearingAnim);
        animator.setDuration(LayoutTransition.APPEARING, ANIM_DURATION_SIDE_IN);
        animator.setStartDelay(LayoutTransition.APPEARING, 0L);

        Animator disappearingAnim = ObjectAnimator.ofFloat(null, "translationX", width / 2);
        disappearingAnim.setInterpolator(animator.getInterpolator(LayoutTransition.CHANGE_DISAPPEARING));
        disappearingAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                View target = (View)((ObjectAnimator)animation).getTarget();
                if (target != null) {
                    target.setTranslationX(width);
                }

                isAnimationRunning = false;
            }
        });
        animator.setAnimator(LayoutTransition.DISAPPEARING, disappearingAnim);
        animator.setDuration(LayoutTransition.DISAPPEARING, ANIM_DURATION_SIDE_OUT);
        animator.setStartDelay(LayoutTransition.DISAPPEARING, 0L);

        animator.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0L);
        animator.setDuration(LayoutTransition.CHANGE_DISAPPEARING, ANIM_DURATION_MAIN_OUT);

        animator.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0L);
        animator.setDuration(LayoutTransition.CHANGE_APPEARING, hasSideFragment ? ANIM_DURATION_MAIN_IN : ANIM_DURATION_MAIN_OUT);

        animator.setStartDelay(LayoutTransition.CHANGING, 0L);
        animator.setDuration(LayoutTransition.CHANGING, !hasSideFragment ? ANIM_DURATION_SIDE_OUT : ANIM_DURATION_SIDE_IN);

        // CHANGING is off by default in LayoutTransition, so it must be enabled for its duration
        // to apply.
        animator.enableTransitionType(LayoutTransition.CHANGING);
        return animator;
    }

    /**
     * end() jumps each animator to its final values, so the layout does not stay mid-animation.
     */
    private void clearCurrentAnimations(final LinearLayout linearLayout) {
        if (linearLayout == null) return;
        final LayoutTransition animator = linearLayout.getLayoutTransition();

        // close all possible animations
        animator.getAnimator(LayoutTransition.CHANGING).end();
        animator.getAnimator(LayoutTransition.CHANGE_DISAPPEARING).end();
        animator.getAnimator(LayoutTransition.CHANGE_APPEARING).end();
        animator.getAnimator(LayoutTransition.APPEARING).end();
        animator.getAnimator(LayoutTransition.DISAPPEARING).end();
    }

    private void startAnimationTimeRelease() {
        // Marks an animation as running and clears the flag after MAX_ANIMATION_DURATION (1000
        // ms), an upper bound for the longest panel animation.
        isAnimationRunning = true;
        animationHandler.removeCallbacks(null);
        animationHandler.postDelayed(() -> isAnimationRunning = false, MAX_ANIMATION_DURATION);
    }

    public boolean isAnimationRunning() {
        return isAnimationRunning;
    }

    private boolean isAnimationRunning = false;
    /**
     * Created with the looper of the thread that constructs the fragment; it runs the delayed flag
     * reset.
     */
    private final Handler animationHandler = new Handler();

    /**
     * Full-screen tablet content removes all margins and the card styling.
     */
    private void setFullScreenModeForTablet() {
        if (iContentView != null)
            ViewUtils.setLinearLayoutMargin(iContentView, 0, 0, 0, 0);

        setCardViewMode(false);
    }

    /**
     * converts between CardView and normal layout,
     * we turn off the card view when there is full screen mode fragment
     */
    public void setCardView(View view, boolean isCardView) {

        if (!(view instanceof CardView)) {
            return;
        }

        CardView cardView = (CardView) view;

        final int cardElevation = (int) getResources().getDimension(R.dimen.default_fragment_card_elavation);
        final int cardCornerRadius = (int) getResources().getDimension(R.dimen.default_fragment_card_corner_radius);

        cardView.setCardElevation(isCardView ? cardElevation : 0);
        cardView.setRadius(isCardView ? cardCornerRadius : 0);
        cardView.setUseCompatPadding(isCardView);
    }

    /**
     * a utility for setting the cardview mode, either the layout will be full screen
     * or it will appear elevated in the air
     */
    private void setCardViewMode(boolean isCardView) {

        if (iContentView != null)
            setCardView(iContentView, isCardView);
    }

    private boolean getSideFragmentMode() {
        return iSideFragmentVisible;
    }

    /**
     * Slides the side panel off the right edge and stretches the main panel from its left edge.
     * Example: screen 1200, margin 40, main width 700 gives scaleX (1200 - 80) / 700 = 1.6.
     */
    private void removeSideFragmentAnimationOldVersion(final View mainFragment, final View sideFragment) {

        float y = getResources().getDimension(R.dimen.main_fragment_small_margin);
        int emptyMargin = (int) getResources().getDimension(R.dimen.main_fragment_large_margin);

        float width = (float) ViewUtils.getScreenWidth(getMainActivity());

        float scaleX = (width - 2 * emptyMargin) / mainFragment.getWidth();

        sideFragment.animate().translationX(width).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(ANIM_DURATION_SIDE_OUT);
        mainFragment.setPivotX(0);
        mainFragment.setPivotY(0);
        mainFragment.animate().translationX((float) emptyMargin).setInterpolator(new AccelerateDecelerateInterpolator()).scaleX(scaleX).setDuration(ANIM_DURATION_MAIN_OUT);
    }

    /**
     * Slides the side panel so its right edge sits one margin from the screen edge. Example: 1200
     * - 16 - 400 = 784, and the main panel's scale returns to 1.
     */
    private void addSideFragmentAnimationOldVersion(final View mainFragment, final View sideFragment) {

        int emptyMargin = (int) getResources().getDimension(R.dimen.main_fragment_small_margin);

        float width = (float) ViewUtils.getScreenWidth(getMainActivity());
        float scaleX = 1;

        sideFragment.animate().translationX(width - emptyMargin - sideFragment.getWidth()).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(ANIM_DURATION_SIDE_IN);
        mainFragment.setPivotX(0);
        mainFragment.setPivotY(0);
        mainFragment.animate().translationX((float) emptyMargin).setInterpolator(new AccelerateDecelerateInterpolator()).scaleX(scaleX).setDuration(ANIM_DURATION_MAIN_IN);
    }

    /**
     * Splits the width left after margins into five units. Example: screen 1200, small 16, middle
     * 24 gives (1200 - 32 - 24) / 5 = 228, side 456, main 684, and side x = 1200 - 16 - 456 = 728.
     */
    public void getLayoutParamsForTransition(final View containerView, final View mainView, final View sideView) {

        int smallMargin = (int) getResources().getDimension(R.dimen.main_fragment_small_margin);
        int middleMargin = (int) getResources().getDimension(R.dimen.main_fragment_middle_margin);

        int screenWidth = ViewUtils.getScreenWidth(getMainActivity());

        int unitWidth = (screenWidth - 2 * smallMargin - middleMargin) / (WEIGHT_SIDE + WEIGHT_MAIN);
        int sideFragWidth = unitWidth * WEIGHT_SIDE;
        int mainFragWidth = unitWidth * WEIGHT_MAIN;

        mainView.setX(smallMargin);
        sideView.setX(screenWidth - smallMargin - sideFragWidth);

        mainView.setLayoutParams(new RelativeLayout.LayoutParams(mainFragWidth, mainView.getHeight()));
        sideView.setLayoutParams(new RelativeLayout.LayoutParams(sideFragWidth, sideView.getHeight()));
    }


    /**
     * utility function to check if we are working with tablet
     */
    private boolean isOnTabletMode() {
        // Prefers the static application context and falls back to the activity before newInstance
        // has set it.
        return AppLogic.isOnTabletMode(sContext != null ? sContext : getActivity());
    }


    private FragmentManager getCorrectFragmentManager() {
        // The activity's support manager is used, so content_frame is found in the activity layout
        // rather than in this fragment's placeholder view.
        return getActivity().getSupportFragmentManager();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Forwards results to the store fragment unless it was released in onDestroy.
        if (iGingerStoreFragment != null) {
            iGingerStoreFragment.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Collapsing the search action hides the translation language selector again; returning true
     * lets expand and collapse proceed. An UnsupportedOperationException from the item falls back
     * to the second method, which tries the same listener and only logs a second failure.
     */
    private void setHideTranslationOptionsOnActionExpand(final MenuItem searchItem) {

        try {
            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    hideTranslationOptionsFromToolbar();
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }
            });
        } catch (UnsupportedOperationException e) {
            Log.w(TAG, "setHideTranslationOptionsOnActionExpand UnsupportedOperationException!", e);
            setHideTranslationOptionsOnActionExpandUsingCompat(searchItem);
        }
    }

    private void setHideTranslationOptionsOnActionExpandUsingCompat(final MenuItem searchItem) {
        try {
            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    hideTranslationOptionsFromToolbar();
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }
            });
        } catch (UnsupportedOperationException e) {
            Log.w(TAG, "setHideTranslationOptionsOnActionExpandUsingCompat UnsupportedOperationException!", e);
        }
    }

}
