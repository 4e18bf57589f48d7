/*
 * Phone variant of the sign-in popup that adds nothing of its own; its onCreate only delegates, so
 * all theming comes from SigninActivityPopupStyle.
 */
package com.evvofen.writer.app.activities;

import android.os.Bundle;

public class SigninActivityPopupPhoneStyle extends SigninActivityPopupStyle {
	
    @SuppressWarnings("unused")
	private static final String TAG = SigninActivityPopupPhoneStyle.class.getSimpleName();
    private static final boolean DBG = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
    }
}
