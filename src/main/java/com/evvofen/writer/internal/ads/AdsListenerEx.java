/*
 * Extends AdsListener with a click callback that carries the clicked view and its properties.
 */
package com.evvofen.writer.internal.ads;

import android.view.View;

public interface AdsListenerEx extends AdsListener
{
	void onAdClicked(View adView, AdProperties adProperties);
}
