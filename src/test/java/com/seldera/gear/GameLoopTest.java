package com.seldera.gear;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.io.File;
import java.time.Duration;

import host.ShadowGLES20Info;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GameLoopTest
{
    ActivityController<GameActivity> game;
    GameLoop loop;

    @Before
    public void setUp() throws Exception
    {
	Host.reset();
	Host.prepare(true);
	Host.capture();
    }

    @After
    public void tearDown() throws Exception
    {
	// rendererNameSetsSpecialFlags changes this static before launch; restoring the default keeps
	// the other tests on the plain renderer name.
	ShadowGLES20Info.renderer = "Stand-in Renderer";
	Host.reset();
    }

    void start()
    {
	Host.surface(GearActivity.getView(), 800, 480);
	loop = GearActivity.getView().m_loop;
	// Both parts matter: the start line shows the loop runs, and g_Wd 800 shows the size from
	// Host.surface reached it.
	assertTrue(Host.waitFor(() -> Host.printed().contains("native: loop start") && loop.g_Wd == 800));
    }

    @Test
    public void loopRendersResizesPausesAndEnds() throws Exception
    {
	game = Host.launch();
	start();
	String printed = Host.printed();
	assertTrue(printed.contains("native: size 800 x 480"));
	assertTrue(printed.contains("native: data file " + game.get().getPackageResourcePath()));
	assertTrue(new File(game.get().getExternalFilesDir(null), "Saves").isDirectory());
	assertTrue(printed.contains("native: audio setup"));
	assertEquals("STAND-IN RENDERER", GameLoop.getOpenGLRenderer());
	assertEquals(0, loop.m_nAndroidSpecial);

	game.pause();
	assertTrue(loop.m_abPaused.get());
	// While paused the loop must not take the 640 x 360 size: half a second later g_Wd is still
	// 800, and the new size lands only after resume.
	GameLoop.Sleep(200);
	GearActivity.getView().surfaceChanged(null, 0, 640, 360);
	GameLoop.Sleep(300);
	assertEquals("no frame while Tick blocks", 800, loop.g_Wd);
	game.resume();
	assertTrue(Host.waitFor(() -> loop.g_Wd == 640 && loop.g_Ht == 360));

	// behind the lock screen the game stays paused, and the UI thread goes on until the unlock
	KeyguardManager keyguard = (KeyguardManager) game.get().getSystemService(Context.KEYGUARD_SERVICE);
	// Restricted input mode on the shadow keyguard is what marks the screen as locked here; the
	// helper thread clears it two seconds on, so the pause and resume below run while it is still
	// set.
	shadowOf(keyguard).setinRestrictedInputMode(true);
	Thread unlock = new Thread(() -> { GameLoop.Sleep(2000); shadowOf(keyguard).setinRestrictedInputMode(false); });
	unlock.start();
	game.pause().resume();
	assertTrue("not resumed while locked", loop.m_abPaused.get());
	unlock.join();
	// Idling the main looper one virtual second after the unlock lets the activity act on it; only
	// then must the loop be unpaused.
	shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	assertFalse(loop.m_abPaused.get());

	GearActivity.getView().surfaceDestroyed(null);
	assertFalse(loop.m_abCanRender.get());
	game.pause().stop().destroy();
	// The join has a 5 second limit, so a loop that never ends fails the isAlive check rather than
	// hanging the run.
	loop.join(5000);
	assertFalse(loop.isAlive());
	assertTrue(Host.printed().contains("native: exit"));
	assertTrue(Host.printed().contains("native: loop end after"));
    }

    @Test
    public void rendererNameSetsSpecialFlags() throws Exception
    {
	// Set before launch, since the renderer name is read as the loop starts.
	ShadowGLES20Info.renderer = "Mali-400 MP";
	game = Host.launch();
	start();
	assertTrue(Host.waitFor(() -> Host.printed().contains("native: android special flags 2")));
	assertEquals(GameLoop.ANDROID_SPECIAL_SINGLE_THREAD_RENDER, loop.m_nAndroidSpecial);
	assertFalse(GameLoop.ShouldForceMinimizeOnResume());
    }

    @Test
    public void touchesReachTheEngine() throws Exception
    {
	game = Host.launch();
	start();
	GearView view = GearActivity.getView();
	// obtain takes down time, event time, action, x, y and meta state; with one pointer each, DOWN
	// at 12,34 then MOVE and UP at 56,78 should print one touch, one touch at the new place, then
	// none.
	view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12, 34, 0));
	view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 56, 78, 0));
	view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 56, 78, 0));
	String printed = Host.printed();
	assertTrue(printed.contains("native: touches 1, first at 12,34"));
	assertTrue(printed.contains("native: touches 1, first at 56,78"));
	assertTrue(printed.contains("native: touches 0"));

	// a gesture the system cancels leaves no finger down
	Host.capture();
	// The fresh capture makes endsWith check only what follows this DOWN: the last line after
	// CANCEL must report no touches.
	view.dispatchTouchEvent(MotionEvent.obtain(30, 30, MotionEvent.ACTION_DOWN, 12, 34, 0));
	view.dispatchTouchEvent(MotionEvent.obtain(30, 40, MotionEvent.ACTION_CANCEL, 12, 34, 0));
	assertTrue(Host.printed().endsWith("native: touches 0\n"));
    }

    void key(int code)
    {
	game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test
    public void keyboardTextReachesTheOskText() throws Exception
    {
	game = Host.launch();
	start();
	loop.SetOSKText("");
	InputConnection input = GearActivity.getView().onCreateInputConnection(new EditorInfo());
	// The keyboard is not shown yet, so committed text must not reach the OSK text.
	input.commitText("ignored", 1);
	assertEquals("", loop.GetOSKText());

	loop.ShowOSK();
	input.commitText("ab", 1);
	key(KeyEvent.KEYCODE_ENTER);
	input.commitText("cd", 1);
	key(KeyEvent.KEYCODE_DEL);
	// Worked through: 'ab', then Enter adds a newline, then 'cd', then Del removes the 'd', giving
	// 'ab\nc'.
	assertEquals("ab\nc", loop.GetOSKText());

	// Back first hides the keyboard; Del and Enter then leave the text alone
	assertTrue(GearActivity.getView().onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	assertFalse(loop.IsOSKVisible());
	key(KeyEvent.KEYCODE_DEL);
	assertEquals("ab\nc", loop.GetOSKText());
    }

    @Test
    public void backAsksToExit() throws Exception
    {
	game = Host.launch();
	start();
	loop.SetExitTexts("Quit?", "Yes", "No");
	key(KeyEvent.KEYCODE_BACK);
	game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	assertFalse("the question waits for an answer", game.get().isFinishing());
	assertTrue(Host.printed().contains("native: should pause"));
	AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
	dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	Host.waitFor(() -> !dialog.isShowing());
	assertFalse(game.get().isFinishing());

	key(KeyEvent.KEYCODE_BACK);
	AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
	assertEquals("Yes", exit.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	assertTrue(Host.waitFor(() -> game.get().isFinishing()));
    }

    @Test
    public void servicesToNativeCode() throws Exception
    {
	game = Host.launch();
	start();
	long[] info = loop.GetFileInfo("adsystem.properties");
	assertTrue(info[0] > 0);
	// The second value is compared with the asset's byte length in the project's own assets
	// folder; a missing asset gives null, not an array.
	assertEquals(new File("src/main/assets/adsystem.properties").length(), info[1]);
	assertNull(loop.GetFileInfo("missing.dat"));

	loop.SetPortrait(true);
	assertTrue(loop.IsPortrait());
	assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.get().getRequestedOrientation());
	assertTrue(loop.GetDeviceScreenSizeInInches() > 1);
	assertFalse(GearActivity.isDebuggable());

	loop.MsgBox("Saved", "OK");
	assertEquals("Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	loop.FatalError("Out of memory");
	ShadowAlertDialog error = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	assertEquals("Fatal error", error.getTitle().toString());
	assertEquals("Out of memory", error.getMessage().toString());
    }
}
