/*
 * Runs word prediction inside an Android bound service that clients drive through a Messenger:
 * each Message's what picks a command, its Bundle carries named arguments, and most replies echo
 * the caller's listener-hashcode so the client can match them to a listener. IncomingHandler runs
 * commands on the thread that created the service and hands them to one static WPSerivceLogicV2,
 * which exists only after MSG_REGISTER_CLIENT; until then logic-backed commands are ignored or
 * answered with empty data. Emoji searches go to a named HandlerThread that keeps only the newest
 * pending request. onDestroy quits those threads and releases the logic.
 */
package com.evvofen.writer.internal.wp;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.evvofen.writer.analytics.GingerAnalytics;
import com.evvofen.writer.analytics.SplunkAlert;
import com.evvofen.writer.internal.utils.Utils;
import com.evvofen.writer.internal.view.wp.Suggestion;

import ginger.wordPrediction.interfaces.FieldType;
import ginger.wordPrediction.interfaces.IEmojiSearchResult;
import ginger.wordPrediction.interfaces.ISuggestion;
import ginger.wordPrediction.interfaces.KeyboardSwipeInfo;
import ginger.wordPrediction.interfaces.PredictionContext;

import java.util.ArrayList;
import java.util.HashMap;

public class WPService extends Service {

	/** log tag */
	private static final String TAG = "WPService";
    public static final String WP_COUNTER_SP = "wpCounterFromSP";

    private static final boolean DBG = false;
	/**
	 * Reply target from the most recent command that carried one; onFinishLoadingWP uses it, so
	 * that notice goes to whichever client spoke last.
	 */
	private Messenger iClientMessenger;
	/**
	 * Static, so one instance is shared by all service objects in the process. It is built on the
	 * first MSG_REGISTER_CLIENT and cleared in onDestroy, and every use checks it for null.
	 */
	private static WPSerivceLogicV2 iLogic;
    /**
     * Background handlers keyed by thread name; creation and release lock on the map itself.
     */
    HashMap<String, BackgroundHandler> iBackgroundHandlers;
    private Handler iMainHandler;

    /**
     * A single instance is reused for every suggestions request instead of allocating one per
     * call, so its callDuration must be reset before each call and read back before the next.
     */
    WPSerivceLogicV2.GetSuggestionsCallInfo iGetSuggestionsCallInfo;  //reuse !!!!

	public WPService() {
        iBackgroundHandlers = new HashMap<String, BackgroundHandler>();
        iGetSuggestionsCallInfo = new WPSerivceLogicV2.GetSuggestionsCallInfo();
	}

	/**
	 * Its binder is what onBind hands out, so every bound client talks to the same
	 * IncomingHandler.
	 */
	final Messenger mServiceMessenger = new Messenger(new IncomingHandler());


	// Communication with my client

