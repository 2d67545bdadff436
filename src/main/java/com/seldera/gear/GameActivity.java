/*
 * Starts the engine's activity, then puts a full-width banner strip along the bottom of its root
 * and starts the ad system with the settings from the adsystem.properties asset. The activity's
 * start, stop, pause and resume calls are forwarded to the ad system, and the Back key goes to it
 * first. The ad system's callbacks here only log, and canShowInterstitial always allows
 * interstitials.
 */
package com.seldera.gear;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obvovel.AdSystem.ADSERVICES;
import com.obvovel.AdSystem.AdConfigKey;
import com.obvovel.AdSystem.AdSystem;
import com.obvovel.AdSystem.AdSystemListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

/**
 * The launcher: the engine's activity with the ad system's banner along the bottom of the game.
 */
public class GameActivity extends GearActivity implements AdSystemListener
{
    static final String TAG = "Game";
    AdSystem m_ads = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	// Without GL ES 2.0 there is no root, only the fatal error dialog.
	if (m_root == null) return;

	LinearLayout banner = new LinearLayout(this);
	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	// The height is WRAP_CONTENT and the strip is aligned to the parent's bottom, so it takes only
	// the ad's height at the bottom edge over the game.
	params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	getRoot().addView(banner, params);

	HashMap<AdConfigKey, String> config = new HashMap<AdConfigKey, String>();
	try
	{
	    Properties settings = new Properties();
	    InputStream in = getAssets().open("adsystem.properties");
	    settings.load(in);
	    in.close();
	    // Each property name must equal an AdConfigKey constant; valueOf throws
	    // IllegalArgumentException for any other name, and the catch below does not take it.
	    for (String key : settings.stringPropertyNames())
		config.put(AdConfigKey.valueOf(key), settings.getProperty(key));
	}
	catch (IOException e)
	{
	    // When the asset is missing, config stays empty and the ad system is still started with
	    // it.
	    System.out.println("No ad settings: " + e);
	}
	m_ads = AdSystem.GetAdSystem(this, this, config, banner, getRoot());
	m_ads.setListener(this);
	m_ads.ShowBanner();
    }

    @Override
    protected void onStart()
    {
	super.onStart();
	// m_ads is still null when onCreate returned early, so each forward checks it first.
	if (m_ads != null) m_ads.onStart();
    }

    @Override
    protected void onStop()
    {
	// The ad system is stopped and paused before the superclass and started and resumed after it,
	// so it only runs while the activity is active.
	if (m_ads != null) m_ads.onStop();
	super.onStop();
    }

    @Override
    protected void onPause()
    {
	if (m_ads != null) m_ads.Pause();
	super.onPause();
    }

    @Override
    protected void onResume()
    {
	super.onResume();
	if (m_ads != null) m_ads.Resume();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
	// Back closes the ad system's custom interstitial first; otherwise it asks to exit the game.
	if (m_ads != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK
		&& event.getAction() == KeyEvent.ACTION_DOWN && m_ads.onBackButton())
	{
	    // Consumed here, so the superclass never sees this Back press.
	    return true;
	}
	return super.dispatchKeyEvent(event);
    }

    @Override
    public void inviteResponce(String user, int type, int param)
    {
	Log.d(TAG, "invite: " + user + " error " + type + " points " + param);
    }

    @Override
    public void AdSystemPoints(ADSERVICES serv, int points)
    {
	Log.d(TAG, "points: " + points + " from " + serv);
    }

    @Override
    public void CustomInterstitialFail()
    {
	Log.d(TAG, "custom interstitial failed");
    }

    @Override
    public void PackageFail(int id, String error)
    {
	Log.d(TAG, "package " + id + " failed: " + error);
    }

    @Override
    public void PackageProgress(int id, int progress)
    {
	Log.d(TAG, "package " + id + ": " + progress + "%");
    }

    @Override
    public void PackageDone(int id, String path)
    {
	Log.d(TAG, "package " + id + " done: " + path);
    }

    @Override
    public boolean canShowInterstitial()
    {
	// The game never holds back an interstitial.
	return true;
    }

    @Override
    public void onDismissAdScreen()
    {
	Log.d(TAG, "ad screen dismissed");
    }

    @Override
    public void onShowAdScreen()
    {
	Log.d(TAG, "ad screen shown");
    }

    @Override
    public void onInterstitialOpen()
    {
	Log.d(TAG, "interstitial open");
    }
}
