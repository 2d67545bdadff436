/*
 * Robolectric tests of the ad system as a game uses it, each on a fresh AdHost whose server
 * records the requests it gets. They cover config checking and stored defaults, the first session
 * reply and what it changes, which signed replies are kept for the next start, invite codes,
 * package downloads with CRC checks, and the custom interstitial built from the server's feature.
 * Most tests wait on state that a background reply changes, such as OfferID or stored values,
 * rather than on a fixed delay.
 */
package com.obvovel.AdSystem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.seldera.gear.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;

import host.AdServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdSystemTest
{
	@After
	public void tearDown() throws Exception
	{
		// Resets the shared Host after each test, as AdHost's constructor also does before one.
		Host.reset();
	}

	/**
	 * Waits for the first session reply, which the timer asks for a few seconds after the start,
	 * to be applied up to the offer (the stand-in's OfferID is 1).
	 */
	static void session(AdSystem ads)
	{
		assertTrue(Host.waitFor(() -> ads.OfferID == 1));
	}

	@Test
	public void startNeedsEveryConfigKeyAndStoresDefaults() throws Exception
	{
		AdHost game = new AdHost();
		try
		{
			// With one required key removed, start must throw, and the message must name that key.
			game.start("CHARTBOOST_SIGNATURE", null);
			fail();
		} catch (RuntimeException e)
		{
			assertTrue(e.getMessage().startsWith("Incomplete config!!! Key: CHARTBOOST_SIGNATURE"));
		}
		AdSystem ads = game.start();
		// A complete start stores defaults such as the Millennial banner in valueStorage before
		// any reply has arrived.
		assertEquals("Millennial", ads.valueStorage.getString(AdDataKeys.BANNER));
		assertEquals("https://server1.adsystem.example/DLC/", ads.valueStorage.getString(AdDataKeys.DLC_BASE));
		AdManager manager = AdHost.manager(ads);
		assertEquals(ADSERVICES.MILLENNIAL, manager.curBanner);
		assertEquals(ADSERVICES.TAPJOY, manager.curOfferwall);
		assertTrue(manager.adService.containsKey(ADSERVICES.TAPJOY));
		assertTrue(manager.adService.containsKey(ADSERVICES.FLURRY));
	}

	@Test
	public void sessionReplyIsApplied() throws Exception
	{
		AdHost game = new AdHost();
		// Settings the server puts in its reply: banner order, offer wall, feature provider and
		// refresh time.
		game.server.settings.setProperty("Banner", "Tapjoy,InMobi");
		game.server.settings.setProperty("Offerwall", "Flurry");
		game.server.settings.setProperty("Feature", "Chartboost");
		game.server.settings.setProperty("Refresh", "45");
		// a region with no three-letter code
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("es", "419"));
		AdSystem ads = game.start();
		// The locale is restored right after start, so only start sees es-419; the request's lc
		// must still read 419.
		Locale.setDefault(locale);
		// The language and extras are set after start, yet they must reach the first session
		// request, which the timer sends later.
		ads.setLanguage("de");
		ads.setExtras("level", "7");
		session(ads);
		Map<String, String> request = game.server.requests.get(0);
		assertEquals("de", request.get("lang"));
		assertEquals("7", request.get("level"));
		assertEquals("419", request.get("lc"));
		// The session id that the server derives from the device id must be both stored and
		// returned as the invite code.
		assertEquals(Integer.toString(game.server.sid(String.valueOf(request.get("did")))), ads.valueStorage.getString(AdDataKeys.SESSION_ID));
		assertEquals(game.server.sid(String.valueOf(request.get("did"))), ads.getInvite());
		AdManager manager = AdHost.manager(ads);
		assertEquals(ADSERVICES.FLURRY, manager.curOfferwall);
		assertEquals(ADSERVICES.CHARTBOOST, manager.curInterstitial);
		// These are waited for because the refresh and banner changes can land after OfferID is
		// set.
		assertTrue(Host.waitFor(() -> ads.valueStorage.getString(AdDataKeys.REFRESH).equals("45")));
		assertEquals("https://server1.adsystem.example/UDS/dlc/", ads.valueStorage.getString(AdDataKeys.DLC_PRIMARY));
		assertTrue(Host.waitFor(() -> manager.curBanner == ADSERVICES.TAPJOY));
	}

	@Test
	public void onlySignedNewerRepliesAreKeptForTheNextStart() throws Exception
	{
		AdHost game = new AdHost();
		AdSystem ads = game.start();
		// Replies 1 and 2 have the same stamp, 5, so only the first is kept. Reply 3 is older,
		// reply 4 is not made by AdServer.sign, and reply 5 has no signature, so none of these
		// change the stored values.
		ads.ServerResponce(1, AdServer.sign("{\"Stamp\":5,\"Banner\":\"InMobi\",\"Region\":\"CN\"}"));
		ads.ServerResponce(2, AdServer.sign("{\"Stamp\":5,\"Banner\":\"Matomy\"}"));
		ads.ServerResponce(3, AdServer.sign("{\"Stamp\":4,\"Banner\":\"Matomy\"}"));
		ads.ServerResponce(4, "{\"Stamp\":9,\"Banner\":\"Mojiva\"}&0123456789abcdef0123456789abcdef01234567");
		ads.ServerResponce(5, "{\"Stamp\":9,\"Banner\":\"Mojiva\"}");
		assertEquals("InMobi", ads.valueStorage.getString(AdDataKeys.BANNER));
		assertEquals("5", ads.valueStorage.getString(AdDataKeys.STAMP));
		// The kept reply's Region of CN makes IsChina true.
		assertTrue(ads.IsChina());

		// After a restart, the kept Banner and Region must apply: InMobi becomes the banner and
		// Tapjoy uses its China app id.
		Host.reset();
		ShadowLog.clear();
		ads = game.start();
		assertEquals(ADSERVICES.INMOBI, AdHost.manager(ads).curBanner);
		assertTrue(ShadowLog.getLogsForTag("ADSystem").stream().anyMatch(log -> log.msg.equals("TAPJOY use China appID:gear-tapjoy-cn")));
	}

	@Test
	public void invitesAreCheckedByTheServer() throws Exception
	{
		AdHost game = new AdHost();
		AdSystem ads = game.start();
		session(ads);
		// A code from another device earns 50 points, while the device's own code is refused with
		// type 1.
		ads.useInvite(Integer.toString(game.server.sid("another-device")));
		assertTrue(game.saw("invite Invite accepted 0 50"));
		ads.useInvite(Integer.toString(ads.getInvite()));
		assertTrue(game.saw("invite Unknown invite code 1 0"));
	}

	@Test
	public void packagesDownloadWithTheirCrc() throws Exception
	{
		AdHost game = new AdHost();
		AdSystem ads = game.start();
		// DLC_DATA comes from the session reply, so the package is only known once that reply has
		// landed.
		assertTrue(Host.waitFor(() -> ads.valueStorage.getString(AdDataKeys.DLC_DATA).contains("pack1.dat")));
		File pack = new File(game.activity.getExternalFilesDir("dlc"), "pack1.dat");
		int id = ads.getPackage("pack1.dat");
		assertTrue(game.saw("package done " + id + " " + pack.getAbsolutePath()));
		assertTrue(game.events.contains("package " + id + " 100%"));
		// The downloaded file must match the server's source bytes exactly.
		assertArrayEquals(Files.readAllBytes(new File("stubs/adserver/dlc/levels/pack1.dat").toPath()), Files.readAllBytes(pack.toPath()));

		// A name that is not in DLC_DATA fails. Then a CRC that doesn't match pack1.dat makes
		// every mirror fail and leaves no file behind.
		id = ads.getPackage("missing.dat");
		assertTrue(game.saw("package fail " + id));
		pack.delete();
		ads.valueStorage.putString(AdDataKeys.DLC_DATA, "{\"pack1.dat\":\"deadbeef#levels\"}");
		id = ads.getPackage("pack1.dat");
		assertTrue(game.saw("package fail " + id));
		assertFalse(pack.exists());
	}

	@Test
	public void customInterstitialShowsTheServersFeature() throws Exception
	{
		AdHost game = new AdHost();
		AdSystem ads = game.start();
		ads.ShowCustomInterstitial();
		// Before any session reply there is no feature, so the failure callback comes at once.
		assertTrue("no feature yet", game.events.contains("custom fail"));

		session(ads);
		ads.ShowCustomInterstitial();
		// The overlay is looked up by view id 123456 in the root, and it is present only while it
		// is shown.
		assertTrue(Host.waitFor(() -> game.root.findViewById(123456) != null));
		assertNotNull(game.find("Try our next game"));
		// While the overlay is up the banner is hidden; Back closes the overlay once, and a second
		// Back is not consumed.
		assertEquals(View.GONE, game.banner.getVisibility());
		assertTrue(ads.onBackButton());
		assertNull(game.root.findViewById(123456));
		assertFalse(ads.onBackButton());

		ads.ShowCustomInterstitial();
		assertTrue(Host.waitFor(() -> game.find("Install") != null));
		((Button) game.find("Install")).performClick();
		Intent link = shadowOf(game.activity).getNextStartedActivity();
		assertEquals("https://server1.adsystem.example/UDS/next-game", link.getDataString());
		assertNull(game.root.findViewById(123456));
		assertEquals(View.VISIBLE, game.banner.getVisibility());
	}
}
