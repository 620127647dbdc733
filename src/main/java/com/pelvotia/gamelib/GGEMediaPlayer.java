/*
 * Plays game audio on three channels (0, 1 and 2). Each channel keeps at most one MediaPlayer in a
 * field, along with its asset path, loop flag, pause flag and volume. play routes a request by
 * channel number. While GameActivity reports it is not visible, play instead keeps the request in
 * a static queue that playMusicThatWasStartedInBackground replays later. Each playXChannel stores
 * the path and loop flag, then calls run() on the channel's Thread object directly, so the
 * Runnable loads and starts the track on the caller's own thread, reading the fields stored just
 * before.
 */
package com.pelvotia.gamelib;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A "wrapper" for the Android MediaPlayer implementation.
 *
 * Offers 3 channels for playback
 * 
 * Looping is handled by letting the MediaPlayer handle it with the setLooping() option
 */
public class GGEMediaPlayer implements MediaPlayer.OnCompletionListener {

	private final static String TAG = "GGEMediaPlayer";
	private MediaPlayer mFirstPlayer = null;
	private boolean mFirstChannelLooped = false;
	/**
	 * Set by pause even when there is no player or it is not playing. resume only calls start()
	 * when this is set.
	 */
	private boolean mFirstChannelPaused = false;
	
	private MediaPlayer mSecondPlayer = null;
	private boolean mSecondChannelLooped = false;
	private boolean mSecondChannelPaused = false;
	
	private MediaPlayer mThirdPlayer = null;
	private boolean mThirdChannelLooped = false;
	private boolean mThirdChannelPaused = false;
	
	/**
	 * Defaults to full volume. Only the left value passed to setVolume is kept here, and the
	 * channel Runnables apply it to both sides when they build a player.
	 */
	private float mFirstChannelVol = 1.0f;
	private float mSecondChannelVol = 1.0f;
	private float mThirdChannelVol = 1.0f;
	
	/**
	 * Paths after prefix stripping. The channel Runnables read them, so each play method sets them
	 * before calling run().
	 */
	private String mFirstChannelPath;
	private String mSecondChannelPath;
	private String mThirdChannelPath;
	
	/**
	 * Created eagerly when the class loads; getInstance always returns this one object.
	 */
	private static final GGEMediaPlayer instance = new GGEMediaPlayer();
	
	/**
	 * Static queue of requests made while hidden, with at most one entry per channel because
	 * TrackInfo compares only the channel.
	 */
	private static final List<TrackInfo> musicThatWasStartedInBackground = new ArrayList<TrackInfo>();


	private GGEMediaPlayer() {
		
	}
	
	public static GGEMediaPlayer getInstance() {
		return instance;
	}
	
	/**
	 * Plays the given path on a channel, or queues it if the game is not visible
	 * @param playerNumber the channel (0, 1 or 2)
	 * @param path the asset path to play
	 * @param bLoops true if the track should loop
	 */
	public void play(int playerNumber, String path, boolean bLoops) {
		// While the game is hidden, requests are queued instead of played; a null or empty path (a
		// release request) drops the channel's queued request rather than being queued.
		if(!GameActivity.getInstance().isVisible()) {
			TrackInfo ts = new TrackInfo();
			ts.playerNumber = playerNumber;
			ts.path = path;
			ts.bLoops = bLoops;
			
			// TrackInfo equality compares only the channel, so the queue holds at most one entry
			// per channel and a later request replaces the queued one.
			int queued = musicThatWasStartedInBackground.indexOf(ts);
			if(path == null || path.equals("")) {
				musicThatWasStartedInBackground.remove(ts);
			} else if(queued == -1) {
				musicThatWasStartedInBackground.add(ts);
			} else {
				musicThatWasStartedInBackground.set(queued, ts);
			}
			return;
		}
		// Channel numbers other than 0, 1 and 2 match no case and are ignored.
		switch(playerNumber) {
			case 0:
				playFirstChannel(path, bLoops);
				break;
			case 1:
				playSecondChannel(path, bLoops);
				break;
			case 2:
				playThirdChannel(path, bLoops);
				break;
		}
	}
	
	
	public void playFirstChannel(String firstChPath, boolean bLoops) {
		// Strip the res/sounds/ or res/ prefix to get the asset path
		int shortenIndex = firstChPath == null ? -1 : firstChPath.indexOf("res/sounds/");
		// For example, "data/res/sounds/hit.ogg" gives index 5, and 5 + 11 = 16 yields "hit.ogg".
		// "assets/res/music/theme.ogg" cuts after the first "res/" (7 + 4 = 11), yielding
		// "music/theme.ogg". Paths with neither marker pass through unchanged.
		if(shortenIndex != -1) {
			firstChPath = firstChPath.substring(shortenIndex+"res/sounds/".length(), firstChPath.length());
		} else if(firstChPath != null && firstChPath.indexOf("res/music/") != -1) {
			firstChPath = firstChPath.substring(firstChPath.indexOf("res/")+"res/".length(), firstChPath.length());
		}
		
		// Stored before run() because the Runnable takes its path and loop flag from these fields,
		// not from arguments.
		mFirstChannelPath = firstChPath;
		mFirstChannelLooped = bLoops;
		if(th1.isInterrupted()) {
			th1.interrupt();
		}
		
		// run() on a Thread executes the Runnable synchronously in the calling thread. A null or
		// empty path releases the channel instead of playing.
		if(mFirstChannelPath != null && !mFirstChannelPath.equals(""))
            th1.run();
        else
            release(0);
	}
	
