/*
 * Stand-in for Amazon's GameCircle game service, which no registry serves:
 * a plain in-memory service with only the members that WhisperSyncWrapper calls.
 */
package com.amazon.ags.api.achievements;

import android.util.Log;

import com.amazon.ags.api.AGResponseHandle;

import java.util.HashMap;
import java.util.Map;

public class AchievementsClient
{
	private static final String TAG = "AchievementsClient";
	
	/** Progress in percent by achievement id */
	private final Map<String, Float> mProgress = new HashMap<String, Float>();
	
	/**
	* Keeps the progress; only an empty id is an error
	*/
	public AGResponseHandle<UpdateProgressResponse> updateProgress(String id, float percent)
	{
		if (id == null || id.equals(""))
		{
			return new AGResponseHandle<UpdateProgressResponse>(
				new UpdateProgressResponse(UpdateProgressResponse.ErrorCode.EMPTY_ID));
		}
		mProgress.put(id, percent);
		return new AGResponseHandle<UpdateProgressResponse>(new UpdateProgressResponse(null));
	}
	
	/**
	* The overlay is the service's own screen,
	* so this shows the progress in the log
	*/
	public void showAchievementsOverlay()
	{
		for (Map.Entry<String, Float> entry : mProgress.entrySet())
		{
			Log.i(TAG, entry.getKey() + ": " + entry.getValue() + "%");
		}
	}
}
