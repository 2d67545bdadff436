/*
 * Shows an InMobi banner in the shared banner layout. The constructor builds an IMAdView for the
 * given app id and registers itself as the view's listener. RefreshAd attaches the view and asks
 * it for an ad. The view's results reach the manager as BannerReady or BannerFail under this
 * provider's name, and show and hide need no work of their own.
 */
package com.obvovel.AdSystem;

import android.view.Gravity;
import android.widget.LinearLayout;

import com.inmobi.androidsdk.IMAdView;

/**
 * InMobi banner.
 */
class AdInmobi extends AdService implements IMAdView.IMAdListener
{
	public AdInmobi(AdManager adManager, LinearLayout layout, String AppID)
	{
		super(ADSERVICES.INMOBI, adManager, layout);
		bannerLayout.setGravity(Gravity.CENTER);
		IMAdView adView = new IMAdView(adManager.activity, AppID);
		adView.setIMAdListener(this);
		setView(adView);
	}

	@Override
	public void onAdRequestCompleted(IMAdView adView)
	{
		listener.BannerReady(m_Name);
	}

	@Override
	public void onAdRequestFailed(IMAdView adView)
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
				((IMAdView) getView()).loadNewAd();
			}
		});
	}
}