	/**
	 * Handler of incoming messages from my clients.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
            // Commands that run off this thread are re-posted and skip the switch below; currently
            // only MSG_SEARCH_EMOJI.
            if (handleMessageOnBackgroundThread(msg)) {
                return;
            }

			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				iClientMessenger = msg.replyTo;
                // Built once; later registrations only replace the reply target and reuse the
                // existing logic.
                if (iLogic == null) {
                    iLogic = new WPSerivceLogicV2(WPService.this);
                }
				break;
			case MSG_LOAD_WP: {
				Bundle data = msg.getData();
				String lang = data.getString("aLang");
				String langPath = data.getString("aLangPath");
				boolean help = data.getBoolean("aReloadFlag");
				Integer hashCode = data.getInt("listener-hashcode", 0);

                // Stored so the later load-finished message has somewhere to go.
                iClientMessenger = msg.replyTo;

				// If no client has registered yet, the logic is null and the request is dropped
				// silently.
				loadWPLang(lang, langPath, help);
				break;
			}
			case MSG_GET_SUGGESTIONS: {
                Bundle data = msg.getData();
                Integer listenerHashCode = data.getInt("listener-hashcode", 0);

                final String text = data.getString("aText");
                // The client sends only the field type, and a new PredictionContext is rebuilt
                // from it on this side.
                FieldType fieldType = (FieldType) data.getSerializable("aPredictionContext.fieldType");
                final PredictionContext predictionContext = new PredictionContext(fieldType);
                final int maxResultCount = data.getInt("aMaxCount");

                boolean hasSwipeInfo = data.getBoolean("hasSwipeInfo");

                final KeyboardSwipeInfo swipeInfo;
                // Swipe data arrives flattened into separate keys and is rebuilt only when
                // hasSwipeInfo is set; otherwise the request is treated as typed text.
                if (hasSwipeInfo) {
                    String path = data.getString("path");
                    double firstLetterXPercent = data.getDouble("firstLetterXPercent");
                    double firstLetterYPercent = data.getDouble("firstLetterYPercent");
                    double lastLetterXPercent = data.getDouble("lastLetterXPercent");
                    double lastLetterYPercent = data.getDouble("lastLetterYPercent");
                    double[] timingPerLetter = data.getDoubleArray("timingPerLetter");
                    swipeInfo = new KeyboardSwipeInfo(path, timingPerLetter, firstLetterXPercent, firstLetterYPercent, lastLetterXPercent, lastLetterYPercent);
                }
                else {
                    swipeInfo = null;
                }

                // Reset because the shared call-info object still holds the previous request's
                // duration; the logic may fill in a new value.
                iGetSuggestionsCallInfo.callDuration = 0L;

                ArrayList<ISuggestion> result = getSuggestions(text, swipeInfo, predictionContext, maxResultCount, iGetSuggestionsCallInfo);

                Message reply = Message.obtain(null, MSG_GET_SUGGESTIONS, 0, 0);

				Bundle returnedData = new Bundle();

                returnedData.putInt("listener-hashcode", listenerHashCode);
                // Token, prediction mode and spacing hints are sent only for typed requests and
                // only once the logic exists, so the client must treat these keys as optional.
                if (!hasSwipeInfo && iLogic != null) {
                    returnedData.putString("lastToken", iLogic.getLastToken());
                    returnedData.putSerializable("predictionMode", iLogic.getPredictionMode());
                    returnedData.putBoolean("shouldAddSpaceAfterText", iLogic.shouldAddSpaceAfterText());
                    returnedData.putBoolean("shouldRemoveSpaceBeforeLastToken", iLogic.shouldRemoveSpaceBeforeLastToken());
                }
                returnedData.putString("fromText", text);
                returnedData.putBoolean("fromSwipe", hasSwipeInfo);

                // A null result counts as zero suggestions, and with zero the per-suggestion
                // arrays are left out entirely, so readers must check suggestionsCount first.
                int resultCount = (result != null ? result.size() : 0);
                returnedData.putInt("suggestionsCount", resultCount);
                returnedData.putLong("callDuration", iGetSuggestionsCallInfo.callDuration);

                if (resultCount > 0) {
                    // Parallel arrays indexed by suggestion position: with two suggestions,
                    // text[1], autoReplace[1] and isEmoji[1] all describe the second one.
                    boolean[] fromPersonalVocab = new boolean[resultCount];
                    String[] text2 = new String[resultCount];
                    boolean[] autoReplace = new boolean[resultCount];
                    boolean[] userFallback = new boolean[resultCount];
                    String[] suggestionTypeForBi = new String[resultCount];
                    boolean[] isEmoji = new boolean[resultCount];
                    ISuggestion suggestion;
                    for (int i = 0; i < resultCount; i++) {
                        suggestion = result.get(i);
                        fromPersonalVocab[i] = suggestion.fromPersonalVocab();
                        text2[i] = suggestion.text();
                        autoReplace[i] = suggestion.autoReplace();
                        userFallback[i] = suggestion.isUserTextFallback();
                        suggestionTypeForBi[i] = suggestion.suggestionTypeForBi();
                        isEmoji[i] = suggestion.isEmoji();
                    }
                    returnedData.putBooleanArray("fromPersonalVocab", fromPersonalVocab);
                    returnedData.putStringArray("text", text2);
                    returnedData.putBooleanArray("autoReplace", autoReplace);
                    returnedData.putBooleanArray("userFallback", userFallback);
                    returnedData.putStringArray("suggestionTypeForBi", suggestionTypeForBi);
                    returnedData.putBooleanArray("isEmoji", isEmoji);
                }

				reply.setData(returnedData);
				try {
					// The reply goes to this message's replyTo, which this case does not store in
					// iClientMessenger.
					msg.replyTo.send(reply);
				} catch (RemoteException e) {
					Log.e(TAG, "Unable to return back data from MSG_GET_SUGGESTIONS call", e);
				}
				break;
			}
			case MSG_SAVE_PERSONAL_VOCAB: {
                iClientMessenger = msg.replyTo;
				savePersonalVocabilary();
                break;
            }
			case MSG_GET_BI_DATA: {
                iClientMessenger = msg.replyTo;

                Bundle data = msg.getData();
                Integer listenerHashCode = data.getInt("listener-hashcode", 0);

                // An empty map is sent when no logic exists yet.
                HashMap<String, String> dataAbe = getPersonalVocabularyInfo();
                Message reply = Message.obtain(null, MSG_GET_BI_DATA, 0, 0);
                Bundle returnedData = new Bundle();
                returnedData.putInt("listener-hashcode", listenerHashCode);
                returnedData.putSerializable("personalVocabularyInfo", dataAbe);

                reply.setData(returnedData);
                try {
                    msg.replyTo.send(reply);
                } catch (RemoteException e) {
                    Log.e(TAG, "Unable to return back data from MSG_GET_BI_DATA call", e);
                }
				break;
			}
			case MSG_ON_CORRECTION: {
                iClientMessenger = msg.replyTo;
                Bundle data = msg.getData();
                // A missing array reaches the logic as null.
                String[] correctionsStrings = data.getStringArray("corrections_array");
                if (iLogic != null) {
                    iLogic.notifyWPOnCorrection(correctionsStrings);
                }
				break;
			}
			case MSG_SET_AUTO_REPLACE_SETTINGS: {
                iClientMessenger = msg.replyTo;
                Bundle data = msg.getData();
                boolean autoReplaceFlag = data.getBoolean("autoReplaceFlag");
                boolean quickFix = data.getBoolean("quickFix");
                boolean autoSpacing = data.getBoolean("autoSpacing");
                boolean emojiPrediction = data.getBoolean("emojiPrediction");

                if (iLogic != null) {
                    iLogic.setAutoReplaceSettings(autoReplaceFlag, quickFix, autoSpacing, emojiPrediction);
                }
				break;
			}
            case MSG_CLEAR_PERSONAL_VOCAB: {
                iClientMessenger = msg.replyTo;
                if (iLogic != null) {
                    iLogic.clearPersonalVocab();
                }
                break;
            }
            case MSG_ADD_SUGGESTION: {
                iClientMessenger = msg.replyTo;
                Bundle b = msg.getData();
                String text = b.getString("text");
                boolean fromPersonalVocab = b.getBoolean("fromPersonalVocab");
                boolean autoReplace = b.getBoolean("autoReplace");
                boolean userFallback = b.getBoolean("userFallback");
                // The incoming key is suggestionType, unlike the suggestionTypeForBi key used in
                // suggestion replies.
                String suggestionTypeForBi = b.getString("suggestionType");
                boolean isEmoji = b.getBoolean("isEmoji");

                if (iLogic != null) {
                    iLogic.addUserSuggestion(new Suggestion(text, fromPersonalVocab, autoReplace, userFallback, suggestionTypeForBi, isEmoji));
                }
                break;
            }
            case MSG_DISABLE_SUGGESTION: {
                iClientMessenger = msg.replyTo;
                Bundle b = msg.getData();
                String text = b.getString("text");
                boolean fromPersonalVocab = b.getBoolean("fromPersonalVocab");
                boolean autoReplace = b.getBoolean("autoReplace");
                boolean userFallback = b.getBoolean("userFallback");
                String suggestionTypeForBi = b.getString("suggestionType");
                boolean isEmoji = b.getBoolean("isEmoji");

                if (iLogic != null) {
                    iLogic.disableSuggestion(new Suggestion(text, fromPersonalVocab, autoReplace, userFallback, suggestionTypeForBi, isEmoji));
                }
                break;
            }
            case MSG_RESTART_IF_BUSY:
                BackgroundHandler handler = iBackgroundHandlers.get("SearchEmoji");
                // Only the emoji thread is checked; if it is mid-search, System.exit ends the
                // whole process, taking queued work and the static logic with it.
                if ((handler != null) && handler.isWorking()) {
                    System.exit(0);
                }
                break;
			default:
				// Unknown codes fall through to the base Handler.
				super.handleMessage(msg);
				break;
			}
        }
	}

    private boolean handleMessageOnBackgroundThread(Message msg) {
        switch (msg.what) {
            case MSG_SEARCH_EMOJI:
                Handler handler = getBackgroundHandler("SearchEmoji");
                // only the latest search emoji request is kept, so pending ones are dropped
                handler.removeMessages(msg.what);
                // A copy is sent because the Message being dispatched is still in use and cannot
                // be enqueued again; the copy also carries SplunkData asking for a LongEmojiSearch
                // alert, with the request data included, if the search runs past 1000 ms.
                msg = Message.obtain(msg);
                (new SplunkData("LongEmojiSearch", true, 1000)).putInBundle(msg.getData());
                handler.sendMessage(msg);
                return true;
            default:
                return false;
        }
    }

    /**
     * Creates each named HandlerThread on first request and caches its handler; the thread runs
     * until releaseBackgroundHandlers quits its looper.
     */
    private Handler getBackgroundHandler(String handlerName) {
        synchronized(iBackgroundHandlers) {
            BackgroundHandler handler = iBackgroundHandlers.get(handlerName);
            if (handler == null) {
                HandlerThread handlerThread = new HandlerThread(handlerName);
                handlerThread.setName(handlerName);
                handlerThread.start();
                handler = new BackgroundHandler(handlerThread.getLooper());
                iBackgroundHandlers.put(handlerName, handler);
            }
            return handler;
        }
    }

