/*
 * Carries an alert name and a string-to-string payload as a GenericEvent, both exposed as public
 * mutable fields.
 */
package com.evvofen.writer.analytics;

import com.evvofen.writer.eventdispatcher.GenericEvent;

import java.util.Map;

public class SplunkEvent extends GenericEvent {

	public String alertName;
	public Map<String, String> payload;

	public SplunkEvent(String alertName, Map<String, String> payload) {
		super();
		this.alertName = alertName;
		this.payload = payload;
	}
	
}
