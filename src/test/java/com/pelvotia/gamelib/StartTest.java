/*
 * Starts the app the way a launcher does and checks that the launched activity is the one
 * GameActivity.getInstance returns.
 */
package com.pelvotia.gamelib;

import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
* The start: opens the manifest's launcher activity as a phone's launcher does.
*/
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void launcherActivityIsTheGame() throws Exception
	{
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher =
			Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		
		// The class comes from the manifest's launch intent, so the test follows whatever activity
		// the manifest names.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		
		// GameActivity.onCreate stores the instance, so this holds only if the launcher is
		// GameActivity or extends it.
		assertSame(activity, GameActivity.getInstance());
	}
}
