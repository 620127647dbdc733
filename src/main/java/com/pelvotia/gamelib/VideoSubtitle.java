/*
 * Holds one subtitle's text and time window and makes it Parcelable, so a list of them can travel
 * in an Intent extra, such as the "subtitles" list the player tests send.
 */
package com.pelvotia.gamelib;

import android.os.Parcel;
import android.os.Parcelable;

/**
* One subtitle of a video: its text and
* its start and end time in seconds.
*/
public class VideoSubtitle implements Parcelable
{
	public float mStartTime;
	public float mEndTime;
	public String mText;
	
	public VideoSubtitle(float startTime, float endTime, String text)
	{
		mStartTime = startTime;
		mEndTime = endTime;
		mText = text;
	}
	
	public int describeContents()
	{
		return 0;
	}
	
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeFloat(mStartTime);
		dest.writeFloat(mEndTime);
		dest.writeString(mText);
	}
	
	public static final Parcelable.Creator<VideoSubtitle> CREATOR = new Parcelable.Creator<VideoSubtitle>()
	{
		public VideoSubtitle createFromParcel(Parcel in)
		{
			// Java evaluates arguments left to right, so the reads follow the write order: start,
			// end, text.
			return new VideoSubtitle(in.readFloat(), in.readFloat(), in.readString());
		}
		
		public VideoSubtitle[] newArray(int size)
		{
			return new VideoSubtitle[size];
		}
	};
}
