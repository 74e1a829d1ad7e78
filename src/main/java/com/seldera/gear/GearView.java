/*
 * Hosts the game surface and owns the one static GameLoop: the first surfaceCreated builds and
 * starts it with the holder, later surface events turn its rendering on or off and pass the size,
 * and touches are flattened into x,y arrays for native code. It reports itself as a text editor
 * according to s_needsOSK so the input method can attach, and asks for 120 Hz on API 31 and later.
 */
package com.seldera.gear;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class GearView extends SurfaceView implements SurfaceHolder.Callback 
{
	/**
	 * Shared by every GearView and created only once, on the first surfaceCreated; nothing here
	 * resets it.
	 */
	public static GameLoop s_loop = null;
  private static boolean s_needsOSK = true;
	
    public static void setNeedsOSK(boolean needsOSK) {
      s_needsOSK = needsOSK;
    }

	@SuppressWarnings("deprecation")
	public GearView(Context context)
    {
        super(context);
        getHolder().addCallback(this);
        getHolder().setFormat(PixelFormat.RGBA_8888);
        this.setId(1337);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		// Android calls surfaceCreated before surfaceChanged, so the loop normally exists here.
		if(s_loop != null) s_loop.SetSize(width, height);
		setPreferredFrameRate(holder);
	}
	
	public void surfaceCreated(SurfaceHolder holder){
		System.out.println("surfaceCreated");
        if(s_loop == null){
        	s_loop = new GameLoop(holder);
        	s_loop.start();
        }

		setPreferredFrameRate(holder);
		s_loop.CanRender(true);
	}
	
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		System.out.println("surfaceDestroyed");
		if(s_loop == null) return;
		System.out.println(" s_loop.CanRender(false)");
		// Android forbids touching the surface after surfaceDestroyed returns, so rendering is
		// disabled and the method polls every 10 ms until the current frame ends.
		s_loop.CanRender(false);
		/* wait until the render loop has left the current frame; it starts no new one */
		while(s_loop.m_InsideRender.get())
		{
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) { }
		}
	}
	
    public boolean onTouchEvent(MotionEvent event) {
        if(s_loop == null) return super.onTouchEvent(event);
        float[] touchData = null;

        switch(event.getActionMasked()){
          case MotionEvent.ACTION_DOWN:
          case MotionEvent.ACTION_MOVE:{
            // Every active pointer is packed as x,y pairs, so two fingers give [x0, y0, x1, y1].
            touchData = new float[event.getPointerCount() * 2];
            for(int i=0; i<event.getPointerCount(); i++){
              touchData[2 * i + 0] = event.getX(i);
              touchData[2 * i + 1] = event.getY(i);
            }

            break;
          }
          
          case MotionEvent.ACTION_UP:{
            // An empty array is sent when the last pointer lifts; other actions such as a
            // secondary pointer going up send nothing.
            touchData = new float[0];
            break;
          }

        }
        
        if(touchData != null) s_loop.nativeUpdateTouchData(touchData);
        // Every event is consumed once the loop exists, even those that send no data.
        return true;
    }

  public boolean onCheckIsTextEditor() { return s_needsOSK;}

  private void setPreferredFrameRate(SurfaceHolder holder) {
    if (Build.VERSION.SDK_INT >= 31) {
      try {
        Surface surface = holder.getSurface();
        if (surface != null && surface.isValid()) {
          // Asks for 120 Hz but allows a display mode switch only if it is seamless; any failure
          // is ignored.
          surface.setFrameRate(120f, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT, Surface.CHANGE_FRAME_RATE_ONLY_IF_SEAMLESS);
        }
      } catch (Throwable ignored) {
      }
    }
  }
}
