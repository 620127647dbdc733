/*
 * Stand-in for Amazon's GameCircle game service, which no registry serves:
 * a plain in-memory service with only the members that WhisperSyncWrapper calls.
 */
package com.amazon.ags.api.whispersync;

public interface WhispersyncEventListener
{
	void onNewCloudData();
	
	void onDataUploadedToCloud();
}
