package com.obvovel.AdSystem;

/**
 * A provider that can show a full-screen interstitial.
 */
interface AdInterstitial
{
	/**
	 * Opens the provider's full-screen ad when the manager picks this provider.
	 */
	public void ShowInterstitial();
}