    class BackgroundHandler extends Handler {
        /**
         * True while a message is being handled; MSG_RESTART_IF_BUSY reads it from
         * IncomingHandler's thread.
         */
        private boolean iWorking;

        public boolean isWorking() {
            return iWorking;
        }

        public BackgroundHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            iWorking = true;
            switch (msg.what) {
                case MSG_SEARCH_EMOJI: {
                    Bundle data = msg.getData();
                    Integer listenerHashCode = data.getInt("listener-hashcode", 0);

                    String text = data.getString("aText");
                    int maxResultCount = data.getInt("aMaxCount");
                    String currLocale = data.getString("aLang");

                    // Created before the search so its timer starts with it; it also removes the
                    // splunkData entry from the bundle, which keeps that entry out of any alert
                    // payload.
                    SplunkReporter splunkReporter = new SplunkReporter("SearchEmoji", msg);
                    IEmojiSearchResult res = searchEmoji(text, maxResultCount, currLocale);
                    // Cancels the pending alert if the search finished in time, or sends it now
                    // when no timeout was set.
                    splunkReporter.operationEnded();

                    Message reply = Message.obtain(null, MSG_SEARCH_EMOJI, 0, 0);

                    Bundle returnedData = new Bundle();
                    returnedData.putInt("listener-hashcode", listenerHashCode);

                    // Each emoji is sent as its toString text, in result order.
                    int emojiCount = res.emojis().size();
                    String[] emojis = new String[emojiCount];
                    for (int i = 0; i < emojiCount; i++) {
                        emojis[i] = res.emojis().get(i).toString();
                    }
                    returnedData.putStringArray("emojiResults", emojis);

                    returnedData.putString("text", text);

                    reply.setData(returnedData);
                    try {
                        msg.replyTo.send(reply);
                    } catch (RemoteException e) {
                        Log.e(TAG, "Unable to return back data from MSG_SEARCH_EMOJI call", e);
                    }
                    break;
                }
                default:
                    break;
            }
            iWorking = false;
        }
    }
	// ----------- SUPPORT MESSAGES ---------------
	/**
	 * Command to the service to register a client, receiving callbacks
	 * from the service.  The Message's replyTo field must be a Messenger of
	 * the client where callbacks should be sent.
	 */
	static final int MSG_REGISTER_CLIENT = 1;

	/**
	 * Command to loadWPLang library with given language
	 */
	static final int MSG_LOAD_WP = 2;

	/**
     * Command to get better guess from word prediction dictionary
     */
    static final int MSG_GET_SUGGESTIONS = 3;


    /**
     * Command to search emoji for a given text
     */
    static final int MSG_SEARCH_EMOJI = 4;

    /**
     * Command to tell WPService to save personal vocabulary
     */
    static final int MSG_SAVE_PERSONAL_VOCAB = 5;

    /**
     * Command to get personal vocabulary info
     */
    static final int MSG_GET_BI_DATA = 6;

    /**
     * Command to notify WP on correction
     */
    static final int MSG_ON_CORRECTION = 7;

    /**
     * Command to set WP auto replace settings
     */
    static final int MSG_SET_AUTO_REPLACE_SETTINGS = 8;

    /**
     * Command to tell WPService to clear personal vocabulary
     */
    static final int MSG_CLEAR_PERSONAL_VOCAB = 9;

    /**
     * Command to tell WPService to add a user suggestion
     */
    static final int MSG_ADD_SUGGESTION = 10;

    /**
     * Command to tell WPService to remove a suggestion from result list
     */
    static final int MSG_DISABLE_SUGGESTION = 11;

    /**
     * Command to tell WPService to kill its process if an emoji search is still running
     */
    static final int MSG_RESTART_IF_BUSY = 12;

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning the default false means onRebind is not called when clients bind again.
		return super.onUnbind(intent);
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // keep Analytics SDK initialized
        GingerAnalytics.init(this);
    }

    @Override
    public void onDestroy() {
		super.onDestroy();
        // Background loopers are quit first; then the shared logic is released and nulled so the
        // next registration builds a fresh one.
        releaseBackgroundHandlers();
		if(iLogic != null) {
			iLogic.release();
			iLogic = null;
		}
	}

    private void releaseBackgroundHandlers() {
        synchronized(iBackgroundHandlers) {
            for (Handler h :iBackgroundHandlers.values()) {
                try {
                    // Errors are swallowed so one failing looper cannot stop the rest from
                    // quitting; clearing the map afterwards lets getBackgroundHandler build new
                    // threads.
                    h.getLooper().quit();
                }
                catch (Throwable t) {
                    //ignore
                }
            }
            iBackgroundHandlers.clear();
        }
    }

    private void loadWPLang(String lang, String langPath, boolean reload) {
		if (iLogic == null) {
			return;
		}
        iLogic.loadWPLang(lang, langPath, reload);
	}

    public void savePersonalVocabilary() {
        if (iLogic == null) {
            return;
        }
        iLogic.savePersonalVocabilary();
    }

    private ArrayList<ISuggestion> getSuggestions(String text, KeyboardSwipeInfo keyboardSwipeInfo, PredictionContext predictionContext, int maxResultCount, WPSerivceLogicV2.GetSuggestionsCallInfo getSuggestionsCallInfo) {
        // Without logic, the shared EMPTY_RESULT list is returned rather than null.
        if (iLogic == null) return WPSerivceLogicV2.EMPTY_RESULT;
        return iLogic.getSuggestions(text, keyboardSwipeInfo, predictionContext, maxResultCount, getSuggestionsCallInfo);
    }

    private IEmojiSearchResult searchEmoji(String text, int maxResultCount, String currLocale) {
        // Likewise the empty emoji result, whose emojis list the background handler still
        // iterates.
        if (iLogic == null) return EmojiSearchResult.EMPTY_RESULT;
        return iLogic.searchEmoji(text, maxResultCount, currLocale);
    }

    /**
     * Sends MSG_LOAD_WP to the last recorded client, with the dictionary path under the key lang;
     * nothing is sent before any client has spoken.
     */
    public void onFinishLoadingWP(String langPath) {
		if (iClientMessenger == null) {
			return;
		}
		Message message = Message.obtain(null, MSG_LOAD_WP, 0, 0);

		Bundle data = new Bundle();
		data.putString("lang", langPath);

		message.setData(data);
		try {
			iClientMessenger.send(message);
		} catch (RemoteException e) {
			Log.e(TAG, "Unable to return back data from MSG_LOAD_WP call", e);
		}
    }

    public HashMap<String, String> getPersonalVocabularyInfo() {
        return iLogic != null ? iLogic.getPersonalVocabularyInfo() : new HashMap<String, String>();
    }


    /**
     * Created on first use, which comes from SplunkReporter on the emoji thread; posting to the
     * main looper lets a delayed alert fire while that thread is blocked in a search.
     */
    private Handler getMainHandler() {
        if (iMainHandler == null) {
            iMainHandler = new Handler(WPService.this.getMainLooper());
        }
        return iMainHandler;
    }

    /**
     * Alert settings that travel inside the request bundle as a nested splunkData bundle; an empty
     * event name is rejected both on creation and before writing.
     */
    private static class SplunkData {
        String eventName;
        boolean reportAlsoData;
        int reportAfterTimeoutOf;

        public SplunkData(String aEventName, boolean aReportAlsoData, int aReportAfterTimeoutOf) {
            if (Utils.isEmpty(aEventName)) {
                throw new IllegalArgumentException("eventName param can not be null or empty!");
            }
            eventName = aEventName;
            reportAlsoData = aReportAlsoData;
            reportAfterTimeoutOf = aReportAfterTimeoutOf;
        }

        public void putInBundle(Bundle data) {
            if (Utils.isEmpty(eventName)) {
                throw new IllegalArgumentException("eventName param can not be null or empty!");
            }
            Bundle b = new Bundle();
            b.putString("eventName", eventName);
            b.putBoolean("reportAlsoData", reportAlsoData);
            b.putInt("reportAfterTimeoutOf", reportAfterTimeoutOf);
            data.putBundle("splunkData", b);
        }

        /**
         * Returns null when the request carries no alert settings; with remove set, the nested
         * entry is also deleted from the bundle.
         */
        public static SplunkData createFromBundle(Bundle data, boolean remove) {
            Bundle b = data.getBundle("splunkData");
            if (b == null) {
                return null;
            }
            if (remove) {
                data.remove("splunkData");
            }
            return new SplunkData(b.getString("eventName"), b.getBoolean("reportAlsoData"), b.getInt("reportAfterTimeoutOf"));
        }
    }

    /**
     * Arms a one-shot alert for one operation. With a 1000 ms timeout, a search taking 1500 ms
     * makes the runnable fire on the main looper at 1000 ms and send the alert, and operationEnded
     * later finds it already run; a 200 ms search has its callback removed and sends nothing. With
     * a timeout of zero or less nothing is scheduled, and operationEnded sends the alert at once.
     */
    private class SplunkReporter {
        long time;
        String operationName;
        SplunkData splunkData = null;
        Runnable splunkRunner = null;

        public SplunkReporter(final String aOperationName, final Message msg) {
            operationName = aOperationName;
            splunkData = SplunkData.createFromBundle(msg.getData(), true);
            if (splunkData == null) return;
            splunkRunner = new Runnable() {
                @Override
                public void run() {
                    // Nulling the runner marks the alert as sent, so operationEnded will not run
                    // or cancel it again.
                    if (splunkRunner != null) {
                        splunkRunner = null;
                        // With reportAlsoData, the remaining request bundle, such as the search
                        // text, goes with the alert.
                        SplunkAlert.getInstance().sendAlert(splunkData.eventName, splunkData.reportAlsoData ? msg.getData() : null);
                    }
                }
            };
            if (splunkData.reportAfterTimeoutOf > 0) {
                getMainHandler().postDelayed(splunkRunner, splunkData.reportAfterTimeoutOf);
            }
        }

        public void operationEnded() {
            // Nothing was armed when the request had no alert settings.
            if (splunkRunner == null) return;
            if (splunkData.reportAfterTimeoutOf > 0) {
                getMainHandler().removeCallbacks(splunkRunner);
            }
            else {
                splunkRunner.run();
            }
        }
    }
}
