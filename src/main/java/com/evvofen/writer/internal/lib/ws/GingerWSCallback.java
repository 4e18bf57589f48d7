/*
 * Lets a GingerWSTask report when loading starts and ends, then its success, failure or
 * cancellation.
 */
package com.evvofen.writer.internal.lib.ws;

public interface GingerWSCallback
{
	void onLoad(boolean aIsLoading);
	void onSuccess(Object res);
	void onFailure(Throwable e);
	void onCancelled();

}
