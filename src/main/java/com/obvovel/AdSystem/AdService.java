package com.obvovel.AdSystem;

import android.location.Location;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A banner provider. It owns one view, which AttachView puts into the shared banner layout in place
 * of any other provider's view.
 */
abstract class AdService
{
	ADSERVICES m_Name;
	AdServiceListener listener;
	LinearLayout bannerLayout;
	/**
	 * Null until the subclass calls setView, and AttachView does nothing until then.
	 */
	private View m_View = null;

	AdService(ADSERVICES name, AdManager manager, LinearLayout layout)
	{
		Log.d("ADSystem", "AdService constructing: " + name);
		m_Name = name;
		listener = manager;
		bannerLayout = layout;
	}

	ADSERVICES getName()
	{
		return m_Name;
	}

	void setView(View view)
	{
		m_View = view;
	}

	View getView()
	{
		return m_View;
	}

	/**
	 * Runs on the UI thread through the layout's queue, because AdManager calls it from timer
	 * threads. Does nothing while the provider has no view.
	 */
	void AttachView()
	{
		bannerLayout.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Read once on the UI thread, so one view is used for every check below.
				View view = m_View;
				// A view already in this layout is left alone, so it is never removed and
				// re-added.
				if (view == null || view.getParent() == bannerLayout)
					return;
				// A view can have only one parent, and addView throws if it still has one.
				if (view.getParent() != null)
					((ViewGroup) view.getParent()).removeView(view);
				// Clears any other provider's view, so the layout holds one banner at a time.
				bannerLayout.removeAllViews();
				bannerLayout.addView(view);
			}
		});
	}

	void ShowBanner()
	{
		ShowBannerImpl();
	}

	void HideBanner()
	{
		HideBannerImpl();
	}

	protected abstract void ShowBannerImpl();
	protected abstract void HideBannerImpl();
	public abstract void RefreshAd();

	/**
	 * Does nothing by default. Providers override it only if they use location.
	 */
	public void UpdateLocation(Location location)
	{
	}

	public void ShowFeatureApp()
	{
	}
}
