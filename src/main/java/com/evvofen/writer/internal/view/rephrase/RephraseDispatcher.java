/*
 * Turns a piece of editor text into a rephrase request. performRephrase drops short text, answers
 * from a process-wide LRU cache keyed by text and language, or starts a RephraseAsyncTask on the
 * shared thread pool. The task calls the rephrase web service in the background, caches the result
 * and reports back through RephraseEvents on the UI thread. Running tasks are tracked in
 * iCurrentTasks by text and offset, which stops duplicate requests and decides when the started
 * and ended events fire. The static cache outlives each dispatcher until onDestory clears it.
 */
package com.evvofen.writer.internal.view.rephrase;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.collection.LruCache;

import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.internal.lib.GeneralTrackerListener;
import com.evvofen.writer.internal.lib.ws.GingerWS;
import com.evvofen.writer.internal.lib.ws.response.GingerTheTextResult;
import com.evvofen.writer.internal.lib.ws.response.objects.Correction;
import com.evvofen.writer.internal.lib.ws.response.objects.SuggestionInfo;
import com.evvofen.writer.internal.settings.GingerSettings;
import com.evvofen.writer.internal.utils.GingerTextUtils;
import com.evvofen.writer.internal.utils.Utils;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.RejectedExecutionException;

public class RephraseDispatcher {

	private final boolean DBG = false;
	private final String TAG = RephraseDispatcher.class.getSimpleName();

	private final int REPHRASE_MIN_WORDS_COUNT = 2;
	private final boolean EnableCaching = true; 
	
	private GingerWS iGingerWS;
	private GingerSettings iSettings;
	private GeneralTrackerListener iTrackerListener;
	private Hashtable<Integer, RephraseAsyncTask> iCurrentTasks;
	/**
	 * Because sizeOf is overridden below, this limit is counted in the units
	 * GingerTheTextResult.sizeOf returns, not in entries.
	 */
	private static final int CacheSize = 1024*10;
	private static LruCache<Integer, GingerTheTextResult> sCache;

	public RephraseDispatcher(Context aContext, GingerSettings aSettings, GeneralTrackerListener aTrackerListener) {
		iTrackerListener = aTrackerListener;
		iSettings = aSettings;
		iGingerWS = new GingerWS(aContext, aSettings);
		iCurrentTasks = new Hashtable<Integer, RephraseAsyncTask>();
		
		// Only the first dispatcher built at startup, or after onDestory, creates the cache; later
		// instances share it.
		if (sCache == null) {
			sCache = new LruCache<Integer, GingerTheTextResult>(CacheSize) {
			    protected int sizeOf(Integer key, GingerTheTextResult value) {
			    	return value.sizeOf();
			    }
			};
		}
	}

	public GingerWS getGingerWS() {
		return iGingerWS;
	}
	
	public synchronized void performRephrase(String aText, int aOffsetInEditor, RephraseEvents aListener, Object aUserData) {
		// Null or empty text returns without any callback.
		if(aText == null || aText.length() == 0) {
			return;
		}
		
		String[] wordsFromSentence = GingerTextUtils.getWordsFromSentence(aText);
		// Text with fewer than two words gets an empty result at once, flagged as cached, with no
		// request and no started or ended events.
		if (wordsFromSentence == null || wordsFromSentence.length < REPHRASE_MIN_WORDS_COUNT) {
			if (aListener != null) {
				aListener.onRephraseDone(new GingerTheTextResult(), aOffsetInEditor, aText, aUserData, true);
			}
			return;
		}

		// The key includes the current language, so the same text in another language misses the
		// cache.
		Integer hashcode = hashcodeForResult(aText, getGingerLang());
		
		if(EnableCaching){
			GingerTheTextResult cachedResult = sCache.get(hashcode);
			if(cachedResult != null) {
				if (aListener != null) {
					//Mark result as loaded from cache
					aListener.onRephraseDone(cachedResult, aOffsetInEditor, aText, aUserData, true);
				}
				return;
			}
		}

		RephraseAsyncTask retval = new RephraseAsyncTask(aListener, aText, aOffsetInEditor, aUserData);

		// The same task is already running
		if (iCurrentTasks.containsKey(retval.getId())) {
			return;
		}

		// If the pool rejects the task, the failure is only logged and the listener hears nothing.
		try {
			executeTask(retval);
		} catch (RejectedExecutionException ree) {
			Log.e(TAG, "Too many concarent tasks! Ignoring current tasks execution" + "\n"  + ree.toString());
		}
	}

	/**
	 * Hashes the string "text-language"; for example, "good day" in "en" hashes "good day-en".
	 */
	private Integer hashcodeForResult(String text, String language) {
		String mmStr = String.format("%s-%s", text, language);
		return mmStr.hashCode();
	}

