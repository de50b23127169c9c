/*
 * A deferred re-run of the controller's banner load. It keeps the activity, container view and
 * callback from the failed attempt and advances the attempt count by one.
 */
package app.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

public final class RetryBannerTask implements Runnable {
    public final AdController adController;
    public final Activity activity;
    public final RelativeLayout containerView;
    public final RewardCallback rewardCallback;
    /**
     * The attempt number of the load that created this task. maxRetries is carried through
     * unchanged.
     */
    public final int retryCount;
    public final int maxRetries;

    public RetryBannerTask(AdController adController, Activity activity, RelativeLayout containerView, RewardCallback rewardCallback, int retryCount, int maxRetries) {
        this.adController = adController;
        this.activity = activity;
        this.containerView = containerView;
        this.rewardCallback = rewardCallback;
        this.retryCount = retryCount;
        this.maxRetries = maxRetries;
    }

    @Override
    public final void run() {
        // A task built with retryCount 2 asks for attempt 3. This task never compares the count
        // with maxRetries itself.
        adController.loadBanner(activity, containerView, rewardCallback, retryCount + 1, maxRetries);
    }
}
