// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which no registry here
// serves. Not an SDK class: the placeholder that every stand-in ad shows, a coloured box with the
// word "Ad", and the full-screen window of interstitial and rewarded ads.
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public final class AdPlaceholder {
    private AdPlaceholder() {
    }

    public static TextView create(Context context) {
        TextView view = new TextView(context);
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xFF607D8B);
        return view;
    }

    public static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Shows the placeholder over the whole screen; a tap or Back closes it and runs onClosed once. */
    public static void showFullScreen(Activity activity, Runnable onClosed) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            private boolean closed;

            @Override
            public void dismiss() {
                super.dismiss();
                if (!closed) {
                    closed = true;
                    onClosed.run();
                }
            }
        };
        TextView view = create(activity);
        view.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(view);
        dialog.show();
    }
}
