/*
 * Stand-in for the Mojiva SDK (an ad service, not served here), which serves Matomy's banners too:
 * only what AdMojiva and AdMatomy call. The banner is a brown placeholder with the network's name
 * given by the caller; a null or 0 site or zone has no ads.
 */
package com.mojiva.android;

import android.content.Context;
import android.graphics.Color;

import adstandin.BannerView;

public class MASTAdView extends BannerView {
    public interface MASTAdListener {
        void onAdReceived(MASTAdView adView);

        void onAdFailed(MASTAdView adView);
    }

    private MASTAdListener listener = null;

    public MASTAdView(Context context, String network, Integer site, Integer zone) {
        super(context, network, Color.rgb(120, 70, 20), site != null && site != 0 && zone != null && zone != 0);
    }

    public void setAdListener(MASTAdListener listener) {
        this.listener = listener;
    }

    public void update() {
        request();
    }

    @Override
    protected void report(boolean filled) {
        if (listener == null) return;
        if (filled) listener.onAdReceived(this);
        else listener.onAdFailed(this);
    }
}
