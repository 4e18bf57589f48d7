/*
 * Checked exception; its constructor is package-private, so only store classes can create it.
 */
package com.evvofen.writer.internal.store;

public class IdInStoreIsNotAvailableException extends Exception {
    IdInStoreIsNotAvailableException(String message) {
        super(message);
    }
}
