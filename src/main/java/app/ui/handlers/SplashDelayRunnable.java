/*
 * Waits briefly for the app config, then moves from the splash screen to MainActivity.
 */
package app.ui.handlers;

import android.content.Intent;

import app.AppConfig;
import timber.log.Timber;
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.MainActivity;
import videodownloader.pinterest.video.download.pinterestdownloader.ui.activities.SplashActivity;

public final class SplashDelayRunnable implements Runnable {
    public final SplashActivity activity;

    public SplashDelayRunnable(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        int i = 0;
        try {
            // Waits at most three times 500 ms for the app config
            for (; i < 3 && !activity.isAppConfigLoadedFromFirebase; i++) {
                Thread.sleep(500L);
            }
            if (!activity.isAppConfigLoadedFromFirebase) {
                Timber.d("!isAppConfigLoadedFromFirebase");
            }
            // The splash is marked complete whether or not the config arrived.
            AppConfig.splashCompleted = true;
            activity.startActivity(new Intent(activity, MainActivity.class));
            activity.finish();
        } catch (Exception e) {
            activity.startActivity(new Intent(activity, MainActivity.class));
            activity.finish();
        }
    }
}
