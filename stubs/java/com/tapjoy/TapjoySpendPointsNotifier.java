/* Stand-in for the Tapjoy SDK (an ad service, not served here): only what AdTapjoy calls. */
package com.tapjoy;

public interface TapjoySpendPointsNotifier {
    void getSpendPointsResponse(String currencyName, int pointTotal);

    void getSpendPointsResponseFailed(String error);
}
