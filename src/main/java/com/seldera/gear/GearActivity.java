/*
 * Hosts the game: onCreate hides the title bar, goes fullscreen, estimates the screen diagonal,
 * locks the orientation, reads whether the app is debuggable and stops with an error dialog if
 * OpenGL ES 3.0 is missing. It then builds a RelativeLayout holding one GearView, installs an
 * OSKManager listener that forwards keyboard visibility and text to the native loop, and starts
 * audio focus tracking. Lifecycle callbacks are passed on to an optional Billing class found by
 * reflection and to GameLoop.Pause/Resume, and key events go to the native loop once
 * GameLoop.s_theLoop exists. The static s_me holds the current instance, which every static getter
 * reads.
 */
package com.seldera.gear;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

public class GearActivity extends Activity
{
    /**
     * Returns the instance stored at the start of onCreate; it is null before the first onCreate
     * and again after onNativeExit clears it.
     */
    public static GearActivity getInstance() { return s_me; }

	/**
	 * The orientation is only stored here and is applied by onCreate through SetPortrait; the
	 * keyboard flag goes into a GearView static, so it holds for every GearView.
	 */
	public GearActivity(boolean bDoInitViewPortrait, boolean bNeedsOSK){
		m_bPortrait=bDoInitViewPortrait;
		GearView.setNeedsOSK(bNeedsOSK);
	}

	public GearActivity(){
	}

	public static GearView getView() {
	    return s_me == null ? null : s_me.m_view;
	}

    public static RelativeLayout getRoot() {
        return s_me == null ? null : s_me.m_root;
    }

	public static boolean isCreated() {
        // Reports false when there is no instance; otherwise m_created, which starts true and
        // turns false in onDestroy.
        return s_me == null ? false : s_me.m_created;
    }

	/**
	 * Replaces the three default strings declared after onCreate.
	 */
	public void setExitTexts(String strExitText, String strExitButton, String strContinueButton)
	{
	  m_strExitText = strExitText;
	  m_strExitButton = strExitButton;
	  m_strContinueButton = strContinueButton;
	}
	
	/* screen diagonal in inches, kept in s_diagonal. Can be used to determine the form factor of the device. */
	
	
	static float s_diagonal = 10.0f;
	/**
	 * Set in onCreate from FLAG_DEBUGGABLE; stays false if the package lookup throws.
	 */
	static boolean s_debuggable=false; 
	GearView m_view = null;
	RelativeLayout m_root=null;
	/**
	 * The live activity, assigned first thing in onCreate so that getInstance already works in the
	 * package lookup and the dialogs that follow.
	 */
	static GearActivity s_me = null;
	/**
	 * Starts true, so an instance counts as created from construction until onDestroy.
	 */
	boolean m_created = true;
	private final GearAudioFocusManager m_audioFocusManager = new GearAudioFocusManager();
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
        GameLoop.Sleep(1);
	    s_me = this;
	    System.out.println("Activity create");

        // requestFeature has to run before any content is set, which is why it comes ahead of
        // setContentView further down; Android throws if the order is reversed.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
    
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        System.out.println("Density: "+dm.densityDpi+"DPI");
        // Two diagonal estimates: one from the physical xdpi/ydpi, one from the density bucket.
        // E.g. 1080x2400 at 420 dpi gives 2.57 and 5.71, so 6.27 in. With xdpi = ydpi = 400 the
        // first gives 6.58 in. The smaller value, 6.27, is kept.
        float x = dm.widthPixels/dm.xdpi;
        float y = dm.heightPixels/dm.ydpi;
        float diagonal0 = (float) Math.sqrt(x*x + y*y);
        float x1 = (float) dm.widthPixels/dm.densityDpi;
        float y1 = (float) dm.heightPixels/dm.densityDpi;
        float diagonal1 = (float) Math.sqrt(x1*x1 + y1*y1);
        s_diagonal = (diagonal0 > diagonal1) ? diagonal1 : diagonal0;

        // Applies the orientation given to the two-argument constructor; the no-argument
        // constructor leaves m_bPortrait false, so landscape.
        SetPortrait(m_bPortrait);

