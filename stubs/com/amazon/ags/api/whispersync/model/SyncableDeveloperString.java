/*
 * Stand-in for Amazon's GameCircle game service, which no registry serves:
 * a plain in-memory service with only the members that WhisperSyncWrapper calls.
 */
package com.amazon.ags.api.whispersync.model;

/**
* A local value and the value last uploaded, its cloud value
*/
public class SyncableDeveloperString
{
	private String mValue = null;
	private String mCloudValue = null;
	
	public String getValue()
	{
		return mValue;
	}
	
	public void setValue(String value)
	{
		mValue = value;
	}
	
	public String getCloudValue()
	{
		return mCloudValue;
	}
	
	public boolean inConflict()
	{
		return mValue != null && mCloudValue != null && !mValue.equals(mCloudValue);
	}
	
	/**
	* The cloud takes the local value
	*/
	public void markAsResolved()
	{
		mCloudValue = mValue;
	}
}
