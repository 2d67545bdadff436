/*
 * Runs the game on its own thread. run() passes the language, package path and external files
 * folder to the native library, sets up an EGL display and an ES 2.0 context, then blocks in
 * nativeLoop. Native code wraps each frame in FrameStart and FrameFinish, which take and release a
 * one-permit semaphore around binding the context, and it polls Tick to obey pause and exit.
 * UI-side callbacks reach the loop through the static s_theLoop and atomic flags: SetSize records
 * a size that EnterContext applies later, CanRender gates drawing, and Pause, Resume and Exit flip
 * the paused and running flags.
 */
package com.seldera.gear;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.opengl.GLES20;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

// This loop runs in the GL thread.
// gets data from UI thread
// calls the game processing and updates from other threads

public class GameLoop extends Thread
{
    /**
     * Bit flags ORed into m_nAndroidSpecial and sent to nativeSetAndroidSpecial. Each is a
     * distinct power of two, so for example single thread render plus software mipmap gives 2|8 =
     * 10.
     */
    static final int ANDROID_SPECIAL_MINIMIZE_ON_RESUME          =1;
    static final int ANDROID_SPECIAL_SINGLE_THREAD_RENDER        =2;
    static final int ANDROID_SPECIAL_LOW_VIDEO_MEMORY            =4;
    static final int ANDROID_SPECIAL_SOFTWARE_MIPMAP             =8;

    static
    {
        // Runs once when the class is initialized, so the native methods below are bound before
        // any GameLoop can be constructed.
        System.loadLibrary("native");
        System.out.println("loaded lib");
    }
    // native calls
    native void nativeSetupJNI();
    native void nativeSetLanguage( String strLanguage);
    native void nativeSetDataFile( String fname);
    native void nativeSetExtFiles( String fname);
    native void nativeSetSize( int Wd, int Ht);
    native void nativeLoop();
    native void nativeExit();
    native void nativeInvalidate();
    native void nativeTimeResume();
    native void nativeTimePause();
    native void nativeSetAndroidSpecial(int flags);
    // native calls
    public native void nativeShouldPause();
    public native void nativeUpdateTouchData( float [] pTouches);

    // EGL stuff
    Semaphore m_mutexCtx;
    SurfaceHolder m_surfaceHolder;
    EGL10 m_egl;
    EGLConfig m_eglConfig;
    EGLContext m_eglCtx;
    EGLDisplay m_eglDisplay;
    EGLSurface m_eglSurface;

    // globals
    static GameLoop s_theLoop = null;

    /**
     * Size the current surface was made for. EnterContext compares it with m_reqWd/m_reqHt and
     * rebuilds the surface when they differ.
     */
    int g_Wd = 0;
    int g_Ht = 0;

    /**
     * Last size recorded by SetSize. Only the GL thread reads it, in EnterContext.
     */
    int m_reqWd = 0;
    int m_reqHt = 0;

    /**
     * Cleared after the first surface, so renderer info is logged and the special flags are probed
     * only once.
     */
    boolean m_bShowGLInfo = true;
    int m_nAndroidSpecial = 0;

    /**
     * Set by UI-side callbacks and read by the GL thread, hence atomic. m_abCanRender gates
     * FrameStart and buffer swaps, m_abPaused makes Tick block, and m_abRunning set to false makes
     * Tick return false.
     */
    AtomicBoolean m_abCanRender = new AtomicBoolean(false);
    AtomicBoolean m_abPaused = new AtomicBoolean(false);
    AtomicBoolean m_abRunning = new AtomicBoolean(true);
    
    /**
     * Destroys the window surface if one exists and always nulls the field, so the next
     * EnterContext creates a new one. Calling it again with no surface only clears the field.
     */
    void resetSurface()
    {
	if (m_egl != null && m_eglDisplay != null && m_eglSurface != null)
	{
	    m_egl.eglDestroySurface(m_eglDisplay, m_eglSurface);
	}
	m_eglSurface = null;
    }

    /**
     * Renderer string taken from the first surface. It is upper-cased after probing, so
     * getOpenGLRenderer returns it in capitals, and it is empty before then.
     */
    static String s_strRenderer = "";
    
    public static String getOpenGLRenderer()
    {
	return s_strRenderer;
    }
    
