/*
 * Shared by the ad SDK stand-ins in stubs/java (not any vendor's code): callbacks on the main
 * thread, as the SDKs deliver them, and the plain placeholder art that stands for an ad.
 */
package adstandin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Placeholder {
    private Placeholder() {
    }

    public static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Makes a banner view a solid colour with the network's name on it. */
    public static void fill(TextView banner, String name, int color) {
        banner.setText(name);
        banner.setTextColor(Color.WHITE);
        banner.setGravity(Gravity.CENTER);
        banner.setBackgroundColor(color);
    }

    /** The content of an activity, where full-screen ads are put over the game. */
    public static ViewGroup content(Context context) {
        return context instanceof Activity
                ? (ViewGroup) ((Activity) context).findViewById(android.R.id.content) : null;
    }

    /**
     * Covers the group with a full-screen ad: a solid colour with the network's name and a Close
     * button, which removes it and then runs onClose (when given).
     */
    public static View cover(final ViewGroup group, String name, int color, final Runnable onClose) {
        final LinearLayout screen = new LinearLayout(group.getContext());
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setGravity(Gravity.CENTER);
        screen.setBackgroundColor(color);
        screen.setClickable(true);
        TextView title = new TextView(group.getContext());
        title.setText(name);
        title.setTextColor(Color.WHITE);
        title.setTextSize(24);
        screen.addView(title);
        Button close = new Button(group.getContext());
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                group.removeView(screen);
                if (onClose != null) onClose.run();
            }
        });
        screen.addView(close);
        group.addView(screen, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        screen.bringToFront();
        return screen;
    }
}
