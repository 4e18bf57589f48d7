package com.evvofen.writer.eventdispatcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.util.Log;

import com.evvofen.writer.eventdispatcher.db.EventDataSource;
import com.evvofen.writer.eventdispatcher.db.GenericDBEvent;
import com.evvofen.writer.internal.lib.ws.EventDispatcherWS;
import com.evvofen.writer.internal.lib.ws.response.objects.ReportEventsResults;
import com.evvofen.writer.internal.lib.ws.response.objects.exceptions.ServerException;
import com.evvofen.writer.internal.utils.NetworkUtils;
import com.evvofen.writer.internal.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * Event dispatcher used to dispatch events to the server.
 * EventDispatcher will try to handle problems with server/network/service. The following points
 * explain how event are handles:
 *
 * <p>
 * 1. If not dispatching events immediately, will try to wait with the dispatching in the
 * following order:<br>
 * a. try to dispatch only when event count reached threshold (how many events should be saved before
 * sending to the server with the next regular/forced dispatch)<br>
 * b. try to schedule dispatching when the default time interval reaches.<br>
 * c. if scheduling failed, will dispatch the events right away.<br>
 * </p>
 *
 * <p>
 * 2. In any case, where the dispatcher unable to send the events to the service, the DB will continue to grow<br>
 * - sending errors are reported through the send-error reporter.<br>
 * </p>
 *
 * <p>
 * 3. The events sending to server will be done concurrently to the actual sending of the event itself.
 * However, the sending to server will be done in a background thread - so no worries on that :)
 * </p>
 *
 */
public abstract class EventDispatcher implements Runnable
{
    private static final String TAG = EventDispatcher.class.getSimpleName();
    private static final boolean DBG = false;
    public static final int BI_DISPATCHER_ID = 1000;
    public static final int SPLUNK_DISPATCHER_ID = 1001;


    /**
     * Registry keyed by dispatcher id. Alarm, task and connectivity callbacks carry only an id and
     * find the live instance here. A later instance with the same id replaces the earlier entry.
     */
    private static final Map<Integer, EventDispatcher> sEventDispatchers = new HashMap<>();

    private final int iDispatcherId;
    private final boolean iBatchEnabled;
    private final boolean iEnableEfficientDispatching;
    private final boolean iGcmTaskSupported;
    /**
     * Three states. null means unknown: this instance has neither scheduled nor cancelled yet.
     * Because of that, the first cancelSchedule still cancels a schedule left behind by an earlier
     * process.
     */
    private Boolean iScheduled = null;
    protected Context iContext;
    protected EventDataSource iDataSource;
    protected Thread iNetworkThread;
    protected EventErrorReporter iEventSendErrorReporter;
    protected EventErrorReporter iEventOverflowReporter;
    private boolean iPauseEventsDispatching;
    private boolean iDispatchEventsWhenResumed;
    private boolean iConnectivityChangeRegistered;

    protected EventDispatcher(Context context, String eventsTable, int dispatcherId, boolean batchEnabled, boolean enableEfficientDispatching, boolean enableErrorReporting)
    {
        iContext = context;
        iDispatcherId = dispatcherId;
        iDataSource = new EventDataSource(context, eventsTable);
        iBatchEnabled = batchEnabled;

        iEventOverflowReporter = new EventErrorReporter("BIeventOverflow");
        iEventOverflowReporter.setEnableErrorReporting(enableErrorReporting);
        iEventSendErrorReporter = new EventErrorReporter("BIeventSendError");
        iEventSendErrorReporter.setEnableErrorReporting(enableErrorReporting);

        iEnableEfficientDispatching = enableEfficientDispatching;
        // GCM scheduling is used only in efficient mode and only when Play services report
        // SUCCESS. Otherwise scheduling goes straight to AlarmManager.
        iGcmTaskSupported = iEnableEfficientDispatching && EventDispatcherGcmTaskService.isGcmApiAvailable(iContext);

        sEventDispatchers.put(dispatcherId, this);
    }

    /**
     * While paused, dispatchEvents only records the trigger, and run() stops after its current
     * batch.
     */
    public void pauseEventDispatching()
    {
        if (!iPauseEventsDispatching)
        {
            iPauseEventsDispatching = true;
        }
    }

    public void resumeEventDispatching()
    {
        if (iPauseEventsDispatching)
        {
            iPauseEventsDispatching = false;

            // Resume dispatches only if a trigger arrived while paused.
            if (iDispatchEventsWhenResumed)
            {
                iDispatchEventsWhenResumed = false;
                dispatchEvents("ResumeEventDispatching");
            }
        }
    }