	/**
	 * For each type-4 correction in aResultBase that has suggestions, builds one full copy of
	 * aText per suggestion and appends these copies as synonym suggestions to the first correction
	 * of aResultToAddTo. Nothing changes if either result or its corrections array is null.
	 */
	public void addSynonymsToRephraseResult(String aText, GingerTheTextResult aResultBase, GingerTheTextResult aResultToAddTo) {
		if (aResultToAddTo == null) { return; }
		if (aResultBase == null) { return; }
		if (aResultToAddTo.corrections == null) {
			return;
		}

		if (aResultBase.corrections == null) {
			return;
		}
		
		Vector<Correction> synsForWordsWithSuggestions = new Vector<>();
		for (Correction synCorrection : aResultBase.corrections) {
			if (synCorrection.hasSuggestions()) {
				if (synCorrection.type == 4) {
					synsForWordsWithSuggestions.add(synCorrection);
				}
			}
		}

		//Format the text forms
		Vector<String> textForms = new Vector<>();
		for (Correction fCor : synsForWordsWithSuggestions) {
			for (SuggestionInfo sugg : fCor.suggestions) {
				StringBuilder build = new StringBuilder(aText);
				// Replacing from the last correction back means a replacement that changes the
				// text's length does not shift the indices of the corrections before it; the end
				// index is inclusive, hence the +1.
				for (int i = aResultBase.corrections.length - 1; i >= 0; i--) {
					Correction cor = aResultBase.corrections[i];
					if (cor.type != 4) {
						if (cor.hasSuggestions() && cor.shouldReplace) {
							build.replace(cor.mistakeTextFromIndex, cor.mistakeTextToIndex + 1, cor.suggestions[0].text);
						}
					} else {
						// Only the type-4 correction being expanded takes this suggestion; other
						// type-4 words keep their original text. Two type-4 corrections with 2 and
						// 3 suggestions give 5 text forms.
						if (cor == fCor) {
							build.replace(cor.mistakeTextFromIndex, cor.mistakeTextToIndex + 1, sugg.text);
						}
					}
				}
				textForms.add(build.toString());
			}
		}

		//Add them to the suggestions
		if (textForms.size() > 0) {
			// Needs at least one correction in aResultToAddTo; the new array holds the old
			// suggestions first, followed by one entry per text form.
			Correction firstCor = aResultToAddTo.corrections[0];
			int additionalSize = textForms.size();
			int oldStyleSize = 0;
			if (firstCor.suggestions != null) { oldStyleSize = firstCor.suggestions.length; }
			SuggestionInfo[] newSuggest = new SuggestionInfo[oldStyleSize + additionalSize];
			for (int i = 0; i < oldStyleSize; i++) {
				newSuggest[i] = firstCor.suggestions[i];
			}
			
			firstCor.suggestions = newSuggest;
			
			int fillingStartIx = oldStyleSize;
			for (String synText : textForms) {
				SuggestionInfo sugg = new SuggestionInfo();
				sugg.text = synText;
				sugg.hasSynonym = true;
				newSuggest[fillingStartIx] = sugg;
				fillingStartIx += 1;
			}
		}
		
		// Both fields are set even when no forms were built, leaving hasSynonym false and
		// numOfCorrections 0.
		aResultToAddTo.hasSynonym = textForms.size() > 0;
		aResultToAddTo.numOfCorrections = textForms.size();
	}
	
