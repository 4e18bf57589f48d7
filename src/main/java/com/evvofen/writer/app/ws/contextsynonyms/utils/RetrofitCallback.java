/*
 * Callback pair for an asynchronous call that yields either a typed result with its response code
 * or a Throwable.
 */
package com.evvofen.writer.app.ws.contextsynonyms.utils;

public interface RetrofitCallback<T>
{
    String onSuccess(T result, int responseCode);
    void onFailure(Throwable t);
}
