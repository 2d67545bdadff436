/*
 * Connects the Tapjoy SDK to the ad framework as a banner service, an interstitial and an
 * offerwall. The constructor registers the app with Tapjoy, preloads a full-screen ad and attaches
 * the banner view; the other methods then work through the shared connect instance. Banners are
 * requested by RefreshAd and scaled to the layout in getDisplayAdResponse. Points use a two-step
 * exchange: getPoints asks for the balance, getUpdatePoints spends the whole balance and keeps it
 * in reservedPoints, and getSpendPointsResponse reports that kept amount to the app's listener and
 * clears it.
 */
package com.obvovel.AdSystem;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyDisplayAdNotifier;
import com.tapjoy.TapjoyFullScreenAdNotifier;
import com.tapjoy.TapjoyLog;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;
import com.tapjoy.TapjoyVideoNotifier;

/**
 * This class is a specialized AdService which controls behavior for
 * TapJoy.
 */
class AdTapjoy extends AdService implements AdInterstitial, AdOfferwall,
		TapjoyDisplayAdNotifier, TapjoyNotifier, TapjoySpendPointsNotifier,
		TapjoyVideoNotifier, TapjoyFullScreenAdNotifier {

	int currentAppID;
	private String CurrencyID;
	/**
	 * Set on the first offerwall show, so video caching is requested only once per instance.
	 */
	private boolean m_GetVideo = false;
	// for correctly notify of points changes
	private int reservedPoints = 0;
	/**
	 * Static, so it is shared by every instance and stays true once any instance is built.
	 */
	static boolean constructed = false;

	AdManager manager;

	/**
	 * Tapjoy Constructor
	 */
	public AdTapjoy(AdManager man, LinearLayout bannerLayout, String app_id,
			String secret_key, String curr_id) {
		super(ADSERVICES.TAPJOY, man, bannerLayout);
		manager = man;
		CurrencyID = curr_id;
		TapjoyLog.enableLogging(true);
		// Registers the app before the connect instance is used below.
		TapjoyConnect.requestTapjoyConnect(man.activity, app_id, secret_key);

		constructed = true;

		// Preload interstitial for first start
		TapjoyConnect.getTapjoyConnectInstance().getFullScreenAdWithCurrencyID(
				curr_id, new TapjoyFullScreenAdNotifier() {
					// Preload callbacks are ignored, so a failed preload is not reported; ads are
					// shown only through ShowInterstitial's response.
					public void getFullScreenAdResponse() {
					};

					public void getFullScreenAdResponseFailed(int error) {
					};
				});
		super.AttachView();
	}

	protected void ShowBannerImpl() {
		super.AttachView();
	}

	protected void HideBannerImpl() {
		// not supported;
	}

	@Override
	public void getDisplayAdResponse(View adView) {
		bannerLayout.setGravity(Gravity.CENTER);
		// The layout's current measured size is the box the ad is shrunk to fit.
		int desired_width = bannerLayout.getMeasuredWidth();
		int desired_height = bannerLayout.getMeasuredHeight();
		setView(scaleDisplayAd(adView, desired_width, desired_height));
		// Tells the banner listener, by service name, that this service has an ad ready.
		listener.BannerReady(m_Name);
	}

	@Override
	public void getDisplayAdResponseFailed(String error) {
		listener.BannerFail(m_Name);

	}

	public void videoComplete() {
	}

	public void videoError(int error) {
	};

	public void getSpendPointsResponse(String currencyName, int pointTotal) {
		// Reports only a spend started by getUpdatePoints; pointTotal here is the remaining
		// balance and is not used.
		if (reservedPoints > 0) {
			manager.adSystem.getListener().AdSystemPoints(getName(),
					reservedPoints);
			Log.d("ADSystem", getName() + "Spend points:" + reservedPoints);
			// Cleared so a repeated spend response cannot credit the same points twice.
			reservedPoints = 0;
		}
	}

	public void getSpendPointsResponseFailed(String error) {
	}

	public void getUpdatePoints(String currencyName, int pointTotal) {
		// With a zero balance or no listener nothing is spent, so the points stay on the server
		// for a later check.
		if (pointTotal > 0 && manager.adSystem.getListener() != null) {
			// Example: a balance of 30 stores 30 and spends all 30; when the spend succeeds the
			// listener receives 30.
			reservedPoints = pointTotal;
			TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(pointTotal,
					this);
		}
		Log.d("ADSystem", getName() + " points:" + pointTotal);
	}

	public void getUpdatePointsFailed(String error) {
	}

	public void ShowFeatureApp() {
		super.ShowFeatureApp();
	}

	public void RefreshAd() {
		// Layouts up to 320 pixels wide get the small banner; a 480-wide layout requests 640x100,
		// which scaleDisplayAd can then shrink.
		if (bannerLayout.getMeasuredWidth() <= 320) {
			TapjoyConnect.getTapjoyConnectInstance().setDisplayAdSize("320x50");
		} else {
			TapjoyConnect.getTapjoyConnectInstance().setDisplayAdSize("640x100");
		}
		TapjoyConnect.getTapjoyConnectInstance().getDisplayAdWithCurrencyID(
				CurrencyID, this);
	}

	public void ShowOfferWall() {
		Log.d("ADSystem", m_Name + " Starting offerwall.");
		if (!m_GetVideo) {
			Log.d("ADSystem", m_Name + " Enabling video offers.");
			m_GetVideo = true;
			TapjoyConnect.getTapjoyConnectInstance().cacheVideos();
		}
		TapjoyConnect.getTapjoyConnectInstance().showOffers();
	}

	public void ShowInterstitial() {
		Log.d("ADSystem", m_Name + " Requesting feature offer");
		// Nothing is shown here; the ad appears only when the response reaches
		// getFullScreenAdResponse.
		TapjoyConnect.getTapjoyConnectInstance().getFullScreenAdWithCurrencyID(
				CurrencyID, this);
	}

	public void getPoints() {
		TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this);
	}

	public void CloseOfferWall() {
	}

	public void videoStart() {
	};

	public void getFullScreenAdResponse() {
		// Shows the ad only if a listener exists and allows it; otherwise nothing is displayed.
		if (manager.adSystem.getListener() != null
				&& manager.adSystem.getListener().canShowInterstitial()) {
			// The listener is told before the ad is displayed.
			manager.adSystem.getListener().onInterstitialOpen();

			TapjoyConnect.getTapjoyConnectInstance().showFullScreenAd();
		}
	}

	public void getFullScreenAdResponseFailed(int error) {
		Log.d("ADSystem", getName() + "getFeaturedAppResponseFailed");
	}

	/**
	 * Shrinks the ad to fit the layout along the limiting side, keeping its aspect ratio; ads that
	 * already fit are left unchanged. Example: a 640x100 ad in a 480x50 layout gives 480/640=0.75
	 * against 50/100=0.5, so the height branch scales to 50% and sets 320x50.
	 */
	private static View scaleDisplayAd(View adView, int screenWidth,
			int screenHeight) {

		ViewGroup.LayoutParams layout;
		// The ad's own size is read from its layout params.
		int adWidth = adView.getLayoutParams().width;
		int adHeight = adView.getLayoutParams().height;

		int initialScale;

		// The ratios are compared as fractions, since both are below 1 for an ad too big both ways.
		if (((double) screenWidth / adWidth) > ((double) screenHeight / adHeight)) {
			// Height is the limiting side here; if it already fits, the width ratio is larger
			// still, so the ad fits both ways and is left alone.
			if (adHeight > screenHeight) {
				double scaleHeight = (double) screenHeight / adHeight;
				// The WebView initial scale is a percentage and the cast truncates, e.g. a ratio
				// of 0.666 gives 66.
				initialScale = (int) (scaleHeight * 100);

				((WebView) adView).getSettings().setSupportZoom(true);
				((WebView) adView).setPadding(0, 0, 0, 0);
				((WebView) adView).setVerticalScrollBarEnabled(false);
				((WebView) adView).setHorizontalScrollBarEnabled(false);
				((WebView) adView).setInitialScale(initialScale);

				// Width is scaled by the same ratio in integer math, rounding down, e.g. 468*50/60
				// = 390.
				layout = new ViewGroup.LayoutParams(adWidth * screenHeight / adHeight,
						screenHeight);
				adView.setLayoutParams(layout);
			}
		} else {
			// Width limits, or the ratios tie; an ad that already fits in width is returned as it
			// is.
			if (adWidth > screenWidth) {
				double scaleWidth = (double) screenWidth / adWidth;
				initialScale = (int) (scaleWidth * 100);

				((WebView) adView).getSettings().setSupportZoom(true);
				((WebView) adView).setPadding(0, 0, 0, 0);
				((WebView) adView).setVerticalScrollBarEnabled(false);
				((WebView) adView).setHorizontalScrollBarEnabled(false);
				((WebView) adView).setInitialScale(initialScale);

				// Height follows the width ratio, e.g. a 640x100 ad in a 480-wide layout gets
				// 480*100/640 = 75.
				layout = new ViewGroup.LayoutParams(screenWidth, screenWidth * adHeight
						/ adWidth);
				adView.setLayoutParams(layout);
			}
		}

		// The same view comes back, either resized in place or untouched.
		return adView;
	}

};
