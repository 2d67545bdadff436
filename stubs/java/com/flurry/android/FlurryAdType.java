/* Stand-in for the Flurry SDK (an ad service, not served here): only what AdFlurry uses. */
package com.flurry.android;

public enum FlurryAdType {
    WEB_BANNER,
    WEB_TAKEOVER
}
