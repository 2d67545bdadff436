/*
 * Wraps the shared Chartboost instance as an interstitial provider for the AdManager. The
 * constructor builds a delegate that lets every interstitial and more-apps request proceed. An
 * interstitial may display only when the system listener exists and agrees, and the listener is
 * then told the ad opens. After a dismissal the same location is cached again. The constructor
 * registers the activity, credentials and delegate and starts the session, so it must run before
 * ShowInterstitial; onStart and onStop pass the activity lifecycle to the SDK.
 */
package com.obvovel.AdSystem;

import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;

public class AdChartboost implements AdInterstitial {

	Chartboost _cb;
	AdManager manager;

	public AdChartboost(final AdManager manager, String AppID, String AppSignature){
		Log.d("ADSystem", "AdService constructing: " + ADSERVICES.CHARTBOOST);

		this.manager = manager;
		_cb = Chartboost.sharedChartboost();

		// Captured once, so the delegate keeps whatever getListener returned at construction,
		// including null.
		final AdSystemListener listener = manager.adSystem.getListener();

		ChartboostDelegate cbDelegate = new ChartboostDelegate() {

			public boolean shouldRequestInterstitialsInFirstSession()
			{
				return true;
			}

			public boolean shouldRequestInterstitial(String location)
			{
				return true;
			}

			// Returning false suppresses the ad, so with no listener no interstitial is ever
			// displayed.
			public boolean shouldDisplayInterstitial(String location)
			{
				boolean result = false;
				if(listener != null){
					if(listener.canShowInterstitial()){
						if(listener != null) listener.onInterstitialOpen();
						result = true;
					}
				}
				return  result;
			}
			public void didCacheInterstitial(String location){}
			public void didFailToLoadInterstitial(String location)
			{
				Log.d("ADSystem", ADSERVICES.CHARTBOOST + " didFailToLoadInterstitial: " + location);
			}
			public void didDismissInterstitial(String location)
			{
				Log.d("ADSystem", ADSERVICES.CHARTBOOST + " didDismissInterstitial: " + location);
				// Re-caching after dismissal leaves an ad ready for the next show at this
				// location.
				_cb.cacheInterstitial(location);
			}
			public void didCloseInterstitial(String location){}
			public void didClickInterstitial(String location){}
			public void didShowInterstitial(String location)
			{
				Log.d("ADSystem", ADSERVICES.CHARTBOOST + " didShowInterstitial: " + location);
			}

			public boolean shouldRequestMoreApps() {
				return true;
			}

			public boolean shouldDisplayMoreApps() {
				return true;
			}

			public boolean shouldDisplayLoadingViewForMoreApps() {
				return true;
			}

			public void didFailToLoadMoreApps() {
				Log.d("ADSystem", ADSERVICES.CHARTBOOST + " didFailToLoadMoreApps");
			}

			public void didCacheMoreApps() { }

			public void didDismissMoreApps() {
				Log.d("ADSystem", ADSERVICES.CHARTBOOST + " didDismissMoreApps");
			}

			public void didCloseMoreApps() {
				Log.d("ADSystem", ADSERVICES.CHARTBOOST + " didCloseMoreApps.");
			}

			public void didClickMoreApps() { }

			public void didShowMoreApps() {
				Log.d("ADSystem", ADSERVICES.CHARTBOOST + " didShowMoreApps.");
			}
		};

		_cb.onCreate(manager.adSystem.getActivity(), AppID, AppSignature, cbDelegate);
		_cb.startSession();
	}

	public void ShowInterstitial() {

		Log.d("ADSystem", "Show interstitial " + ADSERVICES.CHARTBOOST);
		// Shows whatever Chartboost has cached; display still passes through
		// shouldDisplayInterstitial.
		_cb.showInterstitial();
	}

	public void onStart() {
		_cb.onStart(manager.adSystem.getActivity());
	}

	public void onStop() {
		_cb.onStop(manager.adSystem.getActivity());
	}
}
