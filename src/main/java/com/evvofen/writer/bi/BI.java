/*
 * Turns analytics events into JSON strings and hands them to the inherited EventDispatcher, which
 * is set up with the bi_events.db database and given a BIWS web service. A caller supplies an
 * event type and a string map; prepareEventForSending adds user, machine, client, OS and
 * advertising identifiers, tracks the previous tool for AppToolsUsage events, and wraps it all in
 * a root object. One shared instance holds the tool-usage timing state, so the context-taking
 * getInstance must run before the no-argument one.
 */
package com.evvofen.writer.bi;

import android.content.Context;
import android.os.Build;

import androidx.collection.ArrayMap;

import com.evvofen.writer.eventdispatcher.EventDispatcher;
import com.evvofen.writer.eventdispatcher.EventErrorReporter;
import com.evvofen.writer.eventdispatcher.db.GenericDBEvent;
import com.evvofen.writer.internal.controller.AdvertisingID;
import com.evvofen.writer.internal.controller.Pref;
import com.evvofen.writer.internal.lib.ws.BIWS;
import com.evvofen.writer.internal.lib.ws.EventDispatcherWS;
import com.evvofen.writer.internal.utils.Utils;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BI extends EventDispatcher {

    /**
     * Prepended to the stored UUID to form the Machineid field added to every event.
     */
    public static String MACHINE_ID_PREFIX = "";
    /**
     * Written as the root source field of every event and returned by getSource.
     */
    public static String SOURCE_NAME;

    private final String TAG = "BIService";
    private final String TAG_EVENT = "BIEvent";
    private final String TAG_EVENT_NEW = "BINewEvent";
    private final boolean DBG = false;
	private final String DEFAULT_BI_SOURCE = "AndroidMobileKeyboard";

    private static final String DATABASE_NAME = "bi_events.db";

	private static BI sBIManager = null;

    /**
     * Tool most recently named in an AppToolsUsage event; it starts as ApplaunchEvent so the first
     * such event still has a previous tool to report.
     */
    private String iRecentAppToolUsed = "ApplaunchEvent";
    /**
     * Seconds the previous tool was in use, recomputed on each AppToolsUsage event.
     */
    private Long iPreviousToolUsageTime = 0L;
    /**
     * Epoch seconds when the current tool started; first set when the instance is built.
     */
    private Long iRecentAppToolStartTime = System.currentTimeMillis() / 1000L;
    private String iPrevAppToolUsed = "ApplaunchEvent";
    /**
     * Read once in the constructor, so later changes to the stored app version are not picked up.
     */
    private final String iClientVersion;
    private final String iOsVersion;

    private BI(Context context) {
        super(context, DATABASE_NAME, 1000, true, true, true);

        iClientVersion = Pref.getPref().getAppVersion();
        iOsVersion     = "Android " + Build.VERSION.RELEASE;
    }

    /**
     * Creating the singleton instance of BI (Business Intelligence) with the context
     * @param context the context to create the BI with
     * @return the singleton on success
     */
    public static BI getInstance(Context context) {
        // Only the first call's context is used; later calls return the existing instance whatever
        // context they pass.
        if (null == sBIManager) {
            sBIManager = new BI(context);
        }
        return sBIManager;
    }

    /**
     * Getting the singleton instance of BI (Business Intelligence) after it has been created before with context
     * @return the singleton on success, otherwise NullPointerException
     */
    public static BI getInstance() {
        if (null == sBIManager) {
            throw new NullPointerException("BI sBIManager is null, did you forget to call sBIManager() with context ?");
        }
        return sBIManager;
    }

    public String getClientVersion() {
        return iClientVersion;
    }

    /**
     * Differs from sendEvent only in the true flag handed on to the dispatcher.
     */
    public void sendEventImmediately(String pType, String pVersion, Map<String, String> pPayload) {
        sendEvent(pType, pVersion, pPayload, true);
    }

    public void sendEvent(String pType, String pVersion, Map<String, String> pPayload) {
        sendEvent(pType, pVersion, pPayload, false);
    }

	private void sendEvent(String pType, String pVersion, Map<String, String> pPayload, boolean pShouldSendImmediately) {
		String str_json = "";

        // The caller's map is kept by reference in the BIEvent, so the identifier keys added next
        // are written into that same map.
        str_json = prepareEventForSending(new BIEvent(pType, pVersion, pPayload));

        sendEvent(str_json, pShouldSendImmediately);
	}

    public String getiRecentAppToolUsed() {
        return iRecentAppToolUsed;
    }

    public void setiRecentAppToolUsed(String iRecentAppToolUsed) {
        this.iRecentAppToolUsed = iRecentAppToolUsed;
    }

    public Long getiPreviousToolUsageTime() {
        return iPreviousToolUsageTime;
    }

    /**
     * Shifts the current tool into iPrevAppToolUsed and measures its run: if it started at second
     * 1000 and this runs at second 1030, iPreviousToolUsageTime becomes 30 and the start resets to
     * 1030.
     */
    private void setRecentAppToolUsage(String pTool) {
        iPrevAppToolUsed = iRecentAppToolUsed;
        this.iRecentAppToolUsed = pTool;
        this.iPreviousToolUsageTime = (System.currentTimeMillis() / 1000L) - iRecentAppToolStartTime;
        this.iRecentAppToolStartTime = System.currentTimeMillis() / 1000L;
    }

    public String getSource() {
        return SOURCE_NAME;
    }

	@Override
	protected String getBatchPayloadFromEvents(List<GenericDBEvent> pEvents) {
        JSONArray jsonObjectsArray = new JSONArray();
        for (int i = 0; i < pEvents.size(); i++) {
            try { jsonObjectsArray.put(i, pEvents.get(i).getData()); }
            catch (JSONException e) {
                return null;
            }
        }
        return Utils.getCleanedJsonString(jsonObjectsArray.toString());
	}

	@Override
	protected List<String> getPayloadFromEvents(List<GenericDBEvent> pEvents) {
        List<String> payload = new Vector<String>();
        for (int i = 0; i < pEvents.size(); i++) {
            payload.add(pEvents.get(i).getData());
        }
        return payload;
	}

	@Override
	protected EventDispatcherWS getEventDispatcherWS() {
		return new BIWS();
	}

    /**
     * Will add additional fields to event before sending to server
     * @param event the event to send
     * @return the string of the event to send
     */
    private String prepareEventForSending(BIEvent event) {

        // A null payload gets an empty map so the identifier fields can still be added.
        if (null == event.payload) {
            event.payload = new ArrayMap<String, String>();
        }

        final String lGingerUserId = Pref.getPref().getGingerUserID();
        final String lMachineId = MACHINE_ID_PREFIX + Pref.getPref().getUUID();
        final String lClientTime = Utils.getClientTime();
        event.payload.put("GingerUserName", lGingerUserId);
        event.payload.put("Machineid",      lMachineId);
        event.payload.put("ClientVersion",  iClientVersion);
        event.payload.put("OsVersion",      iOsVersion);
        event.payload.put("Aid", AdvertisingID.getInstance().getAdId());

        //previous tool usage
        if (event.type != null && event.type.equals("AppToolsUsage")) {
            setRecentAppToolUsage(event.payload.get("tool"));
            event.payload.put("previousTool", iPrevAppToolUsed);
            event.payload.put("PreviousToolUsageTime", iPreviousToolUsageTime.toString());
        }

        try {
            // The payload keys go into a nested object together with type, while the root carries
            // source, the event type under version, clientTime and the nested payload.
            JSONObject payloadJSONObject = new JSONObject(event.payload);
            payloadJSONObject.put("type", event.type);

            JSONObject lRoot = new JSONObject();
            lRoot.put("source", SOURCE_NAME);
            lRoot.put("version", event.type);
            lRoot.put("clientTime", lClientTime);
            lRoot.put("payload", payloadJSONObject);

            return Utils.getCleanedJsonString(lRoot.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
	protected void reportError(EventErrorReporter pEventErrorReporter, GenericDBEvent pGenericEvent, String pErrorMessage, int pStatusCode) {
        // The name reported is the version field read back from the stored JSON, and a message
        // that Utils.isEmpty judges empty is reported as Unknown.
        String lVersion = getEventNameFromData(pGenericEvent);
        pErrorMessage = Utils.isEmpty(pErrorMessage) ? "Unknown" : pErrorMessage;
        pEventErrorReporter.addErrorEvent(lVersion, pErrorMessage, pStatusCode);
	}

    public static String getEventNameFromData(GenericDBEvent pGenericEvent) {
        // Falls back to BIEvent when the stored data is not valid JSON or has no version string.
        String ret = "BIEvent";
        try {
            JSONObject lJsonObject = new JSONObject(pGenericEvent.getData());
            ret = lJsonObject.getString("version");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
