/*
 * Unchecked exception for failures while handling store products.
 */
package com.evvofen.writer.internal.store;

public class ProductHandlingException extends RuntimeException {

    public ProductHandlingException(String message) {
        super(message);
    }
}
