/*
 * Shows a banner from the Millennial Media SDK's MMAdView inside the shared banner layout and
 * reports its outcome to the inherited listener. The constructor sizes the view from the layout's
 * measured size and passes any known location. RefreshAd attaches the view and requests an ad,
 * after which MMAdReturned reports BannerReady and MMAdFailed reports BannerFail.
 */
package com.obvovel.AdSystem;

import android.location.Location;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMAdViewSDK;

import java.util.Hashtable;

class AdMillennial extends AdService implements MMAdView.MMAdListener
{
	public AdMillennial(AdManager adManager, LinearLayout layout, String AppID)
	{
		super(ADSERVICES.MILLENNIAL,adManager,layout);
		Hashtable<String, String> metaData = new Hashtable<String, String>();
		
		// Measured sizes are 0 if the layout has not been measured yet.
		metaData.put("width", String.valueOf(bannerLayout.getMeasuredWidth()));
		metaData.put("height", String.valueOf(bannerLayout.getMeasuredHeight())); 
			

		 MMAdViewSDK.logLevel = 2;
		 
		 bannerLayout.setGravity(Gravity.CENTER);
		 int adsize1=-1;
		 MMAdView mmadView = new MMAdView(adManager.activity, AppID, "MMBannerAdBottom", adsize1, metaData);
		 mmadView.setVerticalScrollBarEnabled(false);
		 mmadView.setHorizontalScrollBarEnabled(false);
		 mmadView.setWidth(String.valueOf(bannerLayout.getMeasuredWidth()));
		 mmadView.setHeight(String.valueOf(bannerLayout.getMeasuredHeight()));			
			
			
		 setView(mmadView);
		 getView().setId(0x711E41A1);
		
		 mmadView.setIgnoresDensityScaling(true);
		 mmadView.setListener(this);
		 // Location is null until AdManager receives its first fix; later fixes arrive through
		 // UpdateLocation.
		 if(adManager.location!=null)
		 {
			 mmadView.updateUserLocation(adManager.location);
		 }
	      
	}
	@Override
	public void UpdateLocation(Location location) {
		Log.d("ADSystem", "Millennial location update");
		// Skips the update when no view has been set.
		if(getView()!=null)
		{
			Log.d("ADSystem", "Millennial updateUserLocation");
			((MMAdView)getView()).updateUserLocation(location);
		}
		
	}
	
	@Override
	public void MMAdCachingCompleted(MMAdView adView, boolean success) {
		Log.d("ADSystem", "Millennial MMAdCachingCompleted");
	}
	public void MMAdClickedToNewBrowser(MMAdView adView) {
		
	}
	@Override
	public void MMAdClickedToOverlay(MMAdView adView) {
		Log.d("ADSystem", "Millennial MMAdClickedToOverlay");
		
	}
	@Override
	public void MMAdFailed(MMAdView adView) {
		// Reports the failure under this provider's ADSERVICES name, or logs when no listener is
		// set.
		if(listener!=null){
			listener.BannerFail(super.getName());
		}else{
			Log.e("ADSystem", m_Name+" listener not set");
		}
		
	}
	@Override
	public void MMAdOverlayLaunched(MMAdView adView) {
		Log.d("ADSystem", "Millennial MMAdOverlayLaunched");
		
	}
	@Override
	public void MMAdRequestIsCaching(MMAdView adView) {
		Log.d("ADSystem", "Millennial MMAdRequestIsCaching");
		
	}
	@Override
	public void MMAdReturned(MMAdView mmadView) {

		Log.d("ADSystem", "Millennial heigh:" + String.valueOf(mmadView.getMeasuredHeight()));

		bannerLayout.post(
		       new Runnable() {

		       @Override
		       public void run() {
		       }
		       });		
		
		// Reports success under this provider's ADSERVICES name, or logs when no listener is set.
		if(listener!=null){
			listener.BannerReady(super.getName());
		}else{
			Log.e("ADSystem", m_Name+" listener not set");
		}
	}
	
	
	@Override
	protected void ShowBannerImpl() {
		
	}
	@Override
	protected void HideBannerImpl() {
		
	}
	/**
	 * The view is attached first, and callForAd is posted to the layout's message queue so it runs
	 * on the UI thread after pending layout work.
	 */
	@Override
	public void RefreshAd() {
		AttachView();
		bannerLayout.post(
		       new Runnable() {

		       @Override
		       public void run() {
		    	   Log.d("ADSystem", "Millennial callForAd");
		    	   ((MMAdView)getView()).callForAd();
		       }
		});
	}
}
