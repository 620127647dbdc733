/*
 * Stand-in for Amazon's GameCircle game service, which no registry serves:
 * a plain in-memory service with only the members that WhisperSyncWrapper calls.
 */
package com.amazon.ags.api.whispersync;

public class WhispersyncClient
{
	private final GameDataMap mGameData = new GameDataMap();
	private WhispersyncEventListener mListener = null;
	
	public void setWhispersyncEventListener(WhispersyncEventListener listener)
	{
		mListener = listener;
	}
	
	public GameDataMap getGameData()
	{
		return mGameData;
	}
	
	/**
	* Uploads every value, then tells the listener
	*/
	public void flush()
	{
		mGameData.upload();
		if (mListener != null)
		{
			mListener.onDataUploadedToCloud();
		}
	}
}
