/*
 * Keeps per-slot save data as string key/value pairs in local Slots and mirrors them to GameCircle
 * Whispersync game data, where each slot is a nested GameDataMap named "User_<n>" holding syncable
 * developer strings. init registers the singleton as the GameCircle callback and copies existing
 * cloud maps into local Slots. Getters and setters act only on the current local slot, and
 * saveData pushes that slot to its cloud map. When cloud data arrives before a choice has been
 * made, a dialog asks for local or global progress, stores the choice in the static STATE, and
 * resolveConflicts reconciles every slot; saveData and resolveConflicts share OBJ_LOCK.
 * Achievements unlocked while the service is unavailable are marked "1" in a separate cloud map
 * and uploaded after onServiceReady.
 */
package com.pelvotia.gamelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.achievements.UpdateProgressResponse;
import com.amazon.ags.api.whispersync.GameDataMap;
import com.amazon.ags.api.whispersync.WhispersyncEventListener;
import com.amazon.ags.api.whispersync.model.SyncableDeveloperString;
import com.amazon.ags.html5.overlay.PopUpPrefs;
import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class WhisperSyncWrapper implements AmazonGamesCallback
{
	private static final String TAG = "WhisperSyncWrapper";
	private static final WhisperSyncWrapper instance = new WhisperSyncWrapper();
	/**
	 * Shared by saveData and resolveConflicts so a save cannot interleave with a reconciliation
	 * pass over the same cloud maps.
	 */
	private static final Object OBJ_LOCK = new Object();

	public static final String INCOMING_CLOUD_DATA = "INCOMING_CLOUD_DATA";
	public static final String AMZN_ACHIEV_KEY = "User_amzn_achievements";
	private static final byte STATE_UNDEFINED = -1;
	private static final byte STATE_USE_LOCAL_DATA = 0;
	private static final byte STATE_USE_GLOBAL_DATA = 1;
	
	/**
	 * Static, so the player's choice lasts for the process; while it is STATE_UNDEFINED, cloud
	 * events open the choice dialog instead of reconciling.
	 */
	private static byte STATE = STATE_UNDEFINED;
	/**
	 * Holds a key such as "User_0", used both in mSlots and as the nested cloud map name.
	 */
	private String mCurrentSlot;
	private Map<String, Slot> mSlots;
	private Activity mActivity;
	private AlertDialog.Builder mDlg;
	private AmazonGamesClient mAmazonGamesClient;
	private GameDataMap mGameDataMap;
	private Handler mHandler = new Handler();
	
	public static WhisperSyncWrapper getInstance() { return WhisperSyncWrapper.instance; }
	
	public void init(Activity activity)
	{
		// mActivity is set only here, so later calls to init do nothing.
		if (mActivity == null)
		{			
			GameActivity.getInstance().setKeyValue(INCOMING_CLOUD_DATA, false);
			mSlots = new HashMap<String, Slot>();
			// Creates the "User_0" slot; the saveData it triggers does nothing yet because
			// mGameDataMap is still null.
			setCurrentSlot(0);
			mActivity = activity;
			
			// Initialize GameCircle.
			Log.d(TAG, "Calling AmazonGamesClient initialize");
			AmazonGamesClient.initialize(activity, this, EnumSet.of(
									AmazonGamesFeature.Whispersync,
									AmazonGamesFeature.Achievements));
		    // Runs right after initialize rather than waiting for onServiceReady.
		    initWhisperSync();
		}
	}
	
	private void initWhisperSync()
	{
		Log.d(TAG, "Calling WhispersyncClient initialize");
		
	    // Enable the WhispersyncEventListener.
	    AmazonGamesClient.getWhispersyncClient().setWhispersyncEventListener(
	    		new WhispersyncEventListener()
	    		{
						@Override
						public void onNewCloudData()
						{
							// Once a choice exists, later events reconcile silently, keeping local
							// values, and post "whispersyncDataLoaded".
							if (STATE != STATE_UNDEFINED)
							{
								resolveConflicts(false, true);
							}
							else
							{
								// Marks cloud data as pending until resolveConflicts clears the
								// flag.
								GameActivity.getInstance().setKeyValue(INCOMING_CLOUD_DATA, true); 
								showChooseDialog();
							}
						}
						
						@Override
						public void onDataUploadedToCloud()
						{
							if (STATE != STATE_UNDEFINED)
							{
								resolveConflicts(false, true);
							}
							else
							{
								GameActivity.getInstance().setKeyValue(INCOMING_CLOUD_DATA, true); 
								showChooseDialog();
							}
						}
	    			
	    		}
	    );
	    
		if (mGameDataMap == null)
		{
			mGameDataMap = AmazonGamesClient.getWhispersyncClient().getGameData();
		}
		
		// Copies every cloud map into mSlots, including the achievements map; cloud values
		// overwrite local values with the same key.
		Set<String> mapKeys = mGameDataMap.getMapKeys();
		for (String mapKey : mapKeys)
		{
			GameDataMap map = mGameDataMap.getMap(mapKey);
			if (!mSlots.containsKey(mapKey))
			{
				mSlots.put(mapKey, new Slot(mapKey));
			}
			
			Slot slot = mSlots.get(mapKey);
			Set<String> keys = map.getDeveloperStringKeys();
			for (String key : keys)
			{
				SyncableDeveloperString ds = map.getDeveloperString(key);
				slot.mObjMap.put(key, ds.getValue());
			}
		}
		
	    Log.d(TAG, "WhispersyncClient initialize complete");
		NSNotification notification = NSNotification.notificationWithName("whispersyncInitComplete", null);
		NSNotificationCenter.defaultCenter().postNotification(notification, 0L);	    
	}
	
	public void release()
	{
		// Release GameCircle.
		AmazonGamesClient.release();
	}
	
	@Override
	public void onServiceNotReady(AmazonGamesStatus status)
	{
		Log.d(TAG, "GameCircle not ready "+ status);
	}

	@Override
	public void onServiceReady(AmazonGamesClient amazonGamesClient)
	{
		Log.d(TAG, "GameCircle ready");
	    mAmazonGamesClient = amazonGamesClient;
	    // Waits 1000 ms on the handler before uploading achievements queued while the service was
	    // unavailable.
	    mHandler.postDelayed(new Runnable()
	    {

			@Override
			public void run()
			{
			    uploadUncheckedAchievements();
			}
	    	
	    }, 1000);
	    PopUpPrefs.INSTANCE.disable();
	}

	public void setCurrentSlot(int slot)
	{
		// For example, slot 2 becomes "User_2"; a missing slot is created empty and then written
		// to the cloud by saveData.
		mCurrentSlot = "User_" + slot;
		if (!mSlots.containsKey(mCurrentSlot))
			mSlots.put(mCurrentSlot, new Slot(mCurrentSlot));
		saveData();
	}
	
	public void updateCRC32()
	{
		// Not implemented.
	}
	
	// GETTERS
	
	public String getStringData(String key)
	{
		// Returns null when the slot or key is missing.
		if (!mSlots.containsKey(mCurrentSlot))
			return null;
		return mSlots.get(mCurrentSlot).mObjMap.get(key);
	}
	
	/**
	 * Returns the raw stored string; callers must parse it, as setIntData stores Integer.toString
	 * output.
	 */
	public String getIntData(String key)
	{
		if (!mSlots.containsKey(mCurrentSlot))
			return null;
		return mSlots.get(mCurrentSlot).mObjMap.get(key);
	}
	
	public String getDoubleData(String key)
	{
		if (!mSlots.containsKey(mCurrentSlot))
			return null;
		return mSlots.get(mCurrentSlot).mObjMap.get(key);
	}
	
	/**
	 * Booleans are stored as "1" or "0" by setBoolData.
	 */
	public String getBoolData(String key)
	{
		if (!mSlots.containsKey(mCurrentSlot))
			return null;
		return mSlots.get(mCurrentSlot).mObjMap.get(key);
	}
	
	// SETTERS
	
	public void setStringData(String key, String value)
	{
		// Setters change only the local slot; nothing reaches the cloud until saveData runs. They
		// require init to have created mSlots.
		mSlots.get(mCurrentSlot).mObjMap.put(key, value);
	}
	
	public void setIntData(String key, int value)
	{
		mSlots.get(mCurrentSlot).mObjMap.put(key, Integer.toString(value));
	}
	
	public void setDoubleData(String key, double value)
	{
		mSlots.get(mCurrentSlot).mObjMap.put(key, Double.toString(value));
	}

	public void setBoolData(String key, boolean value)
	{
		mSlots.get(mCurrentSlot).mObjMap.put(key, (value ? "1" : "0"));
	}

	public void saveData()
	{
		if (mGameDataMap != null)
		{
			synchronized (OBJ_LOCK)
			{
				// Nothing is written when the cloud data or the slot's nested map is unavailable.
				GameDataMap thisMap = mGameDataMap.getMap(mCurrentSlot);
				if (thisMap != null)
				{
					Slot slot = null;
					int slotsSize = 0;
					if (mSlots.containsKey(mCurrentSlot))
					{
						slot = mSlots.get(mCurrentSlot);
						slotsSize = slot.mObjMap.size();
					}
					// An empty or missing local slot sets every cloud key to null rather than
					// removing it.
					if (slotsSize == 0)
					{
						// Clear the game data.
						Set<String> allKeys = thisMap.getDeveloperStringKeys();
						for (String key : allKeys)
						{
							thisMap.getDeveloperString(key).setValue(null);
						}
					} 
					else if (slotsSize < 10)
					{
						Map<String, String> map = mSlots.get(mCurrentSlot).mObjMap;
						Set<String> mapKeys = mSlots.get(mCurrentSlot).mObjMap.keySet();
						Set<String> keys = thisMap.getDeveloperStringKeys();
						for (String key : keys)
						{
							if (mapKeys.contains(key))
							{
								thisMap.getDeveloperString(key).setValue(map.get(key));
							}
							else
							{
								thisMap.getDeveloperString(key).setValue(null);
							}
						}
						// Local keys the cloud map does not hold yet
						for (String key : mapKeys)
						{
							if (!keys.contains(key))
								thisMap.getDeveloperString(key).setValue(map.get(key));
						}
					}
					else
					{
						// With 10 or more keys, only local entries are written; cloud keys absent
						// locally keep their values.
						Iterator<Map.Entry<String, String>> it = mSlots.get(mCurrentSlot).mObjMap.entrySet().iterator();
						while (it.hasNext())
						{
							Map.Entry<String, String> pairs = it.next();
			
							thisMap.getDeveloperString(pairs.getKey()).setValue(pairs.getValue());
						}
					}
				}
			}
		}
	}
	
	public void clearData()
	{
		// Clears only the local slot; the cloud copy is nulled on the next saveData through the
		// empty-slot branch.
		if (mSlots.containsKey(mCurrentSlot))
			mSlots.get(mCurrentSlot).clear();
	}

	/**
	 * For each key of every cloud map except achievements, chooses a value and writes it to both
	 * the cloud string and the local slot. Requires mGameDataMap to be loaded.
	 */
	public void resolveConflicts(boolean useCloudVersion, boolean sendEvent)
	{
		if (GameActivity.IS_GAME_STARTED && useCloudVersion)
		{
			// Shown only when cloud data replaces a running game, because that path restarts the
			// application.
			ProgressDialog.show(mActivity, "Please wait", "Applying changes. Application will be restarted...");
		}
		synchronized (OBJ_LOCK)
		{	
			Set<String> mapKeys = mGameDataMap.getMapKeys();			
			
			for (String mapKey : mapKeys)
			{
				// The achievements map is not a save slot.
				if (mapKey.equals(AMZN_ACHIEV_KEY)) continue;
				
				GameDataMap map = mGameDataMap.getMap(mapKey);	
				
				if (!mSlots.containsKey(mapKey))
				{
					mSlots.put(mapKey, new Slot(mapKey));
				}
				
				Slot slot = mSlots.get(mapKey);
				
				Set<String> keys = map.getDeveloperStringKeys();
				for (String key : keys)
				{
					SyncableDeveloperString ds = map.getDeveloperString(key);
					String value = null;
					
					if (useCloudVersion)
					{
						// Cloud choice: a conflict takes the cloud value and is marked resolved, a
						// null cloud value clears the key, and otherwise the cloud value is
						// copied.
						if (ds.inConflict())
						{
							value = ds.getCloudValue();
							ds.setValue(value);
							ds.markAsResolved();
						}
						else if (ds.getCloudValue() == null)
						{
							value = null;
							ds.setValue(null);
						}
						else if (ds.getCloudValue() == null && ds.getValue() != null)
						{
							value = null;
							ds.setValue(null);
						}
						else
						{
							value = ds.getCloudValue();
							ds.setValue(ds.getCloudValue());
						}
						
						slot.mObjMap.put(key, value);
					}
					else
					{
						// Local choice: a conflict keeps the device value, a null device value
						// with a non-null cloud value stays null, and otherwise the local slot's
						// value is written, which is null if the slot lacks the key.
						if (ds.inConflict())
						{
							// Keep local changes.					
							value = ds.getValue();
							ds.setValue(value);
							ds.markAsResolved();
						}
						else if (ds.getValue() == null && ds.getCloudValue() != null)
						{
							value = null;
							ds.setValue(value);
						}
						else
						{
							value = slot.mObjMap.get(key);
							ds.setValue(value);
						}
						
						slot.mObjMap.put(key, value);
					}
				}
			}
			
			if (GameActivity.IS_GAME_STARTED && useCloudVersion)
			{
				// Flushes before restarting so the resolved values are queued for upload.
				flush();
				GameActivity.getInstance().restartApplication();
			}
			else
			{
				GameActivity.getInstance().setKeyValue(INCOMING_CLOUD_DATA, false);
				if (sendEvent)
				{
					NSNotification notification = NSNotification.notificationWithName("whispersyncDataLoaded", null);
					NSNotificationCenter.defaultCenter().postNotification(notification, 0L);
				}
			}
		}
	}
	
	/**
	 * A save slot holding string values by key; two Slots are equal when their ids match.
	 */
	private class Slot
	{
		private String mSlotId;
		private Map<String, String> mObjMap;
		
		public Slot(String id)
		{
			this.mSlotId = id;
			this.mObjMap = new HashMap<String, String>();
		}
		
		public void clear()
		{
			mObjMap.clear();
		}
		
		@Override
		public boolean equals(Object o)
		{
			if (o instanceof Slot)
				return ((Slot)o).mSlotId.equals(this.mSlotId);
			else
				return false;
		}
	}
	
	private void showChooseDialog()
	{
		// Shows at most one dialog at a time; mDlg is reset after a button is pressed. The dialog
		// cannot be cancelled, so one of the two buttons must be chosen.
		if (mDlg == null)
		{
			mDlg = new AlertDialog.Builder(mActivity);
			mDlg.setCancelable(false);
			mDlg.setTitle("There is a difference between your local and global progress of the game.");
			mDlg.setPositiveButton("Use global progress", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					// STATE is set before reconciling, so cloud events that arrive afterwards skip
					// the dialog.
					STATE = STATE_USE_GLOBAL_DATA;
					resolveConflicts(true, true);
					mDlg = null;
				}
			});
			mDlg.setNegativeButton("Use local progress", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					STATE = STATE_USE_LOCAL_DATA;
					resolveConflicts(false, true);
					mDlg = null;
				}
			});
			mDlg.show();
		}
	}

	public void flush()
	{
		if (AmazonGamesClient.getWhispersyncClient() != null)
			AmazonGamesClient.getWhispersyncClient().flush();
	}
	
	/**
	 * With a ready client, reports 100% progress at once. Otherwise it marks the id "1" in the
	 * achievements cloud map so uploadUncheckedAchievements can send it later. If neither is
	 * available, nothing is recorded.
	 */
	public void updateAchievementProgress(String id)
	{
		if (mAmazonGamesClient != null)
		{
			Log.d(TAG, "ID: " + id);
			AchievementsClient acClient = mAmazonGamesClient.getAchievementsClient();
			AGResponseHandle<UpdateProgressResponse> handle= acClient.updateProgress(id, 100.0F);
			handle.setCallback(new AGResponseCallback<UpdateProgressResponse>()
			{

				public void onComplete(UpdateProgressResponse result)
				{
					if (result.isError())
					{
						Log.d(TAG, "Error " + result.getError().name());
					}
				}
			});
		}
		else
		{
			if (mGameDataMap != null)
			{
				GameDataMap achievMap = mGameDataMap.getMap(AMZN_ACHIEV_KEY);
				if (achievMap != null)
				{
					SyncableDeveloperString sds = achievMap.getDeveloperString(id);
					sds.setValue("1");
				}
			}
		}
	}

	private void uploadUncheckedAchievements()
	{
		if (mGameDataMap != null && mAmazonGamesClient != null)
		{
			GameDataMap achievMap = mGameDataMap.getMap(AMZN_ACHIEV_KEY);
			if (achievMap != null)
			{
				AchievementsClient acClient = mAmazonGamesClient.getAchievementsClient();
				Set<String> achievKeys = achievMap.getDeveloperStringKeys();
				for (String key : achievKeys)
				{
					final SyncableDeveloperString dStr= achievMap.getDeveloperString(key);
					// Only values equal to "1" are sent. On success the value is set to null so it
					// is not sent again; on error it stays "1" and is retried after the next
					// onServiceReady.
					if (dStr != null && dStr.getValue() != null && dStr.getValue().equals("1"))
					{
						AGResponseHandle<UpdateProgressResponse> handle= acClient.updateProgress(key, 100.0F);
						handle.setCallback(new AGResponseCallback<UpdateProgressResponse>()
						{
	
							public void onComplete(UpdateProgressResponse result)
							{
								if (result.isError())
								{
									Log.d(TAG, "Error " + result.getError().name());
								}
								else
								{
									dStr.setValue(null);
								}
							}
						});
					}
				}
			}
		}
	}
	
	public void showAchievementsOverlay()
	{
		if (mAmazonGamesClient != null)
		{
			AchievementsClient acClient = mAmazonGamesClient.getAchievementsClient();
			acClient.showAchievementsOverlay();	
		}
		else
		{
			// The toast is posted through the handler.
			mHandler.post(new Runnable()
			{
				
				@Override
				public void run()
				{
					Toast.makeText(mActivity, "GameCircle Client is not available. Achievements will not displayed.", Toast.LENGTH_LONG).show();
				}
			});
		}
	}
}
