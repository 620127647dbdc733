/*
 * Checks that achievement progress sent before the Amazon games service is ready is queued in a
 * Whispersync map and uploaded once the service is ready, and that later progress goes straight
 * through. The main looper's clock decides when the ready callback runs.
 */
package com.pelvotia.gamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.whispersync.GameDataMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
* Runs in a JVM of its own: GameCircle becomes ready once a process.
*/
@RunWith(RobolectricTestRunner.class)
public class AchievementsTest
{
	private boolean logged(String message)
	{
		return ShadowLog.getLogsForTag("AchievementsClient").stream()
			.anyMatch(log -> log.msg.equals(message));
	}
	
	@Test
	public void achievementsWaitForTheServiceToBeReady()
	{
		Robolectric.buildActivity(GameActivity.class).create();
		WhisperSyncWrapper sync = WhisperSyncWrapper.getInstance();
		GameDataMap queue = AmazonGamesClient.getWhispersyncClient().getGameData()
			.getMap(WhisperSyncWrapper.AMZN_ACHIEV_KEY);
		
		// Before the service is ready
		sync.updateAchievementProgress("first_win");
		sync.updateAchievementProgress("");
		// A queued entry holds "1", and the empty id is queued as well.
		assertEquals("1", queue.getDeveloperString("first_win").getValue());
		sync.showAchievementsOverlay();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// idle runs only what is due now, so the overlay request still finds no service and shows
		// the toast.
		looper.idle();
		assertEquals("GameCircle Client is not available. Achievements will not displayed.",
			ShadowToast.getTextOfLatestToast());
		
		// Ready: the queue is uploaded, a failed one stays queued
		looper.idleFor(Duration.ofSeconds(1));
		// Uploaded ids leave the queue. The empty id stays, since the achievements client answers
		// it with EMPTY_ID.
		assertNull(queue.getDeveloperString("first_win").getValue());
		assertEquals("1", queue.getDeveloperString("").getValue());
		sync.updateAchievementProgress("second_win");
		sync.showAchievementsOverlay();
		// The overlay logs each id with its percent, so these two lines show that full progress
		// reached the client both from the queue and directly.
		assertTrue(logged("first_win: 100.0%"));
		assertTrue(logged("second_win: 100.0%"));
	}
}
