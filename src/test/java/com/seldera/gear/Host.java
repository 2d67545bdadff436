package com.seldera.gear;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvovel.AdSystem.AdSystem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import host.AdServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part of a run, which Android does and Robolectric does not, for the tests and the
 * start (GameRunner).
 */
public class Host
{
    static AdServer s_server = null;

    /**
     * Starts the ad server stand-in once, with its settings as shipped, grants the manifest's
     * permissions, reports GL ES 2.0 or 1.1, and lets MediaPlayer accept any asset.
     */
    public static AdServer prepare(boolean gles2) throws Exception
    {
	// One server per process: its proxy settings and socket factory stay set in the JVM, so later
	// runs reuse it and only reset it.
	if (s_server == null) s_server = AdServer.startForApp();
	s_server.reset();
	Application app = RuntimeEnvironment.getApplication();
	shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
		Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE,
		Manifest.permission.ACCESS_COARSE_LOCATION);
	ConfigurationInfo info = new ConfigurationInfo();
	// The major version sits in the high 16 bits and the minor in the low: 0x20000 is 2.0, 0x10001
	// is 1.1.
	info.reqGlEsVersion = gles2 ? 0x20000 : 0x10001;
	shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
	// Every source reports a length of 60000 ms and is ready with no preparation delay.
	ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	return s_server;
    }

    /**
     * Ends what the app keeps in statics from an earlier run in this process: the game loop and
     * the ad system's singleton with its timers.
     */
    public static void reset() throws Exception
    {
	GameLoop loop = GameLoop.s_theLoop;
	GameLoop.Exit();
	// a frame still running needs the loop: let the GL thread end first
	if (loop != null) loop.join(10000);
	GameLoop.s_theLoop = null;
	GameLoop.s_bOSK = false;
	GameLoop.s_strTextOSK = "";
	AdSystem ads = (AdSystem) field(AdSystem.class, "gAdSystem");
	// Cancelling the timer keeps it from starting new requests.
	if (ads != null)
	{
	    ((Timer) field(ads, "timer")).cancel();
	    // a reply in flight goes to the singleton after a second's wait: let it land first
	    GameLoop.Sleep(2500);
	}
	Field single = AdSystem.class.getDeclaredField("gAdSystem");
	single.setAccessible(true);
	// Cleared even when there was no instance, so the next launch starts with none.
	single.set(null, null);
	if (s_console != null) System.setOut(s_console);
    }

    /** Starts the launcher activity that the manifest names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch() throws Exception
    {
	Application app = RuntimeEnvironment.getApplication();
	Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	// A manifest without a launcher activity gives a null intent, and this line throws.
	Class<T> activity = (Class<T>) Class.forName(launcher.getComponent().getClassName());
	return Robolectric.buildActivity(activity, launcher).setup();
    }

    /** The window manager's part: the game view's surface is created, then sized. */
    public static void surface(View view, int width, int height)
    {
	ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((android.view.SurfaceView) view).getFakeSurfaceHolder();
	// A copy is walked, so a callback that adds or removes callbacks does not break the loop.
	for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
	    callback.surfaceCreated(holder);
	holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
    }

    /** Runs the main looper for half a second, for what may not come. */
    public static void settle()
    {
	for (int i = 0; i < 10; i++)
	{
	    shadowOf(Looper.getMainLooper()).idle();
	    GameLoop.Sleep(50);
	}
    }

    /** Runs the main looper until the condition holds; false after 20 seconds. */
    public static boolean waitFor(BooleanSupplier condition)
    {
	// 400 turns of 50 ms make the 20 s; a condition that is already true returns without sleeping.
	for (int i = 0; i < 400; i++)
	{
	    shadowOf(Looper.getMainLooper()).idle();
	    if (condition.getAsBoolean()) return true;
	    GameLoop.Sleep(50);
	}
	return false;
    }

    static java.io.ByteArrayOutputStream s_out = null;
    static java.io.PrintStream s_console = null;

    /** Keeps what the app and its native stand-in print from now on; the tests read it. */
    public static void capture()
    {
	// Only the first capture saves the console, so a second one does not save a capture buffer in
	// its place.
	if (s_console == null) s_console = System.out;
	s_out = new java.io.ByteArrayOutputStream();
	System.setOut(new java.io.PrintStream(s_out, true));
    }

    public static String printed()
    {
	// Valid only after capture; before it, s_out is null.
	return s_out.toString();
    }

    /** A field of the app's own that no test may otherwise reach. */
    public static Object field(Object owner, String name) throws Exception
    {
	// A Class as owner means a static field of that class.
	Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
	Field field = type.getDeclaredField(name);
	field.setAccessible(true);
	return field.get(owner instanceof Class ? null : owner);
    }

    /** The shown view whose text starts with the given text, or null. */
    public static TextView find(View view, String text)
    {
	if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)
		&& view.isShown())
	    return (TextView) view;
	for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
	{
	    TextView found = find(((ViewGroup) view).getChildAt(i), text);
	    if (found != null) return found;
	}
	return null;
    }
}