    /**
     * Runs on the GL thread and sets up the display, config and context, but creates no surface.
     * The loop at the end waits until FrameStart succeeds, which needs CanRender(true) and creates
     * the surface in EnterContext.
     */
    void InitGL()
    {
	m_egl = (EGL10) EGLContext.getEGL();
	// display
	m_eglDisplay = m_egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

	// init
	int[] version = new int[2];
	m_egl.eglInitialize(m_eglDisplay, version);

	// choose a config

	int[] configSpec = new int[13];
	configSpec[0] = EGL10.EGL_RED_SIZE; configSpec[1] = 8;
	configSpec[2] = EGL10.EGL_GREEN_SIZE; configSpec[3] = 8;
	configSpec[4] = EGL10.EGL_BLUE_SIZE; configSpec[5] = 8;
	configSpec[6] = EGL10.EGL_ALPHA_SIZE; configSpec[7] = 8;
	configSpec[8] = EGL10.EGL_DEPTH_SIZE; configSpec[9] = 16;
	configSpec[10] = EGL10.EGL_RENDERABLE_TYPE; configSpec[11] = 4/*EGL_OPENGL_ES2_BIT*/;
	configSpec[12] = EGL10.EGL_NONE;
	
	// query number of available configs
	int[] anNumConfigs = new int[1];
	// The first call passes no array, so EGL only reports how many configs match. The second call
	// fills an array of that size.
	m_egl.eglChooseConfig(m_eglDisplay, configSpec, null, 0, anNumConfigs);
	int nConfigs = anNumConfigs[0];

    	// allocate all the required space and fill with new config
	EGLConfig[] arrGLConfig = new EGLConfig[nConfigs];
	m_egl.eglChooseConfig(m_eglDisplay, configSpec, arrGLConfig, nConfigs, anNumConfigs);
	// print the available configs
	int [] attrib=new int[1];
	// Logs the channel, depth, stencil and multisample sizes of each matching config. m_eglConfig
	// is overwritten on every pass and then set to the first entry below.
	for (int i=0;i<nConfigs;i++)
	{
	    m_eglConfig=arrGLConfig[i];
	    System.out.print(""+i+".");
	    m_egl.eglGetConfigAttrib(m_eglDisplay, m_eglConfig, EGL10.EGL_RED_SIZE, attrib);
	    System.out.print(" R:"+attrib[0]);
	    m_egl.eglGetConfigAttrib(m_eglDisplay, m_eglConfig, EGL10.EGL_GREEN_SIZE, attrib);
	    System.out.print(" G:"+attrib[0]);
	    m_egl.eglGetConfigAttrib(m_eglDisplay, m_eglConfig, EGL10.EGL_BLUE_SIZE, attrib);
	    System.out.print(" B:"+attrib[0]);
	    m_egl.eglGetConfigAttrib(m_eglDisplay, m_eglConfig, EGL10.EGL_ALPHA_SIZE, attrib);
	    System.out.print(" A:"+attrib[0]);
	    m_egl.eglGetConfigAttrib(m_eglDisplay, m_eglConfig, EGL10.EGL_DEPTH_SIZE, attrib);
	    System.out.print(" Z:"+attrib[0]);
	    m_egl.eglGetConfigAttrib(m_eglDisplay, m_eglConfig, EGL10.EGL_STENCIL_SIZE, attrib);
	    System.out.print(" S:"+attrib[0]);
	    m_egl.eglGetConfigAttrib(m_eglDisplay, m_eglConfig, EGL10.EGL_SAMPLE_BUFFERS, attrib);
	    System.out.print(" MultiSampling:"+attrib[0]);
	    System.out.println();
	}
	// select the best one

        m_eglConfig=arrGLConfig[0]; // try to be the best first of all
	// create a context
	m_eglCtx = m_egl.eglCreateContext(m_eglDisplay, m_eglConfig, EGL10.EGL_NO_CONTEXT, new int[]{
	    0x3098/*EGL_CONTEXT_CLIENT_VERSION*/, 2, EGL10.EGL_NONE
    });
    
	// Polls every 10 ms until a surface is bound, so run() does not go on until rendering has been
	// enabled. FrameFinish then swaps and releases the permit.
	while (!FrameStart())
	{
	     Sleep(10);
	}
	FrameFinish();
    }


