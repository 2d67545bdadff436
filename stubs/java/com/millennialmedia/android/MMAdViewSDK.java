/* Stand-in for the Millennial Media SDK (an ad service, not served here): only what AdMillennial uses. */
package com.millennialmedia.android;

public class MMAdViewSDK {
    public static int logLevel = 0;
}
