/*
 * Shared by the banner SDK stand-ins in stubs/java (not any vendor's code): a banner that, asked
 * for an ad, fills with its network's placeholder when the network has ads for the app, and
 * reports the outcome on the main thread.
 */
package adstandin;

import android.content.Context;
import android.widget.TextView;

public abstract class BannerView extends TextView {
    private final String name;
    private final int color;
    private final boolean fills;

    protected BannerView(Context context, String name, int color, boolean fills) {
        super(context);
        this.name = name;
        this.color = color;
        this.fills = fills;
    }

    protected void request() {
        Placeholder.onMain(new Runnable() {
            @Override
            public void run() {
                if (fills) Placeholder.fill(BannerView.this, name, color);
                report(fills);
            }
        });
    }

    /** Tells the SDK's listener whether an ad arrived. */
    protected abstract void report(boolean filled);
}
