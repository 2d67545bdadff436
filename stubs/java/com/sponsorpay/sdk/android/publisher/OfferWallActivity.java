/*
 * Stand-in for the SponsorPay SDK's offer wall (an ad service, not served here): a teal
 * placeholder whose Close finishes the activity.
 */
package com.sponsorpay.sdk.android.publisher;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

import adstandin.Placeholder;

public class OfferWallActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        setContentView(content);
        Placeholder.cover(content, "SponsorPay offer wall", Color.rgb(0, 110, 110), new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }
}
