/*
 * Drives the full-screen video activity on top of a running game activity. A named video with skip
 * text, volume and two subtitles plays and is skipped, an interrupted video is restarted by the
 * game where it stopped, and an empty name closes the player. Time moves only when the test idles
 * the main looper, which makes subtitle timing exact.
 */
package com.pelvotia.gamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FullScreenVideoPlayerTest
{
	private ActivityController<GameActivity> mGame;
	private ShadowLooper mLooper;
	
	@Before
	public void setUp()
	{
		// setup runs create, start and resume, so the game activity is the stored instance and
		// counts as visible.
		mGame = Robolectric.buildActivity(GameActivity.class).setup();
		mLooper = shadowOf(Looper.getMainLooper());
	}
	
	/**
	 * Two subtitles, "Hello" from 1 s to 2 s and "World" from 3 s to 4 s, and a volume of 50.
	 */
	private Intent video(String name)
	{
		ArrayList<VideoSubtitle> subtitles = new ArrayList<VideoSubtitle>();
		subtitles.add(new VideoSubtitle(1f, 2f, "Hello"));
		subtitles.add(new VideoSubtitle(3f, 4f, "World"));
		Intent intent = new Intent(mGame.get(), FullScreenVideoPlayer.class);
		intent.putExtra("videoName", name);
		intent.putExtra("skipText", "Skip");
		intent.putExtra("volume", 50);
		intent.putParcelableArrayListExtra("subtitles", subtitles);
		return intent;
	}
	
	private String subtitle(FullScreenVideoPlayer player)
	{
		return ((TextView) player.findViewById(R.id.subtitlesText)).getText().toString();
	}
	
	@Test
	public void videoPlaysWithSkipTextAndSubtitles()
	{
		FullScreenVideoPlayer player = Robolectric.buildActivity(FullScreenVideoPlayer.class,
			video("videos/intro.webm")).setup().get();
		mLooper.idleFor(Duration.ofSeconds(1));
		
		ShadowVideoView view = shadowOf((BlamVideoView) player.findViewById(R.id.videoView));
		// The folder and the extension of the name are expected to drop away, leaving the raw
		// resource intro.
		assertEquals("android.resource://com.pelvotia.gamelib/raw/" + R.raw.intro, view.getVideoURIString());
		MediaPlayer mediaPlayer = new MediaPlayer();
		// The shadow view prepares nothing, so the prepared callback is run by hand, and the
		// volume of 50 is expected as 0.5f.
		view.getOnPreparedListener().onPrepared(mediaPlayer);
		assertEquals(0.5f, shadowOf(mediaPlayer).getLeftVolume(), 0f);
		
		mLooper.idleFor(Duration.ofSeconds(1));
		assertEquals("Hello", subtitle(player));
		mLooper.idleFor(Duration.ofSeconds(1));
		// One second later the first subtitle has ended and the second has not begun, so none
		// shows.
		assertEquals("", subtitle(player));
		
		TextView skip = player.findViewById(R.id.skipText);
		assertEquals("Skip", skip.getText().toString());
		skip.performClick();
		mLooper.idle();
		assertTrue(player.isFinishing());
		assertTrue(ShadowLog.getLogsForTag("NSNotificationCenter").stream()
			.anyMatch(log -> log.msg.equals("videoEnded")));
		// videoEnded is the notification GameActivity.onVideoEnd posts, and the game activity is
		// started again to come to the front.
		assertEquals(GameActivity.class.getName(),
			shadowOf(mGame.get()).getNextStartedActivity().getComponent().getClassName());
	}
	
	@Test
	public void interruptedVideoContinuesWhereItStopped()
	{
		mGame.pause();
		ActivityController<FullScreenVideoPlayer> first = Robolectric.buildActivity(
			FullScreenVideoPlayer.class, video("intro")).setup();
		mLooper.idleFor(Duration.ofSeconds(1));
		BlamVideoView view = first.get().findViewById(R.id.videoView);
		shadowOf(view).getOnPreparedListener().onPrepared(new MediaPlayer());
		view.seekTo(2500);
		
		// The app goes to the background
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		info.pid = Process.myPid();
		info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		ActivityManager am = (ActivityManager) mGame.get().getSystemService(Context.ACTIVITY_SERVICE);
		// A cached importance for this process makes the app count as not in the foreground while
		// the player is torn down.
		shadowOf(am).setProcesses(Collections.singletonList(info));
		first.pause().stop().destroy();
		
		mGame.resume();
		Intent again = shadowOf(mGame.get()).getNextStartedActivity();
		// GameActivity.onResume restarts the last viewed activity with a bare intent, so the name
		// and the 2500 ms position must come from state kept outside the intent.
		assertNull(again.getExtras());
		FullScreenVideoPlayer player = Robolectric.buildActivity(FullScreenVideoPlayer.class, again)
			.setup().get();
		mLooper.idleFor(Duration.ofSeconds(1));
		assertEquals(2500, ((BlamVideoView) player.findViewById(R.id.videoView)).getCurrentPosition());
		assertEquals("", subtitle(player));
		mLooper.idleFor(Duration.ofMillis(500));
		// 2500 ms plus 500 ms reaches the 3 s start of "World".
		assertEquals("World", subtitle(player));
	}
	
	@Test
	public void emptyNameClosesThePlayer()
	{
		FullScreenVideoPlayer player = Robolectric.buildActivity(FullScreenVideoPlayer.class,
			video("")).setup().get();
		assertTrue(player.isFinishing());
		// For an empty name, no video bundle is left on the game activity.
		assertNull(mGame.get().getVideoBundle());
	}
}
