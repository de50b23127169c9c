// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): a banner ad view. It
// loads at once and shows the placeholder box in its ad size.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize = AdSize.BANNER;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        removeAllViews();
        Context context = getContext();
        addView(AdPlaceholder.create(context), new LayoutParams(
                AdPlaceholder.dp(context, adSize.getWidth()), AdPlaceholder.dp(context, adSize.getHeight())));
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }
}
