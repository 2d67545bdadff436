/* Stand-in for the Flurry SDK (an ad service, not served here): only what AdFlurry uses. */
package com.flurry.android;

public enum FlurryAdSize {
    BANNER_TOP,
    BANNER_BOTTOM,
    FULLSCREEN
}
