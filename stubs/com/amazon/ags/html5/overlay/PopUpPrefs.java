/*
 * Stand-in for Amazon's GameCircle game service, which no registry serves:
 * a plain in-memory service with only the members that WhisperSyncWrapper calls.
 */
package com.amazon.ags.html5.overlay;

/**
* Whether the service shows its pop-ups
*/
public enum PopUpPrefs
{
	INSTANCE;
	
	private boolean mEnabled = true;
	
	public void disable()
	{
		mEnabled = false;
	}
}
