package com.obvovel.AdSystem;

import android.view.Gravity;
import android.widget.LinearLayout;

import de.madvertise.android.sdk.MadvertiseView;

/**
 * madvertise banner; the network needs no id.
 */
class AdMadvertise extends AdService implements MadvertiseView.MadvertiseViewCallbackListener
{
	/**
	 * No id or site is passed, because the view is built from the activity alone.
	 */
	public AdMadvertise(AdManager adManager, LinearLayout layout)
	{
		super(ADSERVICES.MADVERTISE, adManager, layout);
		bannerLayout.setGravity(Gravity.CENTER);
		MadvertiseView adView = new MadvertiseView(adManager.activity);
		adView.setMadvertiseViewCallbackListener(this);
		setView(adView);
	}

	@Override
	public void onLoaded(boolean succeed, MadvertiseView view)
	{
		// A single callback carries both outcomes, and succeed decides whether the manager hears
		// ready or fail.
		if (succeed)
			listener.BannerReady(m_Name);
		else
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
				((MadvertiseView) getView()).loadAd();
			}
		});
	}
}