	private void executeTask(RephraseAsyncTask aTask){
		// THREAD_POOL_EXECUTOR lets several rephrase requests run in parallel instead of one after
		// another on the default serial executor.
		aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	/**
	 * Reads only the cache and never starts a request: true when the cached result for this text
	 * in the current language has a first correction with at least one suggestion.
	 */
	public boolean hasRephraseSuggestions(String aText) {
		boolean retval = false;

		if (aText != null) {
			Integer hashcode = hashcodeForResult(aText, getGingerLang());
			GingerTheTextResult result = sCache.get(hashcode);
			if (result != null) {
				if (Utils.length(result.corrections) > 0) {
					// TODO: should we check more correction types (reordering...)?
					Correction correction = result.corrections[0];
					int numberOfSuggestion = Utils.length(correction.suggestions);
					
					if (numberOfSuggestion > 0) { 
						retval = true; 
					}
				}
			}
		}
		
		return retval;
	}
	
	private class RephraseAsyncTask extends AsyncTask<Void, Void, GingerTheTextResult> {

		protected long iRequestStartTime;
		private final RephraseEvents iListener;
		private final String iText;
		private final int iOffsetInEditor;
		private Throwable iError;
		private final Object iUserData;

		public RephraseAsyncTask(RephraseEvents aListener, String aText, int aOffsetInEditor, Object aUserData) {
			super();
			iListener = aListener;
			iText = aText;
			iOffsetInEditor = aOffsetInEditor;
			iUserData = aUserData;
		}

		/**
		 * The id ignores language and listener, so two requests count as the same only by text and
		 * offset.
		 */
		public int getId() {
			String retval = iText + "|" + iOffsetInEditor;
			return retval.hashCode();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Registering here, on the calling thread before the background work starts, lets a
			// following performRephrase see the task as running.
			handleTaskState(true, null);
			Thread.yield();
		}

		private class SynonymsCall {
			public GingerTheTextResult result = null;
			public boolean taskFinished = false;
		}

		/**
		 * Starts a plain thread and returns the holder at once; the caller must poll taskFinished.
		 * Errors are swallowed, so result stays null but taskFinished still becomes true.
		 */
		private SynonymsCall callToSynonyms() {
			final RephraseAsyncTask.SynonymsCall retVal = new SynonymsCall();
			Runnable task = new Runnable() {
				@Override
				public void run() {
					Utils.setThreadName(this);
					try {
						retVal.result = iGingerWS.gingerTheText(iText, false, false, true, "android_" + Pref.getPref().getAppVersion(),  Pref.getPref().getGingerUserID(), Pref.getPref().getCurrentApp(), getGingerLang(), false);
					} catch (Throwable tw) { }
					retVal.taskFinished = true;
				}
			};
			new Thread(task).start();
			return retVal;
		}

		@Override
		protected GingerTheTextResult doInBackground(Void... params) {
			Utils.setThreadName(this);
			GingerTheTextResult retval = null;
			try {
				if (isCancelled() == false) {
					iRequestStartTime = System.currentTimeMillis();
					retval = iGingerWS.rephrase(iText, "android_" + Pref.getPref().getAppVersion());

					//Add to cache generic way - without extra consider
					Integer hashcode = hashcodeForResult(iText, getGingerLang());
					sCache.put(hashcode, retval);
					iError = null;
				}
			} catch (InterruptedException ie) {
				Log.e(TAG, "Rephrase the text API canceled during IO" + "\n"  + ie.toString());
			} catch (Throwable tw) {
				Log.e(TAG, "Rephrase the text API failure" + "\n"  + tw.toString());
				// Any other failure is kept for onPostExecute, which reports it; the result stays
				// null, so onRephraseDone is skipped.
				iError = tw;
			}

			return retval;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// A cancelled task deregisters with no error.
			handleTaskState(false, null);
		}

		@Override
		protected void onPostExecute(GingerTheTextResult result) {
			super.onPostExecute(result);
			// Bookkeeping runs first, so the listener may get onRephraseError and onRephraseEnded
			// before onRephraseDone.
			handleTaskState(false, iError);
			if (result != null && iListener != null) {
				iListener.onRephraseDone(result, iOffsetInEditor, iText, iUserData, false);
			}
		}

		/**
		 * Started fires only when this is the only tracked task, and ended only when none remain.
		 * For overlapping tasks A and B: A starts (size 1, started), B starts (size 2), A ends
		 * (size 1), B ends (size 0, ended).
		 */
		private synchronized void handleTaskState(boolean start, Throwable error) {
			// Track request
			if (start) {
				iCurrentTasks.put(getId(), this);
			} else {
				iCurrentTasks.remove(getId());
			}

			if (iListener == null) {
				return;
			}

			try {
				if (start) {
					if (iCurrentTasks.size() == 1) {
						iListener.onRephraseStarted();
					}
				} else {
					if (error != null) {
						iListener.onRephraseError(error);
					}
					if (iCurrentTasks.size() == 0) {
						iListener.onRephraseEnded();
					}
				}
			} catch (Throwable tw) {
				tw.printStackTrace();
			}
		}
	}

	/**
	 * The language preference in Pref wins over the settings code; it is read on every call, so a
	 * change affects later cache keys.
	 */
	private String getGingerLang() {
		String retVal;
		if (Pref.getPref().getPreferedGingerLaguage() != null) {
			retVal = Pref.getPref().getPreferedGingerLaguage();
		} else {
			retVal = iSettings.getLanguageStringCode();
		}
		
		return retVal;
	}

	/**
	 * Empties and drops the static cache; the next dispatcher constructed creates a new one.
	 */
	public static void onDestory(){
		if(sCache != null){
			sCache.evictAll();
			sCache = null;
		}
	}
}
