/*
 * Unchecked exception for store failures, carrying only a message.
 */
package com.evvofen.writer.internal.store;

public class GingerStoreException extends RuntimeException {
    public GingerStoreException(String s) {
        super(s);
    }
}