	/**
	 * Same path handling as channel 0. The difference is that th2 discards any existing player and
	 * builds a new one rather than resetting it.
	 */
	public void playSecondChannel(String secondChPath, boolean bLoops) {
		// Strip the res/sounds/ or res/ prefix to get the asset path
		int shortenIndex = secondChPath == null ? -1 : secondChPath.indexOf("res/sounds/");
		if(shortenIndex != -1) {
			secondChPath = secondChPath.substring(shortenIndex+"res/sounds/".length(), secondChPath.length());
		} else if(secondChPath != null && secondChPath.indexOf("res/music/") != -1) {
			secondChPath = secondChPath.substring(secondChPath.indexOf("res/")+"res/".length(), secondChPath.length());
		}

		mSecondChannelPath = secondChPath;
		mSecondChannelLooped = bLoops;
		if(th2.isInterrupted()) {
			th2.interrupt();
		}
			
		if(mSecondChannelPath != null && !mSecondChannelPath.equals(""))
            th2.run();
        else
            release(1);
	}
	
	/**
	 * Same path handling as channel 0. Like th2, th3 builds a fresh player for every track.
	 */
	public void playThirdChannel(String thirdChPath, boolean bLoops) {
		// Strip the res/sounds/ or res/ prefix to get the asset path
		int shortenIndex = thirdChPath == null ? -1 : thirdChPath.indexOf("res/sounds/");
		if(shortenIndex != -1) {
			thirdChPath = thirdChPath.substring(shortenIndex+"res/sounds/".length(), thirdChPath.length());
		} else if(thirdChPath != null && thirdChPath.indexOf("res/music/") != -1) {
			thirdChPath = thirdChPath.substring(thirdChPath.indexOf("res/")+"res/".length(), thirdChPath.length());
		}

		mThirdChannelPath = thirdChPath;
		mThirdChannelLooped = bLoops;
		if(th3.isInterrupted()) {
			th3.interrupt();
		}
		
		if(mThirdChannelPath != null && !mThirdChannelPath.equals(""))
            th3.run();
        else
            release(2);
	}
	
	/**
	 * 
	 * @param playerNumber
	 * @param fLeftVolume	Float ranging from 0.0 to 1.0
	 */
	public void setVolume(int playerNumber, float fLeftVolume, float fRightVolume) {
		// A live player gets both values at once, but only the left value is remembered. For
		// example, setVolume(1, 0.3f, 0.8f) plays at 0.3/0.8 now, while the next track started on
		// channel 1 plays at 0.3/0.3.
		switch(playerNumber) {
			case 0:
				mFirstChannelVol = fLeftVolume;
				if(mFirstPlayer != null) {
					mFirstPlayer.setVolume(fLeftVolume, fRightVolume);
				}
				break;
			case 1:
				mSecondChannelVol = fLeftVolume;
				if(mSecondPlayer != null) {
					mSecondPlayer.setVolume(fLeftVolume, fRightVolume);
				}
				break;
			case 2:
				mThirdChannelVol = fLeftVolume;
				if(mThirdPlayer != null) {
					mThirdPlayer.setVolume(fLeftVolume, fRightVolume);
				}
				break;
		}
	}

