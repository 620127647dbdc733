/*
 * Checks the game's sound channels: which asset each path opens, looping and per-channel volume,
 * pause and resume, reuse of the first channel's player, release on an empty path, and holding
 * tracks while the game is hidden. Every MediaPlayer created is recorded with its shadow, so a
 * test reads a channel's player by creation order.
 */
package com.pelvotia.gamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GGEMediaPlayerTest
{
	private final List<ShadowMediaPlayer> mPlayers = new ArrayList<ShadowMediaPlayer>();
	/**
	 * Same order as mPlayers: the player at an index belongs to the shadow at that index.
	 */
	private final List<MediaPlayer> mLooping = new ArrayList<MediaPlayer>();
	private ActivityController<GameActivity> mGame;
	private GGEMediaPlayer mMedia = GGEMediaPlayer.getInstance();
	
	@Before
	public void setUp()
	{
		// A data source is told apart by its offset in the apk
		DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
		// Each source lasts 1000 ms and is prepared with no delay, so play can start at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) ->
		{
			// A wrong state throws, as on a device
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			mLooping.add(player);
			mPlayers.add(shadow);
		});
		mGame = Robolectric.buildActivity(GameActivity.class).setup();
	}
	
	private DataSource asset(String path) throws Exception
	{
		// Builds the same "offset N" string the transform gives a descriptor opened on that asset,
		// so two sources compare equal only for the same asset.
		return DataSource.toDataSource("offset " + mGame.get().getAssets().openFd(path).getStartOffset());
	}
	
	@Test
	public void channelsPlayStrippedAssetsAtTheirVolume() throws Exception
	{
		mMedia.setVolume(1, 0.5f, 0.5f);
		mMedia.play(1, "res/music/theme.wav", true);
		mMedia.play(2, "data/res/sounds/click.wav", false);
		
		ShadowMediaPlayer music = mPlayers.get(0);
		// The test expects "res/music/theme.wav" to open the asset "music/theme.wav" and
		// "data/res/sounds/click.wav" to open "click.wav".
		assertEquals(asset("music/theme.wav"), music.getDataSource());
		assertEquals(State.STARTED, music.getState());
		assertTrue(mLooping.get(0).isLooping());
		assertEquals(0.5f, music.getLeftVolume(), 0f);
		ShadowMediaPlayer sound = mPlayers.get(1);
		assertEquals(asset("click.wav"), sound.getDataSource());
		assertFalse(mLooping.get(1).isLooping());
		// Volume was set on channel 1 only, so channel 2 plays at full volume.
		assertEquals(1f, sound.getRightVolume(), 0f);
	}
	
	@Test
	public void resumeStartsOnlyAPausedTrack()
	{
		mMedia.play(1, "res/music/theme.wav", true);
		ShadowMediaPlayer music = mPlayers.get(0);
		mMedia.pause(1);
		assertEquals(State.PAUSED, music.getState());
		mMedia.resume(1);
		assertEquals(State.STARTED, music.getState());
		
		mMedia.stop(1);
		mMedia.resume(1);
		assertEquals(State.STOPPED, music.getState());
	}
	
	@Test
	public void firstChannelReusesItsPlayerForEachNewTrack() throws Exception
	{
		mMedia.play(0, "res/music/theme.wav", true);
		mMedia.play(0, "res/sounds/click.wav", false);
		ShadowMediaPlayer channel = mPlayers.get(0);
		assertEquals(asset("click.wav"), channel.getDataSource());
		assertEquals(State.STARTED, channel.getState());
		
		mMedia.stop(0);
		mMedia.play(0, "res/music/theme.wav", true);
		// Three plays made only one player. The second play swapped its track, and play after stop
		// started it again.
		assertEquals(1, mPlayers.size());
		assertEquals(asset("music/theme.wav"), channel.getDataSource());
		assertEquals(State.STARTED, channel.getState());
	}
	
	@Test
	public void emptyOrNullPathReleasesTheChannel()
	{
		mMedia.play(2, "res/sounds/click.wav", false);
		mMedia.play(2, "", false);
		// END is the state of a released MediaPlayer.
		assertEquals(State.END, mPlayers.get(0).getState());
		mMedia.play(1, "res/sounds/click.wav", false);
		mMedia.play(1, null, false);
		assertEquals(State.END, mPlayers.get(1).getState());
	}
	
	@Test
	public void hiddenGameQueuesTheLastTrackOfEachChannel() throws Exception
	{
		mGame.pause();
		mMedia.play(1, "res/sounds/click.wav", false);
		mMedia.play(1, "res/music/theme.wav", true);
		mMedia.play(2, "res/sounds/click.wav", false);
		// While the game is paused, play makes no player.
		assertTrue(mPlayers.isEmpty());
		
		mGame.resume();
		// GameActivity.onResume calls resumeMusic, which plays the held tracks, and idle runs
		// whatever that posts to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, mPlayers.size());
		// Channel 1 keeps only its last track, the theme, and its player is made first. Channel 2
		// gets the click.
		assertEquals(asset("music/theme.wav"), mPlayers.get(0).getDataSource());
		assertEquals(asset("click.wav"), mPlayers.get(1).getDataSource());
	}
}
