/*
 * TextView pinned to the Roboto Medium asset font, whose constructors each clear the state list
 * animator. Its two-argument setTypeface override applies one shared cached font regardless of the
 * requested face or style, except in the layout editor, where the standard behaviour runs instead.
 */
package com.evvofen.writer.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewRobotoMedium extends TextView
{
	private static Typeface iMediumFont;
	private static final String iMediumFilename = "fonts/Roboto-Medium.ttf";

	public TextViewRobotoMedium(Context context)
	{
		super(context);
		Utils.fixLollipopButtons(this);
	}

	public TextViewRobotoMedium(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Utils.fixLollipopButtons(this);
	}

	public TextViewRobotoMedium(Context context, AttributeSet attrs, int defStyleAttr)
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
		// First call loads the asset; every later call and instance reuses the cached static.
		if(iMediumFont == null)
		{
			iMediumFont = Typeface.createFromAsset(getContext().getAssets(), iMediumFilename);
		}

		return iMediumFont;
	}
}
