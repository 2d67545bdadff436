/*
 * Collects device, app, network, locale and location details into public static fields that other
 * code reads without an instance. Init must run before those fields hold real data; until then
 * they keep their initial values, such as "-" for the operator name and zero for the flags and
 * coordinates. Several lookups are wrapped so that a failure sets a fallback value instead of
 * stopping the remaining steps.
 */
package com.obvovel.AdSystem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Locale;
import java.util.MissingResourceException;

public class Device {
	private static Activity activity = null;

	public static String IMEI = null;
	public static String ANDROID_ID = null;
	public static String OPERATOR_NAME = "-";
	public static String NETWORK_COUNTRY_ISO = "";
	public static String DEVICE_NAME = "";
	public static String APP_VERSION = "";
	public static int APP_CODE = 0;
	public static String WIFI_ADDRESS = "";
	/**
	 * These three flags are ints, 1 for yes and 0 for no.
	 */
	public static int SUPPORT_MARKET;
	public static int MOBILE_CONNECTED;
	public static int WIFI_CONNECTED;
	public static String LOCALE_COUNTRY;
	public static String LOCALE_LANG;
	public static double LATITUDE;
	public static double LONGITUDE; 

	public static void Init(Activity activity,Context context) {

		Device.activity = activity;

		TelephonyManager tm = (TelephonyManager) activity
				.getSystemService(Context.TELEPHONY_SERVICE);
		IMEI = tm.getDeviceId();
		NETWORK_COUNTRY_ISO = tm.getNetworkCountryIso();
		// An empty country code is stored as "-", the same placeholder OPERATOR_NAME uses.
		if (NETWORK_COUNTRY_ISO.length() == 0)
			NETWORK_COUNTRY_ISO = "-";

		ANDROID_ID = Settings.Secure.getString(
				activity.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		OPERATOR_NAME = tm.getNetworkOperatorName();
		if (OPERATOR_NAME.length() == 0)
			OPERATOR_NAME = "-";

		// DEVICE_NAME holds the subscriber id from the telephony manager, not a model name.
		DEVICE_NAME = tm.getSubscriberId();

		

		// Check app version;

		PackageManager manager = activity.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
			APP_VERSION = info.versionName;
			APP_CODE = info.versionCode;
		} catch (Exception e) {
			// On failure APP_VERSION and APP_CODE keep their previous values.
			Log.e("YourActivity", "Error getting version");
		}
		try
		{
			WifiManager wifiMgr = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE); 
			WIFI_ADDRESS =wifiMgr.getConnectionInfo().getMacAddress();
		
		} 
		catch (Exception ex) 
		{
			Log.e("ADSystem", " Get MAC Address error: "+ex.getMessage());
		} 
		
		
		
		try {
			Intent marketIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=com.papaya.papayafree2"));
			// The flag becomes 1 whenever this query returns, whatever it finds; only a thrown
			// error sets 0.
			context
					.getPackageManager()
					.queryIntentActivities(marketIntent, 0);
			SUPPORT_MARKET = 1;
		} catch (Throwable e) {
			SUPPORT_MARKET = 0;
		}
		
			
			ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	
		try
		{
			// A missing network info throws and is treated as not connected.
			MOBILE_CONNECTED = (conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED) ? 1:0;
		}
		catch(Exception e)
		{
			MOBILE_CONNECTED = 0;
		}
		try
		{
			WIFI_CONNECTED = (conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) ? 1:0;
		}
		catch (Exception e)
		{
			WIFI_CONNECTED = 0;
		}
		
		Locale locale = Locale.getDefault();
		// Three-letter ISO codes, not the two-letter forms. A region with none, such as 419, is
		// sent as it is.
		try {
			LOCALE_COUNTRY = locale.getISO3Country();
		} catch (MissingResourceException e) {
			LOCALE_COUNTRY = locale.getCountry();
		}
		LOCALE_LANG = locale.getISO3Language(); 
		

		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE); 
		try
		{ 
			// A missing provider or no last known fix throws here, and the coordinates fall back
			// to 0,0.
			Location loc = lm.getLastKnownLocation(lm.getBestProvider(new Criteria(), false));
			LATITUDE = loc.getLatitude();
			LONGITUDE = loc.getLongitude();
			
		}
		catch (Exception e)
		{
			LATITUDE = 0;
			LONGITUDE = 0;
		}
		

	}
}
