/*
 * Callbacks the ad system sends the host app about invites, earned points per service, package
 * downloads and ad screens.
 */
package com.obvovel.AdSystem;

public interface AdSystemListener 
{
	public void inviteResponce(final String user,int type,int param);
	public void AdSystemPoints(ADSERVICES serv,int points);
	public void CustomInterstitialFail();
	public void PackageFail(int id,String error);
	public void PackageProgress(int id,int progress);
	public void PackageDone(int id,String path);
	/**
	 * Checked before a loaded full-screen ad is shown; false skips it.
	 */
	public boolean canShowInterstitial();
	public void onDismissAdScreen();
	public void onShowAdScreen();
	public void onInterstitialOpen();
	
}
