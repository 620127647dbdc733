/*
 * Stand-in for Amazon's GameCircle game service, which no registry serves:
 * a plain in-memory service with only the members that WhisperSyncWrapper calls.
 */
package com.amazon.ags.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.whispersync.WhispersyncClient;

import java.util.EnumSet;

public class AmazonGamesClient
{
	private static final WhispersyncClient mWhispersyncClient = new WhispersyncClient();
	
	private final AchievementsClient mAchievementsClient = new AchievementsClient();
	
	/**
	* Reports ready through the callback, posted
	* on the main looper as a service answers later
	*/
	public static void initialize(Context context, final AmazonGamesCallback callback,
								  EnumSet<AmazonGamesFeature> features)
	{
		final AmazonGamesClient client = new AmazonGamesClient();
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				callback.onServiceReady(client);
			}
		});
	}
	
	/**
	* Available at once, before the service is ready
	*/
	public static WhispersyncClient getWhispersyncClient()
	{
		return mWhispersyncClient;
	}
	
	/**
	* The in-memory service holds no connection to release
	*/
	public static void release()
	{
	}
	
	public AchievementsClient getAchievementsClient()
	{
		return mAchievementsClient;
	}
}
