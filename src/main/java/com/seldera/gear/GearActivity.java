/*
 * Hosts the game. onCreate measures the screen diagonal, reads the debuggable flag and checks for
 * OpenGL ES 2.0, then either shows a fatal dialog or installs a layout holding the game view.
 * Lifecycle callbacks forward to the static GameLoop and GearAudio controls: pause, resume (held
 * back while the keyguard is up) and exit on destroy. Key events edit the shared keyboard text and
 * turn Back into an exit question whose texts can be replaced. The static s_me lets the game
 * thread reach this activity.
 */
package com.seldera.gear;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class GearActivity extends Activity
{
    static GearActivity s_me = null;
    static boolean s_debuggable = false;
    /**
     * Screen diagonal in inches, replaced in onCreate.
     */
    static float s_diagonal = 10.0f;
    
    public static GearActivity getInstance()
    {
	return s_me;
    }
    
    /**
     * Null before onCreate.
     */
    public static GearView getView()
    {
	return s_me==null?null:s_me.m_view;
    }

    public static RelativeLayout getRoot()
    {
	return s_me==null?null:s_me.m_root;
    }
    
    GearView m_view = null;
    RelativeLayout m_root = null;
    boolean m_killAppOnClose = true;
    /**
     * Defaults for the Back key exit dialog, replaced through setExitTexts.
     */
    String m_strExitText = "Exit game?";
    String m_strExitButton = "Exit";
    String m_strContinueButton = "Continue";

    public void setExitTexts(String question, String yes, String no)
    {
	m_strExitText = question;
	m_strExitButton = yes;
	m_strContinueButton = no;
    }
    
    static public boolean isDebuggable()
    {
	return s_debuggable;
    }
    
    static public float diagonalInInches()
    {
	return s_diagonal;
    }

    /**
     * Overwritten in onCreate, which requests landscape.
     */
    boolean m_bPortrait = true; // start in portrait mode

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	GameLoop.Sleep(1);

	s_me = this;
	System.out.println("Activity create");

	// no title
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        //request full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Makes two diagonal estimates, one from the per-axis xdpi/ydpi and one from the
        // densityDpi bucket, and keeps the smaller. For example, 1920x1080 at 440 xdpi/ydpi gives
        // about 5.0 inches, while densityDpi 480 gives about 4.6, so 4.6 is stored.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float width = dm.widthPixels/dm.xdpi;
        float height = dm.heightPixels/dm.ydpi;
        float diagonalA = (float)Math.sqrt(width*width+height*height);
        width=(float)dm.widthPixels/dm.densityDpi;
        height=(float)dm.heightPixels/dm.densityDpi;
        float diagonalB = (float)Math.sqrt(width*width+height*height);
        float diagonal = (diagonalA<diagonalB)?diagonalA:diagonalB;
        s_diagonal=diagonal;

        // Requests landscape orientation before any content view is set.
        SetPortrait(false); // start in landscape mode
        
	// try to read debuggable
	s_debuggable = false;
	PackageManager pm = getInstance().getPackageManager();
	try
	{
	    ApplicationInfo ai = pm.getApplicationInfo(getInstance().getPackageName(), 0);
            s_debuggable = (0 != (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE));
            System.out.println(s_debuggable?"debug":"release");
	}
	catch (Exception e)
	{
	    System.out.println("Failed to read debuggable: "+e);
	}

	ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
	System.out.println(String.format("OpenGL 0x%08X", configurationInfo.reqGlEsVersion));
	// reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 means 2.0. Lower
	// values show the dialog and no view is created.
	if( configurationInfo.reqGlEsVersion < 0x20000 )
	{
	    // Less than 2.0 has no game
	    // Display error dialog and exit
	    runOnUiThread(new Runnable()
	    {
		@Override
		public void run()
		{
		    new AlertDialog.Builder(getInstance())
			.setTitle("Fatal error")
			.setMessage("This device has no support for OpenGL ES 2.0")
			.setNeutralButton("Exit", new DialogInterface.OnClickListener()
			{
			    @Override
			    public void onClick(DialogInterface dialog, int which)
			    {
				getInstance().setResult(RESULT_CANCELED);
				getInstance().finish();
			    }
			})
			.show();
		}
	    });
	}
	else
	{
	    // The layout and view are built at most once per instance.
	    if (m_view == null)
	    {
		m_root = new RelativeLayout(this);
		m_view = new GearView( this);
		m_root.addView(m_view);
	    }
	    setContentView(m_root);
	}
    }
    
    /**
     * Synchronized on the activity so the flag and the requested orientation change together.
     */
    public void SetPortrait( boolean bPortrait)
    {
	synchronized (this)
	{
	    m_bPortrait = bPortrait;
	    setRequestedOrientation(m_bPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
    }

    public boolean IsPortrait()
    {
	return m_bPortrait;
    }
    
    @Override    
    protected void onResume()
    {
	System.out.println("onResume");
	super.onResume();
	// The game is not resumed behind the lock screen: while the keyguard shows, m_resumeUnlocked
	// checks again each second, without blocking the UI thread.
	if (GameLoop.IsLocked())
	{
	    System.out.println("locked");
	    // wait for unlock
	    m_lockWait = true;
	    m_handler.postDelayed(m_resumeUnlocked, 1000);
	    return;
	}
	GearAudio.Resume();
	GameLoop.Resume();
    }

    /**
     * Created as the activity is constructed, so it posts to the UI thread and the unlock poll
     * runs there.
     */
    final Handler m_handler = new Handler();
    /**
     * True while a resume is waiting for unlock. It is cleared when the resume runs or when
     * onPause cancels it.
     */
    boolean m_lockWait = false;

    /**
     * Resumes the game once the keyguard is gone. Renderers flagged minimize-on-resume are sent to
     * the background first.
     */
    final Runnable m_resumeUnlocked = new Runnable()
    {
	@Override
	public void run()
	{
	    if (GameLoop.IsLocked())
	    {
		m_handler.postDelayed(this, 1000);
		return;
	    }
	    m_lockWait = false;
	    if (GameLoop.ShouldForceMinimizeOnResume())
	    {
		getInstance().moveTaskToBack(true);
	    }
	    GearAudio.Resume();
	    GameLoop.Resume();
	}
    };

    @Override    
    protected void onPause()
    {
	System.out.println("onPause");
	super.onPause();
	// Still waiting for an unlock, the game was never resumed: the wait just ends.
	if (m_lockWait)
	{
	    m_lockWait = false;
	    m_handler.removeCallbacks(m_resumeUnlocked);
	    return;
	}
	// Audio pauses before the game loop. GameLoop.Pause also notifies native code.
	GearAudio.Pause();
	GameLoop.Pause();
    }

    @Override
    protected void onDestroy()
    {
	System.out.println("onDestroy");
	// Exit runs before super.onDestroy, so the game loop is told to stop while the activity still
	// exists.
	GameLoop.Exit();
	super.onDestroy();
    }

    @Override
    protected void onStop()
    {
	System.out.println("onStop");
        super.onStop();
    }

    @Override
    protected void onRestart()
    {
	System.out.println("onRestart");
        super.onRestart();
    }

    /**
     * Implemented in native code, bound through the library that GameLoop loads.
     */
    public static native void setKillAppOnExit(boolean killApp);
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
	// Key handling applies only once a game loop exists. Back's key-down is consumed, so the
	// default handling does not finish the activity behind the exit question; other events are
	// passed on to it afterwards.
	if (GameLoop.s_theLoop == null)
	{
	    return super.dispatchKeyEvent(event);
	}
	else
	{
	    System.out.println(event.getKeyCode());
	    if (event.getAction() == KeyEvent.ACTION_DOWN)
	    {
		switch(event.getKeyCode())
		{
		    // Enter and Del edit the shared OSK text only while the keyboard is flagged visible.
		    // Delete on empty text does nothing.
		    case KeyEvent.KEYCODE_ENTER:
			if (GameLoop.s_theLoop.IsOSKVisible())
			{
			    GameLoop.s_strTextOSK+="\n";
			}
			break;
		    case KeyEvent.KEYCODE_DEL:
			if (GameLoop.s_theLoop.IsOSKVisible())
			{
				int len=GameLoop.s_strTextOSK.length();
				if (len>0)
				{
					GameLoop.s_strTextOSK=GameLoop.s_strTextOSK.substring(0, len-1);
				}
			}
			break;
		    case KeyEvent.KEYCODE_BACK:
			// Asks native code to pause, then queues the question. Exit finishes the activity with
			// RESULT_CANCELED, and Continue only dismisses the dialog.
			GameLoop.s_theLoop.nativeShouldPause();
			runOnUiThread(new Runnable()
			{
			    @Override
			    public void run()
			    {
				new AlertDialog.Builder(getInstance())
				    .setMessage(m_strExitText)
				    .setPositiveButton(m_strExitButton, new DialogInterface.OnClickListener()
				    {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					    getInstance().setResult(RESULT_CANCELED);
					    getInstance().finish();
					}
				    })
				    .setNegativeButton(m_strContinueButton, null)
				    .show();
			    }
			});
			return true;
		}
	    }
	    return super.dispatchKeyEvent(event);
	}
    }
    
    /**
     * Called from GameLoop.run on the game thread right after nativeSetupJNI. It is empty here,
     * and a subclass can override it.
     */
    protected void onBindNatives()
    {
    
    }
    
    /**
     * Called through GameLoop.FatalError from the game thread. The dialog is posted to the UI
     * thread and does not finish the activity.
     */
    protected void processError( final String txt)
    {
	runOnUiThread(new Runnable()
	{
	    @Override
	    public void run()
	    {
		new AlertDialog.Builder(getInstance())
		    .setTitle("Fatal error")
		    .setMessage(txt)
		    .setNeutralButton(":(", null)
		    .show();
	    }
	});
    }
}
