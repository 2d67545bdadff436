/*
 * Stand-in for the SponsorPay SDK's install referrer receiver (an ad service, not served here):
 * keeps the broadcast's referrer in the app's SharedPreferences for the SDK to report.
 */
package com.sponsorpay.sdk.android.advertiser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReferrerReceiver extends BroadcastReceiver {
    public static final String PREFERENCES = "SponsorPayAdvertiserState";

    @Override
    public void onReceive(Context context, Intent intent) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("referrer", intent.getStringExtra("referrer")).commit();
    }
}
