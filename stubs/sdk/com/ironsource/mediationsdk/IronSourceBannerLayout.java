// Stand-in for the IronSource mediation SDK (com.ironsource.sdk:mediationsdk): a banner layout. It
// loads at once and shows a plain placeholder, a coloured box with the word "Ad", in its size.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdPlaceholder;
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
        TextView view = AdPlaceholder.create(getContext());
        view.setBackgroundColor(0xFF795548);
        addView(view, new LayoutParams(AdPlaceholder.dp(getContext(), size.width), AdPlaceholder.dp(getContext(), size.height)));
        if (bannerListener != null) {
            bannerListener.onBannerAdLoaded();
        }
    }
}
