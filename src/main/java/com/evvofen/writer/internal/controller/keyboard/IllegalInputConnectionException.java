/*
 * Unchecked exception thrown when a read-only connection gets a write-side call.
 */
package com.evvofen.writer.internal.controller.keyboard;

public class IllegalInputConnectionException extends RuntimeException {
    public IllegalInputConnectionException(String reason) {
        super(reason);
    }
}
