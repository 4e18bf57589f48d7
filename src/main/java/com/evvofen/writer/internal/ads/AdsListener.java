/*
 * Callbacks reporting an ad view's result: its properties on success, or an error message.
 */
package com.evvofen.writer.internal.ads;

import android.view.View;

public interface AdsListener
{
	void onSuccess(View adView, AdProperties adProperties);
	void onError(View adView, String errorMsg);
}
