/*
 * Checks the grammar of a text one sentence at a time. Each call to performGingerTheText splits
 * and trims the text, then picks the sentences that overlap the given offset range. A sentence
 * whose result is in the process-wide LRU cache is answered at once; otherwise it gets a
 * GingerAsyncTask, which calls GingerWS, stores the result in the cache and reports through
 * GingerTheSentancesEvents. The in-flight task list and the transaction counter are shared between
 * the dispatcher and its tasks: the list lets new requests cancel overlapping ones, and the
 * counter drives the started and ended callbacks. performGingerTheText sets iText and iListener,
 * which the cache path and the task callbacks then read.
 */
package com.evvofen.writer.internal.view.cp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.collection.LruCache;

import com.evvofen.writer.billing.FeatureCapacityManager;
import com.evvofen.writer.billing.PurchasesManager;
import com.evvofen.writer.internal.controller.AppController;
import com.evvofen.writer.internal.controller.BroadcastUtils;
import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.internal.lib.GeneralTrackerListener;
import com.evvofen.writer.internal.lib.ws.GingerWS;
import com.evvofen.writer.internal.lib.ws.response.GingerTheTextResult;
import com.evvofen.writer.internal.lib.ws.response.objects.Correction;
import com.evvofen.writer.internal.settings.GingerSettings;
import com.evvofen.writer.internal.utils.GingerTextUtils;
import com.evvofen.writer.internal.utils.GingerTextUtils.SentenceInfo;
import com.evvofen.writer.internal.utils.ThreadNamer;
import com.evvofen.writer.internal.view.rephrase.RephraseDispatcher;
import com.evvofen.writer.internal.view.rephrase.RephraseEvents;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.RejectedExecutionException;

public class GingerTheSentancesDispatcher
{
	private final boolean DBG=false;
	/**
	 * When the correction bar's free capacity is used up, a sentence is reported with its own
	 * offset as the limit offset, instead of -1, only if both the whole text and the sentence's
	 * offset exceed this many characters.
	 */
	public static final int MAX_FREE_CHAR_LIMIT_FOR_CORRECTIONS=450;
	private final String TAG=GingerTheSentancesDispatcher.class.getSimpleName();
	/**
	 * Holds the tasks started by the latest calls. Tasks remove themselves when they finish or are
	 * cancelled, and cancelCurrentTasks replaces the list with a filtered copy.
	 */
	private Vector<GingerAsyncTask> iCurrentTasks;
	private GingerWS iGingerWS;
	private Context iContext;
	private GingerSettings iSettings;
	/**
	 * Counts tasks that are started but not yet finished. A change from 0 to 1 fires
	 * onSpellCheckingStarted, and a return to 0 fires onSpellCheckingEnded.
	 */
	private int iTransactionsCount;
	private GingerTheSentancesEvents iListener;
	/**
	 * Time in epoch milliseconds until which requests are skipped; 0 means no short pause is set.
	 */
	private long iPauseUntil;
	private GeneralTrackerListener iTrackerListener;
	/**
	 * Read once in the constructor; while it is true, performGingerTheText returns 0 without doing
	 * anything.
	 */
	private boolean iShouldGoPremium;
	private boolean iPauseGinger=false;
	private boolean iEnableRephrase=false;
	/**
	 * Full text of the latest request, used to compare the text's length with the free character
	 * limit.
	 */
	private String iText;
	private RephraseDispatcher iRephraseDispatcher;
	private RephraseEvents iRephraseEvents;
	private boolean iAvoidCapitalization=false;
	
