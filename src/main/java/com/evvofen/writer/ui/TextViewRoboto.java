/*
 * TextView that renders in the Roboto Regular asset font and clears its state list animator in
 * each constructor. The two-argument setTypeface is overridden: outside the layout editor it
 * ignores both arguments and applies one font cached for all instances, while in the editor it
 * defers to the normal behaviour.
 */
package com.evvofen.writer.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewRoboto extends TextView
{
	private static Typeface iLightFont;
	private static final String iLightFilename = "fonts/Roboto-Regular.ttf";

	public TextViewRoboto(Context context)
	{
		super(context);
		Utils.fixLollipopButtons(this);
	}

	public TextViewRoboto(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Utils.fixLollipopButtons(this);
	}

	public TextViewRoboto(Context context, AttributeSet attrs, int defStyleAttr)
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
		// Loaded lazily on first use; later instances reuse the static.
		if(iLightFont == null)
		{
			iLightFont = Typeface.createFromAsset(getContext().getAssets(), iLightFilename);
		}

		return iLightFont;
	}
}
