/*
 * Pairs the view to fill with the listener to notify, plus two public boolean options the caller
 * can set.
 */
package com.evvofen.writer.internal.ads;

import android.view.View;

public class AdsRequestObject
{
	public boolean prefetchAdImageBeforeViewAttachToWindow;
	public boolean unmanagedBitmap;
	View view;
	AdsListener adListener;

	public AdsRequestObject(View view, AdsListener adListener)
	{
		this.view = view;
		this.adListener = adListener;
	}
}
