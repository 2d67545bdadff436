package com.seldera.gear;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the app in Robolectric, its host here, for game.seconds seconds (20 unless
 * given), with the log on standard output. Left out of the test run; the README tells how to
 * start it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameRunner
{
    @Test
    public void run() throws Exception
    {
	ShadowLog.stream = System.out;
	Host.prepare(true);
	ActivityController<GameActivity> game = Host.launch();
	Host.surface(GearActivity.getView(), 800, 480);
	// game.seconds is read as a system property, so -Dgame.seconds=5 ends the run after 5000 ms.
	long end = System.currentTimeMillis() + Long.getLong("game.seconds", 20) * 1000;
	while (System.currentTimeMillis() < end)
	{
	    // Each turn moves the main looper and real time on by 50 ms.
	    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	    GameLoop.Sleep(50);
	}
	game.pause().stop().destroy();
	Host.reset();
    }
}
