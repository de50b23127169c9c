/*
 * Moves the retry pass over the controller's placements onto the activity's UI thread by posting a
 * ShowAllPlacementsRetryTask. It then clears the controller's isRetryRunning flag.
 */
package app.ads;

import android.app.Activity;

public final class ActivityAdRetryTask implements Runnable {
    public final Activity activity;
    public final AdController adController;
    public final AdListener adListener;
    public final AdCallback adCallback;

    public ActivityAdRetryTask(Activity activity, AdController adController, AdListener adListener, AdCallback adCallback) {
        this.activity = activity;
        this.adController = adController;
        this.adListener = adListener;
        this.adCallback = adCallback;
    }

    @Override
    public final void run() {
        // An exception from posting is printed and swallowed, so the flag below is still cleared.
        try {
            activity.runOnUiThread(new ShowAllPlacementsRetryTask(adController, activity, adListener, adCallback));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This is cleared as soon as runOnUiThread returns. Called off the UI thread, the posted
        // task may not have run yet.
        adController.isRetryRunning = false;
    }
}
