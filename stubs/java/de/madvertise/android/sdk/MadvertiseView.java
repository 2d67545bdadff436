/*
 * Stand-in for the madvertise SDK (an ad service, not served here): only what AdMadvertise calls.
 * It takes no id, so its dark grey placeholder always fills.
 */
package de.madvertise.android.sdk;

import android.content.Context;
import android.graphics.Color;

import adstandin.BannerView;

public class MadvertiseView extends BannerView {
    public interface MadvertiseViewCallbackListener {
        void onLoaded(boolean succeed, MadvertiseView view);
    }

    private MadvertiseViewCallbackListener listener = null;

    public MadvertiseView(Context context) {
        super(context, "madvertise", Color.rgb(60, 60, 60), true);
    }

    public void setMadvertiseViewCallbackListener(MadvertiseViewCallbackListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        request();
    }

    @Override
    protected void report(boolean filled) {
        if (listener != null) listener.onLoaded(filled, this);
    }
}
