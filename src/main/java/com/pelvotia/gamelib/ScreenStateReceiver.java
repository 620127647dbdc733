package com.pelvotia.gamelib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * ScreenStateReceiver listens for when a screen is ACTION_USER_PRESENT
 * 
 * Once screen is ACTION_USER_PRESENT, it resumes music or video playback
 * depending on which activity received the broadcast
 * 
 */
public class ScreenStateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) 
	{
	    if (Intent.ACTION_USER_PRESENT.equalsIgnoreCase(intent.getAction())) 
	    {			    	
	    	// The receiver is told apart by the simple class name of the registering context. The
	    	// game activity is matched case-insensitively and the others exactly.
	    	String className = context.getClass().getSimpleName();
	        if(className.equalsIgnoreCase(GameActivity.getInstance().getClassSimpleName())) {
	        	// Resume music directly
	        	if(GameActivity.getInstance().isVisible()) {
	        		GameActivity.getInstance().resumeMusic();
	        	}
	        } else if(context.getClass().getSimpleName().equals(FullScreenVideoPlayer.class.getSimpleName())) {
				// The video and image screens resume only when the screen is not locked. The image
				// screen resumes the game's music, not a video.
				if(FullScreenVideoPlayer.getInstance() != null && GameActivity.getInstance().isScreenLocked() == false) {
					FullScreenVideoPlayer.getInstance().resumeVideo();
				}
	        } else if(context.getClass().getSimpleName().equals(ImageViewer.class.getSimpleName())) {
	        	if(ImageViewer.getInstance() != null && GameActivity.getInstance().isScreenLocked() == false) {
					GameActivity.getInstance().resumeMusic();
	        	}
			}
	    }
	}
}
