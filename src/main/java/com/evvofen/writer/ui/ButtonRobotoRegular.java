/*
 * Button whose constructors strip the state list animator and whose two-argument setTypeface,
 * outside the layout editor, discards the requested face and style and applies Roboto Regular from
 * the app assets instead; inside the editor it keeps the platform behaviour.
 */
package com.evvofen.writer.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonRobotoRegular extends Button
{
	private static Typeface iRegularFont;
	private static final String iRegularFilename = "fonts/Roboto-Regular.ttf";

	public ButtonRobotoRegular(Context context)
	{
		super(context);
		Utils.fixLollipopButtons(this);
	}

	public ButtonRobotoRegular(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Utils.fixLollipopButtons(this);
	}

	public ButtonRobotoRegular(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		Utils.fixLollipopButtons(this);
	}

	@Override
	public void setTypeface(Typeface aTypeface, int aStyle)
	{
		if(this.isInEditMode())
		{
			super.setTypeface(aTypeface, aStyle);
		}
		else
		{
			Typeface customFont = getCustomTypeface(aStyle);
			super.setTypeface(customFont);
		}
	}

	private Typeface getCustomTypeface(int aStyle)
	{
		// The font is read from assets once, on first need, and then shared by every instance
		// through the static field.
		if(iRegularFont == null)
		{
			iRegularFont = Typeface.createFromAsset(getContext().getAssets(), iRegularFilename);
		}

		return iRegularFont;
	}
}
