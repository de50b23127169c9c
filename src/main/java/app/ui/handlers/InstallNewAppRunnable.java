/*
 * Moves from the main screen to the install-new-app screen by starting InstallNewAppActivity and
 * then finishing MainActivity, so back does not return to it.
 */
package app.ui.handlers;

import android.content.Intent;

import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.InstallNewAppActivity;
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.MainActivity;

public final class InstallNewAppRunnable implements Runnable {
    public final MainActivity activity;

    @Override
    public final void run() {
        activity.startActivity(new Intent(activity, InstallNewAppActivity.class));
        activity.finish();
    }

    public InstallNewAppRunnable(MainActivity activity) {
        this.activity = activity;
    }
}
