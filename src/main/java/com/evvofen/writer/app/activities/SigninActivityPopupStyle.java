/*
 * Sign-in screen shown as a popup. Phones get a no-action-bar theme, large tablets get a titleless
 * dialog theme, and isPopup is set for the inherited SigninActivity setup.
 */
package com.evvofen.writer.app.activities;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.evvofen.writer.R;
import com.evvofen.writer.internal.utils.Utils;

public class SigninActivityPopupStyle extends SigninActivity {

    @SuppressWarnings("unused")
	private static final String TAG = SigninActivityPopupStyle.class.getSimpleName();
    private static final boolean DBG = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Theme and window feature are set before super.onCreate, because Android requires
        // requestWindowFeature before any content is added.
        if (!Utils.isTabletLarge(this)) {
            setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setTheme(R.style.Theme_MyDialog);
        }

        // Set before super.onCreate so the superclass sees it during its own setup.
        isPopup = true;

    	super.onCreate(savedInstanceState);
    }

	@Override
	protected String getScreenTitle() {
		return "";
	}
	
	@Override
	protected void showKeyboard(final EditText aEditText)
	{
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the window take input-method focus, and posting
        // defers the inherited call until the EditText's queued UI work has run.
        aEditText.post(new Runnable() {
        	
        	@Override
        	public void run()
        	{
        		SigninActivityPopupStyle.super.showKeyboard(aEditText);
        	}
        });
	}
}
