/*
 * Declares a callback contract for reporting analytics: BI events with a string parameter map,
 * categorized events with an optional numeric value, and timings in milliseconds.
 */
package com.evvofen.writer.internal.lib;

import java.util.HashMap;

public interface GeneralTrackerListener
{
    void trackBIEvent(final String aCategory, final String aAction, final HashMap<String, String> aParams);
    void trackEvent(final String aCategory, final String aAction, final Long aValue);
    void trackTiming(final long aMillis, final String aCategory, final String aVariable);
}
