package com.obvovel.AdSystem;

import android.widget.LinearLayout;

/**
 * Matomy banner for a site and zone, served through Mojiva's SDK.
 */
class AdMatomy extends AdMojiva
{
	public AdMatomy(AdManager adManager, LinearLayout layout, Integer site, Integer zone)
	{
		// This uses Mojiva's view, but it reports as MATOMY and asks the SDK for the "Matomy"
		// network.
		super(ADSERVICES.MATOMY, "Matomy", adManager, layout, site, zone);
	}
}
