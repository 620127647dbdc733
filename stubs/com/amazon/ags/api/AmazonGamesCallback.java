/*
 * Stand-in for Amazon's GameCircle game service, which no registry serves:
 * a plain in-memory service with only the members that WhisperSyncWrapper calls.
 */
package com.amazon.ags.api;

public interface AmazonGamesCallback
{
	void onServiceNotReady(AmazonGamesStatus status);
	
	void onServiceReady(AmazonGamesClient amazonGamesClient);
}
