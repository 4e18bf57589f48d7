package com.evvofen.writer.internal.lib.ws.response.objects;

/**
 * Wraps an event report outcome; error is set only on failure, so a successful result keeps error
 * null even when a message is passed.
 */
public class ReportEventsResults {
    public boolean success;
    public String error;

    public static ReportEventsResults resultFromString(boolean success, String errorMessage) throws Throwable {
        return new ReportEventsResults(success, errorMessage);
    }

    private ReportEventsResults(boolean success, String errorMessage) throws Throwable {
        this.success = success;

        if (!success){
            this.error = errorMessage;
        }
    }
}
