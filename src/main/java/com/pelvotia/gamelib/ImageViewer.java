/*
 * Shows one asset image, scaled to fit and centered, and closes the screen when the image is
 * tapped. The asset path comes from the "imageName" intent extra. While resumed, the screen holds
 * a ScreenStateReceiver for the user-present broadcast, registered in onResume and unregistered in
 * onPause, so only the showing screen reacts to an unlock.
 */
package com.pelvotia.gamelib;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
* Full screen activity which shows one image
* from the assets and closes on a tap.
*/
public class ImageViewer extends Activity implements View.OnClickListener
{
	private static final String TAG = "ImageViewer";
	
	private static ImageViewer mInstance = null;
	
	private ScreenStateReceiver mScreenStateReceiver;
	
	public static ImageViewer getInstance()
	{
		return mInstance;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mInstance = this;
		
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setOnClickListener(this);
		
		String imageName = getIntent().getStringExtra("imageName");
		// Without the extra the view stays empty, but it still closes on a tap.
		if (imageName != null)
		{
			try
			{
				InputStream in = getAssets().open(imageName);
				// decodeStream returns null for data it cannot decode, which leaves the view
				// empty.
				imageView.setImageBitmap(BitmapFactory.decodeStream(in));
				in.close();
			}
			catch (IOException e)
			{
				Log.e(TAG, "error loading " + imageName, e);
			}
		}
		setContentView(imageView);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_USER_PRESENT);
		mScreenStateReceiver = new ScreenStateReceiver();
		registerReceiver(mScreenStateReceiver, filter);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		if (mScreenStateReceiver != null)
		{
			unregisterReceiver(mScreenStateReceiver);
			// Clearing the field keeps a second pause from unregistering the same receiver again.
			mScreenStateReceiver = null;
		}
	}
	
	public void onClick(View v)
	{
		finish();
	}
}
