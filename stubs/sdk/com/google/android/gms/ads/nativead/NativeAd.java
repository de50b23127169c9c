// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads): a loaded native ad,
// shown by NativeAdView.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
