/*
 * Stand-in for the publisher's bfglib SDK, which no registry serves.
 * The game that observes the notifications is not rebuilt,
 * so a posted notification is logged by name after its delay.
 */
package com.bigfishgames.bfglib;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class NSNotificationCenter
{
	private static final String TAG = "NSNotificationCenter";
	private static final NSNotificationCenter mDefaultCenter = new NSNotificationCenter();
	
	public static NSNotificationCenter defaultCenter()
	{
		return mDefaultCenter;
	}
	
	public void postNotification(final NSNotification notification, long delay)
	{
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
		{
			public void run()
			{
				Log.d(TAG, notification.mName);
			}
		}, delay);
	}
}
