/* Stand-in for the Flurry SDK (an ad service, not served here): only what AdFlurry uses. */
package com.flurry.android;

public interface FlurryAdListener {
    void onAdClosed(String space);

    void onAdClicked(String space);

    void onAdOpened(String space);

    void onApplicationExit(String space);

    void onRenderFailed(String space);

    boolean shouldDisplayAd(String space, FlurryAdType adType);

    void spaceDidFailToReceiveAd(String space);

    void spaceDidReceiveAd(String space);
}
