/*
 * Unchecked exception that only passes its message to RuntimeException.
 */
package com.evvofen.writer.billing;

public class ServiceNotStartedException extends RuntimeException
{
    public ServiceNotStartedException(String message)
    {
        super(message);
    }
}
