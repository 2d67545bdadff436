/* Stand-in for the Tapjoy SDK (an ad service, not served here): only what AdTapjoy calls. */
package com.tapjoy;

public interface TapjoyFullScreenAdNotifier {
    void getFullScreenAdResponse();

    void getFullScreenAdResponseFailed(int error);
}
