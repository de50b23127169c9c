// Stand-in for Unity Ads (com.unity3d.ads:unity-ads): a banner view. It loads at once and shows a
// plain placeholder, a coloured box with the word "Ad", in its size.
package com.unity3d.services.banners;

import android.app.Activity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdPlaceholder;

public class BannerView extends RelativeLayout {
    private final UnityBannerSize size;
    private IListener listener;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        this.size = size;
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }

    public void load() {
        removeAllViews();
        TextView view = AdPlaceholder.create(getContext());
        view.setBackgroundColor(0xFF455A64);
        addView(view, new LayoutParams(AdPlaceholder.dp(getContext(), size.width), AdPlaceholder.dp(getContext(), size.height)));
        if (listener != null) {
            listener.onBannerLoaded(this);
        }
    }

    public interface IListener {
        void onBannerLoaded(BannerView bannerAdView);

        void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo);
    }
}