	    /* check if it is debug */
	    s_debuggable = false;
        PackageManager pm = GearActivity.getInstance().getPackageManager();
        try {
          ApplicationInfo appInfo = pm.getApplicationInfo(GearActivity.getInstance().getPackageName(), 0);
          s_debuggable = (0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
          System.out.println(s_debuggable ? "debug" : "release");
        } catch (Exception e) {
          System.out.println("Failed to read debuggable: "+e);
        }
        
        /* check versions that the device has support for */
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in the upper 16 bits and the minor in the lower
        // 16, so 3.0 is 0x30000 and 3.2 is 0x30002; the check below rejects anything under 3.0.
        System.out.println(String.format("OpenGL 0x%08X", info.reqGlEsVersion));

        /* require OpenGL ES 3.0 support! */
        if(info.reqGlEsVersion < 0x30000){
          /* if our minimum is not met then pop up an error message and exit */
          runOnUiThread(new Runnable(){
          public void run(){
            new android.app.AlertDialog.Builder(GearActivity.getInstance())
              .setTitle("Fatal error").setMessage("This device has no support for OpenGL ES 3.0").setNeutralButton("Exit", new android.content.DialogInterface.OnClickListener()
              {
                public void onClick(DialogInterface dialog, int which) {
                  GearActivity.getInstance().setResult(RESULT_CANCELED);
                  GearActivity.getInstance().finish();
                }
              }).show();
            }
          });
          // Returning here skips creating the view, setting content, audio focus and billing; the
          // dialog's Exit button ends the activity with RESULT_CANCELED.
          return;
        }

        /* create the view layout and the view */
        if(this.m_view == null){
          m_root = new RelativeLayout(this);
          this.m_view = new GearView(this);
          m_root.addView(this.m_view);
        }
        // A new OSKManager is made only while OSKManager.instance is null; the constructed object
        // is not kept in this class.
        if(OSKManager.instance == null){
          new OSKManager(new OSKManager.Listener(){
          public void onVisibilityChanged(boolean visible){
            // Visibility changes are queued for the next GameLoop tick, while text changes are
            // passed straight on as UTF-8 bytes and dropped if no loop exists yet.
            GameLoop.RunOnNextTick(() -> GameLoop.s_theLoop.nativeOSKVisibilityChanged(visible));
          }
          
          public void onTextChanged(String text){
            if(GameLoop.s_theLoop != null) GameLoop.s_theLoop.nativeOSKTextChanged(text.getBytes(StandardCharsets.UTF_8));
          }
        });
        }

        setContentView(this.m_root);

		// Requests audio focus; start ignores later calls until stop, so recreating the view
		// cannot stack requests.
		m_audioFocusManager.start(getInstance());
		m_audioFocusManager.setForeground(true);

        /* optional billing hooks, looked up by reflection */
        try{
          // Billing is optional: a missing class is ignored, but any other reflection failure is
          // rethrown as a RuntimeException and aborts onCreate.
          Class<?> billingClass = Class.forName("com.seldera.gear.Billing");
          Method billingInstance = billingClass.getMethod("Instance");
          Method billingOnCreate = billingClass.getMethod("onCreate", int.class, int.class, Intent.class);
          Object billing = billingInstance.invoke(null);
          if(billing != null ){
            billingOnCreate.invoke(billing, savedInstanceState);
          }
        }
        catch(ClassNotFoundException e){
          /* no billing, don't worry be happy */
        } catch (InvocationTargetException e) {
          throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
          throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
          throw new RuntimeException(e);
        }
    }
	
	/**
	 * Read by IsPortrait and written under the instance lock in SetPortrait.
	 */
	boolean       m_bPortrait = false; /* false means landscape */
	String m_strExitText   = "Exit game?";
	String m_strExitButton = "Exit";
	String m_strContinueButton = "Continue";
	
