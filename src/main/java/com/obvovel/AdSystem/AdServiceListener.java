package com.obvovel.AdSystem;

/**
 * Callbacks from the ad providers to the manager that chose them, each naming its provider.
 */
interface AdServiceListener
{
	/**
	 * Providers pass their own m_Name here, so one listener can serve them all.
	 */
	public void BannerReady(ADSERVICES provider);
	public void BannerFail(ADSERVICES provider);
	public void BannerClick(ADSERVICES provider);
	public void OfferwallFail(ADSERVICES provider);
	public void onShowAdScreen(ADSERVICES provider);
	public void onDismissAdScreen(ADSERVICES provider);
}
