/*
 * Callbacks a provider uses to hand over loaded ads, report a provider error, and report a click
 * by ad index.
 */
package com.evvofen.writer.internal.ads;

import java.util.List;

public interface AdProviderListener
{
	public void onAdLoaded(List<AdProperties> adPropertiesList);
	public void onAdError(String providerType);
	public void onAdClicked(int index);
}