	/**
	 * The lock keeps the stored flag and the requested orientation changing together.
	 */
	public void SetPortrait(boolean bPortrait){
		synchronized(this){
			m_bPortrait = bPortrait;
			setRequestedOrientation(m_bPortrait ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}
	
	public boolean IsPortrait(){ return m_bPortrait;}
	
	/**
	 * Marks the activity foreground before anything else so a pending focus-gain thread may
	 * restart music; GameLoop.Resume runs last, after billing.
	 */
	public void onResume(){
		System.out.println("onResume");
		m_audioFocusManager.setForeground( true );
	    super.onResume();
	    if(GameLoop.IsLocked()){
	    	System.out.println("locked");
	    	// When the loop is locked and asks for it, the task is sent to the back straight away;
	    	// the rest of onResume still runs.
	    	if(GameLoop.ShouldForceMinimizeOnResume())
	    		GearActivity.getInstance().moveTaskToBack(true);
	    }
        try{
            Class<?> billingClass = Class.forName("com.seldera.gear.Billing");
            Method billingInstance = billingClass.getMethod("Instance");
            Method billingOnResume = billingClass.getMethod("onResume", int.class, int.class, Intent.class);
            Object billing = billingInstance.invoke(null);
            if(billing != null ){
                billingOnResume.invoke(billing);
            }
        }
        catch(ClassNotFoundException e){
        }
        catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
	    GameLoop.Resume();
	}
	
	/**
	 * Clears the foreground flag first, so a focus-gain thread that wakes during the pause does
	 * not restart music; GameLoop.Pause runs last, after billing.
	 */
	public void onPause(){
		System.out.println("* GearActivity onPause");
		m_audioFocusManager.setForeground( false );
	    super.onPause();
        try{
            Class<?> billingClass = Class.forName("com.seldera.gear.Billing");
            Method billingInstance = billingClass.getMethod("Instance");
            Method billingOnPause = billingClass.getMethod("onPause", int.class, int.class, Intent.class);
            Object billing = billingInstance.invoke(null);
            if(billing != null ){
                billingOnPause.invoke(billing);
            }
        }
        catch(ClassNotFoundException e){
        }
        catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
	    GameLoop.Pause();
	}
	
	/**
	 * Marks the instance as no longer created and abandons audio focus before billing and
	 * super.onDestroy.
	 */
	public void onDestroy(){
		System.out.println("> GearActivity onDestroy");
        m_created = false;
        m_audioFocusManager.stop();

        try{
            Class<?> billingClass = Class.forName("com.seldera.gear.Billing");
            Method billingInstance = billingClass.getMethod("Instance");
            Method billingOnDestroy = billingClass.getMethod("onDestroy", int.class, int.class, Intent.class);
            Object billing = billingInstance.invoke(null);
            if(billing != null ){
                billingOnDestroy.invoke(billing);
            }
        }
        catch(ClassNotFoundException e){
            /* no billing, don't worry be happy */
        }
        catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

	    super.onDestroy();
		// Ends the whole process, so static state such as s_me, GearView.s_loop and
		// OSKManager.instance does not outlive this activity.
		System.exit(0);
        System.out.println("< GearActivity onDestroy");
	}

	public void onNativeExit(){
		System.out.println("> GearActivity onNativeExit");
        // Afterwards getInstance, getView and getRoot return null and isCreated returns false.
        s_me = null;
		System.out.println("< GearActivity onNativeExit");
	}
	
	public void onStop(){
		System.out.println("* GearActivity onStop");
		super.onStop();
	}
	
	public void onRestart() {
		System.out.println("* GearActivity onRestart");
		super.onRestart();		
	}
	
	public void onBindNatives() { }
	public static native void setKillAppOnExit(boolean killOnExit);

    /**
     * Unlike the lifecycle methods, every reflection failure here is swallowed, so a failing
     * billing hook never disrupts the activity.
     */
    public void onActivityResult(int requestCode , int responseCode, Intent data){
        super.onActivityResult(requestCode, responseCode, data);
        try{
            Class<?> billingClass = Class.forName("com.seldera.gear.Billing");
            Method billingInstance = billingClass.getMethod("Instance");
            Method billingOnActivityResult = billingClass.getMethod("onActivityResult", int.class, int.class, Intent.class);
            Object billing = billingInstance.invoke(null);
            if(billing != null ){
                billingOnActivityResult.invoke(billing, requestCode, responseCode, data);
            }
        }
        catch(ClassNotFoundException e){
        }
        catch (InvocationTargetException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (IllegalArgumentException e) {
        }
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Before the native loop exists, BACK is consumed on both down and up so it does nothing;
		// other keys get default handling.
		if(GameLoop.s_theLoop == null){
      if(KeyEvent.KEYCODE_BACK == event.getKeyCode()) return true;
			return super.dispatchKeyEvent(event);
		}
		
		System.out.println(event.getKeyCode());
		
		// Only key-down events are handled here; key-up events always reach
		// super.dispatchKeyEvent.
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			switch (event.getKeyCode())
			{
				/* back button handling */
			    case KeyEvent.KEYCODE_BACK:
			    {
					// Holding BACK produces repeats with a count above zero; only the first press
					// is queued.
					if(event.getRepeatCount() > 0) return true; // may never give more than one
						final GearActivity me = this;
						// On the next tick the native side handles BACK first; if it returns
						// false, the game is told to pause and the task moves to the back instead
						// of the activity finishing.
						GameLoop.RunOnNextTick(() -> {
							if(!GameLoop.s_theLoop.nativeProcessBack()){
								GameLoop.s_theLoop.nativeShouldPause();
								me.moveTaskToBack(true);
							}
						});
					return true;
			    }
					
				// DEL is always consumed, but removes a character only while the on-screen
				// keyboard is visible.
				case KeyEvent.KEYCODE_DEL:
				{
					if(GameLoop.s_theLoop.IsOSKVisible())
					GameLoop.s_theLoop.RemoveLastOskChar();
					return true;
				}

        // ENTER appends a newline while the keyboard is visible; with no return in this case the
        // event then also goes to super.dispatchKeyEvent.
        case KeyEvent.KEYCODE_ENTER:
        {
          if(GameLoop.s_theLoop.IsOSKVisible())
          GameLoop.s_theLoop.AppendOskChar('\n');
        }
			}
		}
		
		return super.dispatchKeyEvent(event);
	}	

	public void processError(final String text)
	{
		// The dialog is built on the UI thread, so processError can be called from any thread; its
		// button only dismisses it.
		runOnUiThread(
				new Runnable(){
				public void run(){
				    if(GearActivity.getInstance() == null && GearActivity.this.m_created) return;
					new android.app.AlertDialog.Builder(GearActivity.getInstance()).setTitle("Fatal error").setMessage(text).setNeutralButton(":(", null).show();	        		
				}
				}
				);
	}
	

	public static boolean isDebuggable() { return s_debuggable; }

	public static float diagonalInInches() { return s_diagonal; }
}
