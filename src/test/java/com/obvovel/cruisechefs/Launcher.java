/*
 * Runs MainActivity once, waits for the first render call, then polls for the communicator's
 * response, prints it, and pauses and stops the activity.
 */
package com.obvovel.cruisechefs;

import com.seldera.gear.GameLoop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The start: `mvn -q test -Dtest=Launcher` runs MainActivity under Robolectric and prints its log. */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	@Test
	public void start()
	{
		ShadowLog.stream = System.out;
		ActivityController<MainActivity> app = Start.launch();
		Start.engineGot("GameLoop.nativeRender");
		// Up to 50 polls of 100 ms each, so at most about five seconds.
		for(int i = 0; i < 50 && app.get().getCommunicator().GetLastResponse() == null; i++) GameLoop.Sleep(100);
		System.out.println("Ad config from the stand-in server: " + app.get().getCommunicator().GetLastResponse());
		GameLoop.Sleep(100);
		app.pause().stop();
	}
}