	/**
	 * Static so it can clear the static cache; it is registered only by the instance that first
	 * creates the cache.
	 */
	private static BroadcastReceiver sOnClearCorrectionsCacheReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			clearCache();
		}
	};
	
	public GingerTheSentancesDispatcher(Context aContext,GingerSettings aSettings,GeneralTrackerListener aTrackerListener)
	{
		iContext=aContext;
		iSettings=aSettings;
		iTrackerListener=aTrackerListener;
		iGingerWS=new GingerWS(getContext(), iSettings);
		iCurrentTasks=new Vector<GingerAsyncTask>(10);
		iShouldGoPremium = AppController.getInstance().shouldGoPremium();

		// Init static cache
		if(sCache==null)
		{
			sCache=new LruCache<Integer, GingerTheTextResult>(CacheSize){
				@Override
				protected int sizeOf(Integer key, GingerTheTextResult value)
				{
					return value.sizeOf();
				}
			};
			
			BroadcastUtils.registerToOnClearCorrectionsCache(aContext,sOnClearCorrectionsCacheReceiver);
		}
	}
	
	public void setRephrase(RephraseDispatcher aRephraseDispatcher, RephraseEvents aRephraseEvents)
	{
		iRephraseDispatcher=aRephraseDispatcher;
		iRephraseEvents=aRephraseEvents;
	}

	private static final int CacheSize=1024*10;
	private static LruCache<Integer, GingerTheTextResult> sCache;

	/**
	 * Also called by the broadcast receiver and by onDestory. If eviction throws, a new empty
	 * cache of the same size replaces the old one.
	 */
	private static void clearCache() 
	{
		if(sCache!=null){
			try
			{
				sCache.evictAll();
			}
			catch(Exception aEx)
			{
				sCache=new LruCache<Integer, GingerTheTextResult>(CacheSize){
					@Override
					protected int sizeOf(Integer key, GingerTheTextResult value)
					{
						return value.sizeOf();
					}
				};
				aEx.printStackTrace();
			}
		}
	}
	
	/**
	 * The key also holds the current language and the capitalization flag, so changing either one
	 * gives a cache miss for the same text.
	 */
	public GingerTheTextResult getCachedResult(String aText, boolean aIsOnTheFly)
	{
		if(sCache==null)
		{
			return null;
		}
		
		Integer lKey=hashcodeForResult(aText, aIsOnTheFly ,getGingerLang(), iAvoidCapitalization);
		return sCache.get(lKey);
	}

	/**
	 * Edits cached results in place. The snapshot map holds the same result objects as the cache,
	 * so later cache hits see the shortened corrections array. Example: corrections [a, b, a] with
	 * "a" removed become [b].
	 */
	public void removeIncorrectWordFromCache(String aMistakeText) 
	{
		synchronized (sCache) 
		{
			for (Map.Entry<Integer, GingerTheTextResult> lEntry : sCache.snapshot().entrySet())
			{
				GingerTheTextResult lGingerTheTextRequest = (GingerTheTextResult) lEntry.getValue();
				int lValuesRemoved = 0;

				// First pass: set matching corrections to null and count them, which gives the
				// size of the new array.
				for (int i = 0; i < lGingerTheTextRequest.corrections.length; i++)
				{
					if(lGingerTheTextRequest.corrections[i].mistakeText.equals(aMistakeText))
					{
						lGingerTheTextRequest.corrections[i] = null;
						lValuesRemoved++;
					}
				}
				
				if(lValuesRemoved > 0) 
				{
					Correction[] lNewCorrections = new Correction[lGingerTheTextRequest.corrections.length - lValuesRemoved];
					
					int lWriteIndex = 0;
					// Second pass: copy the non-null corrections in their order into the smaller
					// array.
					for (int iReadIndex = 0; iReadIndex < lGingerTheTextRequest.corrections.length; iReadIndex++)
					{
						if(lGingerTheTextRequest.corrections[iReadIndex] != null)
						{
							lNewCorrections[lWriteIndex] = lGingerTheTextRequest.corrections[iReadIndex];
							lWriteIndex++;
						}
					}
					lGingerTheTextRequest.corrections = lNewCorrections;
				}
			}
		}
	}
	
	public GingerWS getGingerWS()
	{
		return iGingerWS;
	}
	
	////////////////////////////////////////////////////////////////////////
	// [ Ginger text 
	////////////////////////////////////////////////////////////////////////
	public int performGingerTheText(String aText, boolean aIsOnTheFly,
									GingerTheSentancesEvents aListener, Object aUserData, int aInitialOffset, int aFinalOffset,
									boolean aIsSelectionMode)
	{
		boolean lIsUserNotProvisioned = !AppController.getInstance().isUserProvisioned();
		if(iPauseGinger || aText==null || lIsUserNotProvisioned || iShouldGoPremium)
			return 0;
		
		if(iPauseUntil!=0)
		{
			// A short pause that is still running blocks the call. An expired one is reset, so the
			// check is done once.
			if(iPauseUntil>=System.currentTimeMillis())
				return 0;
			else
				iPauseUntil=0;
			
		}
		
		if(aInitialOffset<0)
		{
			aInitialOffset=0;
		}
		
		if(aFinalOffset<0)
		{
			aFinalOffset=0;
		}
		
		iText=aText;
		iListener=aListener;
		return gingerTheSentences(aText, GingerTextUtils.getTrimmedSentences(GingerTextUtils.splitToSentences(aText)), aIsOnTheFly,
				aUserData, aInitialOffset, aFinalOffset, aIsSelectionMode);
	}
	
	private synchronized int gingerTheSentences(String lOrigText, Vector<SentenceInfo> aSetnences, boolean aIsOnTheFly, Object aUserData, int aInitialOffset, int aFinalOffset, boolean aIsSelectionMode)
	{
		if(aSetnences==null || aSetnences.size()==0)
		{
			return 0;
		}

		// In-flight tasks that overlap the new range are cancelled before new ones start, so a
		// stale sentence can't report after its text has been re-sent.
		cancelCurrentTasks(aInitialOffset,aFinalOffset);
		
		// Rephrasing requires the flag, a dispatcher and a remaining weekly approval count that is
		// not zero.
		boolean lRegularRephrase=iEnableRephrase && iRephraseDispatcher!=null && Pref.getPref()
				.getRephraseWeeklyApprovalsLeft()!=0;

		Vector<SentenceInfo> lSelectedSentences=new Vector<SentenceInfo>();
		
		// A sentence is picked if it lies inside the range, contains the range, starts inside it
		// or ends inside it. Example: for range 10..20, a sentence spanning 5..15 is picked
		// because it ends inside the range. Inserting at index 0 reverses the order, so later
		// sentences are handled first.
		for(SentenceInfo lSentence:aSetnences)
		{
			int lSentenceBeg=lSentence.offsetInText;
			int lSentenceEnd=lSentence.offsetInText+lSentence.origSentence.length();
			
			if(lSentenceBeg>=aInitialOffset && lSentenceEnd<=aFinalOffset)
			{
				
				lSelectedSentences.add(0, lSentence);
				
			}
			// check if the initial and final offsets are included in a sentence
			else if(aInitialOffset>=lSentenceBeg && aFinalOffset<=lSentenceEnd)
			{
				lSelectedSentences.add(0, lSentence);
			}
			// Check if the sentence starts inside the range
			else if(lSentenceBeg>=aInitialOffset && lSentenceBeg<=aFinalOffset)
			{
				lSelectedSentences.add(0, lSentence);
			}
			else if(lSentenceEnd>=aInitialOffset && lSentenceEnd<=aFinalOffset)
			{
				lSelectedSentences.add(0, lSentence);
			}
			
			
		}
		
		boolean lSelectedSinglePargraph=lSelectedSentences.size()==1;
		// A single selected sentence during typing is checked for completeness; otherwise treated as complete
		boolean lCompleteSentence=true;
		// The completeness test runs only when aIsOnTheFly is false. The result is then passed on
		// as the on-the-fly flag, so it also becomes part of the cache key.
		if(lSelectedSinglePargraph && !aIsOnTheFly)
		{
			lCompleteSentence=GingerTextUtils.isCompleteSentence(lSelectedSentences.firstElement().origSentence);
		}
		
		
		FeatureCapacityManager.Feature lCapacity = FeatureCapacityManager.getInstance().correctionBarFeature;
		Context lContext = getContext();
		boolean isUserPremium = PurchasesManager.isUserPremium(lContext);

		// Reached capacity stops all requests for non-premium users. The overlapping tasks have
		// already been cancelled by this point.
		if(lCapacity.isReachedLimit() && !isUserPremium)
		{
			return 0;
		} 

		int lNumOfSentencesSent=0;

		for(SentenceInfo lSentence : lSelectedSentences)
		{
			GingerAsyncTask lTask = null;
			
			String lTrimmedSentence = lSentence.trimmedSentence;

			lTask=fetchRequest(lSentence.origSentence, lTrimmedSentence, lSentence.offsetInText,	lSentence.offsetInSentence,
					!lCompleteSentence, aUserData);

			// A null task means the result was served from the cache, or cache-only mode reported
			// a cancel; neither counts toward the total.
			if(lTask!=null)
			{
				try
				{
					// The task is tracked only after execute succeeds. A rejected task is logged
					// and dropped without being counted.
					lTask.execute();
					iCurrentTasks.add(lTask);
					lNumOfSentencesSent++;
				}
				catch (RejectedExecutionException lEx)
				{
					Log.e(TAG, "Too many concarent tasks! Ignoring current tasks execution\n"+lEx.toString());
				}
			}
			
			// Complete sentences are sent for rephrasing even when their grammar result came from
			// the cache.
			if(lRegularRephrase && lCompleteSentence)
			{
				iRephraseDispatcher.performRephrase(lTrimmedSentence, lSentence.sentenceIndex, iRephraseEvents,
						lSentence);
			}

			// Caps each call at 20 network requests; cache hits don't count, so more than 20
			// sentences may be handled.
			if (lNumOfSentencesSent >= 20)
			{
				break;
			}
		}
		
		// For texts over 1000 characters, the sentences outside the range are not sent for
		// rephrasing.
		if(lOrigText.length()>1000)
		{
			return lNumOfSentencesSent;
		}
		
		// Sentences outside the range are sent for rephrasing without the completeness test.
		for(SentenceInfo lSentence : aSetnences)
		{
			if (!lSelectedSentences.contains(lSentence))
			{
				if (lRegularRephrase)
				{
					iRephraseDispatcher.performRephrase(lSentence.trimmedSentence, lSentence.sentenceIndex,
							iRephraseEvents, lSentence);
				}
			}
		}

		return lNumOfSentencesSent;
	}
	
	/**
	 * A task covers the half-open span from its offset to its offset plus the length of its
	 * original text. Example: a task at 30 with 10 characters covers 30..39. A range of 35..50
	 * starts inside it, so the task is cancelled. Finished tasks are left in the list.
	 */
	private synchronized void cancelCurrentTasks(int aInitialOffset, int aFinalOffset)
	{
		if (!iCurrentTasks.isEmpty())
		{
			Vector<GingerAsyncTask> lNewTasksVector = new Vector<GingerAsyncTask>(iCurrentTasks);
			int lInitialIndex;
			int lEndIndex;

			for (GingerAsyncTask lTask : iCurrentTasks)
			{
				if (lTask.getStatus() != AsyncTask.Status.FINISHED)
				{
					lInitialIndex = lTask.iOffsetInText;
					lEndIndex = lTask.iOffsetInText
							+ lTask.iOrignText.length();

					if ((aInitialOffset >= lInitialIndex && aInitialOffset < lEndIndex)
							|| (aFinalOffset >= lInitialIndex && aFinalOffset < lEndIndex)
							|| (aInitialOffset <= lInitialIndex && aFinalOffset >= lEndIndex))
					{
						lTask.cancel(true);
						lNewTasksVector.remove(lTask);
					}
				}
			}

			iCurrentTasks = lNewTasksVector;
		}
	}
	
	
	/**
	 * The counter changes even when no listener is set. An error is reported before the ended
	 * callback, and exceptions thrown by the listener are caught.
	 */
	private synchronized void notifyTransactionState(boolean aStart, Throwable aError)
	{
		if(aStart)
			iTransactionsCount++;
		else
			iTransactionsCount--;
		
		if(iListener==null)
		{
			return;
		}
		
		try
		{
			if(aStart)
			{
				if(iTransactionsCount==1)
				{
					iListener.onSpellCheckingStarted();
				}
			}
			else
			{
				if(aError!=null)
				{
					iListener.onSpellCheckingError(aError);
				}
				
				if(iTransactionsCount==0)
				{
					iListener.onSpellCheckingEnded();
				}
			}
		}
		catch(Throwable aEx)
		{
			aEx.printStackTrace();
		}
	}
	
	/**
	 * Looks up the cache by trimmed text. On a hit, the listener is told at once with aIsCache
	 * true, and null is returned so no task runs. On a miss, a new unstarted task is returned
	 * unless cache-only mode is on.
	 */
	private GingerAsyncTask fetchRequest(String aOrigText, String aTrimmedText, int aOffsetInText, int aOffsetInSentence, boolean isOnTheFly, Object aUserData)
	{
		Integer lKey=hashcodeForResult(aTrimmedText, isOnTheFly,getGingerLang(), iAvoidCapitalization);
		GingerTheTextResult lCached=sCache.get(lKey);
		
		if(lCached!=null)
		{
			if(iListener!=null)
			{
				if(PurchasesManager.checkIfPurchased(getContext(), "com.evvofen.keyboard.correction_bar."))
				{
					iListener.onGingerTheSentanceDone(lCached,aOffsetInText,aOffsetInSentence,aOrigText,aUserData,true,-1);
				}
				else
				{

					FeatureCapacityManager.Feature lCapacity = FeatureCapacityManager.getInstance().correctionBarFeature;
					// On the cache path, the limit offset is set only for users who are not
					// premium, once capacity is reached and both the text and the offset exceed
					// the free limit.
					if(iText.length() > MAX_FREE_CHAR_LIMIT_FOR_CORRECTIONS
							&& aOffsetInText > MAX_FREE_CHAR_LIMIT_FOR_CORRECTIONS
							&& lCapacity.isReachedLimit()
							&& !PurchasesManager.isUserPremium(iContext))
					{
						iListener.onGingerTheSentanceDone(lCached,aOffsetInText,aOffsetInSentence,aOrigText,aUserData,true,aOffsetInText);
					}
					else
					{
						iListener.onGingerTheSentanceDone(lCached,aOffsetInText,aOffsetInSentence,aOrigText,aUserData,true,-1);
					}
				}
			}
			
			return null;
		}
		
		// In cache-only mode, a miss is reported as a cancel and no request is made.
		if(iCacheOnly)
		{
			iListener.onGingerTheSentanceCanceled(null, aOffsetInText, aOffsetInSentence, aOrigText, aUserData);
			return null;
		}
		
		GingerAsyncTask lNewTask=new GingerAsyncTask(aOrigText, aTrimmedText, aOffsetInText, aOffsetInSentence, isOnTheFly, aUserData);
		return lNewTask;
	}

	/**
	 * Builds the key by hashing the joined fields. Example: text "Hi", on-the-fly true, language L
	 * and avoid-capitalization false give the string "Hi-true-L-false", whose hashCode is the key.
	 */
	private Integer hashcodeForResult(String aText, boolean aIsOnTheFly, String aCurrentLang, boolean aAvoidCapitalization)
    {
		String lString=String.format("%s-%s-%s-%s", aText,aIsOnTheFly,aCurrentLang, aAvoidCapitalization);
		return lString.hashCode();
	}

	/**
	 * Runs one network request for one sentence and keeps the sentence's offsets and user data for
	 * the callbacks.
	 */
	private class GingerAsyncTask extends AsyncTask<Void, Void, GingerTheTextResult>
	{
		private long iRequestStartTime ;
		private Throwable iError;
		private String iOrignText;
		private int iOffsetInText;
		private int iOffsetInSentence;
		private Object iUserData;
		private boolean iIsOnTheFly;
		private String iTextToGinger;

		public GingerAsyncTask(String aOrigText, String aTextToGinger, int aOffsetInText, int aOffsetInSentence, boolean aIsOnTheFly, Object aUserData)
		{
			super();
			iOrignText=aOrigText;
			iTextToGinger=aTextToGinger;
			iOffsetInText=aOffsetInText;
			iOffsetInSentence=aOffsetInSentence;
			iIsOnTheFly=aIsOnTheFly;
			iUserData=aUserData;
		}

		/**
		 * Runs on the thread that called execute, so the counter goes up before gingerTheSentences
		 * adds the task to the list.
		 */
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			notifyTransactionState(true, null);
		}

		/**
		 * A task cancelled before it starts returns null without calling the service. The result
		 * is stored under the same key that fetchRequest looks up, so the next request for the
		 * same sentence is a cache hit.
		 */
		@Override
		protected GingerTheTextResult doInBackground(Void... params)
		{
			ThreadNamer lThreadNamer = new ThreadNamer(this).start();
			GingerTheTextResult lResult = null;
			
			try
			{
				if(!isCancelled())
				{
					iRequestStartTime = System.currentTimeMillis();
					lResult = iGingerWS.gingerTheTextWithTracker(iTrackerListener, iTextToGinger, false, iIsOnTheFly,
							"android_" + Pref.getPref().getAppVersion(),
							Pref.getPref().getGingerUserID(),
							Pref.getPref().getCurrentApp(),
							getGingerLang(),
							iAvoidCapitalization);

					Integer lKey=hashcodeForResult(iTextToGinger, iIsOnTheFly,
							getGingerLang(), iAvoidCapitalization);
					sCache.put(lKey, lResult);
					
					iError = null;
				}
			}
			catch (InterruptedException aEx)
			{
				Log.e(TAG, "Ginger the text API canceled during IO\n"+aEx.toString());
			}
			catch (Throwable aEx)
			{
				Log.e(TAG, "Ginger the text API failure\n"+aEx.toString());
				iError = aEx;
			}
			
			lThreadNamer.finish();
			return lResult;
		}

		/**
		 * AsyncTask calls this instead of onPostExecute for a cancelled task, so this path must
		 * also remove the task and lower the counter.
		 */
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			
			iCurrentTasks.remove(this);
			notifyTransactionState(false, null);
			iListener.onGingerTheSentanceCanceled(null, iOffsetInText, iOffsetInSentence, iOrignText, iUserData);
		}
		
		/**
		 * Failures are reported both through onSpellCheckingError and through
		 * onGingerTheSentanceFailure. A cancelled task reports a cancel and no error.
		 */
		@Override
		protected void onPostExecute(GingerTheTextResult aResult)
		{
			super.onPostExecute(aResult);
			
			iCurrentTasks.remove(this);
			boolean lCancelled = isCancelled();
			notifyTransactionState(false, lCancelled? null:iError);
			
			if (lCancelled)
			{
				iListener.onGingerTheSentanceCanceled(null, iOffsetInText, iOffsetInSentence, iOrignText, iUserData);
			}
			else if (aResult != null)
			{
				if(PurchasesManager.checkIfPurchased(getContext(), "com.evvofen.keyboard.correction_bar."))
				{
					iListener.onGingerTheSentanceDone(aResult,iOffsetInText,iOffsetInSentence,iOrignText,iUserData,false,-1);
				}
				else
				{
					FeatureCapacityManager.Feature lCapacity = FeatureCapacityManager.getInstance().correctionBarFeature;
					// Once the free limit is reached, results past the free character limit are marked by their offset
					if(lCapacity.isReachedLimit())
					{
						// Unlike the cache path, this branch doesn't check premium status before
						// setting the limit offset.
						if(iText.length() > MAX_FREE_CHAR_LIMIT_FOR_CORRECTIONS && iOffsetInText > MAX_FREE_CHAR_LIMIT_FOR_CORRECTIONS)
						{
							iListener.onGingerTheSentanceDone(aResult, iOffsetInText, iOffsetInSentence, iOrignText, iUserData, false, iOffsetInText);
						}
						else
						{
							iListener.onGingerTheSentanceDone(aResult, iOffsetInText, iOffsetInSentence, iOrignText, iUserData, false, -1);
						}
					}
					else
					{
						iListener.onGingerTheSentanceDone(aResult,iOffsetInText,iOffsetInSentence,iOrignText,iUserData,false,-1);
					}
				}
			}
			else
			{
				iListener.onGingerTheSentanceFailure(iError, iOffsetInText, iOffsetInSentence, iOrignText, iUserData);
			}
		}
	}
	////////////////////////////////////////////////////////////////////////
	// ] Ginger text 
	////////////////////////////////////////////////////////////////////////
	
	private Context getContext()
	{
		return iContext;
	}
	/**
	 * Pausing the ginger
	 * @param aPause
	 * @return false if the paused not changed
	 */
	public boolean setPause(boolean aPause)
	{
		if(aPause != iPauseGinger)
		{
			iPauseGinger=aPause;
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * When true, cache misses are reported as cancelled instead of being requested.
	 */
	private boolean iCacheOnly=false;
	
	public void cacheOnly(boolean aCacheOnly)
	{
		iCacheOnly=aCacheOnly;
	}

	public boolean isPaused() 
	{
		return iPauseGinger;
	}
	
	public void setEnableRephrase(boolean aEnableRephrase)
	{
		iEnableRephrase=aEnableRephrase;
	}

	/**
	 * Static: clears the cache shared by every instance.
	 */
	public static void onDestory()
	{
		clearCache();
	}
	
	public void pauseMomently()
	{
		// Blocks performGingerTheText for 250 ms from now.
		iPauseUntil=System.currentTimeMillis()+250;
	}
	
	/**
	 * Also resets an expired deadline to 0 as a side effect.
	 */
	public boolean isPauseMomently()
	{
		if(iPauseUntil!=0 && iPauseUntil<System.currentTimeMillis())
		{
			iPauseUntil=0;
		}
		
		return (iPauseUntil!=0);
	}

	/**
	 * The preferred language from Pref wins over the settings code. The result is part of the
	 * cache key and of each request.
	 */
	private String getGingerLang()
	{
		String gingerLang;
		if (Pref.getPref().getPreferedGingerLaguage() != null)
		{
			gingerLang = Pref.getPref().getPreferedGingerLaguage();
		}
		else
		{
			gingerLang = iSettings.getLanguageStringCode();
		}
		return gingerLang;
	}
	/**
	 * Changes the cache key, so results cached under the other setting are not reused.
	 */
	public void setAvoidCapitalization(boolean aAvoidCapitalization)
	{
		iAvoidCapitalization=aAvoidCapitalization;
	}
}
