/*
 * Routes ad requests across provider objects kept in one map keyed by ADSERVICES. The constructor
 * reads test mode, asks for hourly network location updates and creates FLURRY. It then parses the
 * interstitial and offerwall choices, builds the banner priority list (which switches to its first
 * entry) and creates TAPJOY; other providers are built lazily by RequestService when first needed.
 * Provider callbacks move curBanner along m_Priority, and offerwall requests fall back to TAPJOY
 * on failure. Activity start and stop reach CHARTBOOST and FLURRY only if they exist.
 */
package com.obvovel.AdSystem;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.LinearLayout;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Acts as both the location listener and the AdServiceListener, and passes itself to each provider
 * it builds.
 */
class AdManager implements LocationListener, AdServiceListener
{
	AdSystem adSystem;
	/**
	 * Last network fix, null until the first update; providers built later, such as AdMillennial,
	 * read it in their constructor.
	 */
	Location location=null;
	Handler handler = new Handler();
	JSONObject testConfig;
	private boolean testMode=false;
	public AdManager(AdSystem adsystem, String ProviderList, LinearLayout banner)
	{
		adSystem=adsystem;
		
		activity=adSystem.getActivity();
		
		bannerLayout=banner;
		
		// Only the exact lowercase string "true" turns test mode on; "TRUE" or any other value
		// leaves it off.
		if(adSystem.valueStorage.getString(AdDataKeys.TEST_MODE).compareTo("true")==0)
			testMode=true;
		
		try{		
			// Updates come at most about once an hour (3600000 ms) with no minimum distance; any
			// failure here, such as a missing location permission, is only logged and ads run
			// without location.
			LocationManager lm = (LocationManager) adsystem.context.getSystemService(Context.LOCATION_SERVICE);
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3600000, 0, this);
		}catch(Exception ex){
			Log.e("ADSystem","ADSystem: "+ex.getMessage());
		}
		
		// The map must exist before SetPriority, because SetPriority calls SwitchBanner, which
		// reads and fills this map through RequestService.
		adService = new HashMap<ADSERVICES, Object>();
		adService.put(ADSERVICES.FLURRY, new AdFlurry(this, adSystem.getConfigKey(AdConfigKey.FLURRY_APPID)));
		
		
		SetInterstitial(adSystem.valueStorage.getString(AdDataKeys.FEATURE));
		
		SetOfferwall(adSystem.valueStorage.getString(AdDataKeys.OFFERWALL));
		
		SetPriority(ProviderList);
		
