/* Stand-in for the Tapjoy SDK (an ad service, not served here): only what AdTapjoy calls. */
package com.tapjoy;

public interface TapjoyNotifier {
    void getUpdatePoints(String currencyName, int pointTotal);

    void getUpdatePointsFailed(String error);
}
