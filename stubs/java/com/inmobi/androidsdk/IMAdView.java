/*
 * Stand-in for the InMobi SDK (an ad service, not served here): only what AdInmobi calls. The
 * banner is a red placeholder with the network's name; an empty app id has no ads.
 */
package com.inmobi.androidsdk;

import android.content.Context;
import android.graphics.Color;

import adstandin.BannerView;

public class IMAdView extends BannerView {
    public interface IMAdListener {
        void onAdRequestCompleted(IMAdView adView);

        void onAdRequestFailed(IMAdView adView);
    }

    private IMAdListener listener = null;

    public IMAdView(Context context, String appId) {
        super(context, "InMobi", Color.rgb(180, 30, 30), appId != null && appId.length() > 0);
    }

    public void setIMAdListener(IMAdListener listener) {
        this.listener = listener;
    }

    public void loadNewAd() {
        request();
    }

    @Override
    protected void report(boolean filled) {
        if (listener == null) return;
        if (filled) listener.onAdRequestCompleted(this);
        else listener.onAdRequestFailed(this);
    }
}
