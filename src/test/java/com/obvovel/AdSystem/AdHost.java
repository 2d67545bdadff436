/*
 * Builds a Robolectric activity whose root FrameLayout holds the banner LinearLayout, after the
 * Host has been reset and its ad server prepared. start reads the shipped settings the way the
 * game does, applies any overrides, and registers this object as the ad system's listener. Each
 * callback adds one text line to events, and tests look for those lines with saw or by checking
 * the list directly.
 */
package com.obvovel.AdSystem;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.seldera.gear.Host;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import host.AdServer;

import org.robolectric.Robolectric;

/**
 * A game as the ad library's caller: an activity with a banner layout in its root, the shipped
 * ad settings, and a listener that records every callback.
 */
class AdHost implements AdSystemListener
{
	final AdServer server;
	final Activity activity;
	final FrameLayout root;
	final LinearLayout banner;
	/**
	 * Synchronized, because callbacks come from the ad system's background threads while the test
	 * thread reads the list.
	 */
	final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Tests set this to false to make canShowInterstitial refuse.
	 */
	boolean allowInterstitial = true;

	AdHost() throws Exception
	{
		Host.reset();
		server = Host.prepare(true);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		root = new FrameLayout(activity);
		banner = new LinearLayout(activity);
		root.addView(banner);
		activity.setContentView(root);
	}

	/** Starts the ad system with the shipped settings, less or changed by key/value pairs. */
	AdSystem start(String... changes) throws Exception
	{
		Properties settings = new Properties();
		InputStream in = activity.getAssets().open("adsystem.properties");
		settings.load(in);
		in.close();
		HashMap<AdConfigKey, String> config = new HashMap<AdConfigKey, String>();
		for (String key : settings.stringPropertyNames())
			config.put(AdConfigKey.valueOf(key), settings.getProperty(key));
		for (int i = 0; i < changes.length; i += 2)
		{
			// changes are read as key, value pairs: a null value removes the key, so
			// start("CHARTBOOST_SIGNATURE", null) drops it, while start("INMOBI_APPID", "") keeps
			// the key with an empty value.
			if (changes[i + 1] == null) config.remove(AdConfigKey.valueOf(changes[i]));
			else config.put(AdConfigKey.valueOf(changes[i]), changes[i + 1]);
		}
		AdSystem ads = AdSystem.GetAdSystem(activity, activity, config, banner, root);
		ads.setListener(this);
		return ads;
	}

	static AdManager manager(AdSystem ads) throws Exception
	{
		// Reads the ad system's adManager field by reflection so tests can drive the manager
		// directly.
		return (AdManager) Host.field(ads, "adManager");
	}

	/** The shown view, anywhere in the activity's window, whose text starts with the text. */
	android.widget.TextView find(String text)
	{
		return Host.find(activity.getWindow().getDecorView(), text);
	}

	boolean saw(String event)
	{
		// Returns Host.waitFor's result for the exact line turning up in events.
		return Host.waitFor(() -> events.contains(event));
	}

	/**
	 * Each line is its words joined by spaces, such as "points TAPJOY 30", and tests match these
	 * lines exactly.
	 */
	public void inviteResponce(String user, int type, int param) { events.add("invite " + user + " " + type + " " + param); }
	public void AdSystemPoints(ADSERVICES serv, int points) { events.add("points " + serv + " " + points); }
	public void CustomInterstitialFail() { events.add("custom fail"); }
	public void PackageFail(int id, String error) { events.add("package fail " + id); }
	public void PackageProgress(int id, int progress) { events.add("package " + id + " " + progress + "%"); }
	public void PackageDone(int id, String path) { events.add("package done " + id + " " + path); }
	public boolean canShowInterstitial() { return allowInterstitial; }
	public void onDismissAdScreen() { events.add("dismiss"); }
	public void onShowAdScreen() { events.add("show"); }
	public void onInterstitialOpen() { events.add("interstitial open"); }
}
