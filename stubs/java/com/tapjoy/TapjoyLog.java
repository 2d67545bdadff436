/* Stand-in for the Tapjoy SDK (an ad service, not served here): only what AdTapjoy calls. */
package com.tapjoy;

public class TapjoyLog {
    static boolean enabled = false;

    /**
     * Only stores the flag and prints nothing, unlike Tapjoy, which logs.
     */
    public static void enableLogging(boolean enable) {
        enabled = enable;
    }
}
