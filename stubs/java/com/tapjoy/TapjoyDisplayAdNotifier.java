/* Stand-in for the Tapjoy SDK (an ad service, not served here): only what AdTapjoy calls. */
package com.tapjoy;

import android.view.View;

public interface TapjoyDisplayAdNotifier {
    void getDisplayAdResponse(View adView);

    void getDisplayAdResponseFailed(String error);
}
