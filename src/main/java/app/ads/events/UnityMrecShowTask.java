/*
 * Moves an MREC view held by a mutable reference into a container. It detaches the view from any
 * current parent, adds it with the given layout parameters and then signals readiness through the
 * optional callback. It keeps no map entry.
 */
package app.ads.events;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.ads.RewardCallback;
import kotlin.jvm.internal.Ref;

public final class UnityMrecShowTask implements Runnable {
    public final MrecAdManager mrecAdManager;
    /**
     * element is read at run time rather than when the task is built.
     */
    public final Ref.ObjectRef mrecAdViewRef;
    public final RelativeLayout containerView;
    public final RelativeLayout.LayoutParams layoutParams;
    public final RewardCallback rewardCallback;

    public UnityMrecShowTask(MrecAdManager mrecAdManager, Ref.ObjectRef mrecAdViewRef, RelativeLayout containerView, RelativeLayout.LayoutParams layoutParams, RewardCallback rewardCallback) {
        this.mrecAdManager = mrecAdManager;
        this.mrecAdViewRef = mrecAdViewRef;
        this.containerView = containerView;
        this.layoutParams = layoutParams;
        this.rewardCallback = rewardCallback;
    }

    @Override
    public final void run() {
        // Detaching comes first because addView rejects a child that already has a parent.
        mrecAdManager.detachFromParent((ViewGroup) mrecAdViewRef.element);
        containerView.addView((View) mrecAdViewRef.element, layoutParams);
        // The callback is optional. The ready event carries the manager's placementName field.
        if (rewardCallback != null) {
            rewardCallback.onAdReady(mrecAdManager.placementName);
        }
    }
}
