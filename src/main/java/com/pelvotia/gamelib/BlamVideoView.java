package com.pelvotia.gamelib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
* VideoView which can fill the whole view
* instead of keeping the video's aspect ratio.
*/
public class BlamVideoView extends VideoView
{
	/** True if the video fills the size it is given */
	private boolean mIsFullVideo = false;
	
	public BlamVideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void setIsFullVideo(boolean isFullVideo)
	{
		mIsFullVideo = isFullVideo;
		requestLayout();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (mIsFullVideo)
		{
			// Take the size given, not the video's aspect
			setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
								 getDefaultSize(0, heightMeasureSpec));
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
