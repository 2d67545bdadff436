/* Stand-in for the Chartboost SDK (an ad service, not served here): the callbacks it makes. */
package com.chartboost.sdk;

public interface ChartboostDelegate {
    boolean shouldDisplayInterstitial(String location);

    void didCacheInterstitial(String location);

    void didFailToLoadInterstitial(String location);

    void didShowInterstitial(String location);

    void didDismissInterstitial(String location);

    void didCloseInterstitial(String location);
}
