/*
 * Receives loading-state changes and the success, failure or cancellation outcome of a background
 * web-service task.
 */
package com.evvofen.writer.internal.lib.ws;

public interface InterestWSCallback
{
	public void onLoad(boolean isLoading);

	public void onSuccess(Object results);

	public void onFailure(Throwable error);

	public void onCancelled();
}
