/*
 * Declares an event-dispatch interface for UserUsageData events and unit events, with two
 * implementations. Both implementations ignore every event they receive, so dispatching through
 * either one has no effect.
 */
package com.evvofen.writer.internal.controller;

public class EventDispatchers {

	private static final boolean 	DBG = false;
	private static final String 	TAG = EventDispatcher.class.getSimpleName();
	/**
	 * Shared, package-visible instances, created when the class loads.
	 */
	static final BIEventDispatcher	BIEventDispatcher = new BIEventDispatcher();
	static final GAEventDispatcher 	GAEventDispatcher = new GAEventDispatcher();

	interface EventDispatcher {
		void dispatchEvent(UserUsageData.Event aEvent);
		void dispatchUnitsEvent(UserUsageData.UnitsEvent aEvent);
	}

	static final class BIEventDispatcher implements EventDispatcher {

		@Override
		public void dispatchEvent(UserUsageData.Event aEvent) {
			//No Op
		}

		@Override
		public void dispatchUnitsEvent(UserUsageData.UnitsEvent aEvent) {
			//No Op
		}
	}

	static final class GAEventDispatcher implements EventDispatcher {

		@Override
		public void dispatchEvent(UserUsageData.Event aEvent) {
			//No Op
		}

		@Override
		public void dispatchUnitsEvent(UserUsageData.UnitsEvent aEvent) {
			//No Op
		}
	}
}
