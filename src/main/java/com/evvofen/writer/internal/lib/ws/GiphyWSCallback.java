/*
 * The same four callbacks, covering loading state and the outcome of a call.
 */
package com.evvofen.writer.internal.lib.ws;

public interface GiphyWSCallback
{
	void onLoad(boolean aIsLoading);
	void onSuccess(Object res);
	void onFailure(Throwable e);
	void onCancelled();

}