    /**
     * Forwards strError to the activity, which shows it in a fatal-error dialog on the UI thread.
     */
    void FatalError(String strError)
    {
	GearActivity.getInstance().processError(strError);
    }

    /**
     * Stores the texts the activity uses in its Back key exit dialog.
     */
    public void SetExitTexts(String question, String yes, String no) {
	GearActivity.getInstance().setExitTexts(question, yes, no);
    }

    /**
     * With single-thread render flagged, the context stays current on the GL thread between
     * frames; otherwise it is unbound. In both cases the permit taken in EnterContext is released.
     */
    void LeaveContext()
    {
	if ((m_nAndroidSpecial&ANDROID_SPECIAL_SINGLE_THREAD_RENDER)==0)
	{
	    m_egl.eglMakeCurrent(m_eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,EGL10.EGL_NO_CONTEXT);
	}
	m_mutexCtx.release();
    }
    
    /**
     * Reached through FrameStart. It returns holding the context permit with the surface current,
     * and the caller releases both through FrameFinish. It blocks until a surface exists, and
     * every return is true.
     */
    @SuppressLint("DefaultLocale")
    boolean EnterContext()
    {
	// acquire can throw InterruptedException, so the loop retries every 10 ms until the permit is
	// held.
	for(;;)
	{
	    try
	    {
		    m_mutexCtx.acquire();
		    break;
	    }
	    catch (Exception e)
	    {
		    Sleep(10);
	    }
	}
	// After a surface is created the counter is set to 50. While it is zero or more and the
	// keyboard is not flagged visible, each frame repeats HideOSK, so 51 frames do so; the counter
	// starts at 10.
	if (s_hideOSK_Counter >= 0 && !s_theLoop.IsOSKVisible())
	{
	    s_theLoop.HideOSK();
	    s_hideOSK_Counter--;
	}
	// A size from SetSize that differs from the current one destroys the surface so the code below
	// makes a new one, and native code gets the new size. For example, turning from 1280x720 to
	// 720x1280 rebuilds the surface on the next frame.
	if (g_Wd != m_reqWd || g_Ht != m_reqHt)
	{
	    System.out.println("Request resize");
	    g_Wd = m_reqWd;
	    g_Ht = m_reqHt;
	    resetSurface();
	    nativeSetSize(g_Wd, g_Ht);
	}

	// Fast path: an existing surface is bound and the frame goes ahead. If binding fails the
	// surface is dropped and rebuilt below.
	if (m_eglSurface!=null)
	{
	    if (m_egl.eglMakeCurrent(m_eglDisplay, m_eglSurface, m_eglSurface, m_eglCtx))
	    {
		return true;
	    }
	    else
	    {
		resetSurface();
	    }
	}

        // Surface creation path. Game time is paused while this waits and resumed after
        // nativeInvalidate below.
        s_hideOSK_Counter = 50;
        System.out.println("creating surface");
	// keep trying until a surface is created
	nativeTimePause();
	// Retries every 100 ms until a window surface is both created and made current. The context is
	// unbound before each attempt, and any failure or exception destroys the partial surface
	// first.
	for (;;)
	{
	    if (m_eglSurface!=null)
	    {
		System.out.println("enter context shouldn't be here");
		return true;
	    }
	    try
	    {
		m_egl.eglMakeCurrent(m_eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,EGL10.EGL_NO_CONTEXT);
		m_eglSurface = m_egl.eglCreateWindowSurface(m_eglDisplay, m_eglConfig, m_surfaceHolder, null);
		// Checks both the returned surface and the EGL error, since a failure can show up in
		// either.
		int err = m_egl.eglGetError();
		if ((m_eglSurface==null) || err != EGL10.EGL_SUCCESS)
		{
		    System.out.println("eglCreateWindowSurface error 0x" + Integer.toHexString(err));
		    resetSurface();
		}

		if (m_eglSurface != null)
		{
		    if (!m_egl.eglMakeCurrent(m_eglDisplay, m_eglSurface, m_eglSurface, m_eglCtx))
		    {
			resetSurface();
			System.out.println("eglMakeCurrent failed: 0x" + Integer.toHexString(m_egl.eglGetError()));
		    }
		    else
		    {
			break;
		    }
		}
	    }
	    catch (Throwable th)
	    {
		resetSurface();
	    }
	    Sleep(100);
	}
	System.out.println("surface created\n");
	
	// Runs only for the first surface created, with the context already current from the loop
	// above.
	if (m_bShowGLInfo)
	{
	    s_strRenderer=GLES20.glGetString(GLES20.GL_RENDERER);
	    System.out.println("Vendor:     "+GLES20.glGetString(GLES20.GL_VENDOR));
	    System.out.println("Renderer:   "+s_strRenderer);
	    System.out.println("Version:    "+GLES20.glGetString(GLES20.GL_VERSION));
	    System.out.println("Extensions: "+GLES20.glGetString(GLES20.GL_EXTENSIONS));

	    int[] ret=new int[1];
	    GLES20.glGetIntegerv(GLES20.GL_MAX_VERTEX_ATTRIBS, ret, 0);
	    System.out.println("GL_MAX_VERTEX_ATTRIBS "+ret[0]);
	    GLES20.glGetIntegerv(GLES20.GL_MAX_VERTEX_UNIFORM_VECTORS, ret, 0);
	    System.out.println("GL_MAX_VERTEX_UNIFORM_VECTORS "+ret[0]);
	    GLES20.glGetIntegerv(GLES20.GL_MAX_FRAGMENT_UNIFORM_VECTORS, ret, 0);
	    System.out.println("GL_MAX_FRAGMENT_UNIFORM_VECTORS "+ret[0]);
	    GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, ret, 0);
	    System.out.println("GL_MAX_TEXTURE_IMAGE_UNITS "+ret[0]);

	    m_bShowGLInfo = false;

	    // matches() must cover the whole string, so this pattern needs the name to end in a
	    // three-digit number starting with 2. For example, a string ending in 220 matches, while
	    // one ending in 220 followed by more text does not. The later checks use contains on the
	    // upper-cased string, and one renderer can set several flags.
	    if (s_strRenderer.matches("(?i).*Adreno.*2\\d{2}"))
	    {
		m_nAndroidSpecial|=ANDROID_SPECIAL_MINIMIZE_ON_RESUME;
		System.out.println("Special: Minimize on resume");
	    }
	    
	    // check for MALI and PowerVR SGX 5 on old Android versions
            s_strRenderer = s_strRenderer.toUpperCase();
	    // bOGL1SGX can be true only below API level 14 (ICE_CREAM_SANDWICH), and it then sets both
	    // single-thread render and software mipmap.
	    boolean bOGL1SGX = s_strRenderer.contains("POWERVR SGX 5") && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	    if (s_strRenderer.contains("MALI") || bOGL1SGX)
	    {
		m_nAndroidSpecial|=ANDROID_SPECIAL_SINGLE_THREAD_RENDER;
		System.out.println("Special: Single thread render");
	    }
	    if (s_strRenderer.contains("VIDEOCORE"))
	    {
		m_nAndroidSpecial|=ANDROID_SPECIAL_LOW_VIDEO_MEMORY;
		System.out.println("Special: Low video memory");
	    }
	    if (s_strRenderer.contains("TEGRA") || bOGL1SGX)
	    {
		m_nAndroidSpecial|=ANDROID_SPECIAL_SOFTWARE_MIPMAP;
		System.out.println("Special: Software mipmap");
	    }
	    // Sent even when no bit is set, so native code always gets a value after the first
	    // surface.
	    nativeSetAndroidSpecial(m_nAndroidSpecial);
	}

