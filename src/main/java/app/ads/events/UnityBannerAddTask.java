/*
 * Places a Unity Ads BannerView into a container. It records the view in the manager's
 * bannersByPlacement map under the given placement name and removes it from any current parent. It
 * then adds it with the supplied layout parameters and signals readiness through the optional
 * callback.
 */
package app.ads.events;

import android.widget.RelativeLayout;

import com.unity3d.services.banners.BannerView;

import app.ads.RewardCallback;

public final class UnityBannerAddTask implements Runnable {
    public final UnityBannerManager unityBannerManager;
    public final String placementName;
    public final BannerView bannerView;
    public final RelativeLayout containerView;
    public final RelativeLayout.LayoutParams layoutParams;
    public final RewardCallback rewardCallback;

    public UnityBannerAddTask(UnityBannerManager unityBannerManager, String placementName, BannerView bannerView, RelativeLayout containerView, RelativeLayout.LayoutParams layoutParams, RewardCallback rewardCallback) {
        this.unityBannerManager = unityBannerManager;
        this.placementName = placementName;
        this.bannerView = bannerView;
        this.containerView = containerView;
        this.layoutParams = layoutParams;
        this.rewardCallback = rewardCallback;
    }

    @Override
    public final void run() {
        // put overwrites any earlier banner stored under the same placement name.
        unityBannerManager.bannersByPlacement.put(placementName, bannerView);
        // Android's addView throws IllegalStateException for a child that already has a parent, so
        // the view is detached first.
        unityBannerManager.detachFromParent(bannerView);
        containerView.addView(bannerView, layoutParams);
        // The callback may be null. The event uses the manager's placementName field, not this
        // task's placementName.
        if (rewardCallback != null) {
            rewardCallback.onAdReady(unityBannerManager.placementName);
        }
    }
}
