package app.ads.events;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.nativead.NativeAd;

import app.ads.AdListener;

import java.util.ArrayList;

/**
 * Collects every native ad from one loader into a shared list stored under placementName.
 */
public final class NativeAdLoadedListener implements NativeAd.OnNativeAdLoadedListener {
    public final j.r.b.l_2 nativeAdsRef;
    public final BannerAdManager bannerAdManager;
    public final String placementName;
    public final j.r.b.l_2 adLoaderRef;
    public final AdListener adListener;

    public NativeAdLoadedListener(j.r.b.l_2 nativeAdsRef, BannerAdManager bannerAdManager, String placementName, j.r.b.l_2 adLoaderRef, AdListener adListener) {
        this.nativeAdsRef = nativeAdsRef;
        this.bannerAdManager = bannerAdManager;
        this.placementName = placementName;
        this.adLoaderRef = adLoaderRef;
        this.adListener = adListener;
    }

    @Override
    public final void onNativeAdLoaded(NativeAd nativeAd) {
        j.r.b.l_2 nativeAdsRef = this.nativeAdsRef;
        BannerAdManager bannerAdManager = this.bannerAdManager;
        String placementName = this.placementName;
        j.r.b.l_2 adLoaderRef = this.adLoaderRef;
        AdListener adListener = this.adListener;
        j.r.b.g_2.e(nativeAdsRef, "$nativeAds");
        j.r.b.g_2.e(bannerAdManager, "this$0");
        j.r.b.g_2.e(placementName, "$placementName");
        j.r.b.g_2.e(adLoaderRef, "$adLoader");
        ((ArrayList) nativeAdsRef.element).add(nativeAd);
        bannerAdManager.adsByPlacement.put(placementName, nativeAdsRef.element);
        Object adLoader = adLoaderRef.element;
        // The loader must be stored before any ad arrives, or this path throws
        // NullPointerException. The listener fires only once the loader stops loading, and reports
        // the manager's placementName.
        if (adLoader == null) {
            j.r.b.g_2.k("adLoader");
            throw null;
        } else if (!((AdLoader) adLoader).isLoading() && adListener != null) {
            // all requested native ads have arrived
            adListener.onAdLoaded(bannerAdManager.placementName);
        }
    }
}
