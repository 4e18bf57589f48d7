/*
 * Listener callbacks from RephraseDispatcher: started and ended bracket overlapping requests, and
 * done delivers each result, flagged when it came from the cache or from the short-text shortcut.
 */
package com.evvofen.writer.internal.view.rephrase;

import com.evvofen.writer.internal.lib.ws.response.GingerTheTextResult;

public interface RephraseEvents {
	void onRephraseStarted();

	void onRephraseError(Throwable aError);

	void onRephraseDone(GingerTheTextResult aRephraseResult, int aOffsetInEditor, String aText, Object aUserData, boolean aResultCached);

	void onRephraseEnded();

}
