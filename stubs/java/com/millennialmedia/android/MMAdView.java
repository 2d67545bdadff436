/*
 * Stand-in for the Millennial Media SDK (an ad service, not served here): only what AdMillennial
 * calls. The banner is a purple placeholder with the network's name; an empty app id has no ads.
 */
package com.millennialmedia.android;

import android.app.Activity;
import android.graphics.Color;
import android.location.Location;

import java.util.Hashtable;

import adstandin.BannerView;

public class MMAdView extends BannerView {
    public interface MMAdListener {
        void MMAdReturned(MMAdView adView);

        void MMAdFailed(MMAdView adView);

        void MMAdClickedToOverlay(MMAdView adView);

        void MMAdOverlayLaunched(MMAdView adView);

        void MMAdRequestIsCaching(MMAdView adView);

        void MMAdCachingCompleted(MMAdView adView, boolean success);
    }

    private MMAdListener listener = null;
    Location location = null;

    public MMAdView(Activity activity, String appId, String adType, int refreshInterval, Hashtable<String, String> metaData) {
        super(activity, "Millennial", Color.rgb(110, 40, 150), appId != null && appId.length() > 0);
    }

    public void setWidth(String width) {
    }

    public void setHeight(String height) {
    }

    public void setIgnoresDensityScaling(boolean ignore) {
    }

    public void setListener(MMAdListener listener) {
        this.listener = listener;
    }

    public void updateUserLocation(Location location) {
        this.location = location;
    }

    public void callForAd() {
        request();
    }

    @Override
    protected void report(boolean filled) {
        if (listener == null) return;
        if (filled) listener.MMAdReturned(this);
        else listener.MMAdFailed(this);
    }
}
