/*
 * Places a loaded banner view into a container. It records the view in the manager's
 * adsByPlacement map under the given placement name and removes the view from any current parent.
 * It then adds the view with the supplied layout parameters and signals readiness through the
 * optional callback.
 */
package app.ads.events;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.ads.RewardCallback;
import kotlin.jvm.internal.Ref;

public final class BannerAddTask implements Runnable {
    public final BannerAdManager bannerAdManager;
    public final String placementName;
    /**
     * This is a mutable holder. run reads element only when it executes, so it sees whatever view
     * has been stored there by then.
     */
    public final Ref.ObjectRef bannerAdViewRef;
    public final RelativeLayout containerView;
    public final RelativeLayout.LayoutParams layoutParams;
    public final RewardCallback rewardCallback;

    public BannerAddTask(BannerAdManager bannerAdManager, String placementName, Ref.ObjectRef bannerAdViewRef, RelativeLayout containerView, RelativeLayout.LayoutParams layoutParams, RewardCallback rewardCallback) {
        this.bannerAdManager = bannerAdManager;
        this.placementName = placementName;
        this.bannerAdViewRef = bannerAdViewRef;
        this.containerView = containerView;
        this.layoutParams = layoutParams;
        this.rewardCallback = rewardCallback;
    }

    @Override
    public final void run() {
        // put replaces any earlier entry for the same placement name.
        bannerAdManager.adsByPlacement.put(placementName, bannerAdViewRef.element);
        // addView throws IllegalStateException for a child that already has a parent, so detaching
        // has to happen first.
        bannerAdManager.detachFromParent((ViewGroup) bannerAdViewRef.element);
        containerView.addView((View) bannerAdViewRef.element, layoutParams);
        // The callback may be null. The ready event carries the manager's placementName field, not
        // this task's placementName.
        if (rewardCallback != null) {
            rewardCallback.onAdReady(bannerAdManager.placementName);
        }
    }
}
