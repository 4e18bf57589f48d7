/*
 * Collects error reports grouped by event name and, inside each group, by exact error text,
 * counting how often each occurs. Callers feed it through addErrorEvent and then call
 * checkToSendErrorEvent, which does nothing unless reporting is enabled and an hour has passed
 * since the last send. When it sends, it sorts groups and messages by descending count and packs
 * the top three groups, each with its top three messages, into a map of JSON-array strings. That
 * map goes out through the SplunkAlert singleton under this reporter's eventName. The group list
 * and the total counter then reset, so each report covers only one window.
 */
package com.evvofen.writer.eventdispatcher;

import com.evvofen.writer.analytics.SplunkAlert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;

public class EventErrorReporter {
    
    private final String TAG = "EventErrorReporter";
    private final boolean DBG = false;
    
    private boolean enableErrorReporting = true;
    private String eventName = "GeneralSplunkAlertError";
    
    private long lastTimeSent = 0;
    /**
     * 1000*60*60 = 3,600,000 ms, one hour, which fits easily in an int.
     */
    private final int SEND_EVENT_INTERVAL = 1000*60*60;
    /**
     * Caps both the number of groups sent and the number of messages sent per group.
     */
    private final int SEND_EVENT_NUM = 3; // report 3 different kinds of errors at most 
    /**
     * Counts every accepted addErrorEvent call, including the first one of each group, and
     * includes groups cut off by the top-three limit.
     */
    private int totalEventCount = 0;
    
    public ArrayList<EventErrorObject> eventErrorObjects = new ArrayList<EventErrorObject>();
    
    /**
     * One group per event name; count starts at 1 so that it includes the occurrence that created
     * the group.
     */
    public class EventErrorObject{
        String eventName;
        Integer count = 1;
        /**
         * Holds the batchCount passed with the most recent repeat of this event; the first
         * occurrence leaves it at 1.
         */
        Integer lastBatchCount = 1;
        ArrayList<EventErrorMsg> eventErrorMsgs;
        
        public EventErrorObject(String eventName, String error){
            this.eventName = eventName;
            eventErrorMsgs = new ArrayList<EventErrorMsg>();
            eventErrorMsgs.add(new EventErrorMsg(error));
        }
        
        /**
         * Always bumps the group count, then either bumps the message whose text matches exactly
         * or appends a new message. For example, errors "A", "A", "B" end as group count 3 with
         * messages A:2 and B:1.
         */
        public void addEvent(String error, int batchCount){
            count++;
            lastBatchCount = batchCount;
            
            for(EventErrorMsg eventErrorMsg : eventErrorMsgs){
                if(eventErrorMsg.error.equals(error)){
                    eventErrorMsg.count++;
                    return;
                }
            }
            
            eventErrorMsgs.add(new EventErrorMsg(error));
        }
    }
    
    public class EventErrorMsg{
        String error;
        Integer count = 1;
        
        public EventErrorMsg(String error){
            this.error = error;
        }
    }
    
    public EventErrorReporter(String eventName){
        this.eventName = eventName;
    }
    
    public void setEnableErrorReporting(boolean value){
        enableErrorReporting = value;
    }
    
    /**
     * Finds the group with a linear scan by name. A new group starts at count 1 and returns early
     * without calling addEvent, so the first call's batchCount is not recorded.
     */
    public void addErrorEvent(String eventName, String error, int batchCount){
        if(enableErrorReporting == false) return;
        
        totalEventCount++;
        
        EventErrorObject currEventError = null;
        for(EventErrorObject eventError : eventErrorObjects){
            if(eventError.eventName.equals(eventName)){
                currEventError = eventError;
                break;
            }
        }
        
        if(currEventError == null){
            currEventError = new EventErrorObject(eventName, error);
            eventErrorObjects.add(currEventError);
            return;
        }
        
        currEventError.addEvent(error,batchCount);
    }
    
    private void sort(){
        // reverseOrder over the ascending comparators gives descending counts. Collections.sort is
        // stable, so groups with equal counts keep their insertion order.
        Collections.sort(eventErrorObjects, Collections.reverseOrder(new EventErrorComparator()));
        for(EventErrorObject eventError : eventErrorObjects){
            Collections.sort(eventError.eventErrorMsgs, Collections.reverseOrder(new EventErrorMsgComparator()));
        }
        
    }
    
    public void checkToSendErrorEvent(){
        if(enableErrorReporting == false) return;
            
        long now = System.currentTimeMillis();
        // lastTimeSent starts at 0, so the first check after construction passes this gate.
        if(now-lastTimeSent < SEND_EVENT_INTERVAL) return;
        
        // Sorting must come before the slicing loops so that the three highest counts are the ones
        // sent.
        sort();
        
        lastTimeSent = now;
        
        HashMap<String, String> params = new HashMap<String,String>();
        
        {
            // With five groups, only indexes 0 to 2 are sent, as keys "Event 0" to "Event 2". With
            // no groups, the alert still goes out carrying only totalEventCount "0".
            for(int i=0; i<eventErrorObjects.size() && i<SEND_EVENT_NUM; ++i){
                EventErrorObject eventError = eventErrorObjects.get(i);
                
                // Layout: three labelled strings followed by a nested array of "error : count"
                // strings.
                JSONArray jsonArray = new JSONArray();
                jsonArray.put("EventName: " +eventError.eventName);
                jsonArray.put("EventCount: "+eventError.count);
                jsonArray.put("LastBatchCount: "+eventError.lastBatchCount);
                
                JSONArray errorArray = new JSONArray();
                
                for(int b=0; b<eventError.eventErrorMsgs.size() && b<SEND_EVENT_NUM; ++b){
                    EventErrorMsg eventErrorMsg = eventError.eventErrorMsgs.get(b);
                    errorArray.put(eventErrorMsg.error+" : "+eventErrorMsg.count);
                }
                
                jsonArray.put(errorArray);
                
                params.put("Event "+i, jsonArray.toString());
            }
        }
        
        params.put("totalEventCount", String.valueOf(totalEventCount));
        
        SplunkAlert.getInstance().sendAlertImmediately(eventName, params);
        
        // Clearing happens after the send, so counts never carry over into the next hourly window.
        eventErrorObjects.clear();
        totalEventCount = 0;
    }
    

    
    
    /**
     * Orders ascending by count via Integer.compareTo; sort() reverses it.
     */
    public class EventErrorComparator implements Comparator<EventErrorObject> {
        @Override
        public int compare(EventErrorObject lhs, EventErrorObject rhs) {
            return lhs.count.compareTo(rhs.count);
        }
    }
    
    public class EventErrorMsgComparator implements Comparator<EventErrorMsg> {
        @Override
        public int compare(EventErrorMsg lhs, EventErrorMsg rhs) {
            return lhs.count.compareTo(rhs.count);
        }
    }
}
