/*
 * Walks the controller's placementNames and resolves the first name with findPlacement. It passes
 * that placement to showPlacementRetry together with the activity, listener, callback and true.
 * ActivityAdRetryTask posts it to the UI thread.
 */
package app.ads;

import android.app.Activity;

public final class ShowAllPlacementsRetryTask implements Runnable {
    public final AdController adController;
    public final Activity activity;
    public final AdListener adListener;
    public final AdCallback adCallback;

    public ShowAllPlacementsRetryTask(AdController adController, Activity activity, AdListener adListener, AdCallback adCallback) {
        this.adController = adController;
        this.activity = activity;
        this.adListener = adListener;
        this.adCallback = adCallback;
    }

    @Override
    public final void run() {
        // This is a zero-based position in placementNames. nextIndex is taken up front, so index
        // advances once per name.
        int index = 0;
        for (String placementName : adController.placementNames) {
            int nextIndex = index + 1;
            // index turns negative only if the int count wraps past Integer.MAX_VALUE, which
            // throwIndexOverflow reports as an exception.
            if (index >= 0) {
                // only the first placement is shown
                if (index <= 0) {
                    // With names a, b and c, only a is shown, and the loop still walks b and c
                    // without calling anything. An empty list shows nothing.
                    adController.showPlacementRetry(activity, adListener, adCallback, true, adController.findPlacement(placementName));
                }
                index = nextIndex;
            } else {
                // index overflow
                kotlin.collections.CollectionsKt.throwIndexOverflow();
                throw null;
            }
        }
    }
}
