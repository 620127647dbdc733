package com.pelvotia.gamelib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
* Full screen activity which can be used to
* play a video with optional skip text and subtitles.
*/
public class FullScreenVideoPlayer extends Activity 
                                   implements 
                                   MediaPlayer.OnCompletionListener, 
                                   View.OnClickListener,
                                   MediaPlayer.OnPreparedListener,
                                   MediaPlayer.OnErrorListener
{
	private static final String TAG = "FullScreenVideoPlayer";
	
	private static FullScreenVideoPlayer mInstance = null;
	
	private static int mVolume = 100;
	
	private static Bundle mExtras = null;
	
	private String mFileName = null;
	
	private BlamVideoView mVideoView = null;
	private TextView mSkip = null;
	private TextView mSubtitleBox = null;
	private String mSkipText = null;
	
	/** Describes if video is on pause or not */
	private boolean mOnPauseCalled = true;
	
	/** True once the video end callback was sent */
	private boolean mIsCallbackCalled = false;
	
    /** True if android version is lower than Android 3.0 */
    private boolean isGingerBreadOrLower = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
	
	/**
	* Describes the stop position of the video/audiofile
	* (means the CurrentPosition of a video/audiofile)
	*/
	private static int mStopPosition = 0;
	
	private ScreenStateReceiver mScreenStateReceiver;
	
	private ArrayList<VideoSubtitle> mSubtitles = null;
	private List<ShowSubtitleTask> mShowSubtitleTasks;
	private List<HideSubtitleTask> mHideSubtitleTasks;
	
	/**
	* Called when the activity is first created.
	*/
	public void onCreate(Bundle savedInstanceState) 
	{	    	
		super.onCreate(savedInstanceState);
		// Without a GameActivity, the app's launch activity is started with CLEAR_TOP and this
		// player closes. finish() then skips the callback because there is no instance.
		if(GameActivity.getInstance() == null)
		{
			Log.e(TAG, "Extras is null. Finishing");
			Intent i = getBaseContext().getPackageManager()
				       .getLaunchIntentForPackage(getBaseContext().getPackageName());
			 i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			 startActivity(i);
			finish();
		}
		else
		{
			mInstance = this;
			
			// Intent extras take priority. The bundle GameActivity saved is the fallback, e.g.
			// after the player was recreated.
			mExtras = getIntent().getExtras();
			
			if (mExtras == null) {
				mExtras = GameActivity.getInstance().getVideoBundle();
			}
			
			// Get stuff from the bundle
			if(mExtras != null)
			{
				mFileName = mExtras.getString("videoName");
				mSkipText = mExtras.getString("skipText");
                mVolume = mExtras.getInt("volume");
                
                mSubtitles = mExtras.getParcelableArrayList("subtitles");
                
                mStopPosition = 0;
				if (GameActivity.getInstance() != null
					&& GameActivity.getInstance().getVideoBundle() != null)
				{
					mStopPosition = GameActivity.getInstance().getVideoBundle().getInt("stopPosition", 0);
				}
			}
			
			// Check if "mfileName is not empty" 
			if(mFileName != null && !mFileName.equals(""))
	        {		
		        setContentView(R.layout.full_screen_video_layout);
		        
		        DisplayMetrics metrics = new DisplayMetrics();
		        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		        
		        if(mSkipText != null && !mSkipText.equals(""))
		        {      	
		        	// Show Clickable skip text if @mSkipText is not empty
			        mSkip = findViewById(R.id.skipText);
			        mSkip.setText(mSkipText);
					
					mSkip.setOnClickListener(this);
			        
					// Larger text only on devices below API 11 whose display is exactly 600 pixels
					// high.
					if 	((isGingerBreadOrLower)&&
		        		(metrics.heightPixels == 600)){
		        		mSkip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
		        	}
		        }
		        
		        mVideoView = findViewById(R.id.videoView);
		        mVideoView.setIsFullVideo(true);
		        mVideoView.setOnCompletionListener(this);
		        
		        mVideoView.setFocusable(true);
		        mVideoView.setFocusableInTouchMode(true);
		        
		        mVideoView.setOnPreparedListener(this);
		    
		        // Check subtitles and display them
		        if (mSubtitles != null && !mSubtitles.isEmpty())
		        {	      
			        //SubtitlesText
			        mShowSubtitleTasks = new ArrayList<ShowSubtitleTask>();
			        mHideSubtitleTasks = new ArrayList<HideSubtitleTask>();
			        mSubtitleBox = findViewById(R.id.subtitlesText);
			        
			        if 	((isGingerBreadOrLower)&&
    		        	(metrics.heightPixels == 600)){
			        	mSubtitleBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
    		        }
			        
			        // Create private Runnables and
			        // set them in a list.
			        for (int i = 0; i < mSubtitles.size(); i++)
			        {
			        	// Show and hide tasks share list indexes with mSubtitles, so pauseVideo
			        	// can cancel each one by index.
			        	mShowSubtitleTasks.add(new ShowSubtitleTask(i));
			        	mHideSubtitleTasks.add(new HideSubtitleTask());
			        }
		        }
	        }
			else
			{
				finish();
			}
		}
    }
	
	protected void onResume()
	{
		super.onResume();
		
		registerScreenBroadcastReceiver();
		
		// No playback is started while the screen is locked. The receiver registered just above
		// listens for USER_PRESENT.
		if (!GameActivity.getInstance().isScreenLocked() && mVideoView != null)
		{
			// The start is delayed by 1000 ms. onPause removes this runnable so a pending resume
			// cannot fire after the activity is paused.
			mVideoView.postDelayed(mResumeVideoRun,1000);
		}
    }    
    
    protected void onPause() 
    {            
    	super.onPause();
    	
		unRegisterScreenBroadcastReceiver();
    	
    	if (mVideoView != null)
		{
			mVideoView.removeCallbacks(mResumeVideoRun);
		}
    	
    	pauseVideo();
    	if (GameActivity.getInstance() != null) {
    		
    		if (mExtras != null && !mIsCallbackCalled)
    		{
    			// Stores the position in the bundle GameActivity keeps, so a recreated player
    			// reads it back in onCreate and continues there.
    			mExtras.putInt("stopPosition", mStopPosition);
    			GameActivity.getInstance().setVideoBundle(mExtras);
    		}
    		
    		GameActivity.checkIsApplicationInBackground();
    		// Remember this activity so that we know where to come back
    		if (GameActivity.isApplicationInBackground()) {
    			GameActivity.getInstance().saveLastViewedActivity(getClass());
				GameActivity.getInstance().saveUserData();

    			// Pause the BFG thread as well
        		GameActivity.getInstance().pauseBfg();
    		}
    	}
    	
    }
	
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
		{
			resumeVideo();
		}
		else
		{
			pauseVideo();
		}
	}
    
    protected void onDestroy() 
    {
    	super.onDestroy();
    	if (mVideoView != null)
    	{
    		mVideoView.stopPlayback();
    		mVideoView = null;
    	}
    	
    }
    
    private Runnable mResumeVideoRun = new Runnable()
	{
		public void run()
		{
			resumeVideo();
		}
	};
	
	private void registerScreenBroadcastReceiver()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_USER_PRESENT);
		mScreenStateReceiver = new ScreenStateReceiver();
		registerReceiver(mScreenStateReceiver, filter);
	}
	
	private void unRegisterScreenBroadcastReceiver()
	{
		if (mScreenStateReceiver != null)
		{
			try
			{
				unregisterReceiver(mScreenStateReceiver);
			}
			catch (IllegalArgumentException e)
			{
				// Receiver was not registered
			}
		}
	}
	
	/**
	* Returns the Instance of this class
	* @return mInstance
	*/
	public static FullScreenVideoPlayer getInstance() 
	{
		return mInstance;
	}
        
    /**
    * decides what to play based on the Supported video format
    */
    @SuppressLint({ "ParserError", "ParserError" })
	private void playVideo()
    {
        try
        {
        	// Get a filename without a path
	        int pos = mFileName.lastIndexOf("/");
	        if(pos != -1)
	        {
        		mFileName = mFileName.substring(pos+1, mFileName.length());           		
	        }
	              	
	        // Delete extension to get rawFileName
	        pos = mFileName.lastIndexOf(".");
	        if(pos != -1)
	        {
	        	mFileName = mFileName.substring(0, pos);
	        }
	        	
	        Log.d(TAG, "Try to play video: " + mFileName);
        	// play video based on the preferred video format
        	Uri video = null;
	        if(GameActivity.USE_EXTENSION_FILES)
	        {
	        	if(!mFileName.endsWith(GameActivity.SUPPORTED_VIDEO_FORMAT))
            	{
	        		mFileName = mFileName + GameActivity.SUPPORTED_VIDEO_FORMAT;
            	}

	        	String AUTHORITY = GameActivity.getGameTitle() + 
	        						".provider.VideoProvider";
	        	Uri uri = Uri.parse("content://" + AUTHORITY);

            	// Get video uri from provider
        		video = Uri.parse(uri + "/" + mFileName);
	        }
	        else
	        {
	        	// Delete extension to get rawFileName
		        if(mFileName.endsWith(".webm"))
		        {
		        	pos = mFileName.lastIndexOf(".");
		        	mFileName = mFileName.substring(0, pos);
		        }
		        	
	        	// Get vid url from resource
	        	int resID = getResources().getIdentifier(mFileName, "raw", getPackageName());
	        	video = Uri.parse("android.resource://" + 
	        					  getPackageName() + "/raw/" + resID);
	        }
	        	
        	mVideoView.setVideoURI(video);
        	
        	// check if video is on a stopPosition and so seek to that position
        	if (mStopPosition > 0)
        	{
	            mVideoView.seekTo(mStopPosition);
        	}
        	
        	mVideoView.requestFocus();
        	
        	if (GameActivity.getInstance() != null
        		&& GameActivity.getInstance().getVideoBundle() != null) 
        	{
        		// The volume is read again from GameActivity's bundle with a default of 100. The
        		// intent extra read in onCreate gives 0 when the key is absent.
        		mVolume = GameActivity.getInstance().getVideoBundle().getInt("volume", 100);
            } 	
        }
        catch(Exception e)
        {
        	Log.e(TAG, "error: " + e.getMessage(), e);
        	if(mVideoView != null)
			{
        		mVideoView.stopPlayback();
				}
        	}
    }    
    
    /**
    * Stops the video in background and 
    * saves the stopPosition
    */
    private void pauseVideo()
    {
    	// Set even when nothing is playing, so the next resumeVideo always reloads the video.
    	mOnPauseCalled = true;
    	if(mVideoView != null && mVideoView.isPlaying()) 
    	{
    		// Once sendCallback has run, the position is not kept, so a finished video is not
    		// resumed from its old spot.
    		if (!mIsCallbackCalled) {
				// Get the current position
				mStopPosition = mVideoView.getCurrentPosition();
				// Playback is stopped, not paused, so resumeVideo must call playVideo again to set
				// the URI and seek back to mStopPosition.
				mVideoView.stopPlayback();
				
				// REMOVE POSTDELAYS !!!
				if (mSubtitles != null && !mSubtitles.isEmpty())
				{
					for (int i = 0; i < mSubtitles.size(); i++)
					{
						mSubtitleBox.removeCallbacks(mShowSubtitleTasks.get(i));
						mSubtitleBox.removeCallbacks(mHideSubtitleTasks.get(i));
					}
				}
			}
    	}
    }	
	
	/**
	* Starts or resumes the video if it is paused
	*/
	public void resumeVideo()
	{
		// mOnPauseCalled starts true so the first call plays. The flag keeps focus changes and the
		// delayed resume from starting playVideo twice.
		if(mVideoView != null && mOnPauseCalled)
		{
			mOnPauseCalled = false;
			
			playVideo();
			
			// POSTDELAY THE SUBTITLES !!!
			if (mSubtitles != null && !mSubtitles.isEmpty())
			{
				
				// Calculating when to show/hide the subtitles:
				// If the StartTime of a subtitle is not in the past,
				// Show the subtitle after 
				// ((StartTime-CurrentPositionInVideo)) milliseconds
				// and hide another PostDelayed after
				// ((EndTime-CurrentPositionInVideo)) milliseconds
				// 
				// That makes sure we only set show/hideSubtitlePostDelays
				// for NOW and future situations
				for (int i = 0; i < mSubtitles.size(); i++)
				{
					// Tasks still pending from an earlier resume, e.g. when focus was lost before
					// the video played, are removed first so none is posted twice.
					mSubtitleBox.removeCallbacks(mShowSubtitleTasks.get(i));
					mSubtitleBox.removeCallbacks(mHideSubtitleTasks.get(i));
					// Subtitle times are in seconds and the stop position is in milliseconds. Only
					// subtitles starting at or after the resume point are scheduled, so one
					// already showing at that point stays hidden. Example: start 12.5, end 15,
					// stop 10000 gives show after 2500 ms and hide after 5000 ms.
					if ((mSubtitles.get(i).mStartTime*1000) >= mStopPosition)
					{
						mSubtitleBox.postDelayed(mShowSubtitleTasks.get(i),
						   	(int)(mSubtitles.get(i).mStartTime*1000 - mStopPosition));
							mSubtitleBox.postDelayed(mHideSubtitleTasks.get(i),
						   	(int)(mSubtitles.get(i).mEndTime*1000 - mStopPosition));
					}
				}
			}
		}
	}
	
	/**
	 * Every exit path (skip, completion, error) goes through here. sendCallback sets
	 * mIsCallbackCalled, so the later onPause does not put a bundle back.
	 */
	@Override
	public void finish() {
		// Report the video end and go back to GameActivity
		if (GameActivity.getInstance() != null) {
			sendCallback();
			
			GameActivity.getInstance().saveLastViewedActivity(null);
			GameActivity.getInstance().setVideoPlaying(false);
			
			// Move this app always to the front
	    	GameActivity.getInstance().moveToFront();
		}
        super.finish();
        // Turns off the closing animation.
        overridePendingTransition(0, 0);
	}

	/* 
    * Applies the volume and starts the video once it is prepared.
    */
	public void onPrepared(MediaPlayer mp) {
        // Maps volume 0..100 to the player's 0.0..1.0 range, e.g. 50 becomes 0.5 on both channels.
        mp.setVolume((float)mVolume/100, (float)mVolume/100);
        mVideoView.start();
	}

	public void onClick(View ev) 
	{
		finish();
	}

	public void onCompletion(MediaPlayer mp) 
	{
		finish();
	}
	
	/* 
	 * OnErrorListener implementation.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		finish();
		return false;
	}
	
	/**
	* Notifies the game that the video ended
	*/
	protected void sendCallback()
	{
		mIsCallbackCalled = true;
		GameActivity.getInstance().onVideoEnd();
		if (GameActivity.getInstance() != null)
			{
				// Set stopPosition of the video to 0
				mStopPosition = 0;
				GameActivity.getInstance().setVideoBundle(null);
			}
	}
	
	public void ShowSubtitle(int index)
	{
		// Ignores indexes past the end of the list.
		if (mSubtitleBox != null
			&& mSubtitles != null
			&& mSubtitles.size() > index)
		{	
			mSubtitleBox.setText(mSubtitles.get(index).mText);
        }
	}
	
	public void HideSubtitle()
	{
		if (mSubtitleBox != null)
		{
			// Hiding clears the text and leaves the view in place.
			mSubtitleBox.setText("");
		}
	}
	
	private class ShowSubtitleTask implements Runnable
	{
		private int mSubtitleIndex = 0;
		
		public ShowSubtitleTask(int subtitleIndex)
		{
			mSubtitleIndex = subtitleIndex;
		}
		
		@Override
		public void run()
		{
			ShowSubtitle(mSubtitleIndex);
		}
	}
	
	private class HideSubtitleTask implements Runnable
	{
		@Override
		public void run()
		{
			HideSubtitle();
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so only the skip text, completion or an error ends the video.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			return true;
		}
    	
        return super.onKeyDown(keyCode, event);
    }
}
