/*
 * Holds one analytics event's type, version and string payload map until BI serialises it; the map
 * is kept by reference.
 */
package com.evvofen.writer.bi;

import com.evvofen.writer.eventdispatcher.GenericEvent;

import java.util.Map;

public class BIEvent extends GenericEvent {
    public String type;
    public String version;
    public Map<String, String> payload;

    public BIEvent(String pType, String pVersion, Map<String, String> pPayload) {
        this.type    = pType;
        this.version = pVersion;
        this.payload = pPayload;
    }
}
