/*
 * Stand-in for Amazon's GameCircle game service, which no registry serves:
 * a plain in-memory service with only the members that WhisperSyncWrapper calls.
 */
package com.amazon.ags.api;

/**
* The answer to a request. The in-memory service
* answers at once, so the callback runs when it is set.
*/
public class AGResponseHandle<T>
{
	private final T mResult;
	
	public AGResponseHandle(T result)
	{
		mResult = result;
	}
	
	public void setCallback(AGResponseCallback<T> callback)
	{
		callback.onComplete(mResult);
	}
}
