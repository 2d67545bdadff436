/*
 * Serves Flurry offerwall ads for the AdManager and reports fetch failures back to it, since the
 * manager is also its service listener. The constructor starts a Flurry session, initializes ads
 * and attaches the device ID and configured app ID as user cookies. ShowOfferWall registers this
 * object as the ad listener and posts a full-screen ad request into the system's root view. The
 * space name is the upper-cased app ID plus "_OFFERWALL". If no ad arrives, the manager's
 * OfferwallFail is called. The sessionStarted flag keeps onStart and onStop from starting or
 * ending a session twice.
 */
package com.obvovel.AdSystem;

import android.util.Log;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;

class AdFlurry implements AdOfferwall, FlurryAdListener{

    AdManager manager;
    AdServiceListener listener;

    AdSystem adSystem = null;
    int screenWidth;
    int screenHeight;

    /**
     * True between a start and an end of the Flurry session; the constructor sets it.
     */
    boolean sessionStarted = false;
    String AppID;

	public AdFlurry(AdManager manager, String AppID) {

        this.AppID = AppID;
		this.manager = manager;
        adSystem = manager.adSystem;
        // The manager receives offerwall failure callbacks.
        listener = manager;

        FlurryAgent.onStartSession(manager.adSystem.getActivity(), AppID);
        sessionStarted = true;

        Log.d("ADSystem", "FLURRY VERSION:" + FlurryAgent.getAgentVersion());

        FlurryAgent.initializeAds(manager.adSystem.getActivity());

        HashMap<String, String> cookies = new HashMap<String, String>();
        String appName = adSystem.getConfigKey(AdConfigKey.OBVOVEL_APPID);
        String deviceID = adSystem.GetDeviceID();
        cookies.put("UUID", deviceID);
        cookies.put("app", appName);
        FlurryAgent.setUserCookies(cookies);

	}

    @Override
    public void ShowOfferWall() {
        // The listener stays set, so the posted getAd's callbacks reach this object.
        FlurryAgent.setAdListener(this);

        final String appName = adSystem.getConfigKey(AdConfigKey.OBVOVEL_APPID);

        // The ad request runs on the UI thread via the banner layout's queue
        manager.bannerLayout.post(new Runnable() {
            @Override
            public void run() {

                // The activity is checked when the runnable runs, not when it is posted.
                if (adSystem != null && adSystem.getActivity() != null) {
                    FlurryAgent.initializeAds(adSystem.getActivity());
                    // With app ID "demo", the space requested is "DEMO_OFFERWALL".
                    FlurryAgent.getAd(adSystem.getActivity(), appName.toUpperCase() + "_OFFERWALL", adSystem.rootView, FlurryAdSize.FULLSCREEN, 15L);
                }
            }
        });
    }

    @Override
    public void CloseOfferWall() {
    }

	@Override
	public void onAdClosed(String space){
        Log.i("ADSystem", "FLURRY onAdClosed");

    }
	
	@Override
	public void onAdClicked(String space){
    }

	@Override
	public void onAdOpened(String space){
    }

	@Override
	public void onApplicationExit(String space){
        Log.i("ADSystem", "FLURRY onApplicationExit");

    }
	
	@Override
	public void onRenderFailed(String space){
        Log.e("ADSystem", "FLURRY onRenderFailed");
    }

	@Override
	public boolean shouldDisplayAd(String space, FlurryAdType adType){
		return true;
    }

	@Override
	public void spaceDidFailToReceiveAd(String space) {
        // Reports the failure as FLURRY so the manager knows which network failed.
        if (listener != null) {
            listener.OfferwallFail(ADSERVICES.FLURRY);
        }
	}
	
	@Override
	public void spaceDidReceiveAd(String space) {
        Log.i("ADSystem", "FLURRY spaceDidReceiveAd");
    }

    /**
     * Ends the session only once; a repeated onStop does nothing.
     */
    public void onStop() {
        if (sessionStarted) {
            FlurryAgent.onEndSession(manager.adSystem.getActivity());
            sessionStarted = false;
        }
    }

    /**
     * Restarts the session with the stored AppID after onStop has ended it.
     */
    public void onStart() {
        if (!sessionStarted) {
            FlurryAgent.onStartSession(manager.adSystem.getActivity(), AppID);
            sessionStarted = true;
        }
    }
}
