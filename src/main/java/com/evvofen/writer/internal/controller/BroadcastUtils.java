/*
 * Gives names to a fixed set of intent actions, with helpers to send them and to register
 * receivers for them. Each send method builds an intent with one action and any extras. All of
 * them go through sendLocal (LocalBroadcastManager, in-process only), except the
 * permission-changed event, which goes through Context.sendBroadcast. Each register method builds
 * a filter for one action and uses the same path as its sender. A receiver only gets an event when
 * it is registered on the matching path, and it must be removed with the matching unregister
 * method.
 */
package com.evvofen.writer.internal.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BroadcastUtils {

    /**
     * The action strings are private, so only the helpers here can build or match these intents.
     */
    private static final String ACTION_START_SESSION = "com.evvofen.android.keyboard.START_SESSION";
    private static final String ACTION_USER_SIGNED_OUT = "com.evvofen.android.keyboard.USER_SIGNED_OUT";
    private static final String ACTION_USER_SIGNED_IN_RESULT = "com.evvofen.android.keyboard.USER_SIGNED_IN_RESULT";

    private static final String ACTION_KEYBOARD_HIDDEN = "com.evvofen.android.keyboard.HIDE_KEYBOARD";
    private static final String ACTION_KEYBOARD_IDLE = "com.evvofen.android.keyboard.IDLE_KEYBOARD";
    private static final String ACTION_KEYBOARD_WRITING_IDLE = "com.evvofen.android.keyboard.IDLE_KEYBOARD_WRITING";
    private static final String ACTION_OPEN_REPHRASE_DIALOG = "com.evvofen.android.keyboard.OPEN_REPHRASE_DIALOG";
    private static final String ACTION_REGISTER_TO_GINGER_USER_CREATION = "com.evvofen.android.keyboard.GINGER_USER_CREATION";
    private static final String ACTION_ON_CLEAR_CORRECTIONS_CACHE = "com.evvofen.android.keyboard.ON_CLEAR_CORRECTIONS_CACHE";
    private static final String ACTION_ON_BOARDING_LOADER = "com.evvofen.android.keyboard.ON_BOARDING_LOADER";
    private static final String ACTION_OPEN_WEB_BROWSER_DIALOG = "com.evvofen.android.keyboard.OPEN_WEB_BROWSER_DIALOG";
    private static final String ACTION_OPEN_GINGER_ZONE = "com.evvofen.android.keyboard.OPEN_GINGER_ZONE";
    private static final String ACTION_ON_EMOJI_SEARCH_BUTTON = "com.evvofen.android.keyboard.ON_EMOJI_SEARCH_BUTTON";
    private static final String ACTION_ON_GIF_SEARCH_BUTTON = "com.evvofen.android.keyboard.ON_GIF_SEARCH_BUTTON";

    private static final String ACTION_RETURN_TO_QUERTY = "com.evvofen.android.keyboard.ACTION_RETURN_TO_QUERTY";
    private static final String ACTION_ON_PERMISSION_CHANGED = "com.evvofen.android.keyboard.ACTION_ON_PERMISSION_CHANGED";

    /**
     * These two keys are private: receivers can only read them with the same literal strings.
     */
    private static final String EXTRA_APP_SESSION = "appSession";
    private static final String EXTRA_KB_SESSION = "kbSession";
    /**
     * These public keys let receivers read the values without repeating the literals.
     */
    public static final String EXTRA_USER_SIGNED_IN_RESULT = "isLoggedIn";
    public static final String EXTRA_REQUEST_ID = "requestId";
    public static final String EXTRA_ON_BOARDING_LOADER_STATE = "isLoading";

    //Send
    public static void sendStartSession(Context context, boolean isKeyboardSession){
        Intent intent = new Intent(ACTION_START_SESSION);
        intent.putExtra(EXTRA_KB_SESSION, isKeyboardSession);
        intent.putExtra(EXTRA_APP_SESSION, !isKeyboardSession);
        sendLocal(context, intent);
    }

    /**
     * Carries no extras, as do the other send methods that take only a context.
     */
    public static void sendUserSignedOut(Context context){
        Intent intent = new Intent(ACTION_USER_SIGNED_OUT);
        sendLocal(context, intent);
    }

    public static void sendKeyboardHidden(Context context){
        Intent intent = new Intent(ACTION_KEYBOARD_HIDDEN);
        sendLocal(context, intent);
    }

    public static void sendKeyboardIdle(Context context){
        Intent intent = new Intent(ACTION_KEYBOARD_IDLE);
        sendLocal(context, intent);
    }

    public static void sendKeyboardWritingIdle(Context context){
        Intent intent = new Intent(ACTION_KEYBOARD_WRITING_IDLE);
        sendLocal(context, intent);
    }

    public static void sendOpenRephraseDialog(Context context){
        Intent intent = new Intent(ACTION_OPEN_REPHRASE_DIALOG);
        sendLocal(context, intent);
    }

    /**
     * The boolean is sent under the key isLoading.
     */
    public static void sendOnBoardingLoaderState(Context context, boolean state){
        Intent intent = new Intent(ACTION_ON_BOARDING_LOADER);
        intent.putExtra(EXTRA_ON_BOARDING_LOADER_STATE, state);
        sendLocal(context, intent);
    }


    /**
     * requestId travels with the result so a receiver can match it to the request that opened the
     * screen.
     */
    public static void sendRegistrationScreenResult(Context context, boolean isLoggedIn, int requestId){
        Intent intent = new Intent(ACTION_USER_SIGNED_IN_RESULT);
        intent.putExtra(EXTRA_USER_SIGNED_IN_RESULT, isLoggedIn);
        intent.putExtra(EXTRA_REQUEST_ID, requestId);
        sendLocal(context, intent);

    }

    public static void sendGingerUserCreation(Context context){
        Intent intent = new Intent(ACTION_REGISTER_TO_GINGER_USER_CREATION);
        sendLocal(context, intent);
    }

    /**
     * The keys "url" and "title" are inline literals, not constants, so receivers must use the
     * same strings.
     */
    public static void sendOpenWebBrowserDialog(Context context, String url, String title){
        Intent intent = new Intent(ACTION_OPEN_WEB_BROWSER_DIALOG);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        sendLocal(context, intent);
    }

    /**
     * The tab name is sent under the inline key "panelName".
     */
    public static void sendOpenGingerZone(Context context, String tabToOpen){
        Intent intent = new Intent(ACTION_OPEN_GINGER_ZONE);
        intent.putExtra("panelName", tabToOpen);
        sendLocal(context, intent);
    }

    public static void sendOnEmojiSearchButton(Context context){
        Intent intent = new Intent(ACTION_ON_EMOJI_SEARCH_BUTTON);
        sendLocal(context, intent);
    }

    /**
     * The text is sent under the inline key "text".
     */
    public static void sendOnGifSearchButton(Context context, String text){
        Intent intent = new Intent(ACTION_ON_GIF_SEARCH_BUTTON);
        intent.putExtra("text", text);
        sendLocal(context, intent);
    }


    //Return to querty [settings/web browser] -> keyboard
    public static void sendReturnToQuerty(Context context){
        Intent intent = new Intent(ACTION_RETURN_TO_QUERTY);
        sendLocal(context, intent);
    }


    //Clear corrections cache
    public static void sendOnClearCorrectionsCache(Context context){
        Intent intent = new Intent(ACTION_ON_CLEAR_CORRECTIONS_CACHE);
        sendLocal(context, intent);
    }

    //Permission changed - sent as a global broadcast
    public static void sendOnPermissionChanged(Context context){
        // Only a receiver added through registerToOnPermissionChanged (a global registration)
        // receives this; a local registration for the same action would not.
        Intent intent = new Intent(ACTION_ON_PERMISSION_CHANGED);
        sendGlobal(context, intent);
    }

    //Register
    public static void registerToReturnToQuerty(Context context, BroadcastReceiver receiver){
        // The register methods only add the receiver; the caller must later remove it with
        // unregisterLocal on a context that reaches the same LocalBroadcastManager.
        IntentFilter filter = new IntentFilter(ACTION_RETURN_TO_QUERTY);
        registerLocal(context, filter, receiver);
    }

    public static void registerToOnGifSearchButton(Context context, BroadcastReceiver receiver){
        IntentFilter filter = new IntentFilter(ACTION_ON_GIF_SEARCH_BUTTON);
        registerLocal(context, filter, receiver);
    }

    public static void registerToOnEmojiSearchButton(Context context, BroadcastReceiver receiver){
        IntentFilter filter = new IntentFilter(ACTION_ON_EMOJI_SEARCH_BUTTON);
        registerLocal(context, filter, receiver);
    }

    public static void registerToOpenWebBrowserDialog(Context context, BroadcastReceiver receiver){
        IntentFilter filter = new IntentFilter(ACTION_OPEN_WEB_BROWSER_DIALOG);
        registerLocal(context, filter, receiver);
    }

    public static void registerToOpenGingerZone(Context context, BroadcastReceiver receiver){
        IntentFilter filter = new IntentFilter(ACTION_OPEN_GINGER_ZONE);
        registerLocal(context, filter, receiver);
    }

    public static void registerToStartSession(Context context, BroadcastReceiver receiver){
        IntentFilter filter = new IntentFilter(ACTION_START_SESSION);
        registerLocal(context, filter, receiver);
    }

    public static void registerToUserSignedOut(Context context, BroadcastReceiver receiver){
        IntentFilter filter = new IntentFilter(ACTION_USER_SIGNED_OUT);
        registerLocal(context, filter, receiver);
    }

    /**
     * Matches the intents from sendRegistrationScreenResult; receivers read
     * EXTRA_USER_SIGNED_IN_RESULT and EXTRA_REQUEST_ID.
     */
    public static void registerToRegistertionScreenResult(Context context, BroadcastReceiver receiver){
        IntentFilter filter = new IntentFilter(ACTION_USER_SIGNED_IN_RESULT);
        registerLocal(context, filter, receiver);
    }

    public static void registerToOnKeyboardHidden(Context context, BroadcastReceiver receiver){
        IntentFilter filter = new IntentFilter(ACTION_KEYBOARD_HIDDEN);
        registerLocal(context, filter, receiver);
    }

    public static void registerToOnKeyboardIdle(Context context, BroadcastReceiver receiver){
        IntentFilter filter = new IntentFilter(ACTION_KEYBOARD_IDLE);
        registerLocal(context, filter, receiver);
    }

    public static void registerToOnKeyboardWritingIdle(Context context, BroadcastReceiver receiver){
        IntentFilter filter = new IntentFilter(ACTION_KEYBOARD_WRITING_IDLE);
        registerLocal(context, filter, receiver);
    }

    public static void registerToGingerUserCreation(Context context, BroadcastReceiver receiver){
        IntentFilter filter = new IntentFilter(ACTION_REGISTER_TO_GINGER_USER_CREATION);
        registerLocal(context, filter, receiver);
    }

    public static void registerToOpenRephraseDialog(Context context, BroadcastReceiver receiver){
        IntentFilter filter = new IntentFilter(ACTION_OPEN_REPHRASE_DIALOG);
        registerLocal(context, filter, receiver);
    }

    public static void registerToOnClearCorrectionsCache(Context context, BroadcastReceiver receiver){
        IntentFilter filter = new IntentFilter(ACTION_ON_CLEAR_CORRECTIONS_CACHE);
        registerLocal(context, filter, receiver);
    }

    /**
     * Receivers read the state from EXTRA_ON_BOARDING_LOADER_STATE.
     */
    public static void registerToOnBoardingLoaderState(Context context, BroadcastReceiver receiver){
        IntentFilter filter = new IntentFilter(ACTION_ON_BOARDING_LOADER);
        registerLocal(context, filter, receiver);
    }

    public static void registerToOnPermissionChanged(Context context, BroadcastReceiver receiver){
        // This is the only registration that goes through the system, so it must be undone with
        // unregisterGlobal.
        IntentFilter filter = new IntentFilter(ACTION_ON_PERMISSION_CHANGED);
        registerGlobal(context, filter, receiver);
    }


    private static void sendLocal(Context context, Intent aIntent){
        // LocalBroadcastManager.getInstance returns one manager per process, so senders and
        // receivers meet even when they pass different contexts.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.sendBroadcast(aIntent);
    }

    private static void sendGlobal(Context context, Intent aIntent){
        // Context.sendBroadcast goes through the system, so only receivers registered with
        // Context.registerReceiver get it.
        context.sendBroadcast(aIntent);
    }

    private static void registerLocal(Context context, IntentFilter aFilter, BroadcastReceiver aReceiver){
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.registerReceiver(aReceiver, aFilter);
    }

    private static void registerGlobal(Context context, IntentFilter aFilter, BroadcastReceiver aReceiver){
        // The overload with flags exists from API 26; on those versions RECEIVER_EXPORTED also
        // lets the receiver get broadcasts sent by other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(aReceiver, aFilter, Context.RECEIVER_EXPORTED);
        }
        else
            context.registerReceiver(aReceiver, aFilter);
    }

    /**
     * Removes every local filter registered for this receiver.
     */
    public static void unregisterLocal(Context context, BroadcastReceiver aReceiver){
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.unregisterReceiver(aReceiver);
    }

    /**
     * Context.unregisterReceiver throws IllegalArgumentException if the receiver is not registered
     * with the system.
     */
    public static void unregisterGlobal(Context context, BroadcastReceiver aReceiver){
        context.unregisterReceiver(aReceiver);
    }
}
