/*
 * A Button that, outside the layout editor, replaces any typeface passed to setTypeface(Typeface,
 * int) with Roboto Regular read from the app's assets. The font is created once and kept in a
 * static field, so every instance shares one Typeface.
 */
package com.evvofen.writer.app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonRobotoRegular extends Button {

	private static Typeface iRegularFont;
	private static final String iRegularFilename = "fonts/Roboto-Regular.ttf";

	public ButtonRobotoRegular(Context context) {
		super(context);
	}

	public ButtonRobotoRegular(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ButtonRobotoRegular(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

    @Override
	public void setTypeface(Typeface tf, int style) {

		// In the layout editor the asset font is skipped and the requested typeface and style are
		// applied as given.
		if (this.isInEditMode()) {
			super.setTypeface(tf, style);
			return;
		}

		tf = getCustomTypeface(style);
		super.setTypeface(tf);
	}
	
	private Typeface getCustomTypeface(int style) {
		 // Loaded on the first call, and the cached font is returned on every later call.
		 if (iRegularFont == null) {
			 iRegularFont = Typeface.createFromAsset(getContext().getAssets(), iRegularFilename);
		 }
		 return iRegularFont;
	 }
}
