/*
 * Holds an ad view placed in a list, its position (-1 when none is given), whether it has loaded,
 * and its ad properties.
 */
package com.evvofen.writer.internal.ads;

import android.view.View;

public class GeneralListAd
{
	public View adView;
	public int indexInList = -1;
	public boolean loaded = false;
	public AdProperties adProperties;

	public GeneralListAd(View adView)
	{
		this.adView = adView;
	}

	public GeneralListAd(View adView, int indexInList)
	{
		this.adView = adView;
		this.indexInList = indexInList;
	}

}
