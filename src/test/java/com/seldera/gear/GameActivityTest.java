/*
 * Launches the manifest's launcher activity through Host and checks what it puts on screen. With
 * GL ES 2.0 reported, the game view's parent is the root layout. The root's second child is a
 * banner layout that gains one child once the ad system has run, and a recreated activity gets an
 * ad system of its own. With only GL ES 1.1 there is no game view or ad system, just an alert
 * whose neutral button finishes the activity. Host.reset runs before and after each test, since
 * the game loop and the ad system singleton live in statics.
 */
package com.seldera.gear;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.obvovel.AdSystem.AdSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest
{
    @Before
    public void setUp() throws Exception
    {
	Host.reset();
    }

    @After
    public void tearDown() throws Exception
    {
	Host.reset();
    }

    @Test
    public void launcherWithGles2ShowsGameViewAndBanner() throws Exception
    {
	Host.prepare(true);
	ActivityController<GameActivity> game = Host.launch();
	GameActivity activity = game.get();
	assertNotNull(GearActivity.getView());
	assertSame(GearActivity.getRoot(), GearActivity.getView().getParent());
	assertNotNull(activity.m_ads);
	LinearLayout banner = (LinearLayout) GearActivity.getRoot().getChildAt(1);
	// The banner's child arrives after setup returns, so waitFor idles the main looper in 50 ms
	// steps, for at most 20 seconds, until it is there.
	assertTrue(Host.waitFor(() -> banner.getChildCount() == 1));
	assertEquals(View.VISIBLE, banner.getVisibility());
	assertFalse(GearActivity.getInstance().IsPortrait());

	// a recreated activity, as on rotation, gets an ad system for its own banner
	game.recreate();
	LinearLayout again = (LinearLayout) GearActivity.getRoot().getChildAt(1);
	assertNotSame(activity.m_ads, game.get().m_ads);
	assertTrue(Host.waitFor(() -> again.getChildCount() == 1));
	game.pause().stop().destroy();
    }

    @Test
    public void launcherWithoutGles2OnlyShowsFatalError() throws Exception
    {
	Host.prepare(false);
	ActivityController<GameActivity> game = Host.launch();
	assertNull(GearActivity.getView());
	assertNull(game.get().m_ads);
	AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
	assertTrue(dialog.isShowing());
	dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
	assertTrue(Host.waitFor(() -> game.get().isFinishing()));
    }

    @Test
    public void backClosesTheCustomInterstitialBeforeAskingToExit() throws Exception
    {
	Host.prepare(true);
	ActivityController<GameActivity> game = Host.launch();
	Host.surface(GearActivity.getView(), 800, 480);
	AdSystem ads = game.get().m_ads;
	assertTrue(Host.waitFor(() -> ads.OfferID == 1));
	ads.ShowCustomInterstitial();
	assertTrue(Host.waitFor(() -> GearActivity.getRoot().findViewById(123456) != null));
	KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
	assertTrue(game.get().dispatchKeyEvent(back));
	assertNull(GearActivity.getRoot().findViewById(123456));
	assertEquals("the banner is back", View.VISIBLE, GearActivity.getRoot().getChildAt(1).getVisibility());
	// No dialog may exist yet: the first Back is spent on the interstitial alone, and only the
	// second one below opens a dialog.
	assertNull(ShadowDialog.getLatestDialog());
	game.get().dispatchKeyEvent(back);
	assertTrue(ShadowDialog.getLatestDialog().isShowing());
	game.pause().stop().destroy();
    }
}
