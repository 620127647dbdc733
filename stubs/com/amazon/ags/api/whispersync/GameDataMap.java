/*
 * Stand-in for Amazon's GameCircle game service, which no registry serves:
 * a plain in-memory service with only the members that WhisperSyncWrapper calls.
 */
package com.amazon.ags.api.whispersync;

import com.amazon.ags.api.whispersync.model.SyncableDeveloperString;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
* Named maps and named strings, each made on first use
*/
public class GameDataMap
{
	private final Map<String, GameDataMap> mMaps = new HashMap<String, GameDataMap>();
	private final Map<String, SyncableDeveloperString> mStrings = new HashMap<String, SyncableDeveloperString>();
	
	public Set<String> getMapKeys()
	{
		return mMaps.keySet();
	}
	
	public GameDataMap getMap(String name)
	{
		if (!mMaps.containsKey(name))
		{
			mMaps.put(name, new GameDataMap());
		}
		return mMaps.get(name);
	}
	
	public Set<String> getDeveloperStringKeys()
	{
		return mStrings.keySet();
	}
	
	public SyncableDeveloperString getDeveloperString(String name)
	{
		if (!mStrings.containsKey(name))
		{
			mStrings.put(name, new SyncableDeveloperString());
		}
		return mStrings.get(name);
	}
	
	/**
	* The cloud takes every local value
	*/
	void upload()
	{
		for (SyncableDeveloperString string : mStrings.values())
		{
			string.markAsResolved();
		}
		for (GameDataMap map : mMaps.values())
		{
			map.upload();
		}
	}
}
