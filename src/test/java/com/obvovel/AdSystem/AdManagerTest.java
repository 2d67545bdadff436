/*
 * Robolectric tests of how the manager picks providers, each on a fresh AdHost. They cover banners
 * in priority order with fallback on failure, interstitials gated by the game's
 * canShowInterstitial, offer walls falling back to Tapjoy, Tapjoy points reported once, Flurry
 * sessions following start and stop, and the kept install referrer. Tests set the manager's lists
 * directly and then wait on the banner layout or on shown views, because providers report from
 * other threads.
 */
package com.obvovel.AdSystem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.seldera.gear.Host;
import com.tapjoy.TapjoyConnect;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest
{
	@After
	public void tearDown() throws Exception
	{
		// Resets the shared Host after each test, as AdHost's constructor also does before one.
		Host.reset();
	}

	/** The ad shown in the banner layout, once its view has filled. */
	static String bannerAd(AdHost game)
	{
		// Waits for exactly one child with non-empty text and then reads it again; the result is
		// null if the layout does not hold exactly one view by then.
		Host.waitFor(() -> game.banner.getChildCount() == 1 && ((TextView) game.banner.getChildAt(0)).getText().length() > 0);
		return game.banner.getChildCount() == 1 ? ((TextView) game.banner.getChildAt(0)).getText().toString() : null;
	}

	@Test
	public void bannerOfTheFirstProviderThatFillsShows() throws Exception
	{
		AdHost game = new AdHost();
		AdSystem ads = game.start();
		AdManager manager = AdHost.manager(ads);
		// InMobi comes first in the list, so its banner is the one expected to show.
		manager.SetPriority("InMobi,Matomy");
		manager.RefreshBannerRequests();
		assertEquals("InMobi", bannerAd(game));
		assertEquals(ADSERVICES.INMOBI, manager.curBanner);

		// Tapjoy's display ad comes later, and replaces the banner of lower priority; too big both
		// ways for the layout, it is shrunk to the layout's height
		game.banner.setLayoutParams(new FrameLayout.LayoutParams(480, 50));
		// Lets the new 480 by 50 size take effect before the Tapjoy ad is asked for.
		Host.settle();
		manager.SetPriority("Tapjoy,InMobi");
		manager.RefreshBannerRequests();
		assertTrue(Host.waitFor(() -> game.banner.getChildAt(0) instanceof WebView));
		assertEquals(50, game.banner.getChildAt(0).getLayoutParams().height);
		assertEquals(320, game.banner.getChildAt(0).getLayoutParams().width);

		ads.HideBanner();
		// Hiding acts on the whole banner layout, not only on the provider's view.
		assertEquals(View.GONE, game.banner.getVisibility());
		ads.ShowBanner();
		assertEquals(View.VISIBLE, game.banner.getVisibility());
	}

	@Test
	public void failingBannerSwitchesToTheNext() throws Exception
	{
		AdHost game = new AdHost();
		AdManager manager = AdHost.manager(game.start("INMOBI_APPID", ""));
		// The blank entries and the unknown name are skipped. InMobi is started with an empty app
		// id and is expected to fail, so Matomy should take over.
		manager.SetPriority(",InMobi,,Unknown,Matomy,");
		manager.RefreshBannerRequests();
		assertTrue(Host.waitFor(() -> manager.curBanner == ADSERVICES.MATOMY));
		// Refreshed again now that Matomy is current, so Matomy's own ad fills the layout.
		manager.RefreshBannerRequests();
		assertEquals("Matomy", bannerAd(game));

		// a list of no known provider falls back to Millennial
		manager.SetPriority("Nothing");
		assertEquals(ADSERVICES.MILLENNIAL, manager.curBanner);
	}

	@Test
	public void interstitialIsShownOnlyWhenTheGameAllows() throws Exception
	{
		AdHost game = new AdHost();
		AdSystem ads = game.start();
		ads.ShowInterstitial();
		assertTrue(Host.waitFor(() -> game.find("Tapjoy full-screen ad") != null));
		assertTrue(game.events.contains("interstitial open"));

		AdHost.manager(ads).SetInterstitial("Chartboost");
		// While the game refuses, no Chartboost view may appear, even after pending work has
		// settled.
		game.allowInterstitial = false;
		ads.ShowInterstitial();
		Host.settle();
		assertNull(game.find("Chartboost"));
		game.allowInterstitial = true;
		ads.ShowInterstitial();
		assertTrue(Host.waitFor(() -> game.find("Chartboost interstitial") != null));
	}

	@Test
	public void offerwallFallsBackToTapjoy() throws Exception
	{
		AdHost game = new AdHost();
		// The Flurry app id is empty, so the Flurry wall fails and the manager should switch to
		// Tapjoy.
		AdSystem ads = game.start("FLURRY_APPID", "");
		AdManager manager = AdHost.manager(ads);
		manager.SetOfferwall("Flurry");
		ads.ShowOfferWall();
		assertTrue(Host.waitFor(() -> game.find("Tapjoy offer wall") != null));
		assertEquals(ADSERVICES.TAPJOY, manager.curOfferwall);

		manager.SetOfferwall("SponsorPay");
		ads.ShowOfferWall();
		// The SponsorPay wall is a separate activity started for a result, so the test checks the
		// started intent instead of a view.
		Intent wall = shadowOf(game.activity).getNextStartedActivityForResult().intent;
		assertEquals("com.sponsorpay.sdk.android.publisher.OfferWallActivity", wall.getComponent().getClassName());
	}

	@Test
	public void tapjoyPointsAreSpentAndReported() throws Exception
	{
		AdHost game = new AdHost();
		AdSystem ads = game.start();
		// 30 points are waiting before Resume. The first Resume must report them, and the second
		// must not, because they were spent.
		TapjoyConnect.getTapjoyConnectInstance().awardTapPoints(30);
		ads.Resume();
		assertTrue(game.saw("points TAPJOY 30"));
		game.events.clear();
		ads.Resume();
		Host.settle();
		assertFalse("points are spent once", game.events.contains("points TAPJOY 30"));
	}

	@Test
	public void startAndStopReachFlurry() throws Exception
	{
		AdHost game = new AdHost();
		AdSystem ads = game.start();
		// Takes the Flurry provider from the manager's map so its session flag can be checked
		// after each call.
		AdFlurry flurry = (AdFlurry) AdHost.manager(ads).adService.get(ADSERVICES.FLURRY);
		ads.onStop();
		assertFalse(flurry.sessionStarted);
		ads.onStart();
		assertTrue(flurry.sessionStarted);
	}

	@Test
	public void installReferrerIsKept() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		// The install-referrer broadcast, limited to this app's package; its referrer text must
		// end up in SponsorPay's preferences.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "utm_source=friend"));
		assertTrue(Host.waitFor(() -> "utm_source=friend".equals(
				app.getSharedPreferences("SponsorPayAdvertiserState", Context.MODE_PRIVATE).getString("referrer", null))));
	}
}
