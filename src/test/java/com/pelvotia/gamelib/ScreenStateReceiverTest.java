/*
 * Checks what an unlock does on each screen. On the game it resumes the music, on the video player
 * it starts the video only once the keyguard is off, and on the image screen it resumes the music.
 * Music on channel 1 is started before each test, and its shadow is kept to read its state.
 */
package com.pelvotia.gamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenStateReceiverTest
{
	private ActivityController<GameActivity> mGame;
	private ShadowLooper mLooper;
	private ShadowMediaPlayer mMusic;
	
	@Before
	public void setUp()
	{
		// Sources last 1000 ms and need no preparation time, so the music starts at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mMusic = shadow);
		mGame = Robolectric.buildActivity(GameActivity.class).setup();
		mLooper = shadowOf(Looper.getMainLooper());
		GGEMediaPlayer.getInstance().play(1, "res/music/theme.wav", true);
	}
	
	/**
	* Android hands a receiver the activity that registered it, Robolectric
	* its base context; only the showing screen has one registered.
	*/
	private void unlock(Activity showing)
	{
		Intent intent = new Intent(Intent.ACTION_USER_PRESENT);
		List<BroadcastReceiver> receivers = shadowOf(RuntimeEnvironment.getApplication())
			.getReceiversForIntent(intent);
		// Exactly one receiver must be registered. The tests pause the game activity, which
		// unregisters its own, before opening another screen.
		assertEquals(1, receivers.size());
		receivers.get(0).onReceive(showing, intent);
	}
	
	private void lockScreen(boolean locked)
	{
		KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.KEYGUARD_SERVICE);
		// isScreenLocked reads this keyguard state.
		shadowOf(keyguard).setKeyguardLocked(locked);
	}
	
	@Test
	public void unlockResumesTheGamesMusic()
	{
		// The music is paused here by hand, so STARTED can only come from the unlock.
		GGEMediaPlayer.getInstance().pause(1);
		unlock(mGame.get());
		assertEquals(State.STARTED, mMusic.getState());
	}
	
	@Test
	public void unlockResumesTheVideoOnlyWhenTheScreenIsUnlocked()
	{
		mGame.pause();
		lockScreen(true);
		Intent intent = new Intent(mGame.get(), FullScreenVideoPlayer.class);
		intent.putExtra("videoName", "intro");
		FullScreenVideoPlayer player = Robolectric.buildActivity(FullScreenVideoPlayer.class, intent)
			.setup().get();
		mLooper.idleFor(Duration.ofSeconds(1));
		unlock(player);
		BlamVideoView view = player.findViewById(R.id.videoView);
		// With the keyguard still locked, the unlock leaves the video unset.
		assertNull(shadowOf(view).getVideoURIString());
		
		lockScreen(false);
		unlock(player);
		// Once the keyguard is off, the same broadcast sets the video to the raw resource intro.
		assertEquals("android.resource://com.pelvotia.gamelib/raw/" + R.raw.intro,
			shadowOf(view).getVideoURIString());
	}
	
	@Test
	public void imageScreenShowsTheImageAndResumesTheMusic()
	{
		mGame.pause();
		Intent intent = new Intent(mGame.get(), ImageViewer.class);
		intent.putExtra("imageName", "images/picture.png");
		ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class, intent).setup().get();
		unlock(viewer);
		// mGame.pause paused the music through pauseBfg, so STARTED shows that the image screen's
		// receiver resumed it.
		assertEquals(State.STARTED, mMusic.getState());
		
		// The ImageView is the content view, so it is the only child of the content frame.
		ImageView image = (ImageView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		// A bitmap of the asset's width shows that the asset was decoded.
		assertEquals(8, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		image.performClick();
		assertTrue(viewer.isFinishing());
	}
}
