/*
 * Shows a title-less search popup and sends a non-empty query as a web-search intent, then
 * finishes. It exposes its state through static fields: whether it is on, when it last closed, the
 * live instance, and the candidate view whose search icon it toggles. onCreate sets iActivity and
 * isSearchActivityOn. onPause and onDestroy clear the flag and stamp iLastDestroyTime, and
 * onDestroy also drops the static references. The popup closes when a keyboard-hidden broadcast
 * arrives or the candidate area is touched.
 */
package com.evvofen.writer.internal.view.ab;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvofen.writer.bi.BIEvents;
import com.evvofen.writer.internal.R;
import com.evvofen.writer.internal.controller.BroadcastUtils;
import com.evvofen.writer.internal.utils.ToastCentered;
import com.evvofen.writer.internal.utils.Utils;

public class GingerABSearchActivity extends Activity {

    private static final boolean DBG = false;
    public static final String TAG = GingerABSearchActivity.class.getCanonicalName();

    public static GingerABCandidateView iAbCandidateView;
    public static String iHostingApplication = "Unkown";
    public static Activity iActivity;
    public static boolean isSearchActivityOn = false;
    public static long iLastDestroyTime;
    /**
     * Milliseconds, compared against System.currentTimeMillis in hasEnoughTimePassedAfterClosed.
     */
    public static final int MIN_DESTROY_TIME = 500;
    public static boolean iDontStopKeyboard;

    EditText searchEditText;

    ImageView removeTextBtn;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver onBackBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            closeApp();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        iActivity = this;

        setContentView(R.layout.ginger_sdk_actionbar_search_popup);

        ViewGroup viewGivenWidth = (ViewGroup) findViewById(R.id.viewCandidate);
        RelativeLayout searchContainer = (RelativeLayout) findViewById(R.id.searchContainer);

        searchEditText = (EditText) findViewById(R.id.actionBarSearchTextView);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The clear button is visible only while the field has content and hides again
                // once the field is emptied.
                if (removeTextBtn != null)
                    removeTextBtn.setVisibility(Utils.hasContent(s) ? View.VISIBLE : View.INVISIBLE);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // A hardware Enter key or the keyboard's Done or Search action submits; any other
                // action returns true without searching.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String textToSearch = v.getText().toString();
                    // An empty query is consumed and the popup stays open.
                    if (!Utils.hasContent(textToSearch)) {
                        return true;
                    }

                    BIEvents.sendSmartBarUsage("Search", "Search", iHostingApplication);

                    Intent searchIntent = new Intent(Intent.ACTION_WEB_SEARCH);

                    // The search runs in a new task kept out of recents. The popup is closed right
                    // after, whether or not a search app was found.
                    searchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    searchIntent.putExtra(SearchManager.QUERY, textToSearch);

                    try {
                        startActivity(searchIntent);
                    } catch (ActivityNotFoundException e) {
                        ToastCentered.makeText(getApplicationContext(), "Search is not installed on device", Toast.LENGTH_LONG).show();
                    }
                    closeApp();
                    return false;
                }
                return true;
            }
        });

        removeTextBtn = (ImageView) findViewById(R.id.searchbarDeleteIcon);
        removeTextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchEditText == null) return;
                searchEditText.setText("");
            }
        });

        // Any touch on the candidate area closes the popup; returning false still lets the view
        // handle the touch.
        viewGivenWidth.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                closeApp();
                return false;
            }
        });

        BroadcastUtils.registerToOnKeyboardHidden(this, onBackBroadcastReceiver);

        isSearchActivityOn = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (iAbCandidateView != null) {
            // Turns the candidate view's search icon on while the popup is in front; onPause turns
            // it off.
            iAbCandidateView.turnOnSearchIcon(true);
        }

    }

    @Override
    protected void onPause() {
        isSearchActivityOn = false;
        // Stamped here as well as in onDestroy, so the close time is known as soon as the popup
        // leaves the front.
        iLastDestroyTime = System.currentTimeMillis();

        if (iAbCandidateView != null) {
            iAbCandidateView.turnOnSearchIcon(false);
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        BroadcastUtils.unregisterLocal(this, onBackBroadcastReceiver);

        // Clearing these statics lets isHomePressed and closeApp see that no popup exists.
        iAbCandidateView = null;

        isSearchActivityOn = false;
        iLastDestroyTime = System.currentTimeMillis();

        iActivity = null;
        super.onDestroy();
    }

    /**
     * True once more than 500 ms have passed since the last pause or destroy. For a close at time
     * t, a check at t+300 gives false and a check at t+600 gives true.
     */
    public static boolean hasEnoughTimePassedAfterClosed() {
        return (System.currentTimeMillis() - iLastDestroyTime) > MIN_DESTROY_TIME;
    }

    /**
     * True only when an instance still exists, is not finishing and is not flagged as on, which is
     * the case after onPause without a close.
     */
    public static boolean isHomePressed() {
        if (isSearchActivityOn) return false;
        if (iActivity == null) return false;
        return !iActivity.isFinishing();
    }

    /**
     * Finishes the live popup with transition animations set to none; does nothing when no
     * instance is set.
     */
    public static void closeApp() {
        if (iActivity != null) {
            iActivity.overridePendingTransition(0, 0);
            iActivity.finish();
        }
    }
}
