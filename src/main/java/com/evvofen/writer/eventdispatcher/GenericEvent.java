/*
 * Declares an empty abstract base class with no fields or methods.
 */
package com.evvofen.writer.eventdispatcher;

abstract public class GenericEvent {
}
