/*
 * Stand-in for Amazon's GameCircle game service, which no registry serves:
 * a plain in-memory service with only the members that WhisperSyncWrapper calls.
 */
package com.amazon.ags.api.achievements;

public class UpdateProgressResponse
{
	public enum ErrorCode
	{
		EMPTY_ID
	}
	
	private final ErrorCode mError;
	
	UpdateProgressResponse(ErrorCode error)
	{
		mError = error;
	}
	
	public boolean isError()
	{
		return mError != null;
	}
	
	public ErrorCode getError()
	{
		return mError;
	}
}
