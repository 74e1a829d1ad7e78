/*
 * Robolectric tests that start the app, mostly through Start.launch, and use engineGot to check
 * that the engine shadows logged the expected native calls. The calls are written as Engine.log
 * writes them: a call name followed by its arguments. The tests cover the loop's start, the path
 * with no OpenGL ES 3.0, pause and resume, the back key, touch forwarding, keyboard text, and
 * audio focus for background music.
 */
package com.seldera.gear;

import static com.obvovel.cruisechefs.Start.engineGot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.obvovel.cruisechefs.MainActivity;
import com.obvovel.cruisechefs.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GearTest
{
	@Test
	public void launchRunsTheGameLoopIntoTheEngine()
	{
		Start.launch();
		assertTrue(engineGot("GameLoop.nativeSurfaceChanged(1920, 1080)"));
		assertTrue(engineGot("GameLoop.nativeTick"));
		assertTrue(engineGot("GameLoop.nativeRender"));
	}

	@Test
	public void withoutOpenGlEs3TheFatalDialogShowsAndNoView()
	{
		// Built directly rather than through Start.launch; the fatal OpenGL ES 3.0 dialog must
		// show, and getView must stay null, so no game view exists.
		Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("This device has no support for OpenGL ES 3.0", shadowOf(dialog).getMessage().toString());
		assertNull(GearActivity.getView());
	}

	@Test
	public void pauseAndResumeReachTheLoop()
	{
		ActivityController<MainActivity> app = Start.launch();
		app.pause();
		assertTrue(engineGot("GameLoop.nativeOnPause"));
		app.resume();
		assertTrue(engineGot("GameLoop.nativeOnResume"));
	}

	@Test
	public void backUntakenByTheEngineMovesTheTaskBack()
	{
		MainActivity activity = Start.launch().get();
		// ShadowGameLoop.nativeProcessBack returns false, so the engine declines the back press;
		// the activity must then call nativeShouldPause and move its task to the back.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(engineGot("GameLoop.nativeProcessBack"));
		assertTrue(engineGot("GameLoop.nativeShouldPause"));
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void touchesReachTheEngineAsPairs()
	{
		Start.launch();
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[1].id = 1;
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		at[0].x = 10; at[0].y = 20; at[1].x = 30; at[1].y = 40;
		long now = SystemClock.uptimeMillis();
		// Two pointers with ids 0 and 1, at (10, 20) and (30, 40), in one move event must reach
		// the engine flattened into x, y pairs in pointer order: [10.0, 20.0, 30.0, 40.0].
		GearActivity.getView().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		assertTrue(engineGot("GameLoop.nativeUpdateTouchData([10.0, 20.0, 30.0, 40.0])"));
		// An up event whose single pointer sits at (1, 0) must send an empty array, not the point
		// that was lifted.
		GearActivity.getView().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		assertTrue(engineGot("GameLoop.nativeUpdateTouchData([])"));
	}

	@Test
	public void keyboardTextReachesTheEngineAndDeleteRemovesTheLastChar()
	{
		MainActivity activity = Start.launch().get();
		OSKManager.instance.Show("h");
		assertTrue(engineGot("GameLoop.nativeOSKVisibilityChanged(true)"));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_I));
		assertTrue(engineGot("GameLoop.nativeOSKTextChanged(hi)"));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		assertTrue(engineGot("GameLoop.nativeOSKTextChanged(h)"));
	}

	@Test
	public void transientFocusLossPausesTheBackgroundTrack() throws Exception
	{
		Start.launch();
		String track = "/music/theme.ogg";
		// Registers the track with the shadow player as 60000 ms long, with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(60000, 0));
		GearAudio.s_GearAudio.playBg(track, true);
		// m_bg is read by reflection to reach the player that playBg started.
		java.lang.reflect.Field field = GearAudio.class.getDeclaredField("m_bg");
		field.setAccessible(true);
		MediaPlayer player = (MediaPlayer) field.get(GearAudio.s_GearAudio);
		assertTrue(player.isPlaying());
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// Fires a transient loss through the listener of the last focus request, which playBg must
		// have made.
		shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(player.isPlaying());
		// Focus is kept, so that the system gives it back when the other app is done.
		assertNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
	}
}
