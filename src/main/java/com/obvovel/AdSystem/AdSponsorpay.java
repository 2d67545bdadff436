/*
 * Starts the SponsorPay SDK with the app id, device id and token from the ad system's
 * configuration, logging any runtime failure instead of throwing, and opens its offerwall as an
 * activity. Closing and point queries do nothing here.
 */
package com.obvovel.AdSystem;

import android.content.Intent;
import android.util.Log;

import com.sponsorpay.sdk.android.SponsorPay;
import com.sponsorpay.sdk.android.publisher.SponsorPayPublisher;

public class AdSponsorpay implements AdOfferwall
{
	AdManager		manager;
	
	public AdSponsorpay(AdManager manager_)
	{
		manager = manager_;
		try
		{ 
			SponsorPay.start(manager.adSystem.getConfigKey(AdConfigKey.SPONSORPAY_APPID), manager.adSystem.GetDeviceID(), manager.adSystem.getConfigKey(AdConfigKey.SPONSORPAY_TOKEN), manager.adSystem.context);
		} 
		catch (RuntimeException ex) 
		{
			Log.d("ADSystem", ex.getLocalizedMessage());
		}
	}

	@Override
	public void ShowOfferWall() 
	{
		Intent intent = SponsorPayPublisher.getIntentForOfferWallActivity(manager.adSystem.getActivity(), false);
		// Request code 255 is returned to the activity's onActivityResult.
		manager.adSystem.getActivity().startActivityForResult(intent, 255);
	}

	@Override
	public void CloseOfferWall() 
	{

	}
	
	public void getPoints()
	{
		
	}

}
