/*
 * Client side of a Messenger link to a bound service in this app's own package that predicts
 * words, searches emoji and keeps a personal vocabulary. init builds one process-wide instance,
 * either this connector or a stub depending on ENABLE_WP, hooks a keyboard-idle broadcast to
 * restartServiceIfBusy and starts binding. getInstance throws until init has run. Each request
 * packs a Bundle and sets replyTo to the client Messenger. When a reply is wanted, the listener is
 * stored in iListeners under its hashCode, and that number goes out in the bundle and comes back
 * with the reply. IncomingHandler, on its own HandlerThread, turns replies into PredictResult,
 * EmojiSearchResult, a map or the loaded language, removing the listener as it answers. A failed
 * send unbinds and binds again, and a request made while unbound answers empty at once on the
 * caller's thread.
 */
package com.evvofen.writer.internal.wp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.evvofen.writer.internal.controller.BroadcastUtils;
import com.evvofen.writer.internal.settings.WPSettings;
import com.evvofen.writer.internal.view.wp.Suggestion;

import ginger.wordPrediction.interfaces.ISuggestion;
import ginger.wordPrediction.interfaces.KeyboardSwipeInfo;
import ginger.wordPrediction.interfaces.PredictionContext;
import ginger.wordPrediction.interfaces.PredictionMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

@SuppressWarnings({"unchecked", "rawtypes"})
public class WPConnector implements WPConnectorInterface {
    private static final String TAG = "WPConnector";
    private static final boolean DBG = false;
    // The one load listener, replaced by setOnLoadWPListener. It gets the language once it is
    // loaded, or null when the language is not downloaded or the send fails.
    private OnLoadWPListener iOnLoadWPListener;

    /**
     * Flag indicating whether we have called bind on the service.
     */
    private boolean mBound;
    /**
     * Flag indicating whether we are waiting for connection\disconnection from the service.
     */
    private boolean mConnecting;

    // Sent as Message.what for requests. IncomingHandler dispatches replies on the same codes,
    // handling only suggestions, emoji search, load and BI data.
    static final int MSG_EXIT_PROCESS_IF_BUSY = 12;
    static final int MSG_DISABLE_SUGGESTION = 11;
    static final int MSG_USER_CHOSE_SUGGESTION = 10;
    static final int MSG_CLEAR_PERSONAL_VOCABILARY = 9;
    static final int MSG_UPDATE_AUTO_REPLACE_SETTINGS = 8;
    static final int MSG_SET_CORRECTIONS = 7;
    static final int MSG_GET_BI_DATA = 6;
    static final int MSG_SAVE_PERSONAL_VOCABILARY = 5;
    static final int MSG_SEARCH_EMOJI = 4;
    static final int MSG_GET_SUGGESTIONS = 3;
    static final int MSG_LOAD_WP = 2;
    static final int MSG_REGISTER = 1;


    // Max count used by the short getSuggestions overload.
    public static final int DEFAULT_SUGGESTIONS_MAX_COUNT = 3;
    // Longer emoji queries are cut to their first 20 characters; a 25-character query sends
    // characters 0 through 19.
    static final int EMOJI_SEARCH_MAX_QUERY_LEN = 20;


    private Context mCtx;
    // Created by init and cleared by releaseInstance; all static methods go through it.
    private static WPConnectorInterface sInstance;
    // Written on the handler thread by every suggestions reply, even one with no listener, and
    // read through getsLastWPCallDuration.
    private static long sLastCallDuration;
    // Read only when init creates the instance, so changing it later has no effect until
    // releaseInstance and a new init.
    public static boolean ENABLE_WP = true;

    // The handler receiving and handling inter process messages.
    private final HandlerThread handlerThread;
    // Runs on handlerThread's looper, so service replies and the listener calls they trigger
    // happen off the main thread.
    private final IncomingHandler handler;
    // Keeps track on all pending interprocess events.
    private Hashtable<Integer, Object> iListeners = new Hashtable<>();

    // The thread must be started before IncomingHandler asks for its looper, since
    // HandlerThread.getLooper returns null for a thread that is not alive.
    private WPConnector(Context ctx){
        this.mCtx = ctx;
        handlerThread = new HandlerThread("IPChandlerThread");
        handlerThread.start();
        handler = new IncomingHandler(handlerThread);
        mClientMessenger = new Messenger(handler);
    }


