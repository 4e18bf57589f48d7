/*
 * Keeps one process-wide copy of the Google advertising id and the limit-ad-tracking flag, stored
 * in a private preferences file and refreshed on background threads. init builds the instance
 * once; its constructor loads the stored values and then runs checkAdTasks, and getInstance throws
 * until init has run. checkAdTasks fetches the id again at most every 12 hours and the flag at
 * most every 10 minutes. Each fetch stores its pull time before its thread starts, so a failed
 * fetch still waits a full interval. A first or changed id is saved and reported through BIEvents,
 * and getAdIdAsync lets a caller wait for a running id fetch.
 */
package com.evvofen.writer.internal.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evvofen.writer.bi.BIEvents;
import com.evvofen.writer.internal.utils.Utils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class AdvertisingID {

    private static final String	TAG = AdvertisingID.class.getName();
    private static final boolean DBG = false;

    /**
     * Set only by init and never replaced afterwards.
     */
    private static AdvertisingID sInstance;

    private static final String PREF_AD_ID = "ad_id";
    private static final String PREF_AD_ID_PULL_TIME = "ad_id_pull_time";
    private static final String PREF_AD_OPT_OUT = "ad_opt_out";
    private static final String PREF_AD_OPT_OUT_PULL_TIME = "ad_opt_out_pull_time";

    /**
     * These four fields mirror the four preference keys: loadPref fills them, and the pull methods
     * overwrite them.
     */
    private String	iAdId;
    private long 	iAdIdPullTime;
    private boolean	iAdOptOut;
    private long 	iAdOptOutPullTime;
    /**
     * Non-null while an id fetch runs; the thread clears it when it ends, which is what lets
     * pullAdId start another fetch.
     */
    private Thread 	iPullAdIdThread;
    /**
     * Holds at most one waiting callback, so a second getAdIdAsync call replaces the first.
     */
    private Runnable iPullCallback;
    private final Context iContext;

    /**
     * 12 * 60 * 60 * 1000 = 43,200,000 ms; the opt-out interval is 10 * 60 * 1000 = 600,000 ms.
     */
    private static final long PULL_AD_INTERVAL = 12L * 60L * 60L * 1000L;				//Pull time in millis - 12 hours
    private static final long PULL_AD_OPT_OUT_INTERVAL = 10L * 60L * 1000L;			//Pull time in millis - 10 minutes


    /**
     * Later calls are ignored, even if they pass a different context.
     */
    public static void init(Context context){
        if (sInstance != null){
            return;
        }
        sInstance = new AdvertisingID(context);
    }

    public static AdvertisingID getInstance(){
        if (sInstance == null){
            throw new NullPointerException("AdvertisingID not initialized - did you forget to call init()?");
        }
        return sInstance;
    }

    public String getAdId() {
        return iAdId;
    }

    public boolean isOptOut() {
        return iAdOptOut;
    }

    private AdvertisingID(Context aContext){
        if (aContext == null){
            throw new NullPointerException("Can't create AdvertisingID. aContext is null!");
        }
        iContext = aContext;

        loadPref();
        checkAdTasks();
    }

    private void loadPref(){
        SharedPreferences pref = getSharedPref();

        // A null default means no id is stored yet, which pullAdId treats as the first-time case.
        iAdId = pref.getString(PREF_AD_ID, null);
        // A default of 0 makes the interval count as elapsed, so the first construction always
        // fetches.
        iAdIdPullTime = pref.getLong(PREF_AD_ID_PULL_TIME, 0);

        iAdOptOut = pref.getBoolean(PREF_AD_OPT_OUT, false);
        iAdOptOutPullTime = pref.getLong(PREF_AD_OPT_OUT_PULL_TIME, 0);
    }

    //Call this to ensure we pull google advertising id/flag when needed
    public void checkAdTasks(){
        pullAdIdIfTimePassed();
        pullAdOptOutIfTimePassed();
    }

    private boolean pullAdIdIfTimePassed(){
        // For example, with a pull at time T and a check at T+11h, T+12h is still in the future,
        // so the method returns false without fetching.
        if ((iAdIdPullTime + PULL_AD_INTERVAL) > System.currentTimeMillis()){
            return false;
        }

        pullAdId();
        return true;
    }

    private void pullAdOptOutIfTimePassed(){
        if ((iAdOptOutPullTime + PULL_AD_OPT_OUT_INTERVAL) > System.currentTimeMillis()){
            return;
        }

        isOptOutOfGoogleAds();
    }

    /**
     * The callback runs at once if an id is known, or if no fetch is running and the interval has
     * not passed; in that case the id may still be null. Otherwise the fetch thread runs it. A
     * null argument clears any waiting callback.
     */
    public void getAdIdAsync(Runnable aCallback){
        iPullCallback = aCallback;
        if (iPullCallback == null){
            return;
        }

        if (hasAdId()){
            iPullCallback.run();
            iPullCallback = null;
            return;
        }

        if (iPullAdIdThread != null) {
            //iPullCallback will be called eventually from the thread
            return;
        }

        if (!pullAdIdIfTimePassed()){
            iPullCallback.run();
            iPullCallback = null;
        }
    }

    //result is checked and retrieved from google services in checkAdTasks()
    private boolean hasAdId(){
        return Utils.hasContent(iAdId);
    }

    private synchronized void pullAdId(){

        // Together with synchronized, this check keeps two fetch threads from starting at once.
        if (iPullAdIdThread != null) {
            return;
        }

        // The time is saved before fetching, so an exception in the thread does not cause an
        // immediate retry.
        iAdIdPullTime = System.currentTimeMillis();
        SharedPreferences.Editor editor = getSharedPref().edit();
        editor.putLong(PREF_AD_ID_PULL_TIME, iAdIdPullTime);
        editor.commit();

        iPullAdIdThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try{
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(iContext);
                    String googleAdId = adInfo.getId();

                    if (googleAdId != null){
                        if (iAdId == null){
                            //First time: sending on first installation even if the value is the same
                            setAdId(googleAdId, false);

                        }else if (!googleAdId.equals(iAdId)){
                            //Send new if the value is changed
                            setAdId(googleAdId, true);
                        }
                    }

                }catch (Throwable e){
                    Log.e(TAG, "Unable to get ADID!", e);
                }

                //End pull thread
                iPullAdIdThread = null;

                // The callback runs on the fetch thread, not on the thread that called
                // getAdIdAsync.
                if (iPullCallback != null){
                    iPullCallback.run();
                    iPullCallback = null;
                }
            }
        });

        iPullAdIdThread.setName("PullAdvertiserIdThread");
        iPullAdIdThread.start();
    }

    /**
     * The third argument to sendAdvertiserIdReceived is true for the first id and false when the
     * id has changed.
     */
    private void setAdId(String aAdId, boolean aIsChanged){
        //Persist value
        iAdId = aAdId;
        SharedPreferences.Editor editor = getSharedPref().edit();
        editor.putString(PREF_AD_ID, iAdId);
        editor.commit();

        //Send event
        BIEvents.sendAdvertiserIdReceived(iAdId, iContext, !aIsChanged);
    }

    private SharedPreferences getSharedPref(){
        // Every read and write in this class goes through this single preferences file.
        return iContext.getSharedPreferences("advertising-id-pref", Context.MODE_PRIVATE);
    }


    //Get opt out of ad fetching on a background thread
    private void isOptOutOfGoogleAds() {

        // Uses the same pattern as pullAdId: the time is stored first, so a failure waits a full
        // 10 minutes.
        iAdOptOutPullTime = System.currentTimeMillis();
        SharedPreferences.Editor editor = getSharedPref().edit();
        editor.putLong(PREF_AD_OPT_OUT_PULL_TIME, iAdOptOutPullTime);
        editor.commit();

        new Thread(new Runnable() {
            @Override
            public void run() {

                Utils.setThreadName("GetGoogleOptOutThread");

                // If the lookup throws, false is still stored, so a failed check clears a previous
                // opt-out.
                boolean limitAdTracking = false;

                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(iContext);
                    limitAdTracking = adInfo.isLimitAdTrackingEnabled();

                } catch (Throwable e) {
                    e.printStackTrace();
                }
                iAdOptOut = limitAdTracking;
                getSharedPref().edit().putBoolean(PREF_AD_OPT_OUT, iAdOptOut).commit();
            }
        }).start();
    }

}
