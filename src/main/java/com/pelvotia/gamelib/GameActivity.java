package com.pelvotia.gamelib;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Process;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;

/**
* The game's activity and the start of the app.
* The game engine calls it through JNI.
*/
public class GameActivity extends Activity
{
	private static final String TAG = "GameActivity";
	
	/** Media ship in the APK, not in expansion files */
	public static final boolean USE_EXTENSION_FILES = false;
	public static final String SUPPORTED_VIDEO_FORMAT = ".mp4";
	
	/** Stays null while USE_EXTENSION_FILES is false */
	public static ZipResourceFile mMainExpansionFile = null;
	
	/** True once the game is on screen */
	public static boolean IS_GAME_STARTED = false;
	
	private static GameActivity mInstance = null;
	private static boolean mIsApplicationInBackground = false;
	
	private boolean mIsVisible = false;
	private boolean mIsVideoPlaying = false;
	private Bundle mVideoBundle = null;
	private Class<?> mLastViewedActivity = null;
	private ScreenStateReceiver mScreenStateReceiver = null;
	
	public static GameActivity getInstance()
	{
		return mInstance;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mInstance = this;
		WhisperSyncWrapper.getInstance().init(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		mIsVisible = true;
		IS_GAME_STARTED = true;
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_USER_PRESENT);
		mScreenStateReceiver = new ScreenStateReceiver();
		registerReceiver(mScreenStateReceiver, filter);
		
		// The receiver resumes the music on unlock
		if (!isScreenLocked())
		{
			resumeMusic();
		}
		
		// Come back to where the app was left
		if (mLastViewedActivity != null)
		{
			startActivity(new Intent(this, mLastViewedActivity));
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		mIsVisible = false;
		if (mScreenStateReceiver != null)
		{
			unregisterReceiver(mScreenStateReceiver);
			mScreenStateReceiver = null;
		}
		pauseBfg();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		WhisperSyncWrapper.getInstance().release();
	}
	
	public static String getGameTitle()
	{
		return mInstance.getPackageName();
	}
	
	public String getClassSimpleName()
	{
		return getClass().getSimpleName();
	}
	
	public boolean isVisible()
	{
		return mIsVisible;
	}
	
	public Bundle getVideoBundle()
	{
		return mVideoBundle;
	}
	
	public void setVideoBundle(Bundle videoBundle)
	{
		mVideoBundle = videoBundle;
	}
	
	public void setVideoPlaying(boolean isVideoPlaying)
	{
		mIsVideoPlaying = isVideoPlaying;
	}
	
	public boolean isScreenLocked()
	{
		KeyguardManager keyguard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		return keyguard.isKeyguardLocked();
	}
	
	/**
	* Remembers whether this app's process
	* is no longer in the foreground
	*/
	public static void checkIsApplicationInBackground()
	{
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(info);
		mIsApplicationInBackground =
			info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	}
	
	public static boolean isApplicationInBackground()
	{
		return mIsApplicationInBackground;
	}
	
	/**
	* The activity started again on resume,
	* or null for none
	*/
	public void saveLastViewedActivity(Class<?> activity)
	{
		mLastViewedActivity = activity;
	}
	
	public void saveUserData()
	{
		WhisperSyncWrapper.getInstance().saveData();
	}
	
	/**
	* Pauses the game. The engine runs no thread
	* on the Java side, so this pauses the sound channels.
	*/
	public void pauseBfg()
	{
		for (int i = 0; i < 3; i++)
		{
			GGEMediaPlayer.getInstance().pause(i);
		}
	}
	
	public void resumeMusic()
	{
		for (int i = 0; i < 3; i++)
		{
			GGEMediaPlayer.getInstance().resume(i);
		}
		GGEMediaPlayer.getInstance().playMusicThatWasStartedInBackground();
	}
	
	/**
	* Tells the game that the video ended
	*/
	public void onVideoEnd()
	{
		NSNotification notification = NSNotification.notificationWithName("videoEnded", null);
		NSNotificationCenter.defaultCenter().postNotification(notification, 0L);
	}
	
	public void moveToFront()
	{
		Intent intent = new Intent(this, GameActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}
	
	public void setKeyValue(String key, boolean value)
	{
		getSharedPreferences(TAG, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
	}
	
	/**
	* Starts the app anew and ends this process
	*/
	public void restartApplication()
	{
		Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		Process.killProcess(Process.myPid());
	}
}
