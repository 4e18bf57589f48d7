/*
 * Checked exception signalling that billing cannot be used.
 */
package com.evvofen.writer.internal.store;

public class BillingServiceIsNotAvailableException extends Exception {
    public BillingServiceIsNotAvailableException(String s) {
        super(s);
    }
}
