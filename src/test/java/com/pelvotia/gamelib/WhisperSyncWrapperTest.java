/*
 * Checks the per-slot key-value store and its Whispersync saves: values kept apart by slot, the
 * save rules by value count, clearing a slot, and the three ways conflicts are resolved, including
 * the app restart. Each slot maps to a cloud map named "User_" plus the slot number.
 */
package com.pelvotia.gamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.whispersync.GameDataMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class WhisperSyncWrapperTest
{
	private GameActivity mGame;
	private WhisperSyncWrapper mSync = WhisperSyncWrapper.getInstance();
	
	@Before
	public void setUp()
	{
		mGame = Robolectric.buildActivity(GameActivity.class).setup().get();
	}
	
	private GameDataMap cloud(int slot)
	{
		return AmazonGamesClient.getWhispersyncClient().getGameData().getMap("User_" + slot);
	}
	
	private void setTen(String prefix)
	{
		// Writes ten values, prefix0 to prefix9 holding 0 to 9, the count the save rules turn on.
		for (int i = 0; i < 10; i++)
		{
			mSync.setIntData(prefix + i, i);
		}
	}
	
	@Test
	public void slotsKeepTheirValuesAndSaveByTheirRules()
	{
		mSync.setCurrentSlot(0);
		mSync.setStringData("name", "Ann");
		mSync.setCurrentSlot(2);
		mSync.setBoolData("sound", true);
		setTen("level");
		assertNull(mSync.getStringData("name"));
		// Slot 2 has no "name", and a true bool reads back as "1".
		assertEquals("1", mSync.getBoolData("sound"));
		
		// Ten values or more: every value is written
		mGame.saveUserData();
		// saveUserData calls saveData on the wrapper.
		assertEquals("9", cloud(2).getDeveloperString("level9").getValue());
		
		// Under ten: the local values, and null for cloud keys absent locally
		mSync.setCurrentSlot(0);
		assertEquals("Ann", mSync.getStringData("name"));
		// The same save also wrote slot 0, which holds a single value.
		assertEquals("Ann", cloud(0).getDeveloperString("name").getValue());
		mSync.setCurrentSlot(2);
		mSync.clearData();
		mSync.setIntData("level1", 5);
		mSync.saveData();
		assertEquals("5", cloud(2).getDeveloperString("level1").getValue());
		// level2 was in the cloud from the earlier save but is no longer local, so it is written
		// as null.
		assertNull(cloud(2).getDeveloperString("level2").getValue());
		
		// An empty slot clears its cloud values
		mSync.clearData();
		mSync.saveData();
		assertNull(cloud(2).getDeveloperString("level1").getValue());
	}
	
	@Test
	public void cloudChoiceResolvesConflicts()
	{
		mSync.setCurrentSlot(5);
		setTen("k");
		mSync.saveData();
		mSync.flush();
		// The latest dialog is kept here and its button is pressed at the end.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		
		// Local changes after the upload are in conflict
		mSync.setIntData("k0", 100);
		mSync.setIntData("k1", 200);
		mSync.setIntData("k2", 300);
		mSync.saveData();
		assertTrue(cloud(5).getDeveloperString("k0").inConflict());
		
		mSync.resolveConflicts(false, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("100", mSync.getIntData("k0"));
		// With false, true the local 100 wins and becomes the cloud value, and the data-loaded
		// notification follows.
		assertEquals("100", cloud(5).getDeveloperString("k0").getCloudValue());
		assertTrue(ShadowLog.getLogsForTag("NSNotificationCenter").stream()
			.anyMatch(log -> log.msg.equals("whispersyncDataLoaded")));
		
		mSync.setIntData("k1", 201);
		mSync.saveData();
		GameActivity.IS_GAME_STARTED = false;
		mSync.resolveConflicts(true, false);
		// With true, false and the game not started, the cloud's 200 replaces the local 201.
		assertEquals("200", mSync.getIntData("k1"));
		
		// The global progress taken after the game started restarts the app
		mSync.setIntData("k2", 301);
		mSync.saveData();
		GameActivity.IS_GAME_STARTED = true;
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("300", mSync.getIntData("k2"));
		Intent restart = shadowOf(mGame).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), restart.getComponent().getClassName());
		// The dialog's positive button takes the cloud's 300. restartApplication then starts the
		// launch intent and kills the process, which the shadow records.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
