/*
 * Its start and stop calls do no work; it also holds a timing field and a tag.
 */
package com.evvofen.writer.internal.utils.http;

public class TimeMeasure {
	long iTimeMeasure;
	static final boolean DBG = false;
	private static final String TAG = "TimeMeasure";
	
	public void startTimeMeasure () {
	}

	public void stopTimeMeasure (String msg) {
	}
}
