/*
 * Gathers native ads delivered by a Google Mobile Ads AdLoader into a shared list. After each
 * arrival, it stores that same list in the manager's adsByPlacement map under the placement name.
 * Once the loader reports it is no longer loading, it calls onAdLoaded on the optional listener.
 */
package app.ads.events;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.nativead.NativeAd;

import app.ads.AdListener;
import kotlin.jvm.internal.Ref;

import java.util.ArrayList;

public final class NativeAdLoadedListener implements NativeAd.OnNativeAdLoadedListener {
    /**
     * This holds the ArrayList that every callback of one load appends to.
     */
    public final Ref.ObjectRef nativeAdsRef;
    public final BannerAdManager bannerAdManager;
    public final String placementName;
    /**
     * This must hold the AdLoader by the time the first ad arrives. Otherwise the access below
     * throws an uninitialized-property exception naming adLoader.
     */
    public final Ref.ObjectRef adLoaderRef;
    public final AdListener adListener;

    public NativeAdLoadedListener(Ref.ObjectRef nativeAdsRef, BannerAdManager bannerAdManager, String placementName, Ref.ObjectRef adLoaderRef, AdListener adListener) {
        this.nativeAdsRef = nativeAdsRef;
        this.bannerAdManager = bannerAdManager;
        this.placementName = placementName;
        this.adLoaderRef = adLoaderRef;
        this.adListener = adListener;
    }

    @Override
    public final void onNativeAdLoaded(NativeAd nativeAd) {
        ((ArrayList) nativeAdsRef.element).add(nativeAd);
        // The same list object is stored each time, so after three arrivals the map entry holds
        // all three ads.
        bannerAdManager.adsByPlacement.put(placementName, nativeAdsRef.element);
        Object adLoader = adLoaderRef.element;
        if (adLoader == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("adLoader");
            throw null;
        } else if (!((AdLoader) adLoader).isLoading() && adListener != null) {
            // all requested native ads have arrived
            adListener.onAdLoaded(bannerAdManager.placementName);
        }
    }
}
