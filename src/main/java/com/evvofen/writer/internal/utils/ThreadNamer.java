/*
 * Renames the current thread after an object between start and finish, then restores the name
 * saved in start.
 */
package com.evvofen.writer.internal.utils;

public class ThreadNamer {
	String returnName;
	Object classObject;
	
	public ThreadNamer (Object aObject) {
		classObject = aObject;
	}
	
	public ThreadNamer start() {
		try { returnName = Thread.currentThread().getName(); } catch (Throwable ign) {}
		Utils.setThreadName(classObject);
		return this;
	}
	
	public void finish() {
		if (!Utils.isEmpty(returnName)) {
			Utils.setThreadName(returnName);
		}
	}
}
