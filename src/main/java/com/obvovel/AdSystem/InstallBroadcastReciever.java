/*
 * Receives the install broadcast and passes its context and intent unchanged to a new SponsorPay
 * install referrer receiver for each broadcast.
 */
package com.obvovel.AdSystem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sponsorpay.sdk.android.advertiser.InstallReferrerReceiver;

public class InstallBroadcastReciever extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		InstallReferrerReceiver spInstallReferrerReceiver = new InstallReferrerReceiver();
		spInstallReferrerReceiver.onReceive(context, intent);

	}
}
