// Stand-in for the IronSource mediation SDK (com.ironsource.sdk:mediationsdk): a banner layout. It
// loads at once and shows a plain placeholder, a coloured box with the word "Ad", in its size.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ironsource.mediationsdk.sdk.BannerListener;

public class IronSourceBannerLayout extends FrameLayout {
    private final ISBannerSize size;
    private BannerListener bannerListener;

    public IronSourceBannerLayout(Activity activity, ISBannerSize size) {
        super(activity);
        this.size = size;
    }

    public void setBannerListener(BannerListener bannerListener) {
        this.bannerListener = bannerListener;
    }

    void load() {
        removeAllViews();
        TextView view = new TextView(getContext());
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xFF795548);
        float density = getResources().getDisplayMetrics().density;
        addView(view, new LayoutParams(Math.round(size.width * density), Math.round(size.height * density)));
        if (bannerListener != null) {
            bannerListener.onBannerAdLoaded();
        }
    }
}