	public void stop(int playerNumber) {
		// Stopping keeps the player object and leaves the pause flag untouched. An
		// IllegalStateException from a player in the wrong state is only logged.
		try {
		switch(playerNumber) {
			case 0:
				if (mFirstPlayer != null) {
					mFirstPlayer.stop();
				}
				break;
			case 1:
				if (mSecondPlayer != null) {
					mSecondPlayer.stop();
				}
				break;
			case 2:
				if (mThirdPlayer != null) {
					mThirdPlayer.stop();
				}
				break;
		}
		}
		catch(IllegalStateException e) {
			Log.d(TAG, "stop(" + playerNumber + ") " + e.getMessage());
		}
	}
	
	/**
	 * Restarts only a channel that was marked paused. The flag is cleared even when the channel
	 * has no player.
	 */
	public void resume(int playerNumber) {
		try {
		switch(playerNumber) {
			case 0:
				if (mFirstPlayer != null) {
					if(mFirstChannelPaused) {
						mFirstPlayer.start();
					}
				}
				mFirstChannelPaused = false;
				break;
			case 1:
				if (mSecondPlayer != null) {
					if(mSecondChannelPaused) {
						mSecondPlayer.start();
					}
				}
				mSecondChannelPaused = false;
				break;
			case 2:
				if (mThirdPlayer != null) {
					if(mThirdChannelPaused) {
						mThirdPlayer.start();
					}
				}
				mThirdChannelPaused = false;
				break;
		}
		}
		catch(IllegalStateException e) {
			Log.d(TAG, "resume(" + playerNumber + ") " + e.getMessage());
		}
	}
	
	/**
	 * Pauses only if the player is actually playing, but marks the channel paused in every case.
	 */
	public void pause(int playerNumber) {
		try {
		switch(playerNumber) {
			case 0:
				if (mFirstPlayer != null) {
					if(mFirstPlayer.isPlaying()) {
						mFirstPlayer.pause();
					}
				}
				mFirstChannelPaused = true;
				break;
			case 1:
				if (mSecondPlayer != null) {
					if(mSecondPlayer.isPlaying()) {
						mSecondPlayer.pause();
					}
				}
				mSecondChannelPaused = true;
				break;
			case 2:
				if (mThirdPlayer != null) {
					if(mThirdPlayer.isPlaying()) {
						mThirdPlayer.pause();
					}
				}
				mThirdChannelPaused = true;
				break;
		}
		}
		catch(IllegalStateException e) {
			Log.d(TAG, "pause(" + playerNumber + ") " + e.getMessage());
		}
	}
	

	/**
	 * Frees the native player and nulls the field, so the next run of the channel's Runnable
	 * creates a new MediaPlayer instead of reusing a released one.
	 */
	public void release(int playerNumber) {
		try {
		switch(playerNumber) {
			case 0:
				if (mFirstPlayer != null) {
					mFirstPlayer.release();
				}
				mFirstPlayer = null;
				th1.interrupt();
				break;
			case 1:
				if (mSecondPlayer != null) {
					mSecondPlayer.release();
				}
				mSecondPlayer = null;
				th2.interrupt();
				break;
			case 2:
				if (mThirdPlayer != null) {
					mThirdPlayer.release();
				}
				mThirdPlayer = null;
				th3.interrupt();
				break;
		}
		}
		catch(IllegalStateException e) {
			Log.d(TAG, "release(" + playerNumber + ") " + e.getMessage());
		}
	}

	/**
	 * Registered as the completion listener on every channel's player. Since it does nothing, a
	 * finished non-looping track keeps its player until the next play or release.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		
	}


	/**
	 * Loads and starts channel 0 from mFirstChannelPath. Invoked through run() by playFirstChannel
	 * rather than started as a separate thread.
	 */
	final Thread th1 = new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				// Reuses the existing channel-0 player if there is one, reset so it takes the new
				// track.
				if (mFirstPlayer == null ) {
					mFirstPlayer = new MediaPlayer();
				} else {
					mFirstPlayer.reset();
				}

