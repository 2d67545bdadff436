/*
 * Stand-in for the Flurry SDK (an ad service, not served here): only what AdFlurry calls. With a
 * session open and a non-empty key, getAd fills with an orange full-screen placeholder; otherwise
 * the space fails to receive an ad.
 */
package com.flurry.android;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;

import java.util.Map;

import adstandin.Placeholder;

public class FlurryAgent {
    static final int COLOR = Color.rgb(200, 90, 0);
    private static String s_key = "";
    private static boolean s_session = false;
    private static FlurryAdListener s_listener = null;

    public static void onStartSession(Context context, String key) {
        s_key = key == null ? "" : key;
        s_session = true;
    }

    public static void onEndSession(Context context) {
        s_session = false;
    }

    public static String getAgentVersion() {
        return "stand-in";
    }

    public static void initializeAds(Context context) {
    }

    public static void setUserCookies(Map<String, String> cookies) {
    }

    public static void setAdListener(FlurryAdListener listener) {
        s_listener = listener;
    }

    /**
     * Every size, banners included, gets a full-screen cover in this stub and the timeout is
     * ignored, unlike the Flurry SDK, which places a banner in the group and gives up on a request
     * after the timeout.
     */
    public static void getAd(Context context, final String space, final ViewGroup group, FlurryAdSize size, long timeout) {
        final boolean fills = s_session && s_key.length() > 0;
        Placeholder.onMain(new Runnable() {
            @Override
            public void run() {
                final FlurryAdListener listener = s_listener;
                if (listener == null) return;
                if (!fills) {
                    listener.spaceDidFailToReceiveAd(space);
                    return;
                }
                listener.spaceDidReceiveAd(space);
                if (listener.shouldDisplayAd(space, FlurryAdType.WEB_TAKEOVER)) {
                    Placeholder.cover(group, "Flurry " + space, COLOR, new Runnable() {
                        @Override
                        public void run() {
                            listener.onAdClosed(space);
                        }
                    });
                    listener.onAdOpened(space);
                }
            }
        });
    }
}
