/*
 * Places a loaded MREC view into a container. It records the view in the manager's adsByPlacement
 * map under instanceKeyName and detaches it from any current parent. It then adds the view with
 * the given layout parameters and reports readiness through the optional callback.
 */
package app.ads.events;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.ads.RewardCallback;
import kotlin.jvm.internal.Ref;

public final class MrecAddTask implements Runnable {
    public final BannerAdManager bannerAdManager;
    public final String instanceKeyName;
    /**
     * This is a mutable holder. run reads element at execution time, so the latest stored view is
     * used.
     */
    public final Ref.ObjectRef mrecAdViewRef;
    public final RelativeLayout containerView;
    public final RelativeLayout.LayoutParams layoutParams;
    public final RewardCallback rewardCallback;

    public MrecAddTask(BannerAdManager bannerAdManager, String instanceKeyName, Ref.ObjectRef mrecAdViewRef, RelativeLayout containerView, RelativeLayout.LayoutParams layoutParams, RewardCallback rewardCallback) {
        this.bannerAdManager = bannerAdManager;
        this.instanceKeyName = instanceKeyName;
        this.mrecAdViewRef = mrecAdViewRef;
        this.containerView = containerView;
        this.layoutParams = layoutParams;
        this.rewardCallback = rewardCallback;
    }

    @Override
    public final void run() {
        // The key is instanceKeyName, not a placement name. A repeated key overwrites the earlier
        // view.
        bannerAdManager.adsByPlacement.put(instanceKeyName, mrecAdViewRef.element);
        // addView throws IllegalStateException if the view still has a parent, hence this detach
        // step comes first.
        bannerAdManager.detachFromParent((ViewGroup) mrecAdViewRef.element);
        containerView.addView((View) mrecAdViewRef.element, layoutParams);
        // The callback may be null. The ready event carries the manager's placementName field.
        if (rewardCallback != null) {
            rewardCallback.onAdReady(bannerAdManager.placementName);
        }
    }
}