                AssetFileDescriptor afd = null;
                try {
                    // Reads from the main expansion file when expansion files are enabled and one
                    // is loaded; otherwise opens the path from the APK assets.
                    if (GameActivity.USE_EXTENSION_FILES && GameActivity.mMainExpansionFile != null)
                        afd = GameActivity.mMainExpansionFile.getAssetFileDescriptor(mFirstChannelPath);
                    else
                        afd = GameActivity.getInstance().getAssets().openFd(mFirstChannelPath);
					mFirstPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					// prepare() blocks until the track is ready. If loading fails, the error is
					// logged and the steps below still run, and any exception they throw is caught
					// by the outer handler.
					mFirstPlayer.prepare();
                } catch (Exception e) {
                    Log.v("BLAM_DEBUG", String.format("BlamMediaPlayer: error loading %1$s: %2$s", mFirstChannelPath, e));
                } finally {
					// Close file
					if (afd != null)
						afd.close();
				}

				// Uses the stored channel volume for both left and right.
				mFirstPlayer.setVolume(mFirstChannelVol, mFirstChannelVol);
				mFirstPlayer.setLooping(mFirstChannelLooped);
				// getInstance() is this same singleton, so completion events reach onCompletion
				// above.
				mFirstPlayer.setOnCompletionListener(getInstance());
				mFirstPlayer.start();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	});
	

	final Thread th2 = new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				// Unlike channel 0, the old player is released and a new MediaPlayer is created
				// for every track.
				if (mSecondPlayer != null ) {
					mSecondPlayer.release();
				}
				mSecondPlayer = new MediaPlayer();

                AssetFileDescriptor afd = null;
                try {
                    if (GameActivity.USE_EXTENSION_FILES && GameActivity.mMainExpansionFile != null)
                        afd = GameActivity.mMainExpansionFile.getAssetFileDescriptor(mSecondChannelPath);
                    else
                        afd = GameActivity.getInstance().getAssets().openFd(mSecondChannelPath);
                    mSecondPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					mSecondPlayer.prepare();
                } catch (Exception e) {
                    Log.v("BLAM_DEBUG", String.format("BlamMediaPlayer: error loading %1$s: %2$s", mSecondChannelPath, e));
                } finally {
					// Close file
					if (afd != null)
						afd.close();
				}

				mSecondPlayer.setVolume(mSecondChannelVol, mSecondChannelVol);
				mSecondPlayer.setLooping(mSecondChannelLooped);
				mSecondPlayer.setOnCompletionListener(getInstance());
				mSecondPlayer.start();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	});
	
	final Thread th3 = new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				// Releases the previous player before replacing it, so each track on channel 2
				// gets a fresh MediaPlayer.
				if (mThirdPlayer != null ) {
					mThirdPlayer.release();
				}
				mThirdPlayer = new MediaPlayer();

                AssetFileDescriptor afd = null;
				try {
                    if (GameActivity.USE_EXTENSION_FILES && GameActivity.mMainExpansionFile != null)
                        afd = GameActivity.mMainExpansionFile.getAssetFileDescriptor(mThirdChannelPath);
                    else
                        afd = GameActivity.getInstance().getAssets().openFd(mThirdChannelPath);
					mThirdPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					mThirdPlayer.prepare();
                } catch (Exception e) {
                    Log.v("BLAM_DEBUG", String.format("BlamMediaPlayer: error loading %1$s: %2$s", mThirdChannelPath, e));
				} finally {
					// Close file
					if (afd != null)
						afd.close();
				}

				mThirdPlayer.setVolume(mThirdChannelVol, mThirdChannelVol);
				mThirdPlayer.setLooping(mThirdChannelLooped);
				mThirdPlayer.setOnCompletionListener(getInstance());
				mThirdPlayer.start();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	});

	/**
	 * One queued play request. Equality depends only on playerNumber, so indexOf and remove in
	 * play find an entry by channel whatever its path or loop flag.
	 */
	private class TrackInfo {	
		public int playerNumber 	= -1;
		public String path 	= "";
		public boolean bLoops = false;
		
		@Override
		public boolean equals(Object obj) {
			TrackInfo other = (TrackInfo) obj;
			return playerNumber == other.playerNumber;
		}
	}
	
	/**
	 * Replays queued requests in the order they were queued, passing each through play, and
	 * empties the queue as it goes.
	 */
	public void playMusicThatWasStartedInBackground() {
		if(!musicThatWasStartedInBackground.isEmpty()) {
			Iterator<TrackInfo> iterator = musicThatWasStartedInBackground.iterator();
			while(iterator.hasNext()) {
				TrackInfo ts = iterator.next();
				play(ts.playerNumber, ts.path, ts.bLoops);
				// Removes through the iterator so the list can shrink while it is being walked.
				iterator.remove();
			}
		}
	}
}
