package com.obvovel.AdSystem;

/**
 * Decodes the Base64 text the ad server sends (the DLC mirror URLs).
 */
class Base64
{
	static byte[] decode(String text)
	{
		// DEFAULT accepts line breaks in the text. Malformed input throws
		// IllegalArgumentException.
		return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
	}
}