	// Ends the time pause begun before creation and reapplies the keyboard state held in s_bOSK to
	// the new surface.
	nativeInvalidate();
	nativeTimeResume();
	if (s_theLoop.IsOSKVisible())
	{
	    s_theLoop.ShowOSK();
	}
	else
	{
	    s_theLoop.HideOSK();
	}
	return true;
    }

    /**
     * The activity reads this after unlock to send the task to the background. It returns false
     * before any loop exists.
     */
    public static boolean ShouldForceMinimizeOnResume()
    {
	return s_theLoop != null && (s_theLoop.m_nAndroidSpecial&ANDROID_SPECIAL_MINIMIZE_ON_RESUME) != 0;
    }
    public void CanRender( boolean bEnable)
    {
	synchronized (this)
	{
	    // Synchronized on this to keep the reset and the flag change together. EnterContext does
	    // not hold this monitor, so the reset takes the context semaphore: a frame on the GL
	    // thread keeps its surface until FrameFinish.
	    if (m_eglSurface != null && bEnable)
	    {
		m_mutexCtx.acquireUninterruptibly();
		resetSurface();
		m_mutexCtx.release();
	    }
	    // Disabling only clears the flag. The surface is kept, and FrameStart returns false until
	    // rendering is enabled again.
	    m_abCanRender.set(bEnable);
	}
    }

    /**
     * Only records the size. The GL thread applies it at the next EnterContext.
     */
    public void SetSize( int Wd, int Ht)
    {
	System.out.println(String.format("size: %d x %d", Wd, Ht));
	m_reqWd = Wd;
	m_reqHt = Ht;
    }
    
    /**
     * Static, so the activity can call it without a reference, and it does nothing before a loop
     * exists. Game time is paused and native code notified before Tick starts blocking.
     */
    static public void Pause()
    {
	if (s_theLoop != null)
	{
	    System.out.println("pausing");
	    s_theLoop.nativeTimePause();
	    s_theLoop.nativeShouldPause();
	    s_theLoop.m_abPaused.set(true);
	}
    }

    /**
     * Clears the pause flag first, so a blocked Tick wakes within 100 ms, then restarts game time.
     */
    static public void Resume()
    {
	if (s_theLoop != null)
	{
	    System.out.println("resuming");
	    s_theLoop.m_abPaused.set(false);
	    s_theLoop.nativeTimeResume();
	}
    }

    /**
     * The running flag is cleared before Resume, so a Tick blocked in pause returns false rather
     * than going on. Native code and audio are then shut down.
     */
    static public void Exit()
    {
	if (s_theLoop != null)
	{
	    System.out.println("exiting");
	    s_theLoop.m_abRunning.set(false);
	    Resume();
	    s_theLoop.nativeExit();
	    GearAudio.exit();
	}
    }

    /**
     * Returns false without touching the context while rendering is disabled. FrameFinish releases
     * the permit taken here, so it pairs with a true result.
     */
    public boolean FrameStart()
    {
	return !m_abCanRender.get()?false:EnterContext();
    }

    /**
     * If CanRender(false) arrives mid-frame, the swap is skipped but the context is still
     * released.
     */
    public void FrameFinish()
    {
	// swap buffer?
	EGL10 egl = (EGL10) EGLContext.getEGL();
	if (m_abCanRender.get()) egl.eglSwapBuffers(m_eglDisplay, m_eglSurface);
	LeaveContext();
    }

    /**
     * Interruptions are swallowed, so the sleep may end early.
     */
    public static void Sleep( long milis)
    {
	try
	{
	    Thread.sleep(milis);
	} catch (InterruptedException ex)
	{
	}
    }

    /**
     * True while the keyguard restricts input. The activity polls it to delay resuming.
     */
    public static boolean IsLocked()
    {
	KeyguardManager km = (KeyguardManager) GearActivity.getInstance().getSystemService( Context.KEYGUARD_SERVICE );
	return km.inKeyguardRestrictedInputMode();
    }

    /**
     * Polled by native code. It blocks every 100 ms while paused, and returns false once Exit was
     * called, also when Exit's resume ends the pause.
     */
    public boolean Tick()
    {
	while (m_abPaused.get())
	{
	    if (!m_abRunning.get())
	    {
		System.out.println("tick returns false");
		return false;
	    }
	    Sleep(100);
	}
	return m_abRunning.get();
    }

    /**
     * Returns {offset, length} of an asset inside the package file, or null when openFd cannot
     * open it, for example when it is stored compressed. An asset at offset 4096 with 1000 bytes
     * gives {4096, 1000}.
     */
    public long[] GetFileInfo( String fname)
    {
	long retVal[]=null;
	try
	{
	    AssetFileDescriptor afd = GearActivity.getInstance().getAssets().openFd(fname);
	    retVal = new long[2];
	    retVal[0] = afd.getStartOffset();
	    retVal[1] = afd.getLength();
	    afd.close();
	    System.out.println(fname+" ofs: "+retVal[0]+" len: "+retVal[1]);
	}
	catch (IOException e) // can't open, or compressed
	{
	    System.out.println("bad file \""+fname+"\""+e);
	    retVal = null;
	}
	return retVal;
    }

    /**
     * The activity records the flag and requests the matching screen orientation.
     */
    void SetPortrait( boolean bPortrait)
    {
	GearActivity.getInstance().SetPortrait(bPortrait);
    }
    
    boolean IsPortrait()
    {
	return GearActivity.getInstance().IsPortrait();
    }

    /**
     * Keyboard state shared across threads. s_bOSK records the last requested visibility, and the
     * activity's key handling edits s_strTextOSK, which GetOSKText returns.
     */
    static InputMethodManager s_IMM = null;
    static String s_strTextOSK = "";
    static boolean s_bOSK = false;
    
    /**
     * Countdown of the extra hide calls made by EnterContext, reset to 50 whenever a surface is
     * created.
     */
    static int s_hideOSK_Counter=10;
	
    public void ShowOSK()
    {
        final View v = GearActivity.getView();
        // Focus may change only on the UI thread; EnterContext calls this on the GL thread.
        GearActivity.getInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                v.requestFocus();
                s_IMM.showSoftInput(v, InputMethodManager.SHOW_FORCED);
            }
        });
        // The flag is set at once, before the queued runnable has shown the keyboard.
        s_bOSK = true;
    }
    
    /**
     * Calls the input method manager on the calling thread and clears the flag.
     */
    public void HideOSK()
    {
        View v = GearActivity.getView();
        s_IMM.hideSoftInputFromWindow(v.getWindowToken(),0);
        s_bOSK = false;
    }
    
    public boolean IsOSKVisible()
    {
	return s_bOSK;
    }
    
    void SetOSKText( String s)
    {
	s_strTextOSK = s;
    }
    
    String GetOSKText()
    {
        return s_strTextOSK;
    }
    
    /**
     * Registers itself as s_theLoop, so the static Pause, Resume and Exit act on the most recent
     * loop. GearActivity.s_me must already be set for the input method lookup.
     */
    public GameLoop( SurfaceHolder holder)
    {
        m_surfaceHolder = holder;
        m_mutexCtx = new Semaphore(1);
        s_theLoop = this;
    	s_IMM = (InputMethodManager) GearActivity.s_me.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Order matters: JNI setup comes before any other native call, then the language, then InitGL,
     * which waits for a surface, then the data and external paths, audio, and the blocking native
     * loop. Audio is shut down when nativeLoop returns.
     */
    @Override
    public void run()
    {
	nativeSetupJNI();
	GearActivity.getInstance().onBindNatives();

	// lang
	String strLanguage = Locale.getDefault().toString();
	nativeSetLanguage(strLanguage);

	InitGL();
	nativeSetDataFile(GearActivity.getInstance().getPackageResourcePath());
	// get the external directory
	File external = GearActivity.getInstance().getExternalFilesDir(null);
	String fname;
	// When external storage is unavailable, fname stays empty and is still passed to
	// nativeSetExtFiles.
	if (external == null) fname = "";
	else fname = external.getAbsolutePath();
	// create a Saves dir so we can write files in it
	try
	{
	    // mkdir returns false rather than throwing when the folder already exists, so only real
	    // exceptions are logged.
	    File dir = new File(fname,"Saves");
	    dir.mkdir();
	}
        catch (Exception e)
	{
	    System.out.println(e);
	}
	nativeSetExtFiles(fname);
	GearAudio.init();
	nativeLoop();
	GearAudio.exit();
    }

    /**
     * The diagonal measured by the activity in onCreate, which is 10 inches until that has run.
     */
    float GetDeviceScreenSizeInInches()
    {
	return GearActivity.diagonalInInches();
    }
    
    /**
     * Returns at once; the dialog is queued on the UI thread and its single button only dismisses
     * it.
     */
    void MsgBox( final String msg, final String ok)
    {
        final Activity a = GearActivity.getInstance();
        a.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                new AlertDialog.Builder(a)
                    .setMessage(msg)
                    .setNeutralButton(ok, null)
                    .show();
            }
        });
    }
}
