/*
 * Stand-in for the Tapjoy SDK (an ad service, not served here): only what AdTapjoy calls, plus
 * awardTapPoints for tests. An empty app id has no ads; otherwise every ad fills with a blue
 * placeholder. Points are a balance that starts at 0 and is raised only by awardTapPoints.
 */
package com.tapjoy;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;

import adstandin.Placeholder;

public class TapjoyConnect {
    static final int COLOR = Color.rgb(0, 80, 160);
    private static TapjoyConnect s_instance = null;

    private final Context context;
    private final String appId;
    private String displayAdSize = "320x50";
    private int points = 0;

    private TapjoyConnect(Context context, String appId) {
        this.context = context;
        this.appId = appId == null ? "" : appId;
    }

    /**
     * The secret key is ignored in this stub, while the Tapjoy SDK uses it to sign its requests to
     * Tapjoy's servers.
     */
    public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
        s_instance = new TapjoyConnect(context, appId);
        if (TapjoyLog.enabled) Log.d("Tapjoy", "connect " + appId);
    }

    public static TapjoyConnect getTapjoyConnectInstance() {
        return s_instance;
    }

    private boolean fills() {
        return appId.length() > 0;
    }

    public void setDisplayAdSize(String size) {
        displayAdSize = size;
    }

    public void getDisplayAdWithCurrencyID(String currencyId, final TapjoyDisplayAdNotifier notifier) {
        Placeholder.onMain(new Runnable() {
            @Override
            public void run() {
                if (!fills()) {
                    notifier.getDisplayAdResponseFailed("no ad for app");
                    return;
                }
                String[] size = displayAdSize.split("x");
                WebView ad = new WebView(context);
                ad.setLayoutParams(new ViewGroup.LayoutParams(Integer.parseInt(size[0]), Integer.parseInt(size[1])));
                ad.setBackgroundColor(COLOR);
                ad.loadData("<body style='background:#0050a0;color:#fff;text-align:center'>Tapjoy</body>", "text/html", "utf-8");
                notifier.getDisplayAdResponse(ad);
            }
        });
    }

    public void getFullScreenAdWithCurrencyID(String currencyId, final TapjoyFullScreenAdNotifier notifier) {
        Placeholder.onMain(new Runnable() {
            @Override
            public void run() {
                if (fills()) notifier.getFullScreenAdResponse();
                else notifier.getFullScreenAdResponseFailed(-1);
            }
        });
    }

    public void showFullScreenAd() {
        show("Tapjoy full-screen ad");
    }

    public void showOffers() {
        show("Tapjoy offer wall");
    }

    private void show(final String name) {
        Placeholder.onMain(new Runnable() {
            @Override
            public void run() {
                ViewGroup content = Placeholder.content(context);
                if (content != null) Placeholder.cover(content, name, COLOR, null);
            }
        });
    }

    /**
     * Does nothing in this stub, unlike the Tapjoy SDK, which downloads video ads ahead of time.
     */
    public void cacheVideos() {
    }

    /**
     * Reports the balance kept in this object, unlike the Tapjoy SDK, which fetches it from
     * Tapjoy's servers.
     */
    public void getTapPoints(final TapjoyNotifier notifier) {
        Placeholder.onMain(new Runnable() {
            @Override
            public void run() {
                notifier.getUpdatePoints("points", points);
            }
        });
    }

    public void spendTapPoints(final int amount, final TapjoySpendPointsNotifier notifier) {
        Placeholder.onMain(new Runnable() {
            @Override
            public void run() {
                if (amount <= points) {
                    points -= amount;
                    notifier.getSpendPointsResponse("points", points);
                } else {
                    notifier.getSpendPointsResponseFailed("balance too low");
                }
            }
        });
    }

    /** Points earned outside the app (an offer completed); only tests call it. */
    public void awardTapPoints(int amount) {
        points += amount;
    }
}
