/*
 * A deferred re-run of the controller's ad load for the same activity and listener, one attempt
 * further along.
 */
package app.ads;

import android.app.Activity;

public final class RetryLoadTask implements Runnable {
    public final AdController adController;
    public final Activity activity;
    public final AdListener adListener;
    /**
     * The attempt number of the load that created this task. maxRetries is passed through
     * untouched.
     */
    public final int retryCount;
    public final int maxRetries;

    public RetryLoadTask(AdController adController, Activity activity, AdListener adListener, int retryCount, int maxRetries) {
        this.adController = adController;
        this.activity = activity;
        this.adListener = adListener;
        this.retryCount = retryCount;
        this.maxRetries = maxRetries;
    }

    @Override
    public final void run() {
        // retryCount 0 becomes 1 here. This task does no check against maxRetries.
        adController.loadAd(activity, adListener, retryCount + 1, maxRetries);
    }
}
