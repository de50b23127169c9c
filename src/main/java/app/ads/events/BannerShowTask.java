/*
 * Moves an IronSource banner layout into a container and forces it visible. It removes the layout
 * from any current parent, adds it with the given layout parameters and reports readiness through
 * the optional callback. Unlike BannerAddTask, it stores nothing in a map.
 */
package app.ads.events;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ironsource.mediationsdk.IronSourceBannerLayout;

import app.ads.RewardCallback;
import kotlin.jvm.internal.Ref;

public final class BannerShowTask implements Runnable {
    public final IronSourceAdManager adManager;
    /**
     * This is a mutable holder. element is read when run executes, not when the task is built.
     */
    public final Ref.ObjectRef bannerAdViewRef;
    public final RelativeLayout containerView;
    public final RelativeLayout.LayoutParams layoutParams;
    public final RewardCallback rewardCallback;

    public BannerShowTask(IronSourceAdManager adManager, Ref.ObjectRef bannerAdViewRef, RelativeLayout containerView, RelativeLayout.LayoutParams layoutParams, RewardCallback rewardCallback) {
        this.adManager = adManager;
        this.bannerAdViewRef = bannerAdViewRef;
        this.containerView = containerView;
        this.layoutParams = layoutParams;
        this.rewardCallback = rewardCallback;
    }

    @Override
    public final void run() {
        // addView rejects a child that still has a parent, so the view is detached first.
        adManager.detachFromParent((ViewGroup) bannerAdViewRef.element);
        containerView.addView((View) bannerAdViewRef.element, layoutParams);
        // element must be an IronSourceBannerLayout, which is a FrameLayout. Any other view type
        // fails this cast after it has already been added.
        FrameLayout frameLayout = (IronSourceBannerLayout) bannerAdViewRef.element;
        if (frameLayout != null) {
            // The layout shows even if it was set hidden before being moved.
            frameLayout.setVisibility(View.VISIBLE);
        }
        // The callback is optional. The reported name is the manager's placementName field.
        if (rewardCallback != null) {
            rewardCallback.onAdReady(adManager.placementName);
        }
    }
}
