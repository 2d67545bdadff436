/* Stand-in for the SponsorPay SDK (an ad service, not served here): the offer wall's intent. */
package com.sponsorpay.sdk.android.publisher;

import android.content.Context;
import android.content.Intent;

public class SponsorPayPublisher {
    public static Intent getIntentForOfferWallActivity(Context context, Boolean shouldStayOpen) {
        return new Intent(context, OfferWallActivity.class).putExtra("stayOpen", shouldStayOpen);
    }
}
