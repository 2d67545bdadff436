/*
 * Stand-in for the Chartboost SDK (an ad service, not served here): only what AdChartboost calls.
 * An empty app id or signature has no ads; otherwise the interstitial is a green placeholder over
 * the activity's content.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;

import adstandin.Placeholder;

public class Chartboost {
    static final int COLOR = Color.rgb(0, 120, 60);
    private static Chartboost s_shared = null;

    private Activity activity;
    private String appId = "";
    private String signature = "";
    private ChartboostDelegate delegate;
    private boolean sessionStarted = false;

    public static Chartboost sharedChartboost() {
        if (s_shared == null) s_shared = new Chartboost();
        return s_shared;
    }

    public void onCreate(Activity activity, String appId, String signature, ChartboostDelegate delegate) {
        this.activity = activity;
        this.appId = appId == null ? "" : appId;
        this.signature = signature == null ? "" : signature;
        this.delegate = delegate;
    }

    public void startSession() {
        sessionStarted = true;
    }

    public void onStart(Activity activity) {
        this.activity = activity;
    }

    public void onStop(Activity activity) {
    }

    /**
     * The app id and signature are checked only for being non-empty in this stub, unlike the
     * Chartboost SDK, which checks them with Chartboost's servers.
     */
    private boolean fills() {
        return sessionStarted && appId.length() > 0 && signature.length() > 0;
    }

    public void cacheInterstitial(final String location) {
        Placeholder.onMain(new Runnable() {
            @Override
            public void run() {
                if (fills()) delegate.didCacheInterstitial(location);
                else delegate.didFailToLoadInterstitial(location);
            }
        });
    }

    public void showInterstitial() {
        final String location = "Default";
        Placeholder.onMain(new Runnable() {
            @Override
            public void run() {
                if (!fills()) {
                    delegate.didFailToLoadInterstitial(location);
                    return;
                }
                ViewGroup content = Placeholder.content(activity);
                if (content == null || !delegate.shouldDisplayInterstitial(location)) return;
                Placeholder.cover(content, "Chartboost interstitial", COLOR, new Runnable() {
                    @Override
                    public void run() {
                        delegate.didDismissInterstitial(location);
                        delegate.didCloseInterstitial(location);
                    }
                });
                delegate.didShowInterstitial(location);
            }
        });
    }
}