    /**
     * Send event to DB.
     *
     * @param event           the event payload.
     * @param sendImmediately if <code>true</code> - will try to send the event to server now. <BR>
     *                        <b>note</b>: even if <code>true</code> - the event might not be sent in certain situations:
     *                        <ol type="a">
     *                        <li>network no available</li>
     *                        <li>server is down</li>
     *                        </ol>
     *                        and sometimes - the actual sending might be delayed even if <code>true</code> -
     *                        for example, some other events handled by the dispatcher after the send is triggered.
     */
    public void sendEvent(String event, boolean sendImmediately)
    {
        // Final copies so the anonymous Runnable can capture them.
        final String aEvent = event;
        final boolean aSendImmediately = sendImmediately;

        // Work leaves the caller's thread. The impl methods are synchronized, so concurrent
        // sendEvent calls insert and decide one at a time.
        Thread sendEvent = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                Utils.setThreadName(this);
                if (iEnableEfficientDispatching)
                {
                    sendEventEfficientImp(aEvent, aSendImmediately);
                }
                else
                {
                    sendEventImpl(aEvent, aSendImmediately);
                }
            }
        });
        sendEvent.setPriority(Thread.MIN_PRIORITY);
        sendEvent.start();
    }

    /**
     * Non-efficient path. The event is always stored first. An immediate send starts a network
     * thread only if none is running and the device is online; otherwise the event waits in the DB
     * for a later trigger. Errors are swallowed and the DB is closed either way.
     */
    public synchronized void sendEventImpl(String event, boolean sendImmediately)
    {
        try
        {
            // Open the DB
            iDataSource.open();

            // Insert the event
            iDataSource.createEvent(event, iEventOverflowReporter);

            if (sendImmediately)
            {
                // If the network thread is not running currently - check if we can start it
                if (iNetworkThread == null)
                {
                    if (NetworkUtils.isOnline(iContext))
                    {
                        iNetworkThread = new Thread(this);
                        iNetworkThread.start();
                    }
                }
            }
        }
        catch (Throwable t)
        {
        }

        // closeEventDB SQL
        closeDB();
    }

    public synchronized void sendEventEfficientImp(String event, boolean sendImmediately)
    {
        try
        {
            // The do/while(false) lets each break pick exactly one trigger: immediate send, flush
            // at 50 stored events, a pending schedule, or dispatching now when scheduling fails.
            do
            {
                // Open the DB
                iDataSource.open();

                // Insert the event
                iDataSource.createEvent(event, iEventOverflowReporter);

                if (sendImmediately)
                {
                    dispatchEvents("SendEventImmediately");
                    break;
                }
                // With 50 or more stored events, dispatch now instead of waiting up to ten minutes
                // for the schedule.
                if (iDataSource.getEventsCount() >= 50)
                {
                    dispatchEvents("FlashDB");
                    break;
                }
                // Also returns true when a schedule is already pending, so new events simply
                // accumulate until it fires.
                if (scheduleForLater())
                {
                    break;
                }
                dispatchEvents("ScheduleForLaterFailure");
            } while (false);
        }
        catch (Throwable t)
        {
            // nothing
        }

        closeDB();
    }

    /**
     * The order matters. Any trigger replaces the pending schedule, and the connectivity tag is
     * dropped so it is re-registered only if still offline.
     */
    public void dispatchEvents(String reason)
    {
        // each time sending of events is triggered, standard dispatching scheduling should be canceled
        cancelSchedule();

        // when sending is triggered, the dispatcher will first check online state (again :)),
        // therefore, will have to unregister the on-change-of-online-state,
        // as it will be later registered, if needed.
        unregisterToConnectivityChange();

        showDispatchingToast("Triggered: " + reason);

        // if paused events dispatching - will save as "trigger dispatching when resumed"
        if (iPauseEventsDispatching)
        {
            iDispatchEventsWhenResumed = true;
            return;
        }

        // Offline: this id waits for the connectivity receiver, which calls dispatchEventsForId
        // once back online.
        if (!NetworkUtils.isOnline(iContext))
        {
            registerToConnectivityChange();
            return;
        }

        // At most one network thread per dispatcher; run() clears the field when it finishes.
        if (iNetworkThread == null)
        {
            iNetworkThread = new Thread(this);
            iNetworkThread.start();
        }
    }

    /**
     * Sends until the DB is empty or dispatching is paused. Sent events are deleted, so each
     * getAllEvents returns only what remains. A send failure throws and ends the loop, and unsent
     * events stay stored.
     */
    @Override
    public void run()
    {
        Utils.setThreadName(this);
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        // First, open the DB
        try
        {
            iDataSource.open();

            // Get events and send them until there is no more events
            while (sendExistingEvents() > 0 && !iPauseEventsDispatching)
            {
                // the loop condition does the sending
            }
        }
        catch (Throwable t)
        {
            // on error - enable connectivity registration so the dispatching will resume upon network detection
            if (!NetworkUtils.isOnline(iContext) && iEnableEfficientDispatching)
            {
                registerToConnectivityChange();
            }
        }
        finally
        {
            // Close the DB after we are done
            closeDB();
        }

        // Cleared after the DB is closed so the next trigger can start a new thread.
        iNetworkThread = null;
    }

    /**
     * Returns the number of events read in this pass; 0 ends the run loop.
     */
    private int sendExistingEvents() throws Throwable
    {
        List<GenericDBEvent> data = iDataSource.getAllEvents();

        if (data.size() > 0)
        {
            int size = data.size();

            sendEventsToWS(data);

            return size;
        }

        return 0;
    }

    /**
     * Batch mode sends all stored events in one request. Single mode sends them in order, stops at
     * the first failure, and keeps the events already sent deleted.
     */
    private void sendEventsToWS(List<GenericDBEvent> events) throws Throwable
    {
        if (iBatchEnabled)
        {
            try
            {
                sendBatchEvents(getBatchPayloadFromEvents(events), events);
            }
            catch (Throwable t)
            {
                // The error is reported against the last event with the whole batch count, then
                // rethrown so run() stops.
                reportError(iEventSendErrorReporter, events.get(events.size() - 1), t.toString(), events.size());
                iEventSendErrorReporter.checkToSendErrorEvent();
                throw t;
            }
        }
        else
        {
            // Payloads are matched to events by index, so getPayloadFromEvents must return one
            // entry per event.
            List<String> payloads = getPayloadFromEvents(events);
            for (int i = 0; i < events.size(); i++)
            {
                try
                {
                    sendSingleEvent(payloads.get(i), events.get(i));
                }
                catch (Throwable t)
                {
                    reportError(iEventSendErrorReporter, events.get(i), t.toString(), 1);
                    iEventSendErrorReporter.checkToSendErrorEvent();
                    throw t;
                }
            }
        }
    }

    protected abstract String getBatchPayloadFromEvents(List<GenericDBEvent> events);

    protected abstract List<String> getPayloadFromEvents(List<GenericDBEvent> events);

    protected abstract EventDispatcherWS getEventDispatcherWS();

    protected abstract void reportError(EventErrorReporter reporter, GenericDBEvent event, String object, int events);

    /**
     * Outcomes: on success the events are deleted. On SSLException they are deleted and then the
     * exception is rethrown. On a not-ok result a ServerException is thrown and the events are
     * kept. Any other exception escapes before deletion, so the events are kept.
     */
    private void sendBatchEvents(String jsonPayload, List<GenericDBEvent> events) throws Throwable
    {
        EventDispatcherWS ws = getEventDispatcherWS();
        // No service: return without deleting, so the events stay stored.
        if (ws == null)
        {
            return;
        }
        SSLException eventsSendException = null;

        ReportEventsResults result = null;
        try
        {
            result = ws.reportEvents(jsonPayload);
        }
        catch (SSLException e)
        {
            Log.e(TAG, "SSL Exception while sending events to server !", e);
            eventsSendException = e;
        }

        // Check answer from server
        if (eventsSendException == null && !result.success)
        {
            // The server didn't respond with OK
            throw new ServerException("ServerException", "The server did not return ok \n" + "Returned string is: " + result.error);
        }

        // Event sending secceeded with server - or with SSLException - so no need to keep them.
        // however, might be other exceptions, i.e. no network, or, not-ok returned by server, in which case, the events will be kept
        for (GenericDBEvent event : events)
        {
            iDataSource.deleteEvent(event);
        }

        //throw exception in case event was not sent - and there is no necessity to keep the events
        if (eventsSendException != null)
        {
            throw eventsSendException;
        }
    }

    /**
     * Same keep/delete rules as sendBatchEvents, applied to one event.
     */
    private void sendSingleEvent(String jsonPayload, GenericDBEvent event) throws Throwable
    {
        EventDispatcherWS ws = getEventDispatcherWS();
        if (ws == null)
        {
            return;
        }
        SSLException eventsSendException = null;

        ReportEventsResults result = null;
        try
        {
            result = ws.reportEvents(jsonPayload);
        }
        catch (SSLException e)
        {
            Log.e(TAG, "SSL Exception while sending events to server !", e);
            eventsSendException = e;
        }

        // Check answer from server
        if (eventsSendException == null && !result.success)
        {
            // The server didn't respond with OK
            throw new ServerException("ServerException", "The server did not return ok \n" + "Returned string is: " + result.error);
        }

        // Event sending secceeded with server - or with SSLException - so no need to keep them.
        // however, might be other exceptions, i.e. no network, or, not-ok returned by server, in which case, the events will be kept
        iDataSource.deleteEvent(event);

        //throw exception in case event was not sent - and there is no necessity to keep the events
        if (eventsSendException != null)
        {
            throw eventsSendException;
        }
    }

    ////////////////////////////
    // DB connection handlers
    ///////////////////////////
    private void closeDB()
    {
        try
        {
            // DB Close
            iDataSource.close();
        }
        catch (Throwable t)
        {
            //nothing
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // mechanisms for on-change-of-online-state registration, alarms handling and such
    ////////////////////////////////////////////////////////////////////////////////////////
    private void registerToConnectivityChange()
    {
        EventDispatcherNetworkChangeReceiver.enableConnectivityChangeReceiver(iContext, true, iDispatcherId);
    }

    private void unregisterToConnectivityChange()
    {
        EventDispatcherNetworkChangeReceiver.enableConnectivityChangeReceiver(iContext, false, iDispatcherId);
    }

    private SharedPreferences getSharedPreferences()
    {
        return iContext.getSharedPreferences("event_dispatcher_data", Context.MODE_PRIVATE);
    }

    /**
     * Schedules at most once until cancelSchedule. GCM takes seconds (window 0 to 600 s) and
     * AlarmManager takes milliseconds (600000 ms); both are ten minutes.
     */
    private boolean scheduleForLater()
    {
        if (iScheduled != null && iScheduled)
        {
            return true;
        }

        // first, if gcm supported - use GcmTaskService to schedule the event,
        // second, if failed in gcmTaskService (or not supported), try alarmManager (more battery consuming...)
        boolean scheduled = false;
        if (iGcmTaskSupported)
        {
            // GCM is tried first; AlarmManager is the fallback when it is unsupported or
            // scheduling throws.
            scheduled = EventDispatcherGcmTaskService.scheduleOneTime(iContext, 0,
                    600L, iDispatcherId);
        }
        if (!scheduled)
        {
            scheduled = EventDispatcherAlarm.setAlarm(iContext, 600000L, iDispatcherId);
        }

        if (scheduled)
        {
            // On failure iScheduled is left unchanged, so the next event tries to schedule again.
            iScheduled = true;
        }

        return scheduled;
    }

    /**
     * Skips only when this instance knows nothing is scheduled; the unknown (null) state still
     * cancels.
     */
    private void cancelSchedule()
    {
        if (iScheduled != null && !iScheduled)
        {
            return;
        }

        if (iGcmTaskSupported)
        {
            EventDispatcherGcmTaskService.cancelOneTime(iContext, iDispatcherId);
        }
        else
        {
            EventDispatcherAlarm.cancelAlarm(iContext, iDispatcherId);
        }

        // @note: since iScheduled started as null - it might be called before scheduling event was once called.
        // on such a case, will have to cancel the schedule - as this might happen in multi-process scenarios:
        // one process scheduled et al, then app terminated and restarted - so can't know the schedule state :)
        iScheduled = false;
    }

    /**
     * 0 is the default when the intent extra is missing, so it is ignored. Ids with no instance in
     * this process are ignored too.
     */
    public static void dispatchEventsForId(int dispatcherId, String reason)
    {
        if (dispatcherId == 0)
        {
            return;
        }
        EventDispatcher dispatcher = sEventDispatchers.get(dispatcherId);
        if (dispatcher == null)
        {
            return;
        }

        dispatcher.dispatchEvents(reason);
    }

    /**
     * Hook for subclasses; called on every trigger with its reason.
     */
    public void showDispatchingToast(String text)
    {
        // does nothing by default
    }
}
