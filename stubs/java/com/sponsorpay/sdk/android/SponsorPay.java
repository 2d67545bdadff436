/* Stand-in for the SponsorPay SDK (an ad service, not served here): only what the ad library calls. */
package com.sponsorpay.sdk.android;

import android.content.Context;

public class SponsorPay {
    /** Starts the SDK for an app; an empty app id is refused, as the callers expect. */
    public static void start(String appId, String userId, String securityToken, Context context) {
        if (appId == null || appId.length() == 0)
            throw new IllegalArgumentException("SponsorPay: empty app id");
    }
}
