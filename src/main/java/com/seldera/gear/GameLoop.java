package com.seldera.gear;

import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The game thread. Each tick runs the work queued by RunOnNextTick, lets the engine update and,
 * while the view can render, has it draw a frame on the surface that GearView hands over. The
 * engine owns the GL context on that surface.
 */
public class GameLoop extends Thread
{
	public static GameLoop s_theLoop = null;

	private static final long TICK_MS = 16;
	private static final ConcurrentLinkedQueue<Runnable> s_nextTick = new ConcurrentLinkedQueue<>();
	// Set before any loop exists: the first onResume comes before the first surface.
	private static volatile boolean s_paused = false;

	final AtomicBoolean m_InsideRender = new AtomicBoolean(false);
	private final SurfaceHolder m_holder;
	private volatile boolean m_canRender = false;
	private volatile boolean m_sizeChanged = false;
	private volatile int m_width = 0;
	private volatile int m_height = 0;

	public GameLoop(SurfaceHolder holder)
	{
		super("GameLoop");
		m_holder = holder;
		setDaemon(true);
		s_theLoop = this;
	}

	public static void Sleep(long ms)
	{
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) { }
	}

	/** Runs the task on the game thread at the start of its next tick. */
	public static void RunOnNextTick(Runnable task)
	{
		s_nextTick.add(task);
	}

	public static boolean IsLocked()
	{
		return s_theLoop != null && s_theLoop.nativeIsLocked();
	}

	public static boolean ShouldForceMinimizeOnResume()
	{
		return s_theLoop != null && s_theLoop.nativeShouldForceMinimizeOnResume();
	}

	public static void Resume()
	{
		s_paused = false;
	}

	public static void Pause()
	{
		s_paused = true;
	}

	public void SetSize(int w, int h)
	{
		m_width = w;
		m_height = h;
		m_sizeChanged = true;
	}

	public void CanRender(boolean canRender)
	{
		m_canRender = canRender;
	}

	public boolean IsOSKVisible()
	{
		return OSKManager.instance != null && OSKManager.instance.IsVisible();
	}

	public void RemoveLastOskChar()
	{
		if(OSKManager.instance != null) OSKManager.instance.RemoveLastChar();
	}

	public void AppendOskChar(char c)
	{
		if(OSKManager.instance != null) OSKManager.instance.AppendChar(c);
	}

	@Override
	public void run()
	{
		GearActivity activity = GearActivity.getInstance();
		if(activity != null) activity.onBindNatives();
		nativeInit();
		boolean paused = false;
		while(true)
		{
			long start = System.currentTimeMillis();
			Runnable task;
			while((task = s_nextTick.poll()) != null) task.run();

			if(paused != s_paused){
				paused = s_paused;
				if(paused) nativeOnPause(); else nativeOnResume();
			}
			if(!paused){
				nativeTick();
				// Marked inside before m_canRender is read, so that GearView, which clears
				// m_canRender and then waits while inside, never sees a frame start after it.
				m_InsideRender.set(true);
				if(m_canRender){
					if(m_sizeChanged){
						m_sizeChanged = false;
						nativeSurfaceChanged(m_holder.getSurface(), m_width, m_height);
					}
					nativeRender();
				}
				m_InsideRender.set(false);
			}
			long left = TICK_MS - (System.currentTimeMillis() - start);
			if(left > 0) Sleep(left);
		}
	}

	private native void nativeInit();
	private native void nativeTick();
	private native void nativeRender();
	private native void nativeSurfaceChanged(Surface surface, int width, int height);
	private native void nativeOnPause();
	private native void nativeOnResume();
	private native boolean nativeIsLocked();
	private native boolean nativeShouldForceMinimizeOnResume();

	native void nativeOSKVisibilityChanged(boolean visible);
	native void nativeOSKTextChanged(byte[] utf8);
	native boolean nativeProcessBack();
	native void nativeShouldPause();
	native void nativeUpdateTouchData(float[] xyPairs);
}
