package com.obvovel.AdSystem;

import android.view.Gravity;
import android.widget.LinearLayout;

import com.mojiva.android.MASTAdView;

/**
 * Mojiva banner for a site and zone. Matomy's banners come through the same SDK.
 */
class AdMojiva extends AdService implements MASTAdView.MASTAdListener
{
	public AdMojiva(AdManager adManager, LinearLayout layout, Integer site, Integer zone)
	{
		// Mojiva itself reports as MOJIVA under the "Mojiva" network name.
		this(ADSERVICES.MOJIVA, "Mojiva", adManager, layout, site, zone);
	}

	/**
	 * callbacks report name, and the SDK's view gets network. A subclass can therefore share this
	 * code and still count as a separate provider.
	 */
	AdMojiva(ADSERVICES name, String network, AdManager adManager, LinearLayout layout, Integer site, Integer zone)
	{
		super(name, adManager, layout);
		bannerLayout.setGravity(Gravity.CENTER);
		MASTAdView adView = new MASTAdView(adManager.activity, network, site, zone);
		adView.setAdListener(this);
		setView(adView);
	}

	@Override
	public void onAdReceived(MASTAdView adView)
	{
		listener.BannerReady(m_Name);
	}

	@Override
	public void onAdFailed(MASTAdView adView)
	{
		listener.BannerFail(m_Name);
	}

	@Override
	protected void ShowBannerImpl()
	{
	}

	@Override
	protected void HideBannerImpl()
	{
	}

	@Override
	public void RefreshAd()
	{
		// Attached first, then asked for an ad on the UI thread after the attach.
		AttachView();
		bannerLayout.post(new Runnable()
		{
			@Override
			public void run()
			{
				((MASTAdView) getView()).update();
			}
		});
	}
}
