/* Stand-in for the Tapjoy SDK (an ad service, not served here): only what AdTapjoy calls. */
package com.tapjoy;

public interface TapjoyVideoNotifier {
    void videoStart();

    void videoError(int error);

    void videoComplete();
}
