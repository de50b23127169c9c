/*
 * Moves the first pass over the controller's placements onto the activity's UI thread by posting a
 * ShowAllPlacementsTask. It then clears the controller's isTaskRunning flag.
 */
package app.ads;

import android.app.Activity;

public final class ActivityAdTask implements Runnable {
    public final Activity activity;
    public final AdController adController;
    public final AdListener adListener;
    public final AdCallback adCallback;

    public ActivityAdTask(Activity activity, AdController adController, AdListener adListener, AdCallback adCallback) {
        this.activity = activity;
        this.adController = adController;
        this.adListener = adListener;
        this.adCallback = adCallback;
    }

    @Override
    public final void run() {
        // An exception from posting is printed and swallowed, so the flag below is still cleared.
        try {
            activity.runOnUiThread(new ShowAllPlacementsTask(adController, activity, adListener, adCallback));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This is cleared once runOnUiThread returns. Called off the UI thread, the posted task
        // may not have run yet.
        adController.isTaskRunning = false;
    }
}
