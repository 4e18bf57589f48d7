/*
 * Receives per-sentence results (done, failed or cancelled, with aIsCache and a limit offset of -1
 * or the sentence offset) and the start, errors and end of each batch of network checks.
 */
package com.evvofen.writer.internal.view.cp;

import com.evvofen.writer.internal.lib.ws.response.GingerTheTextResult;

public interface GingerTheSentancesEvents
{
	void onGingerTheSentanceCanceled(Throwable aError, int aOffsetInText, int aOffsetInSentence, String aOrigSentence, Object aUserData);
	void onGingerTheSentanceFailure(Throwable aError, int aOffsetInText, int aOffsetInSentence, String aOrigSentence, Object aUserData);
	void onGingerTheSentanceDone(GingerTheTextResult aResult, int aOffsetInText, int aOffsetInSentence, String aOrigSentence, Object aUserData, boolean aIsCache, int aLimitOffset);
	void onSpellCheckingStarted();
	void onSpellCheckingEnded();
	void onSpellCheckingError(Throwable aError);
}
