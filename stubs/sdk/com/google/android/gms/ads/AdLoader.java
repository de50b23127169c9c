// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): loads native ads. The
// requested ads arrive at once; isLoading() is false when the last one is delivered.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {
    private final NativeAd.OnNativeAdLoadedListener listener;
    private boolean loading;

    AdLoader(NativeAd.OnNativeAdLoadedListener listener) {
        this.listener = listener;
    }

    public boolean isLoading() {
        return loading;
    }

    public void loadAds(AdRequest request, int maxNumberOfAds) {
        for (int i = 1; i <= maxNumberOfAds; i++) {
            loading = i < maxNumberOfAds;
            if (listener != null) {
                listener.onNativeAdLoaded(new NativeAd() {
                });
            }
        }
    }

    public static final class Builder {
        private NativeAd.OnNativeAdLoadedListener listener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.listener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(listener);
        }
    }
}