		RequestService(ADSERVICES.TAPJOY);
		
		
	}
	
	
	void setTest(boolean enabled){testMode=enabled;}
	boolean IsTest(){return testMode;} 
	boolean IsTest(String value){return (testMode&&testConfig!=null&&testConfig.has(value));} 
	
	/**
	 * Asks only providers that already exist for their points; it never creates TAPJOY or
	 * SPONSORPAY itself.
	 */
	void RequestPoints()
	{
		if(adService.containsKey(ADSERVICES.TAPJOY))
		{
			AdTapjoy tapjoy = (AdTapjoy) adService.get(ADSERVICES.TAPJOY);
			tapjoy.getPoints();				
		}
		if(adService.containsKey(ADSERVICES.SPONSORPAY))
		{
			AdSponsorpay sponsorpay = (AdSponsorpay) adService.get(ADSERVICES.SPONSORPAY);
			sponsorpay.getPoints();				
		}		
	}
	
	
	void SetOfferwall(String offerwall)
	{
		curOfferwall=null;
		
		// Runs of two or three commas collapse to one, but the whole string must then equal one
		// name ignoring case, so "flurry" picks FLURRY while "flurry,tapjoy" or any unknown value
		// falls back to TAPJOY.
		String s = offerwall.replaceAll(",,,|,,",",");
		
		if(s.toUpperCase().compareTo("TAPJOY")==0)curOfferwall=ADSERVICES.TAPJOY;
		if(s.toUpperCase().compareTo("FLURRY")==0)curOfferwall=ADSERVICES.FLURRY;
		if(s.toUpperCase().compareTo("SPONSORPAY")==0)curOfferwall=ADSERVICES.SPONSORPAY;
		
		
		if(curOfferwall==null)
			curOfferwall=ADSERVICES.TAPJOY;
		
	}
	/**
	 * Same matching as SetOfferwall, with only TAPJOY and CHARTBOOST recognised and TAPJOY as the
	 * default.
	 */
	void SetInterstitial(String interstitial)
	{
		curInterstitial=null;
		String s = interstitial.replaceAll(",,,|,,",",");
		
		if(s.toUpperCase().compareTo("TAPJOY")==0)curInterstitial=ADSERVICES.TAPJOY;
		if(s.toUpperCase().compareTo("CHARTBOOST")==0)curInterstitial=ADSERVICES.CHARTBOOST;
		
		if(curInterstitial==null)
			curInterstitial=ADSERVICES.TAPJOY;
	}
	
	/**
	 * Concatenated names of the last applied priority list; it starts null, so the first
	 * SetPriority call always switches the banner.
	 */
	private String m_LastPriority;
	private ADSERVICES m_Priority[];
	void SetPriority(String ProviderList)
	{
		// Example: ",,Tapjoy,,,inmobi,foo," collapses to ",Tapjoy,inmobi,foo,", loses its edge
		// commas and splits into Tapjoy, inmobi and foo.
		String[] providerNames = ProviderList.replaceAll(",,,|,,", ",").replaceAll("^,|,$","").split(",");
				
		m_Priority = new ADSERVICES[providerNames.length];
		
		int counter=0;
		// A known name fills slot counter and advances it; an unknown name is logged and its
		// still-null slot is reused by the next name, so the example ends with TAPJOY, INMOBI and
		// counter 2. Duplicate names are kept.
		for (String provider : providerNames) {
			if(provider.toUpperCase().compareTo("MILLENNIAL")==0)
				m_Priority[counter]=ADSERVICES.MILLENNIAL;
			if(provider.toUpperCase().compareTo("TAPJOY")==0)
				m_Priority[counter]=ADSERVICES.TAPJOY;
			if(provider.toUpperCase().compareTo("INMOBI")==0)
				m_Priority[counter]=ADSERVICES.INMOBI;
			if(provider.toUpperCase().compareTo("MATOMY")==0)
				m_Priority[counter]=ADSERVICES.MATOMY;
			if(provider.toUpperCase().compareTo("MOJIVA")==0)
				m_Priority[counter]=ADSERVICES.MOJIVA;
			
			if(m_Priority[counter]==null)
			{
				Log.e("ADSystem", "Unknown provider "+provider);
			}else
			{
				counter++;
			}
		}
	

		ADSERVICES[] sized = new ADSERVICES[counter];
		for (int i=0; i<sized.length; i++) {
			sized[i]=m_Priority[i];
        }
		m_Priority=sized;
		
		
		// An empty or fully unknown list, for example "" or "foo", leaves MILLENNIAL as the only
		// provider.
		if(m_Priority.length==0)
		{
			m_Priority = new ADSERVICES[1];
			m_Priority[0]= ADSERVICES.MILLENNIAL;
		}
		
		String currentPriorities=arrayToString(m_Priority);
		
		// The banner switches only when the ordered names differ from the last applied list;
		// reapplying the same list leaves the current banner alone.
		if(!currentPriorities.equals(m_LastPriority))
		{
			m_LastPriority=currentPriorities;
			SwitchBanner(m_Priority[0]);
		}
		
		
	}
	
	/**
	 * Joins toString values with no separator, e.g. [TAPJOY, INMOBI] gives "TAPJOYINMOBI"; null
	 * gives "".
	 */
	private String arrayToString(Object a[]) {
	    String s = "";
	    if(a==null) return s;
	    for (Object o : a) {
	        s += o.toString();
	    }
	    return s;
	}
	ADSERVICES curBanner;
	ADSERVICES curInterstitial;
	ADSERVICES curOfferwall;
	Activity activity;
	
	HashMap<ADSERVICES, Object> adService;
	public LinearLayout bannerLayout;
	
	/**
	 * Builds a provider at most once per key; FLURRY is built in the constructor, so its case adds
	 * nothing, and names without a case are only logged.
	 */
	void RequestService(ADSERVICES serviceName)
	{
		if(!adService.containsKey(serviceName))
		{
			switch(serviceName)
			{
				case FLURRY: 

				break;

				case CHARTBOOST: 
				{
					if(adSystem.IsAmazonStore())
					{
						adService.put(serviceName,new AdChartboost(this,adSystem.getConfigKey(AdConfigKey.CHARTBOOST_APPID_AMAZON),adSystem.getConfigKey(AdConfigKey.CHARTBOOST_SIGNATURE_AMAZON)));
					}else
					{
						adService.put(serviceName,new AdChartboost(this,adSystem.getConfigKey(AdConfigKey.CHARTBOOST_APPID),adSystem.getConfigKey(AdConfigKey.CHARTBOOST_SIGNATURE)));
					}
				}
				break;
				
				case SPONSORPAY: 
				{
					adService.put(serviceName,new AdSponsorpay(this));
				}
				break;
				
				
				case TAPJOY: 
				{
					// The IsAmazonStore check comes before IsChina, so when both hold, the
					// IsAmazonStore keys are used.
					if(adSystem.IsAmazonStore())
					{
						Log.d("ADSystem", "TAPJOY use Amazon appID:"+adSystem.getConfigKey(AdConfigKey.TAPJOY_APPID_AMAZON));
						adService.put(serviceName,new AdTapjoy(this, bannerLayout, adSystem.getConfigKey(AdConfigKey.TAPJOY_APPID_AMAZON),adSystem.getConfigKey(AdConfigKey.TAPJOY_SECRETKEY_AMAZON),adSystem.getConfigKey(AdConfigKey.TAPJOY_APPID_AMAZON)));
					}else
					if(adSystem.IsChina())
					{
						Log.d("ADSystem", "TAPJOY use China appID:"+adSystem.getConfigKey(AdConfigKey.TAPJOY_APPID_CHINA));
						adService.put(serviceName,new AdTapjoy(this, bannerLayout, adSystem.getConfigKey(AdConfigKey.TAPJOY_APPID_CHINA),adSystem.getConfigKey(AdConfigKey.TAPJOY_SECRETKEY_CHINA),adSystem.getConfigKey(AdConfigKey.TAPJOY_APPID_CHINA)));
					}else
					{
						Log.d("ADSystem", "TAPJOY use Default appID:"+adSystem.getConfigKey(AdConfigKey.TAPJOY_APPID));
						adService.put(serviceName,new AdTapjoy(this, bannerLayout, adSystem.getConfigKey(AdConfigKey.TAPJOY_APPID),adSystem.getConfigKey(AdConfigKey.TAPJOY_SECRETKEY),adSystem.getConfigKey(AdConfigKey.TAPJOY_APPID)));
					}
				}
				break;
				
				case MOJIVA: 
				{
						adService.put(serviceName, new AdMojiva(this, bannerLayout,adSystem.getConfigKeyInt(AdConfigKey.MOJIVA_SITE),adSystem.getConfigKeyInt(AdConfigKey.MOJIVA_ZONE)));
				}
				break;

				case MILLENNIAL: 
				{
					if(adSystem.IsAmazonStore())
					{
						Log.d("ADSystem", "MILLENNIAL use Amazon appID:"+adSystem.getConfigKey(AdConfigKey.MILLENNIAL_APPID_AMAZON));
						adService.put(serviceName, new AdMillennial(this, bannerLayout,adSystem.getConfigKey(AdConfigKey.MILLENNIAL_APPID_AMAZON)));
					}else
					{
						Log.d("ADSystem", "MILLENNIAL use Default appID:"+adSystem.getConfigKey(AdConfigKey.MILLENNIAL_APPID));
						adService.put(serviceName, new AdMillennial(this, bannerLayout,adSystem.getConfigKey(AdConfigKey.MILLENNIAL_APPID)));
					}
				}
				break;
				
				
				case INMOBI: 
				{
					
					if(testMode)
					{
						adService.put(serviceName, new AdInmobi(this, bannerLayout,"YOUR_INMOBI_TEST_APP_ID"));
						Log.e("ADSystem","INMOBI Using TEST APP ID!");
					}else
					if(adSystem.IsAmazonStore())
					{
						adService.put(serviceName, new AdInmobi(this, bannerLayout,adSystem.getConfigKey(AdConfigKey.INMOBI_APPID_AMAZON)));
						Log.e("ADSystem","INMOBI use AMAZON key");						
					}
					else
						adService.put(serviceName, new AdInmobi(this, bannerLayout,adSystem.getConfigKey(AdConfigKey.INMOBI_APPID)));
				}
				break;

				case MATOMY: 
				{
					adService.put(serviceName, new AdMatomy(this, bannerLayout,adSystem.getConfigKeyInt(AdConfigKey.MATOMY_SITE),adSystem.getConfigKeyInt(AdConfigKey.MATOMY_ZONE)));
				}
				break;
				
				case MADVERTISE: 
				{
					adService.put(serviceName, new AdMadvertise(this, bannerLayout));
				}
					
				break;
				
				default: 
				{
					Log.e("ADSystem", "AdManager RequestService: no such service - " + serviceName);
				}
			}
		}
	}
	
	/**
	 * Tries the configured offerwall first and returns on success; if it cannot be built, does not
	 * implement AdOfferwall or throws, control falls through to the TAPJOY path below.
	 */
	public void ShowOfferwall()
	{
			ADSERVICES serviceName = curOfferwall;

			RequestService(serviceName);
			AdOfferwall offerwallProvider;
			if (adService.containsKey(serviceName))
			{
				try
				{
					offerwallProvider = (AdOfferwall) adService.get(serviceName);
					offerwallProvider.ShowOfferWall();
					return;
				} catch (Exception ex)
				{
					Log.e("ADSystem", "AdManager not offerwall " + serviceName + " " + ex.getMessage());
				}
			}

			RequestService(ADSERVICES.TAPJOY);
			try
			{
				// curOfferwall becomes TAPJOY before showing, so later CloseOfferwall calls target
				// TAPJOY even if this show fails.
				curOfferwall = ADSERVICES.TAPJOY;
				offerwallProvider = (AdOfferwall) adService.get(curOfferwall);
				offerwallProvider.ShowOfferWall();

			} catch (Exception e)
			{
				Log.e("ADSystem", "AdManager default offerwall fail " + curOfferwall);
			}

	}	

	
	/**
	 * Unlike the offerwall there is no fallback: a provider that cannot be built or cast is only
	 * logged.
	 */
	public void ShowInterstitial()
	{

		ADSERVICES serviceName = curInterstitial;
		RequestService(serviceName);
		if(adService.containsKey(serviceName))
		{
			AdInterstitial adService;
			try{
				adService = (AdInterstitial) this.adService.get(serviceName);
				adService.ShowInterstitial();
			}catch(Exception ex)
			{
				Log.e("ADSystem", "AdManager not interstitial "+serviceName + " " + ex.getMessage());
			}
		}
	}


	
	/**
	 * Closes only a provider that already exists and implements AdOfferwall; it never creates one.
	 */
	public void CloseOfferwall()
	{

		ADSERVICES serviceName = curOfferwall;
		
		AdOfferwall offerwallProvider=null;
		
		if(adService.containsKey(serviceName))
		{
			try{
				offerwallProvider = (AdOfferwall) adService.get(serviceName);
			}catch(Exception ex)
			{
				Log.e("ADSystem", "AdManager close offerwall fail " + curOfferwall);
			}
		}
			
		if(offerwallProvider!=null)
			offerwallProvider.CloseOfferWall();

	}

	/**
	 * curBanner changes only when the provider exists after RequestService, and its view is
	 * attached before it is shown.
	 */
	void SwitchBanner(ADSERVICES serviceName)
	{

		RequestService(serviceName);
		if( adService.containsKey(serviceName) )
		{
			AdService newAd = (AdService) adService.get(serviceName);
			newAd.AttachView();
			curBanner = serviceName;
			
		}
		AdService newAd = (AdService) adService.get(serviceName);
		newAd.ShowBanner();
		
	}
	
	/**
	 * Walks m_Priority from highest to lowest, refreshing each created provider and skipping those
	 * not yet built; exceptions are swallowed so one failing provider does not stop the loop. If
	 * curBanner is not in the list, every created provider is refreshed.
	 */
	public void RefreshBannerRequests()
	{
        for (ADSERVICES aService : m_Priority) {
        	if(adService.containsKey(aService))
        	{
        		try{
        			AdService adService = (AdService) this.adService.get(aService);
        			adService.RefreshAd();
        			if(curBanner==aService)return; //ниже текущего баннера не запрашиваем
        		}catch(Exception ex){
        		}
        	}
        }
		
	}

    private boolean aIsHigherPriority( ADSERVICES a , ADSERVICES b )
    {        
    	for(int i=0; i<m_Priority.length; i++){
        	if(a==m_Priority[i]){}
        	if(b==m_Priority[i]){}
        }
    	return false;
    }
	

    
	public void Show()
	{
		bannerLayout.setVisibility(LinearLayout.VISIBLE);
		if(curBanner!=null)
			((AdService) adService.get(curBanner)).ShowBanner();
		else
			Log.d("ADSystem", "AdManager Show curBanner=null");
	}
	public void Hide()
	{
		bannerLayout.setVisibility(LinearLayout.GONE);
		
		if(curBanner!=null)
			((AdService) adService.get(curBanner)).HideBanner();
		else
			Log.d("ADSystem", "AdManager Show curBanner=null");
	}
	/**
	 * Stores the fix for providers built later and forwards it only to the current banner
	 * provider.
	 */
	@Override
	public void onLocationChanged(Location newLocation) {
		location=newLocation;
		if(curBanner!=null)
			((AdService) adService.get(curBanner)).UpdateLocation(newLocation);
		else
			Log.d("ADSystem", "AdManager Show curBanner=null");
		
	}
	
	@Override
	public void onProviderDisabled(String provider) {
		
	}
	@Override
	public void onProviderEnabled(String provider) {
		
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	/**
	 * A lower index in m_Priority means higher priority, and a provider absent from the list
	 * counts as index 0. Example: with MILLENNIAL, INMOBI, MOJIVA and curBanner MOJIVA at 2,
	 * INMOBI becoming ready at 1 switches to INMOBI; a lower-priority provider is ignored, and the
	 * current one is shown again.
	 */
	@Override
	public void BannerReady(ADSERVICES provider) {
		Log.d("ADSystem", provider.name()+" banner ready");
		int curentBannerPriority=0;
		int newBannerPriority=0;
		
        for(int i=0; i<m_Priority.length; i++){
        	if(provider==m_Priority[i]){
        		newBannerPriority=i;
        	}
        	if(curBanner==m_Priority[i]){
        		curentBannerPriority=i;
        	}
        }

		if(newBannerPriority<curentBannerPriority)
		{
			Log.d("ADSystem", "Banner switch "+m_Priority[curentBannerPriority]+"=>"+m_Priority[newBannerPriority]+" ("+m_Priority[newBannerPriority]+" have highter priority)");
			SwitchBanner(provider);
		}
		else
		{
			if(curBanner==provider)
				((AdService)adService.get(curBanner)).ShowBanner();
			
		}
		
	}
	/**
	 * Reacts only when the current banner fails, moving to the next entry and wrapping to index 0
	 * after the last. Example: with MILLENNIAL, INMOBI, a failing INMOBI switches back to
	 * MILLENNIAL; with a one-entry list nothing switches.
	 */
	@Override
	public void BannerFail(ADSERVICES provider) {

		Log.d("ADSystem", provider.name() + " banner fail");
		if (curBanner == provider)
		{
			int newBannerPriority = 0;
			for (int i = 0; i < m_Priority.length; i++)
			{
				if (curBanner == m_Priority[i])
				{
					if (i + 1 < m_Priority.length)
					{
						newBannerPriority = i + 1;
						break;
					} else
					{
						newBannerPriority = 0;
						break;
					}
				}
			}
			if (curBanner != m_Priority[newBannerPriority])
			{
				Log.d("ADSystem", "Banner switch " + curBanner + "=>" + m_Priority[newBannerPriority]);
				SwitchBanner(m_Priority[newBannerPriority]);
			}

		}
	}
	@Override
	public void BannerClick(ADSERVICES provider) {
		
	}


	/**
	 * A failure from any provider falls back to TAPJOY, creating it if needed.
	 */
	@Override
	public void OfferwallFail(ADSERVICES provider) {

		Log.i("ADSystem", provider + "offerwall fail. Starting default(tapjoy) offerwall");

		RequestService(ADSERVICES.TAPJOY);
		
		try{
			curOfferwall=ADSERVICES.TAPJOY;
			AdOfferwall offerwallProvider = (AdOfferwall) adService.get(curOfferwall);
			offerwallProvider.ShowOfferWall();
		}catch(Exception ex)
			{
				Log.e("ADSystem", "AdManager default offerwall fail " + curOfferwall);
			}

	}
	/**
	 * Passes the event on to the AdSystem listener, or logs when none is set; onDismissAdScreen
	 * below does the same for closing.
	 */
	@Override
	public void onShowAdScreen(ADSERVICES provider) {
		if(adSystem.getListener()!=null){
			adSystem.getListener().onShowAdScreen();
		}else{
			Log.e("ADSystem", "AdSystemListener not set");
		}
		
		
		Log.d("ADSystem", provider+"onShowAdScreen");
	}
	@Override
	public void onDismissAdScreen(ADSERVICES provider) {
		if(adSystem.getListener()!=null){
			adSystem.getListener().onDismissAdScreen();
		}else{
			Log.e("ADSystem", "AdSystemListener not set");
		}

		
		Log.d("ADSystem", provider+"onDismissAdScreen");
		
	}
	
	/**
	 * Lifecycle forwarding reaches only CHARTBOOST and FLURRY, and only once they exist in
	 * adService; onStart mirrors it.
	 */
	public void onStop()
	{
		if(adService.containsKey(ADSERVICES.CHARTBOOST)){
			AdChartboost cb = (AdChartboost) adService.get(ADSERVICES.CHARTBOOST);
			cb.onStop();		
		}
		if(adService.containsKey(ADSERVICES.FLURRY)){
			AdFlurry flurry = (AdFlurry) adService.get(ADSERVICES.FLURRY);
			flurry.onStop();		
		}
	}
	public void onStart()
	{
		if(adService.containsKey(ADSERVICES.CHARTBOOST)){
			AdChartboost cb = (AdChartboost) adService.get(ADSERVICES.CHARTBOOST);
			cb.onStart();		
		}
		if(adService.containsKey(ADSERVICES.FLURRY)){
			AdFlurry flurry = (AdFlurry) adService.get(ADSERVICES.FLURRY);
			flurry.onStart();		
		}
	}

}
