/*
 * Moves an IronSource MREC layout into a container and forces it visible. It detaches the layout
 * from any current parent, adds it with the given layout parameters and reports readiness through
 * the optional callback. No map entry is recorded.
 */
package app.ads.events;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ironsource.mediationsdk.IronSourceBannerLayout;

import app.ads.RewardCallback;
import kotlin.jvm.internal.Ref;

public final class MrecShowTask implements Runnable {
    public final IronSourceAdManager adManager;
    /**
     * This is a mutable holder. element is read only when run executes.
     */
    public final Ref.ObjectRef mrecAdViewRef;
    public final RelativeLayout containerView;
    public final RelativeLayout.LayoutParams layoutParams;
    public final RewardCallback rewardCallback;

    public MrecShowTask(IronSourceAdManager adManager, Ref.ObjectRef mrecAdViewRef, RelativeLayout containerView, RelativeLayout.LayoutParams layoutParams, RewardCallback rewardCallback) {
        this.adManager = adManager;
        this.mrecAdViewRef = mrecAdViewRef;
        this.containerView = containerView;
        this.layoutParams = layoutParams;
        this.rewardCallback = rewardCallback;
    }

    @Override
    public final void run() {
        // Detaching comes first because addView rejects a child that still has a parent.
        adManager.detachFromParent((ViewGroup) mrecAdViewRef.element);
        containerView.addView((View) mrecAdViewRef.element, layoutParams);
        // The cast requires an IronSourceBannerLayout, which is a FrameLayout. Another view type
        // fails here after being added.
        FrameLayout frameLayout = (IronSourceBannerLayout) mrecAdViewRef.element;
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
