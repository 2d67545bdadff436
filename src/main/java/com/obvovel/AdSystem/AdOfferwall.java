package com.obvovel.AdSystem;

/**
 * A provider that can show and close an offer wall.
 */
interface AdOfferwall
{
	public void ShowOfferWall();
	/**
	 * Closes a wall that ShowOfferWall opened.
	 */
	public void CloseOfferWall();
}