    /**Need to call this before first request for WP is made.*/
    public static void init(Context ctx) {
        // A second call does nothing, even with a different Context.
        if(sInstance == null) {
            sInstance = ENABLE_WP? new WPConnector(ctx) : new WPConnectorStub();
            // The receiver looks up sInstance when the broadcast arrives, so it acts on whatever
            // instance exists then and skips the call if releaseInstance has cleared it.
            BroadcastUtils.registerToOnKeyboardIdle(ctx, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if(sInstance != null)
                    	sInstance.restartServiceIfBusy();
                }
            });
            sInstance.bindService();
        }
    }


    // Throws NullPointerException with a message, not a checked exception, so callers must be sure
    // init ran first.
    public static WPConnectorInterface getInstance() {
        if(sInstance == null) {
            String msg = "WPConnector is not initiated. Are you forget to call init() ?";
            throw new NullPointerException(msg);
        }
        return sInstance;
    }

    // Only the real connector owns a HandlerThread to quit. After this a later init creates a
    // fresh instance and binds again.
    public static void releaseInstance() {
        if (sInstance != null) {
            sInstance.unbindService();
            if (sInstance instanceof WPConnector)
                ((WPConnector) sInstance).handlerThread.quit();
            sInstance = null;
        }
    }

    // The checks run in order: not downloaded reports null, and unbound starts a bind and returns
    // without telling the listener, so the caller has to retry. An already loaded same language is
    // reported at once; otherwise MSG_LOAD_WP is sent and the reply sets iLoadedLang.
    @Override
    public void loadWPLang(String lang, String langPath, boolean reloadFlag) {
        if(!WPSettings.isLangDownloaded(mCtx, lang)){
            if(iOnLoadWPListener != null) iOnLoadWPListener.OnLoadWP(null);
            return;
        }

        if(!mBound){
            bindService();
            return;
        }

        //don't want to reload lang if it already exists
        final String loadedLang = getLoadedLang();
        if(loadedLang != null && loadedLang.equals(lang)){
            if(iOnLoadWPListener != null) iOnLoadWPListener.OnLoadWP(loadedLang);
            return;
        }
        Message msg = Message.obtain(null, MSG_LOAD_WP, 0, 0);
        msg.replyTo = mClientMessenger;

        Bundle data = new Bundle();
        data.putString("aLang" , lang);
        data.putString("aLangPath" , langPath);
        data.putBoolean("aReloadFlag" , reloadFlag);

        msg.setData(data);

        try {
            mServiceMessenger.send(msg);
        } catch (RemoteException e) {
            // The listener learns of the failure before the rebind starts.
            if(iOnLoadWPListener != null) iOnLoadWPListener.OnLoadWP(null);
            handleRemoteException(null);
        }
    }

    // Uses the default prediction context and DEFAULT_SUGGESTIONS_MAX_COUNT.
    @Override
    public void getSuggestions(String theText , KeyboardSwipeInfo aSwipeInfo, String lang , OnGetSuggestionsListener listener) {
        getSuggestions(theText, aSwipeInfo, lang, PredictionContext.Default, DEFAULT_SUGGESTIONS_MAX_COUNT, listener);
    }


    // The language is first mapped through WPSettings.getDictionaryForLang when a mapping exists.
    // A language mismatch, an unbound connection or null text each answer PredictResult.EMPTY on
    // the calling thread. Otherwise the listener is answered later on the handler thread.
    @Override
    public void getSuggestions(String theText , KeyboardSwipeInfo aSwipeInfo, String lang , PredictionContext aPredictionContext,
                               int aMaxCount , OnGetSuggestionsListener listener) {

        if(WPSettings.getDictionaryForLang(lang)!=null){
            lang = WPSettings.getDictionaryForLang(lang);
        }

        Log.i(TAG, "getSuggestions Lang Check: " + lang + ", " + getLoadedLang());
        // While unbound, getLoadedLang returns "", so unless lang is empty this check answers
        // EMPTY before the bind branch below is reached.
        if(lang == null || !lang.equals(getLoadedLang())){
            Log.i(TAG, "lang not downloaded yet");
            if(listener != null)
                listener.onGetSuggestions(PredictResult.EMPTY);
            return;
        }

        if(!mBound){
            bindService();
            if(listener != null)
                listener.onGetSuggestions(PredictResult.EMPTY);
            return;
        }

        if(theText == null) {
            if(listener != null)
                listener.onGetSuggestions(PredictResult.EMPTY);
            return;
        }


        Message msg = Message.obtain(null, MSG_GET_SUGGESTIONS, 0, 0);
        msg.replyTo = mClientMessenger;

        Bundle data = new Bundle();
        data.putString("aText", theText);
        // aPredictionContext must be non-null; only its field type is sent.
        data.putSerializable("aPredictionContext.fieldType", aPredictionContext.fieldType());
        data.putInt("aMaxCount", aMaxCount);

        // Swipe keys are added only when swipe info is given.
        if (aSwipeInfo != null) {
            data.putBoolean("hasSwipeInfo", true);
            data.putString("path", aSwipeInfo.path());
            data.putDouble("firstLetterXPercent", aSwipeInfo.firstLetterXPercent());
            data.putDouble("firstLetterYPercent", aSwipeInfo.firstLetterYPercent());
            data.putDouble("lastLetterXPercent", aSwipeInfo.lastLetterXPercent());
            data.putDouble("lastLetterYPercent", aSwipeInfo.lastLetterYPercent());
            data.putDoubleArray("timingPerLetter", aSwipeInfo.timingPerLetter());
        }

        // The listener is keyed by hashCode. Another listener with an equal hashCode, or the same
        // listener reused before its reply, overwrites this slot, so only one pending request per
        // key gets answered. Without a listener no key is sent and the reply is dropped.
        if(listener != null) {
            data.putInt("listener-hashcode", listener.hashCode());
            iListeners.put(listener.hashCode(), listener);
        }

        msg.setData(data);

        try {
            mServiceMessenger.send(msg);

        } catch (RemoteException e) {
            if(listener != null)
                listener.onGetSuggestions(PredictResult.EMPTY);
            // Passing the listener removes its pending entry before the rebind, since no reply
            // will come.
            handleRemoteException(listener);
        }
    }

    // When the locale maps to a dictionary that is not loaded, the search answers EMPTY_RESULT.
    // With no mapping that check is skipped. Unbound or null text also answer EMPTY_RESULT at
    // once. Note that "aLang" carries the raw locale, not the mapped dictionary.
    @Override
    public void searchEmoji(WPHelper.SearchEmojiParams params) {
        String s = params.text;
        String currLocale = params.currLocale;
        // cut to sane length
        if (s != null && s.length() > EMOJI_SEARCH_MAX_QUERY_LEN)
            s = s.substring(0, EMOJI_SEARCH_MAX_QUERY_LEN);

        OnSearchEmojiResultListener listener = params.listener;
        String lang = WPSettings.getDictionaryForLang(currLocale);
        if(lang != null) {
            Log.i(TAG, "getSuggestions Lang Check: " + lang + ", " + getLoadedLang());
            if (lang == null || !lang.equals(getLoadedLang())) {
                Log.i(TAG, "lang not downloaded yet");
                if (listener != null)
                    listener.onSearchEmojiResult(EmojiSearchResult.EMPTY_RESULT);
                return;
            }
        }
        if(!mBound){
            bindService();
            if(listener != null)
                listener.onSearchEmojiResult(EmojiSearchResult.EMPTY_RESULT);
            return;
        }

        if(s == null) {
            if(listener != null)
                listener.onSearchEmojiResult(EmojiSearchResult.EMPTY_RESULT);
            return;
        }

        Message msg = Message.obtain(null, MSG_SEARCH_EMOJI, 0, 0);
        msg.replyTo = mClientMessenger;

        Bundle data = new Bundle();
        data.putString("aText", s);
        // maxResultCount is passed through as given, with no default.
        data.putInt("aMaxCount", params.maxResultCount);
        data.putString("aLang", params.currLocale);

        if(listener != null) {
            data.putInt("listener-hashcode", listener.hashCode());
            iListeners.put(listener.hashCode(), listener);
        }

        msg.setData(data);
        try {
            mServiceMessenger.send(msg);

        } catch (RemoteException e) {
            if(listener != null)
                listener.onSearchEmojiResult(EmojiSearchResult.EMPTY_RESULT);
            handleRemoteException(listener);
        }
    }


    // Returns "" while unbound even if iLoadedLang still holds an older value.
    @Override
    public String getLoadedLang(){
        if(!mBound)
            return "";
        else
            return iLoadedLang;
    }

    // After this, loadWPLang for the current language sends a new load request instead of
    // reporting it as already loaded.
    @Override
    public String clearLoadedLang() {
        iLoadedLang = "";
        return iLoadedLang;
    }


    // Fire-and-forget: it is dropped while unbound and does not start a bind.
    @Override
    public void savePersonalVocabilary() {

        if(!mBound) return;

        Message msg = Message.obtain(null, MSG_SAVE_PERSONAL_VOCABILARY, 0, 0);
        msg.replyTo = mClientMessenger;

        try {
            mServiceMessenger.send(msg);
        } catch (RemoteException e) {
            handleRemoteException(null);
        }
    }

    // The listener gets null when unbound or when the send fails; otherwise it gets the map from
    // the service's reply.
    @Override
    public void getBIData(OnGetBIData listener) {

        if(!mBound) {
            if(listener != null)
                listener.onGetBIData(null);
            return;
        }

        Message msg = Message.obtain(null, MSG_GET_BI_DATA, 0, 0);
        msg.replyTo = mClientMessenger;

        Bundle data = new Bundle();
        if(listener != null) {
            data.putInt("listener-hashcode", listener.hashCode());
            iListeners.put(listener.hashCode(), listener);
        }
        msg.setData(data);

        try {
            mServiceMessenger.send(msg);

        } catch (RemoteException e) {
            if(listener != null)
                listener.onGetBIData(null);
            handleRemoteException(listener);
        }
    }


    // Runs on handlerThread, not the main thread, so listeners answered from here must move UI
    // work to the main thread themselves.
    class IncomingHandler extends Handler {
        private IncomingHandler(HandlerThread looper) {
                super(looper.getLooper());
        }

        @Override
        @SuppressWarnings("CodeBlock2Expr")
        public void handleMessage(Message msg) {

            // 0 marks "no listener". A listener whose hashCode is 0 is stored, but its reply is
            // treated as listener-less and never delivered.
            final Integer nullHashCode = 0;

            Bundle result = msg.getData();
            switch(msg.what) {
                case MSG_GET_SUGGESTIONS:

                    ArrayList<ISuggestion> suggestions = new ArrayList<>();
                    // A missing count reads as 0 and gives an empty list. Otherwise every parallel
                    // array must hold at least suggestionsCount entries, matched by index.
                    int suggestionsCount = result.getInt("suggestionsCount");

                    if (suggestionsCount > 0) {
                        boolean[] arr_fromPersonalVocab = result.getBooleanArray("fromPersonalVocab");
                        String[] arr_text = result.getStringArray("text");
                        boolean[] arr_autoReplace = result.getBooleanArray("autoReplace");
                        boolean[] arr_isUserTextFallback = result.getBooleanArray("userFallback");
                        String[] arr_suggestionTypeForBi = result.getStringArray("suggestionTypeForBi");
                        boolean[] arr_isEmoji = result.getBooleanArray("isEmoji");

                        for (int i = 0; i < suggestionsCount; i++) {
                            suggestions.add(new Suggestion(arr_text[i], arr_fromPersonalVocab[i],
                                    arr_autoReplace[i], arr_isUserTextFallback[i], arr_suggestionTypeForBi[i], arr_isEmoji[i]));
                        }
                    }
                    sLastCallDuration = result.getLong("callDuration");



                    // Swipe replies keep the defaults: null token, Completion mode and both flags
                    // false.
                    boolean fromSwipe = result.getBoolean("fromSwipe");
                    String lastToken = null;
                    PredictionMode predictionMode = PredictionMode.Completion;
                    boolean shouldAddSpaceAfterText = false;
                    boolean shouldRemoveSpaceBeforeLastToken = false;
                    if(!fromSwipe){
                        lastToken = result.getString("lastToken");
                        predictionMode = (PredictionMode) result.getSerializable("predictionMode");
                        shouldAddSpaceAfterText = result.getBoolean("shouldAddSpaceAfterText");
                        shouldRemoveSpaceBeforeLastToken = result.getBoolean("shouldRemoveSpaceBeforeLastToken");
                    }

                    // remove takes the listener out of the table, so each reply is delivered at
                    // most once.
                    final Integer listenerHashCode = result.getInt("listener-hashcode", nullHashCode);
                    if (listenerHashCode != nullHashCode) {
                        // Post new suggestions.
                        OnGetSuggestionsListener listener = (OnGetSuggestionsListener) iListeners.remove(listenerHashCode);
                        if (listener != null)
                            listener.onGetSuggestions(new PredictResult(suggestions, lastToken, predictionMode, shouldAddSpaceAfterText, shouldRemoveSpaceBeforeLastToken));
                    }
                    break;

                case MSG_SEARCH_EMOJI:
                    String[] emojiResults = result.getStringArray("emojiResults");
                    String text = result.getString("text");

                    final Integer listenerHashcode = result.getInt("listener-hashcode", nullHashCode);
                    if (listenerHashcode != nullHashCode) {
                        OnSearchEmojiResultListener listener = (OnSearchEmojiResultListener) iListeners.remove(listenerHashcode);
                        if(listener != null)
                            listener.onSearchEmojiResult(new EmojiSearchResult(emojiResults, text));
                    }
                    break;

                case MSG_LOAD_WP:
                    // Stored before the listener is called, so a listener that requests
                    // suggestions at once sees the new language; the value may be null if the
                    // reply lacks it.
                    String lang = result.getString("lang");
                    iLoadedLang = lang;
                    if(iOnLoadWPListener != null) iOnLoadWPListener.OnLoadWP(lang);
                    break;

                case MSG_GET_BI_DATA:
                    // The service's map is read as a HashMap and passed on as-is.
                    HashMap<String, String> htMap = (HashMap<String, String>)result.getSerializable("personalVocabularyInfo");

                    final Integer hashcode = result.getInt("listener-hashcode", nullHashCode);
                    if (hashcode != nullHashCode) {
                        OnGetBIData listener = (OnGetBIData) iListeners.remove(hashcode);
                        if(listener != null)
                            listener.onGetBIData(htMap);
                    }
                    break;

                default:
                    // Any other code goes to Handler's default handling.
                    super.handleMessage(msg);
            }
        }
    }




    /**Used to interact with the WP service*/
    Messenger mServiceMessenger = null;
    /**Used to get the service's reply to the messages sent to it*/
    Messenger mClientMessenger = null;

    // Called once per request; it gets PredictResult.EMPTY when the request is not sent.
    public interface OnGetSuggestionsListener {
        void onGetSuggestions (PredictResult result);
    }

    // Gets null when unbound or when the send fails.
    public interface OnGetBIData {
        void onGetBIData (Map<String, String> info);
    }

    // Called with null when the language is missing or the load cannot be sent, otherwise with the
    // loaded language.
    public interface OnLoadWPListener{
        void OnLoadWP(String lang);
    }

    // Gets EmojiSearchResult.EMPTY_RESULT when the search is not sent.
    public interface OnSearchEmojiResultListener {
        void onSearchEmojiResult(EmojiSearchResult result);
    }

    // Unlike the methods below, a null service messenger skips the send quietly without rebinding.
    @Override
    public void onCorrection(String[] correction) {

        Message msg = Message.obtain(null, MSG_SET_CORRECTIONS, 0, 0);
        msg.replyTo = mClientMessenger;

        Bundle data = new Bundle();
        data.putStringArray("corrections_array", correction);

        msg.setData(data);

        if(mServiceMessenger != null)
            try {
                mServiceMessenger.send(msg);

            } catch (RemoteException e) {
                handleRemoteException(null);
            }

    }

    // A null service messenger is turned into a RemoteException so that it takes the same
    // unbind-and-rebind path as a failed send.
    @Override
    public void setAutoReplaceSettings(boolean autoReplaceFlag, boolean quickFix, boolean autoSpacing, boolean emojiPrediction) {

        Message msg = Message.obtain(null, MSG_UPDATE_AUTO_REPLACE_SETTINGS, 0, 0);
        msg.replyTo = mClientMessenger;

        Bundle data = new Bundle();
        data.putBoolean("autoReplaceFlag", autoReplaceFlag);
        data.putBoolean("quickFix", quickFix);
        data.putBoolean("autoSpacing", autoSpacing);
        data.putBoolean("emojiPrediction", emojiPrediction);

        msg.setData(data);

        try {
            if(mServiceMessenger == null) throw new RemoteException();
            mServiceMessenger.send(msg);

        } catch (RemoteException e) {
            handleRemoteException(null);
        }
    }

    @Override
    public void clearPersonalVocab() {

        Message msg = Message.obtain(null, MSG_CLEAR_PERSONAL_VOCABILARY, 0, 0);
        msg.replyTo = mClientMessenger;

        try {
            if(mServiceMessenger == null) throw new RemoteException();
            mServiceMessenger.send(msg);

        } catch (RemoteException e) {
            handleRemoteException(null);
        }

    }

    // choice must be non-null. The keys match the suggestion reply fields, except that the type
    // goes out as "suggestionType".
    @Override
    public void userChoseSuggestion(Suggestion choice) {

        Message msg = Message.obtain(null, MSG_USER_CHOSE_SUGGESTION, 0, 0);
        msg.replyTo = mClientMessenger;
        Bundle data = new Bundle();
        data.putString("text", choice.text());
        data.putBoolean("fromPersonalVocab", choice.fromPersonalVocab());
        data.putBoolean("autoReplace", choice.autoReplace());
        data.putBoolean("userFallback", choice.isUserTextFallback());
        data.putString("suggestionType", choice.suggestionTypeForBi());

        msg.setData(data);

        try {
            if(mServiceMessenger == null) throw new RemoteException();
            mServiceMessenger.send(msg);

        } catch (RemoteException e) {
            handleRemoteException(null);
        }

    }

    // Builds the same bundle as userChoseSuggestion but with MSG_DISABLE_SUGGESTION, and takes any
    // ISuggestion.
    @Override
    public void disableSuggestion(ISuggestion choice) {

        Message msg = Message.obtain(null, MSG_DISABLE_SUGGESTION, 0, 0);
        msg.replyTo = mClientMessenger;
        Bundle data = new Bundle();
        data.putString("text", choice.text());
        data.putBoolean("fromPersonalVocab", choice.fromPersonalVocab());
        data.putBoolean("autoReplace", choice.autoReplace());
        data.putBoolean("userFallback", choice.isUserTextFallback());
        data.putString("suggestionType", choice.suggestionTypeForBi());

        msg.setData(data);

        try {
            if(mServiceMessenger == null) throw new RemoteException();
            mServiceMessenger.send(msg);

        } catch (RemoteException e) {
            handleRemoteException(null);
        }

    }

    // Triggered by the keyboard-idle broadcast registered in init; with no service messenger it
    // only rebinds.
    @Override
    public void restartServiceIfBusy() {

        Message msg = Message.obtain(null, MSG_EXIT_PROCESS_IF_BUSY, 0, 0);
        msg.replyTo = mClientMessenger;

        try {
            if(mServiceMessenger == null) throw new RemoteException();
            mServiceMessenger.send(msg);

        } catch (RemoteException e) {
            handleRemoteException(null);
        }
    }

    public static long getsLastWPCallDuration() {
        return sLastCallDuration;
    }

    // Replaces any earlier listener; passing null stops load notifications.
    @Override
    public void setOnLoadWPListener(OnLoadWPListener aOnLoadWPListener){
        iOnLoadWPListener = aOnLoadWPListener;
    }

    // An empty string means nothing is loaded. It is set by load replies on the handler thread and
    // reset by clearLoadedLang and on disconnect.
    private String iLoadedLang = "";

    // mConnecting blocks a second bind while one is pending. It is reset when bindService returns
    // false so that a later call can retry. Returns true when already bound or connecting.
    @Override
    public boolean bindService() {
        if( !mBound && !mConnecting ) {
            mConnecting = true;
            Intent intent = new Intent("com.evvofen.android.keyboard.wp_service.ACTION_BIND");
            // setPackage restricts the action to a service in this app's own package.
            intent.setPackage(mCtx.getPackageName());
            boolean result = mCtx.getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            if (!result) {
                mConnecting = false;
            }
            return result;
        }else {
            return true;
        }
    }

    // A bind that is still pending (mConnecting true, mBound false) is left alone, and mConnecting
    // stays set.
    @Override
    public void unbindService() {
        if(mBound) {
            mCtx.getApplicationContext().unbindService(mConnection);
            mBound = false;
        }
    }

    // Must run after mServiceMessenger is set. It sends clientMessenger as replyTo so the service
    // can address later replies.
    private boolean register(Messenger clientMessenger) {

        Message msg = Message.obtain(null, MSG_REGISTER, 0, 0);
        msg.replyTo = clientMessenger;

        try {
            mServiceMessenger.send(msg);

        } catch (RemoteException e) {
            handleRemoteException(null);
            return false;
        }
        return true;
    }

    /**
     * @param listener -- The current listener that caused the exception
     */
    private void handleRemoteException(Object listener){
        if(listener != null)
            iListeners.remove(listener.hashCode());

        unbindService();
        this.bindService();
    }


    /**Defines callbacks to handle connection events to the service*/
    private ServiceConnection mConnection = new ServiceConnection() {

        // Sets the messenger before register uses it. Like other ServiceConnection callbacks, this
        // runs on the main thread.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the WP service; talk to it through a Messenger
            mServiceMessenger = new Messenger(service);
            mBound = true;
            mConnecting = false;
            register(mClientMessenger);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mServiceMessenger = null;
            mBound = false;
            mConnecting = false;
            // Clearing the language makes getSuggestions answer EMPTY until a new load reply
            // arrives.
            iLoadedLang = "";
        }
    };
}
